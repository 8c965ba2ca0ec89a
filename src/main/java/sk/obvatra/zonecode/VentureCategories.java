/*
 * Holds one venture category with its name, English name, parent id, parent Uri and Uri. It can be
 * written out as a JSON object whose keys match the field names.
 */
package sk.obvatra.zonecode;

import org.json.JSONException;
import org.json.JSONObject;

public class VentureCategories {
	

	int Id;
	String Name;
	String NameEN;
	int ParentId;
	String ParentUri;
	String Uri;
	
	
	public VentureCategories (int Id, String Name, String NameEN,
	int ParentId, String ParentUri, String Uri)
	{
		this.Id = Id;
		this.Name = Name;
		this.NameEN = NameEN;
		this.ParentId = ParentId;
		this.ParentUri = ParentUri;
		this.Uri = Uri;
	}
	
	/**
	 * Each key is added once, so accumulate acts like put. An exception is printed, and the partly
	 * filled object is still returned.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("Id", Id);
			jsonObject.accumulate("Name", Name) ;
			jsonObject.accumulate("NameEN", NameEN );
			jsonObject.accumulate("ParentId", ParentId );
			jsonObject.accumulate("ParentUri", ParentUri );
			jsonObject.accumulate("Uri", Uri);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return jsonObject;
	}
}
