/*
 * Holds one venture record: it is built from a server JSON object or from explicit values, written
 * back to JSON with toJSON, and extended later by addGrades and addDetails. The JSON constructor
 * and toJSON use the same keys, so an object can be stored and rebuilt. Three helper methods turn
 * the Branches, Categories and Grades arrays into lists of their own item types. One of the two
 * constructors must run before addGrades, which appends to the stored grades list and so needs it
 * to be set. addDetails fills About, the user's rating and the benefit and gallery lists, and
 * toJSON does not write any of these.
 */
package sk.obvatra.zonecode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodnikyNoSwipeItem {
    /**
     * About, MyRating, MyRatingTime, VentureBenefits and VentureGallery are set only by
     * addDetails; neither constructor touches them.
     */
    String About;
    String Category;
    String City;
    int CodeScanCount;
    int CouponsCount;
    int Discount;
    int DiscountType;
    String Eshop;
    String Guid;
    int Id;
    String MemberSince;
    String Name;
    int Rating;
    int RatingsCount;
    int ReviewsCount;
    String Street;
    String Uri;
    int UserCount;
    int UserPurchases;
    int MyRating;
    Date MyRatingTime;
    private List<VentureBranches> VentureBranches;
    private List<VentureCategories> VentureCategories;
    private List<VentureGrades> VentureGrades;
    private VentureGrades VentureGrade;
    private List<String> VentureBenefits;
    private List<String> VentureGallery;
    double VendorCredits;

    /**
     * Stores the three lists by reference, so later changes made through addGrades or getGrades
     * are also seen by whoever passed them in. The fields that addDetails fills stay null or 0
     * until it runs.
     */
    public PodnikyNoSwipeItem(String Category, String City, int CodeScanCount, int Discount, int DiscountType,
                              String Guid, int Id, String MemberSince, String Name, int Rating, int RatingsCount, int ReviewsCount,
                              String Street, String Uri, int UserCount, int UserPurchases, double VendorCredits,
                              String Eshop, int CouponsCount, List<VentureBranches> VentureBranches,
                              List<VentureCategories> VentureCategories, List<VentureGrades> VentureGrades,
                              VentureGrades VentureGrade){
        this.Category = Category;
        this.City = City;
        this.CodeScanCount = CodeScanCount;
        this.CouponsCount = CouponsCount;
        this.Discount = Discount;
        this.DiscountType = DiscountType;
        this.Eshop = Eshop;
        this.Guid = Guid;
        this.Id = Id;
        this.MemberSince = MemberSince;
        this.Name = Name;
        this.Rating = Rating;
        this.RatingsCount = RatingsCount;
        this.ReviewsCount = ReviewsCount;
        this.Street = Street;
        this.Uri = Uri;
        this.UserCount = UserCount;
        this.UserPurchases = UserPurchases;
        this.VentureBranches = VentureBranches;
        this.VentureCategories = VentureCategories;
        this.VentureGrades = VentureGrades;
        this.VendorCredits = VendorCredits;
        this.VentureGrade = VentureGrade;
    }

    public PodnikyNoSwipeItem(JSONObject ventureJSON){

        // One try covers every key, so the first missing or mistyped required key stops parsing
        // there. Every field after it keeps its Java default (null or 0), including the three
        // lists and the grade.
        try {
            Category = ventureJSON.getString("Category");
            City = ventureJSON.getString("City");
            CodeScanCount = ventureJSON.getInt("CodeScanCount");
            // optInt turns a missing CouponsCount into 0 without stopping the parse.
            CouponsCount = ventureJSON.optInt("CouponsCount");
            Discount = ventureJSON.getInt("Discount");
            DiscountType = ventureJSON.getInt("DiscountType");
            // As in Ventures, a missing Eshop reads as "" instead of stopping the parse here.
            Eshop = ventureJSON.optString("Eshop");
            Guid = ventureJSON.getString("Guid");
            Id = ventureJSON.getInt("Id");
            MemberSince = ventureJSON.getString("MemberSince");
            Name = ventureJSON.getString("Name");
            Rating = ventureJSON.getInt("Rating");
            RatingsCount = ventureJSON.getInt("RatingsCount");
            ReviewsCount = ventureJSON.getInt("ReviewsCount");
            Street = ventureJSON.getString("Street");
            Uri = ventureJSON.getString("Uri");
            UserCount = ventureJSON.getInt("UserCount");
            UserPurchases = ventureJSON.getInt("UserPurchases");
            // Each helper drops the elements it cannot read, so a list can be shorter than its
            // JSON array, but a missing array key itself stops the parse here.
            VentureBranches = getVentureBranchesFromJSON(ventureJSON.getJSONArray("Branches"));
            VentureCategories = getVentureCategoriesFromJSON(ventureJSON.getJSONArray("Categories"));
            VentureGrades = getVentureGradesFromJSON(ventureJSON.getJSONArray("Grades"));
            // VendorCredits is read after the arrays, so an object without Branches, Categories or
            // Grades also loses VendorCredits and Grade.
            VendorCredits = ventureJSON.getDouble("VendorCredits");
            // Read back as toJSON writes it and as Ventures reads it; no object gives an empty grade.
            VentureGrade = new VentureGrades(ventureJSON.optJSONObject("Grade"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the keys the JSON constructor reads, which lets an object be stored and rebuilt. A
     * JSONException from any put is printed, and the partly filled object is still returned.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonCategoriesArray = new JSONArray(), jsonBranchesArray = new JSONArray(), jsonGradesArray = new JSONArray();

        try {
            jsonObject.put("Category", Category);
            jsonObject.put("City", City);
            jsonObject.put("CodeScanCount", CodeScanCount);
            jsonObject.put("CouponsCount", CouponsCount);
            jsonObject.put("Discount", Discount);
            jsonObject.put("DiscountType", DiscountType);
            jsonObject.put("Eshop", Eshop);
            jsonObject.put("Guid", Guid );
            jsonObject.put("Id", Id);
            jsonObject.put("MemberSince", MemberSince);
            jsonObject.put("Name", Name);
            jsonObject.put("Rating", Rating);
            jsonObject.put("RatingsCount", RatingsCount);
            jsonObject.put("ReviewsCount", ReviewsCount);
            jsonObject.put("Street", Street);
            jsonObject.put("Uri", Uri);
            jsonObject.put("UserCount", UserCount);
            jsonObject.put("UserPurchases", UserPurchases);
            jsonObject.put("VendorCredits", VendorCredits);

            // The three lists must be non-null here. That holds after the list constructor with
            // non-null arguments, or after a JSON parse that got past Grades.
            for (int i=0; i<VentureCategories.size(); i++){
                jsonCategoriesArray.put(VentureCategories.get(i).toJSON());
            }
            jsonObject.put("Categories", jsonCategoriesArray);

            for (int i=0; i<VentureBranches.size(); i++){
                jsonBranchesArray.put(VentureBranches.get(i).toJSON());
            }
            jsonObject.put("Branches", jsonBranchesArray);

            for(int i=0; i<VentureGrades.size(); i++){
                jsonGradesArray.put(VentureGrades.get(i).toJSON());
            }
            jsonObject.put("Grades", jsonGradesArray);

            // A null grade is left out rather than written, so reading the result back builds the
            // grade from a null object.
            if (VentureGrade != null)
                jsonObject.put("Grade", VentureGrade.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Each element gets its own try, so one bad branch is skipped and the loop goes on. With three
     * branches where the second lacks Lat, the list holds two; an empty array gives an empty list.
     */
    public List<VentureBranches> getVentureBranchesFromJSON(JSONArray branches){
        List<VentureBranches> VentureBranches = new ArrayList<VentureBranches>();
        for (int j=0; j < branches.length(); j++){
            try {
                VentureBranches.add(new VentureBranches(
                        branches.getJSONObject(j).getInt("Id"),
                        branches.getJSONObject(j).getDouble("Lat"),
                        branches.getJSONObject(j).getDouble("Long"),
                        branches.getJSONObject(j).getString("Name"),
                        branches.getJSONObject(j).getString("Uri"),
                        branches.getJSONObject(j).getInt("VentureId")
                ) );
            } catch (JSONException e) {
                // A skipped branch leaves no placeholder, so positions in the returned list need
                // not match positions in the JSON array.
                e.printStackTrace();
            }
        }
        return VentureBranches;
    }

    /**
     * Follows the same skip-on-error rule as branches, and all six keys are required for each
     * element.
     */
    public List<VentureCategories> getVentureCategoriesFromJSON(JSONArray categories){
        List<VentureCategories> VentureCategories = new ArrayList<VentureCategories>();
        for (int z=0; z < categories.length(); z++){
            try {
                VentureCategories.add(new VentureCategories(
                        categories.getJSONObject(z).getInt("Id"),
                        categories.getJSONObject(z).getString("Name"),
                        categories.getJSONObject(z).getString("NameEN"),
                        categories.getJSONObject(z).getInt("ParentId"),
                        categories.getJSONObject(z).getString("ParentUri"),
                        categories.getJSONObject(z).getString("Uri")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return VentureCategories;
    }

    /**
     * Only AmountRequestedHold is read with getDouble, so it is the one key whose absence drops a
     * grade. Every other key falls back to its opt default: NaN for the amounts, and 0, an empty
     * string or false elsewhere.
     */
    public List<VentureGrades> getVentureGradesFromJSON(JSONArray grades){
        List<VentureGrades> VentureGrades = new ArrayList<VentureGrades>();
        for (int z=0; z < grades.length(); z++){
            try {
                // Benefits are gathered first because the VentureGrades constructor takes the
                // finished list.
                List<String> benefits = new ArrayList<String>();
                for ( int m = 0; m < grades.optJSONObject(z).optJSONArray("Benefits").length(); m++ ){
                    benefits.add(grades.optJSONObject(z).optJSONArray("Benefits").optString(m));
                }

                VentureGrades.add(new VentureGrades(
                        grades.optJSONObject(z).optDouble("AmountCurrent"),
                        grades.optJSONObject(z).optDouble("AmountRequested"),
                        grades.optJSONObject(z).getDouble("AmountRequestedHold"),
                        benefits,
                        grades.optJSONObject(z).optString("DiscountDescription"),
                        grades.optJSONObject(z).optString("DiscountDescriptionValue"),
                        grades.optJSONObject(z).optInt("DurationDays"),
                        AppShared.serverTimeToDate(grades.optJSONObject(z).optString("EndDate")),
                        grades.optJSONObject(z).optString("GradeDescription"),
                        grades.optJSONObject(z).optInt("GradeId"),
                        grades.optJSONObject(z).optInt("GradeLevel"),
                        AppShared.serverTimeToDate(grades.optJSONObject(z).optString("StartDate")),
                        grades.optJSONObject(z).optBoolean("UseGradeCondition"),
                        grades.optJSONObject(z).optBoolean("UserActive")
                ));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return VentureGrades;
    }

    /**
     * Appends to the existing grades instead of replacing them, so calling it twice with the same
     * text adds every grade twice; VentureGrades must already be set. Unlike the constructor path,
     * Benefits is required here and AmountRequestedHold is optional, giving NaN when missing.
     */
    public void addGrades(String json){
        // One try wraps the whole loop: the first grade without a Benefits array ends the call,
        // and the grades added before it stay in the list.
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = new JSONArray(jsonObject.getJSONArray("Grades").toString());
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                List<String> benefitsString = new ArrayList<String>();
                JSONArray benefits = new JSONArray(jObj.getJSONArray("Benefits").toString());
                for(int k = 0; k < benefits.length(); k++) {
                    benefitsString.add((String)benefits.get(k));
                }
                VentureGrades.add(new VentureGrades(
                        jObj.optDouble("AmountCurrent"),
                        jObj.optDouble("AmountRequested"),
                        jObj.optDouble("AmountRequestedHold"),
                        benefitsString,
                        jObj.optString("DiscountDescription"),
                        jObj.optString("DiscountDescriptionValue"),
                        jObj.optInt("DurationDays"),
                        AppShared.serverTimeToDate(jObj.optString("EndDate")),
                        jObj.optString("GradeDescription"),
                        jObj.optInt("GradeId"),
                        jObj.optInt("GradeLevel"),
                        AppShared.serverTimeToDate(jObj.optString("StartDate")),
                        jObj.optBoolean("UseGradeCondition"),
                        jObj.optBoolean("UserActive")
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this after construction to fill the detail fields. About is required, so if it is
     * missing nothing else here is read.
     */
    public void addDetails(JSONObject json){
        try {
            About = json.getString("About");
            // Not rated yet: MyRating 0 and MyRatingTime null or missing, which give 0 and no date.
            MyRating = json.optInt("MyRating");
            MyRatingTime = AppShared.serverTimeToDate(json.optString("MyRatingTime"));

            // The list is replaced before Benefits is read. A missing Benefits key therefore
            // leaves this list empty and leaves VentureGallery as it was, which is null on a first
            // call.
            VentureBenefits = new ArrayList<String>();
            JSONArray benefitsArray = json.getJSONArray("Benefits");
            for (int i = 0; i < benefitsArray.length(); i++){
                VentureBenefits.add(benefitsArray.getString(i));
            }

            // Each call starts a new gallery list, so repeated calls replace the gallery rather
            // than add to it.
            VentureGallery = new ArrayList<String>();
            JSONArray galleryArray = json.getJSONArray("Gallery");
            for (int i = 0; i < galleryArray.length(); i++){
                VentureGallery.add(galleryArray.getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's grades
     * and what toJSON writes.
     */
    public List<VentureGrades> getGrades(){
        return VentureGrades;
    }

    public VentureGrades getGrade(){
        return VentureGrade;
    }

    /**
     * Changes only MemberSince, setting it to the value AppShared.getDateTime returns; toJSON then
     * writes that value.
     */
    public void addUserToThisVenture(){
        MemberSince = AppShared.getDateTime();
    }


}
