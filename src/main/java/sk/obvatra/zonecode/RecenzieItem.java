/*
 * Holds one row of the review list. It keeps the responses as raw JSON and a special code that
 * RecenzieAdapter uses to pick the row layout. Fields are package-private and are read directly.
 */
package sk.obvatra.zonecode;

import java.util.Date;

import org.json.JSONArray;

public class RecenzieItem {

	String Name;
	int ReviewId;
	String Guid;
	int VentureId;
	String Text;
	Date LastTimeUpdate;
	boolean isMy;
	boolean isUser;
	JSONArray Responses;

	/*
	 * 0 - recenzia 
	 * 1 - not member recenzia
	 * 2 - ja sam recenziu nemam
	 * 3 - moja recenzia
	 * 
	 */

	int special = 0;

	public RecenzieItem(String Name, int ReviewId, String Guid, int VentureId,
			String Text, Date LastTimeUpdate, boolean isMy, boolean isUser,
			JSONArray Responses, int special) {
		super();
		this.Name = Name;
		this.ReviewId = ReviewId;
		this.Guid = Guid;
		this.VentureId = VentureId;
		this.LastTimeUpdate = LastTimeUpdate;
		this.Text = Text;
		this.isMy = isMy;
		// isMy overrides the given code, so isMy true with special 1 stores 3.
		this.special = (isMy ? 3 : special);
		this.isUser = isUser;
		this.Responses = Responses;
	}

	public RecenzieItem(String Name, int ReviewId, String Guid, int VentureId,
			String Text, Date LastTimeUpdate, boolean isMy, boolean isUser,
			JSONArray Responses) {
		super();
		this.Name = Name;
		this.ReviewId = ReviewId;
		this.Guid = Guid;
		this.VentureId = VentureId;
		this.LastTimeUpdate = LastTimeUpdate;
		this.Text = Text;
		this.isMy = isMy;
		// Without a special argument the code stays 0 unless the item is the user's own.
		if (isMy) {
			special = 3;
		}
		this.isUser = isUser;
		this.Responses = Responses;
	}
}
