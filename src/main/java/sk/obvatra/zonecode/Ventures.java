/*
 * Keeps an in-memory list of venture items built from JSON arrays of venture objects and hands it
 * to callers. Pages of results arrive through one of two paths. clearAndFillVenturesFromJSON
 * replaces the list, and append adds to its end. Each takes either raw text or an already parsed
 * JSONArray, and all four decode a venture the same way: branches, categories, an optional grade
 * list and a single grade. The shared flag loadingReachedEnd records whether a page came back
 * shorter than itemsPerLoading, and only a successful full replace stamps LAST_REFRESH. The other
 * methods find items by position or Id, update them in place, turn the list back into JSON, and
 * supply a one-row placeholder list for an empty view.
 */
package sk.obvatra.zonecode;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ventures {
	
	//Array list where venture objects are added
	private List<PodnikyNoSwipeItem> Ventures = new ArrayList<PodnikyNoSwipeItem>();
	/**
	 * Placeholder rows for an empty view; getEmpty adds its single entry only when this list is
	 * empty, and nothing here ever clears it.
	 */
	List<ListViewItemEmpty> Empty = new ArrayList<ListViewItemEmpty>();
	/**
	 * Time of the last complete replace, null until one succeeds; append and a replace that hits a
	 * JSONException leave it unchanged.
	 */
	Date LAST_REFRESH;
	
	/**
	 * A replace sets this either way, but append can only set it to true, so once true only a
	 * replace turns it false again.
	 */
	boolean loadingReachedEnd = false;
	/**
	 * Page size the loading flag is judged against: a page of exactly 20 keeps loading open, since
	 * 20 > 20 is false, while a page of 7 sets the flag.
	 */
	int itemsPerLoading = 20;
	
	//Function that clears array and fills it with new data
	public void clearAndFillVenturesFromJSON(String jsonString){
		// Empty text is skipped, so the list, the flag and LAST_REFRESH stay as they were; a null
		// argument throws NullPointerException here, outside the try.
		if(!jsonString.equals("")){
			JSONArray jsonArray;
			try {
				// Parsing comes before the clear, so text that is not a JSON array throws here and
				// the existing list survives.
				jsonArray = new JSONArray(jsonString);
				// From here on, a JSONException leaves a partly filled list: ventures decoded
				// before the failing entry stay, the rest are dropped, and LAST_REFRESH is not
				// set.
				Ventures.clear();
				
				// Judged from the raw array length before any entry is decoded, so the flag holds
				// even if decoding stops part way.
				if (itemsPerLoading > jsonArray.length())
					loadingReachedEnd = true;
				else loadingReachedEnd = false;
				
				//Adds each venture from array to class venture object
				for(int i=0; i < jsonArray.length(); i++){
							
					// A non-object entry throws JSONException and ends the loop for all later
					// entries.
					JSONObject jObj = jsonArray.getJSONObject(i);
					
					//Load Venture Branches
					JSONArray BranchesArray = new JSONArray(jObj.getJSONArray("Branches").toString());
					// Branches is required, because getJSONArray above throws when the key is
					// missing or not an array, and one such venture stops the whole parse; the
					// toString round trip parses a separate copy of the array.
					final List<VentureBranches> VentureBranches = new ArrayList<VentureBranches>();
					
					for (int j=0; j < BranchesArray.length(); j++) {
						// Every branch needs Id, Lat, Long, Name, Uri and VentureId; a missing one
						// throws and ends the parse.
						VentureBranches.add(new VentureBranches(BranchesArray.getJSONObject(j).getInt("Id"),
															BranchesArray.getJSONObject(j).getDouble("Lat"),
															BranchesArray.getJSONObject(j).getDouble("Long"),
															BranchesArray.getJSONObject(j).getString("Name"),
															BranchesArray.getJSONObject(j).getString("Uri"),
															BranchesArray.getJSONObject(j).getInt("VentureId")));
					}
					
					//Load Venture Categories
					JSONArray CategoriesArray = new JSONArray(jObj.getJSONArray("Categories").toString());
					// Categories follow the same rule as branches: all six keys are read with get
					// methods, so each one is required.
					final List<VentureCategories> VentureCategories = new ArrayList<VentureCategories>();

					for (int z=0; z < CategoriesArray.length(); z++) {
						VentureCategories.add(new VentureCategories(CategoriesArray.getJSONObject(z).getInt("Id"),
																CategoriesArray.getJSONObject(z).getString("Name"),
																CategoriesArray.getJSONObject(z).getString("NameEN"),
																CategoriesArray.getJSONObject(z).getInt("ParentId"),
																CategoriesArray.getJSONObject(z).getString("ParentUri"),
																CategoriesArray.getJSONObject(z).getString("Uri")));
					}
					
					// Grades is optional, unlike branches and categories: optJSONArray yields null
					// when the key is absent or not an array, and the venture then gets an empty
					// grade list.
					JSONArray GradesArray = jObj.optJSONArray("Grades");
					final List<VentureGrades> VentureGrades = new ArrayList<VentureGrades>();
					
					if(GradesArray != null){
						for (int m=0; m < GradesArray.length(); m++) {
							final JSONObject GradesObject = GradesArray.getJSONObject(m);
							List<String> benefitsString = new ArrayList<String>();
							
							// Within a grade, Benefits is required and each entry is cast to
							// String.
							final JSONArray benefits = new JSONArray(GradesObject.getJSONArray("Benefits").toString());
							for (int k=0; k < benefits.length(); k++) {
								benefitsString.add((String) benefits.get(k));
							}
							
							// In a grade only UseGradeCondition is required; a missing key
							// otherwise gives NaN for the amounts, an empty string for text, 0 for
							// the ints and false for UserActive.
							VentureGrades.add(new VentureGrades(GradesObject.optDouble("AmountCurrent"),
																GradesObject.optDouble("AmountRequested"),
																GradesObject.optDouble("AmountRequestedHold"),
																benefitsString,
																GradesObject.optString("DiscountDescription"),
																GradesObject.optString("DiscountDescriptionValue"),
																GradesObject.optInt("DurationDays"),
																AppShared.serverTimeToDate(GradesObject.optString("EndDate")),
																GradesObject.optString("GradeDescription"),
																GradesObject.optInt("GradeId"),
																GradesObject.optInt("GradeLevel"),
																AppShared.serverTimeToDate(GradesObject.optString("StartDate")),
																GradesObject.getBoolean("UseGradeCondition"),
																GradesObject.optBoolean("UserActive")));
						}
					}
					// The current grade is optional: when Grade is absent or not an object,
					// optJSONObject passes null to the constructor.
					VentureGrades VentureGrade = new VentureGrades(jObj.optJSONObject("Grade"));
					
					// Every top-level field is required except Eshop and CouponsCount, which fall
					// back to an empty string and 0.
					Ventures.add(new PodnikyNoSwipeItem(jObj.getString("Category"),
										   jObj.getString("City"),
										   jObj.getInt("CodeScanCount"),
										   jObj.getInt("Discount"),
										   jObj.getInt("DiscountType"),
										   jObj.getString("Guid"),
										   jObj.getInt("Id"),
										   jObj.getString("MemberSince"),
										   jObj.getString("Name"),
										   jObj.getInt("Rating"),
										   jObj.getInt("RatingsCount"),
										   jObj.getInt("ReviewsCount"),
										   jObj.getString("Street"),
										   jObj.getString("Uri"),
										   jObj.getInt("UserCount"),
										   jObj.getInt("UserPurchases"),
										   jObj.getDouble("VendorCredits"),
										   jObj.optString("Eshop"),
										   jObj.optInt("CouponsCount"),
										   VentureBranches,
										   VentureCategories,
										   VentureGrades,
										   VentureGrade));
				}
				
				// Reached only after every entry decoded, so the stamp always marks a complete
				// replace.
				LAST_REFRESH = new Date();
				
			} catch (JSONException e) {
				// The error is only printed and the method returns normally, so a caller can tell
				// a failed load only from the list contents.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same decoding and replace as the String overload, for input that is already parsed; there is
	 * no empty-text check.
	 */
	public void clearAndFillVenturesFromJSON(JSONArray jsonArray){
		// As with the String overload given "[]", an empty array empties the list and marks the end.
			try {
				// Here the clear runs first, so the list is emptied before anything can fail; a
				// null array then throws NullPointerException at length(), which the catch does
				// not handle.
				Ventures.clear();
									
				if (itemsPerLoading > jsonArray.length())
					loadingReachedEnd = true;
				else loadingReachedEnd = false;
				
				//Adds each venture from array to class venture object
				for(int i=0; i < jsonArray.length(); i++){
							
					// A non-object entry throws and ends the loop; ventures decoded before it
					// remain in the list.
					JSONObject jObj = jsonArray.getJSONObject(i);
					
					//Load Venture Branches
					JSONArray BranchesArray = new JSONArray(jObj.getJSONArray("Branches").toString());
					// The required and optional keys match the String overload exactly, so a
					// change to the format must be made in all four parsing methods.
					final List<VentureBranches> VentureBranches = new ArrayList<VentureBranches>();
					
					for (int j=0; j < BranchesArray.length(); j++) {
						VentureBranches.add(new VentureBranches(BranchesArray.getJSONObject(j).getInt("Id"),
															BranchesArray.getJSONObject(j).getDouble("Lat"),
															BranchesArray.getJSONObject(j).getDouble("Long"),
															BranchesArray.getJSONObject(j).getString("Name"),
															BranchesArray.getJSONObject(j).getString("Uri"),
															BranchesArray.getJSONObject(j).getInt("VentureId")));
					}
					
					//Load Venture Categories
					JSONArray CategoriesArray = new JSONArray(jObj.getJSONArray("Categories").toString());
					final List<VentureCategories> VentureCategories = new ArrayList<VentureCategories>();

					for (int z=0; z < CategoriesArray.length(); z++) {
						VentureCategories.add(new VentureCategories(CategoriesArray.getJSONObject(z).getInt("Id"),
																CategoriesArray.getJSONObject(z).getString("Name"),
																CategoriesArray.getJSONObject(z).getString("NameEN"),
																CategoriesArray.getJSONObject(z).getInt("ParentId"),
																CategoriesArray.getJSONObject(z).getString("ParentUri"),
																CategoriesArray.getJSONObject(z).getString("Uri")));
					}
					
					JSONArray GradesArray = jObj.optJSONArray("Grades");
					final List<VentureGrades> VentureGrades = new ArrayList<VentureGrades>();
					
					if(GradesArray != null){
						for (int m=0; m < GradesArray.length(); m++) {
							final JSONObject GradesObject = GradesArray.getJSONObject(m);
							List<String> benefitsString = new ArrayList<String>();
							
							final JSONArray benefits = new JSONArray(GradesObject.getJSONArray("Benefits").toString());
							for (int k=0; k < benefits.length(); k++) {
								benefitsString.add((String) benefits.get(k));
							}
							
							VentureGrades.add(new VentureGrades(GradesObject.optDouble("AmountCurrent"),
																GradesObject.optDouble("AmountRequested"),
																GradesObject.optDouble("AmountRequestedHold"),
																benefitsString,
																GradesObject.optString("DiscountDescription"),
																GradesObject.optString("DiscountDescriptionValue"),
																GradesObject.optInt("DurationDays"),
																AppShared.serverTimeToDate(GradesObject.optString("EndDate")),
																GradesObject.optString("GradeDescription"),
																GradesObject.optInt("GradeId"),
																GradesObject.optInt("GradeLevel"),
																AppShared.serverTimeToDate(GradesObject.optString("StartDate")),
																GradesObject.getBoolean("UseGradeCondition"),
																GradesObject.optBoolean("UserActive")));
						}
					}
					// As above, null is passed when Grade is missing.
					VentureGrades VentureGrade = new VentureGrades(jObj.optJSONObject("Grade"));
					
					Ventures.add(new PodnikyNoSwipeItem(jObj.getString("Category"),
										   jObj.getString("City"),
										   jObj.getInt("CodeScanCount"),
										   jObj.getInt("Discount"),
										   jObj.getInt("DiscountType"),
										   jObj.getString("Guid"),
										   jObj.getInt("Id"),
										   jObj.getString("MemberSince"),
										   jObj.getString("Name"),
										   jObj.getInt("Rating"),
										   jObj.getInt("RatingsCount"),
										   jObj.getInt("ReviewsCount"),
										   jObj.getString("Street"),
										   jObj.getString("Uri"),
										   jObj.getInt("UserCount"),
										   jObj.getInt("UserPurchases"),
										   jObj.getDouble("VendorCredits"),
										   jObj.optString("Eshop"),
										   jObj.optInt("CouponsCount"),
										   VentureBranches,
										   VentureCategories,
										   VentureGrades,
										   VentureGrade));
				}
				
				// As in the String overload, set only after every entry decoded.
				LAST_REFRESH = new Date();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	//Function that appends fetched more data to list
	public void append(String jsonString){
		// Empty text adds nothing. Otherwise the page's ventures go after the existing ones in
		// array order, with no check for Ids already present, so loading the same page twice
		// duplicates them.
		if(!jsonString.equals("")){
			JSONArray jsonArray;
			try {
				// Text that is not a JSON array throws before anything is added.
				jsonArray = new JSONArray(jsonString);
				
				// Only ever sets the flag; a full page of 20 leaves an earlier true in place.
				if (itemsPerLoading > jsonArray.length())
					loadingReachedEnd = true;
				
				//Adds each venture from array to class venture object
				for(int i=0; i < jsonArray.length(); i++){
									
					// A failing entry stops the loop, and ventures appended before it stay.
					JSONObject jObj = jsonArray.getJSONObject(i);
					
					JSONArray BranchesArray = new JSONArray(jObj.getJSONArray("Branches").toString());
					// Branches and categories are required and grades optional, exactly as in the
					// replace methods.
					final List<VentureBranches> VentureBranches = new ArrayList<VentureBranches>();
					
					for (int j=0; j < BranchesArray.length(); j++) {
						VentureBranches.add(new VentureBranches(BranchesArray.getJSONObject(j).getInt("Id"),
															BranchesArray.getJSONObject(j).getDouble("Lat"),
															BranchesArray.getJSONObject(j).getDouble("Long"),
															BranchesArray.getJSONObject(j).getString("Name"),
															BranchesArray.getJSONObject(j).getString("Uri"),
															BranchesArray.getJSONObject(j).getInt("VentureId")));
					}
					
					//Load Venture Categories
					JSONArray CategoriesArray = new JSONArray(jObj.getJSONArray("Categories").toString());
					final List<VentureCategories> VentureCategories = new ArrayList<VentureCategories>();

					for (int z=0; z < CategoriesArray.length(); z++) {
						VentureCategories.add(new VentureCategories(CategoriesArray.getJSONObject(z).getInt("Id"),
																CategoriesArray.getJSONObject(z).getString("Name"),
																CategoriesArray.getJSONObject(z).getString("NameEN"),
																CategoriesArray.getJSONObject(z).getInt("ParentId"),
																CategoriesArray.getJSONObject(z).getString("ParentUri"),
																CategoriesArray.getJSONObject(z).getString("Uri")));
					}
					
					JSONArray GradesArray = jObj.optJSONArray("Grades");
					final List<VentureGrades> VentureGrades = new ArrayList<VentureGrades>();
					
					if(GradesArray != null){
						for (int m=0; m < GradesArray.length(); m++) {
							final JSONObject GradesObject = GradesArray.getJSONObject(m);
							List<String> benefitsString = new ArrayList<String>();
							
							final JSONArray benefits = new JSONArray(GradesObject.getJSONArray("Benefits").toString());
							for (int k=0; k < benefits.length(); k++) {
								benefitsString.add((String) benefits.get(k));
							}
							
							VentureGrades.add(new VentureGrades(GradesObject.optDouble("AmountCurrent"),
																GradesObject.optDouble("AmountRequested"),
																GradesObject.optDouble("AmountRequestedHold"),
																benefitsString,
																GradesObject.optString("DiscountDescription"),
																GradesObject.optString("DiscountDescriptionValue"),
																GradesObject.optInt("DurationDays"),
																AppShared.serverTimeToDate(GradesObject.optString("EndDate")),
																GradesObject.optString("GradeDescription"),
																GradesObject.optInt("GradeId"),
																GradesObject.optInt("GradeLevel"),
																AppShared.serverTimeToDate(GradesObject.optString("StartDate")),
																GradesObject.getBoolean("UseGradeCondition"),
																GradesObject.optBoolean("UserActive")));
						}
					}
					// Null goes to the constructor when Grade is missing.
					VentureGrades VentureGrade = new VentureGrades(jObj.optJSONObject("Grade"));
					
					Ventures.add(new PodnikyNoSwipeItem(jObj.getString("Category"),
										   jObj.getString("City"),
										   jObj.getInt("CodeScanCount"),
										   jObj.getInt("Discount"),
										   jObj.getInt("DiscountType"),
										   jObj.getString("Guid"),
										   jObj.getInt("Id"),
										   jObj.getString("MemberSince"),
										   jObj.getString("Name"),
										   jObj.getInt("Rating"),
										   jObj.getInt("RatingsCount"),
										   jObj.getInt("ReviewsCount"),
										   jObj.getString("Street"),
										   jObj.getString("Uri"),
										   jObj.getInt("UserCount"),
										   jObj.getInt("UserPurchases"),
										   jObj.getDouble("VendorCredits"),
										   jObj.optString("Eshop"),
										   jObj.optInt("CouponsCount"),
										   VentureBranches,
										   VentureCategories,
										   VentureGrades,
										   VentureGrade));
				}
			} catch (JSONException e) {
				// LAST_REFRESH is never touched by append, whether it succeeds or fails.
				e.printStackTrace();
			}
		}
	}
	
	public void append(JSONArray jsonArray){
			// A null array throws NullPointerException at length(), which this catch does not
			// handle; the list is left unchanged.
			try {
				// An empty array appends nothing and marks the end of loading, as append("[]") does.
				if (itemsPerLoading > jsonArray.length())
					loadingReachedEnd = true;
				
				//Adds each venture from array to class venture object
				for(int i=0; i < jsonArray.length(); i++){
									
					// Decoding matches the other three methods key for key; an entry that fails
					// stops the loop and keeps earlier appends.
					JSONObject jObj = jsonArray.getJSONObject(i);
					
					JSONArray BranchesArray = new JSONArray(jObj.getJSONArray("Branches").toString());
					final List<VentureBranches> VentureBranches = new ArrayList<VentureBranches>();
					
					for (int j=0; j < BranchesArray.length(); j++) {
						VentureBranches.add(new VentureBranches(BranchesArray.getJSONObject(j).getInt("Id"),
															BranchesArray.getJSONObject(j).getDouble("Lat"),
															BranchesArray.getJSONObject(j).getDouble("Long"),
															BranchesArray.getJSONObject(j).getString("Name"),
															BranchesArray.getJSONObject(j).getString("Uri"),
															BranchesArray.getJSONObject(j).getInt("VentureId")));
					}
					
					//Load Venture Categories
					JSONArray CategoriesArray = new JSONArray(jObj.getJSONArray("Categories").toString());
					final List<VentureCategories> VentureCategories = new ArrayList<VentureCategories>();

					for (int z=0; z < CategoriesArray.length(); z++) {
						VentureCategories.add(new VentureCategories(CategoriesArray.getJSONObject(z).getInt("Id"),
																CategoriesArray.getJSONObject(z).getString("Name"),
																CategoriesArray.getJSONObject(z).getString("NameEN"),
																CategoriesArray.getJSONObject(z).getInt("ParentId"),
																CategoriesArray.getJSONObject(z).getString("ParentUri"),
																CategoriesArray.getJSONObject(z).getString("Uri")));
					}
					
					JSONArray GradesArray = jObj.optJSONArray("Grades");
					final List<VentureGrades> VentureGrades = new ArrayList<VentureGrades>();
					
					if(GradesArray != null){
						for (int m=0; m < GradesArray.length(); m++) {
							final JSONObject GradesObject = GradesArray.getJSONObject(m);
							List<String> benefitsString = new ArrayList<String>();
							
							final JSONArray benefits = new JSONArray(GradesObject.getJSONArray("Benefits").toString());
							for (int k=0; k < benefits.length(); k++) {
								benefitsString.add((String) benefits.get(k));
							}
							
							VentureGrades.add(new VentureGrades(GradesObject.optDouble("AmountCurrent"),
																GradesObject.optDouble("AmountRequested"),
																GradesObject.optDouble("AmountRequestedHold"),
																benefitsString,
																GradesObject.optString("DiscountDescription"),
																GradesObject.optString("DiscountDescriptionValue"),
																GradesObject.optInt("DurationDays"),
																AppShared.serverTimeToDate(GradesObject.optString("EndDate")),
																GradesObject.optString("GradeDescription"),
																GradesObject.optInt("GradeId"),
																GradesObject.optInt("GradeLevel"),
																AppShared.serverTimeToDate(GradesObject.optString("StartDate")),
																GradesObject.getBoolean("UseGradeCondition"),
																GradesObject.optBoolean("UserActive")));
						}
					}
					VentureGrades VentureGrade = new VentureGrades(jObj.optJSONObject("Grade"));
					
					Ventures.add(new PodnikyNoSwipeItem(jObj.getString("Category"),
										   jObj.getString("City"),
										   jObj.getInt("CodeScanCount"),
										   jObj.getInt("Discount"),
										   jObj.getInt("DiscountType"),
										   jObj.getString("Guid"),
										   jObj.getInt("Id"),
										   jObj.getString("MemberSince"),
										   jObj.getString("Name"),
										   jObj.getInt("Rating"),
										   jObj.getInt("RatingsCount"),
										   jObj.getInt("ReviewsCount"),
										   jObj.getString("Street"),
										   jObj.getString("Uri"),
										   jObj.getInt("UserCount"),
										   jObj.getInt("UserPurchases"),
										   jObj.getDouble("VendorCredits"),
										   jObj.optString("Eshop"),
										   jObj.optInt("CouponsCount"),
										   VentureBranches,
										   VentureCategories,
										   VentureGrades,
										   VentureGrade));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	//Returns venture list
	public List<PodnikyNoSwipeItem> getVentures()
	{
		// Returns the live list, not a copy, so a caller's edits change this object and later
		// parses change what the caller holds.
		return Ventures;
	}
	
	public int getCount(){
		return Ventures.size();
	}
	
	public boolean isEmpty(){
		boolean ret;
		// Same as getCount() == 0.
		if(Ventures.size()<1)
			ret = true;
		else
			ret = false;
		return ret;
	}
	
	public PodnikyNoSwipeItem getVentureById(int id){
		PodnikyNoSwipeItem ret = null; 
		PodnikyNoSwipeItem venture;
		// Scans the whole list and keeps the last match, so with duplicate Ids the one appended
		// latest wins; returns null when no Id matches.
		for (int i=0; i<Ventures.size(); i++){
			venture = Ventures.get(i);
			if(venture.Id == id)
				ret = venture;
		}
		return ret;
	}
	
	public String getVentureJSONAtIndex(int position){
		// Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1, as do
		// getItemAtIndex and getVentureIdAtIndex.
		return Ventures.get(position).toJSON().toString();
	}
	
	public String venturesToJSON(){
		// Serializes in list order through each item's toJSON, giving "[]" for an empty list.
		JSONArray array = new JSONArray();
		for(int i=0; i<Ventures.size(); i++){
			array.put(Ventures.get(i).toJSON());
		}
		return array.toString();
	}
	
	public void replaceVentureWithId(int id, JSONObject venture){
		for(int i=0; i<Ventures.size(); i++){
			// Every entry with the Id is replaced by its own new item built from the object; no
			// match changes nothing, and the flag and timestamp are untouched.
			if(Ventures.get(i).Id == id){
				Ventures.set(i, new PodnikyNoSwipeItem(venture));
			}
		}
	}
	
	public PodnikyNoSwipeItem getItemAtIndex(int position){
		return Ventures.get(position);
	}
	
	public int getVentureIdAtIndex(int position){
		return Ventures.get(position).Id;
	}
	
	public void addUserToVenture(int id){
		for (int i=0; i<Ventures.size(); i++){
			// Applies to every entry with the Id, so each duplicate gets the change; an unknown Id
			// does nothing.
			if(Ventures.get(i).Id == id){
				Ventures.get(i).addUserToThisVenture();
			}
		}
	}
	
	public void clear(){
		// Leaves loadingReachedEnd and LAST_REFRESH as they were.
		Ventures.clear();
	}
	
	public List<ListViewItemEmpty> getEmpty(Resources resources){
		// The placeholder is built only on the first call; later calls return the same list and do
		// not use resources.
		if(this.Empty.isEmpty())
			this.Empty.add(new ListViewItemEmpty(resources.getString(R.string.text_listview_no_items)));
		return Empty;
	}
	
	public void addVentureToArray(PodnikyNoSwipeItem item){
		// Appends at the end without checking the Id and without touching loadingReachedEnd or
		// LAST_REFRESH.
		Ventures.add(item);
	}
	
}
