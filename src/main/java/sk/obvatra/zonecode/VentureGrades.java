/*
 * Holds one grade of a venture: current, requested and held amounts, a list of benefits, discount
 * text, duration, start and end dates, level and two flags. It is built either from a server JSON
 * object or, with only discount text, as a placeholder. toJSON writes part of the fields back out,
 * and getGradeByGradeLevel picks a grade out of a list by its level.
 */
package sk.obvatra.zonecode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VentureGrades {

	/**
	 * NaN when the grade is built from JSON without this key, since optDouble returns NaN for a
	 * missing value.
	 */
	double AmountCurrent;
	double AmountRequested;
	double AmountRequestedHold;
	List<String> Benefits;
	
	String DiscountDescription;
	String DiscountDescriptionValue;
	int DurationDays;
	Date EndDate;
	String GradeDescription;
	int GradeId;
	int GradeLevel;
	Date StartDate;
	
	boolean UseGradeCondition;
	boolean UserActive;
	
	public VentureGrades (double AmountCurrent, double AmountRequested,
			double AmountRequestedHold, List<String> Benefits,  
			String DiscountDescription, String DiscountDescriptionValue, int DurationDays,
			Date EndDate, String GradeDescription, int GradeId,
			int GradeLevel, Date StartDate,  boolean UseGradeCondition,
			boolean UserActive)
	{
		this.AmountCurrent = AmountCurrent;
		this.AmountRequested = AmountRequested;
		this.AmountRequestedHold = AmountRequestedHold;
		this.Benefits = Benefits;
		this.DiscountDescription = DiscountDescription;
		this.DiscountDescriptionValue = DiscountDescriptionValue;
		this.DurationDays = DurationDays;
		this.EndDate = EndDate;
		this.GradeDescription = GradeDescription;
		this.GradeId = GradeId;
		this.GradeLevel = GradeLevel;
		this.StartDate = StartDate;
		this.UserActive = UserActive;
		this.UseGradeCondition = UseGradeCondition;
	}
	
	/**
	 * Placeholder grade that carries only discount text. Amounts, duration, id and level are 0,
	 * both dates are the current time, Benefits is null, UserActive is false and UseGradeCondition
	 * is true.
	 */
	public VentureGrades(String DiscountDescription, String DiscountDescriptionValue) {

		AmountCurrent  = 0;
		AmountRequested = 0;
		AmountRequestedHold = 0;
		Benefits = null;
		this.DiscountDescription = DiscountDescription;
		this.DiscountDescriptionValue = DiscountDescriptionValue;
		DurationDays = 0;
		EndDate = new  Date();
		GradeDescription = "";
		GradeId = 0;
		GradeLevel = 0;
		StartDate = new Date();
		UserActive = false;
		UseGradeCondition = true;

	}

			/**
			 * A null object leaves every field at its Java default of 0, null or false. Missing
			 * keys give "" from optString, 0 from optInt, false from optBoolean and NaN from
			 * optDouble.
			 */
			public VentureGrades(JSONObject grade) {

				if (grade != null) {

					AmountCurrent  = grade.optDouble("AmountCurrent");
					AmountRequested = grade.optDouble("AmountRequested");
					AmountRequestedHold = grade.optDouble("AmountRequestedHold");
					
					List<String> benefits = new ArrayList<String>();
					// Each element is converted to text by optString.
					for (int m = 0; m < grade.optJSONArray("Benefits").length(); m++) {
						benefits.add(grade.optJSONArray("Benefits").optString(m));
					}
					Benefits = benefits;
					
					DiscountDescription = grade.optString("DiscountDescription");
					DiscountDescriptionValue = grade.optString("DiscountDescriptionValue");
					DurationDays = grade.optInt("DurationDays");
					// Dates are parsed from the server time text by AppShared.serverTimeToDate.
					EndDate = AppShared.serverTimeToDate(grade.optString("EndDate"));
					GradeDescription = grade.optString("GradeDescription");
					GradeId = grade.optInt("GradeId");
					GradeLevel = grade.optInt("GradeLevel");
					StartDate = AppShared.serverTimeToDate(grade.optString("StartDate"));

					UseGradeCondition = grade.optBoolean("UseGradeCondition");
					UserActive = grade.optBoolean("UserActive");
				}

			}
	
	/**
	 * Writes only a subset of the fields. DurationDays, GradeDescription and UseGradeCondition are
	 * not included. An amount that is NaN (missing in the source) is written as null, which reads
	 * back as NaN.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("AmountCurrent", Double.isNaN(AmountCurrent) ? JSONObject.NULL : AmountCurrent);
			jsonObject.put("AmountRequested", Double.isNaN(AmountRequested) ? JSONObject.NULL : AmountRequested);
			jsonObject.put("AmountRequestedHold", Double.isNaN(AmountRequestedHold) ? JSONObject.NULL : AmountRequestedHold);
			jsonObject.put("Benefits", new JSONArray(Benefits));
			jsonObject.put("DiscountDescription", DiscountDescription);
			jsonObject.put("DiscountDescriptionValue", DiscountDescriptionValue);
			// Dates are put as Date objects, not in the server time text that the JSON constructor
			// reads.
			jsonObject.put("EndDate", EndDate);
			jsonObject.put("GradeId", GradeId);
			jsonObject.put("GradeLevel", GradeLevel);
			jsonObject.put("StartDate", StartDate);
			jsonObject.put("UserActive", UserActive);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    return jsonObject;
	}
	
	/**
	 * Scans the whole list and returns the last grade whose level equals gradeLevel, or null when
	 * none matches or the list is empty. Example: levels 1, 2, 2 with gradeLevel 2 give the third
	 * grade. The method uses no fields of this object.
	 */
	public VentureGrades getGradeByGradeLevel(int gradeLevel, List<VentureGrades> grades) {
		VentureGrades ret = null;

		for (int i = 0; i < grades.size(); i++) {
			VentureGrades grade = grades.get(i);
			if (grade.GradeLevel == gradeLevel)
				ret = grade;
		}

		return ret;
	}
	
}
