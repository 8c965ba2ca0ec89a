/*
 * Holds one branch location of a venture: its coordinates, name, Uri and owning venture id. It can
 * be turned back into a JSON object whose keys match the field names.
 */
package sk.obvatra.zonecode;

import org.json.JSONException;
import org.json.JSONObject;

public class VentureBranches {
	
	public VentureBranches(int branchId, double latitude, double longitude,
			String name, String url, int ventureId) {

		Id = branchId;
		Lat = latitude;
		Long = longitude;
		Name = name;
		Uri = url;
		VentureId = ventureId;
	}
	
	
	int Id;
	double Lat;
	double Long;
	String Name;
	String Uri;
	int VentureId;
	
	/**
	 * A JSONException, such as one from a NaN coordinate, is printed, and the keys after it are
	 * left out of the returned object.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.accumulate("Id", Id);
			jsonObject.accumulate("Lat", Lat) ;
			jsonObject.accumulate("Long", Long );
			jsonObject.accumulate("Name", Name );
			jsonObject.accumulate("Uri", Uri );
			jsonObject.accumulate("VentureId", VentureId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return jsonObject;
	}
}
