/*
 * Holds one row of the review detail list. The row is either a review or response read from JSON,
 * or a placeholder that marks the answer-button row. Fields are package-private and are read
 * directly by the adapter and the activity.
 */
package sk.obvatra.zonecode;

import java.util.Date;

public class RecenzieIDetailtem {

	String Name;
	int ReviewId;
	String Guid;
	int VentureId;
	String Text;
	Date LastTimeUpdate;
	boolean isMy;
	boolean isUser;
	boolean isFirst;

	boolean isAnswerButton;

	/**
	 * Used for the main review; passing isFirst true selects the header layout.
	 */
	public RecenzieIDetailtem(String Name, int ReviewId, String Guid,
			int VentureId, String Text, Date LastTimeUpdate, boolean isMy,
			boolean isUser, boolean isFirst) {
		super();

		this.Name = Name;
		this.ReviewId = ReviewId;
		this.Guid = Guid;
		this.VentureId = VentureId;
		this.LastTimeUpdate = LastTimeUpdate;
		this.Text = Text;
		this.isMy = isMy;
		this.isUser = isUser;
		this.isFirst = isFirst;
		this.isAnswerButton = false;
	}

	/**
	 * Used for responses; isFirst keeps its default of false.
	 */
	public RecenzieIDetailtem(String Name, int ReviewId, String Guid,
			int VentureId, String Text, Date LastTimeUpdate, boolean isMy,
			boolean isUser) {
		super();

		this.Name = Name;
		this.ReviewId = ReviewId;
		this.Guid = Guid;
		this.VentureId = VentureId;
		this.LastTimeUpdate = LastTimeUpdate;
		this.Text = Text;
		this.isMy = isMy;
		this.isUser = isUser;
		this.isAnswerButton = false;
	}

	/**
	 * Fills the text fields with empty strings and the date with the current time, so code reading
	 * them finds no nulls; isFirst stays false.
	 */
	public RecenzieIDetailtem(boolean isAnswerButton) {
		super();

		this.isAnswerButton = isAnswerButton;

		this.Name = "";
		this.ReviewId = 0;
		this.Guid = "";
		this.VentureId = 0;
		this.LastTimeUpdate = new Date();
		this.Text = "";
		this.isMy = false;
		this.isUser = false;

	}
}
