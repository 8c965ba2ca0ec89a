/*
 * Holds one branch row's display data as public fields that the list adapter reads directly:
 * address, phone, seven opening-hour texts, coordinates for navigation and a list of gallery
 * thumbnail URLs. The constructor copies its arguments and turns any day whose text is exactly
 * "null" into an empty string.
 */
package sk.obvatra.zonecode;

import java.util.ArrayList;

public class PodnikyPrevadzkyListViewItem {
	public String Guid1, Guid2, Guid3, Guid4, Guid5, Guid6;
	public String CompanyName, CompanyAdress, CompanyZip, CompanyCity, CompanyPhone;
	public String MondayHours, TuesdayHours, WednesdayHours, ThursdayHours, FridayHours, SaturdayHours, SundayHours;
	/**
	 * The adapter uses these to build the navigation destination.
	 */
	public double Latitude, Longtitude;

	public ArrayList galleryPictures;

	public PodnikyPrevadzkyListViewItem(String companyName, String companyAdress, String companyZip, String companyCity,
			String companyPhone, String mondayHours, String tuesdayHours, String wednesdayHours, String thursdayHours,
			String fridayHours, String saturdayHours, String sundayHours,double latitude, double longtitude, ArrayList galleryPictures) {
		super();
		CompanyName = companyName;
		CompanyAdress = companyAdress;
		CompanyZip = companyZip;
		CompanyCity = companyCity;
		CompanyPhone = companyPhone;
		// org.json's getString returns a JSON null as the text "null"; storing "" leaves that
		// day's row blank instead of printing the word.
		if ("null".equals(mondayHours)){
			MondayHours = "";
		}else{
			MondayHours = mondayHours;
		}
		if ("null".equals(tuesdayHours)){
			TuesdayHours = "";
		}else{
			TuesdayHours = tuesdayHours;
		}
		if ("null".equals(wednesdayHours)){
			WednesdayHours = "";
		}else{
			WednesdayHours = wednesdayHours;
		}
		if ("null".equals(thursdayHours)){
			ThursdayHours = "";
		}else{
			ThursdayHours = thursdayHours;
		}
		if ("null".equals(fridayHours)){
			FridayHours = "";
		}else{
			FridayHours = fridayHours;
		}
		if ("null".equals(saturdayHours)){
			SaturdayHours = "";
		}else{
			SaturdayHours = saturdayHours;
		}
		if ("null".equals(sundayHours)){
			SundayHours = "";
		}else{
			SundayHours = sundayHours;
		}
		Latitude = latitude;
		Longtitude = longtitude;
		this.galleryPictures = galleryPictures;
	}


}
