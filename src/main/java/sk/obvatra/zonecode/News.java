/*
 * Keeps an in-memory list of news items parsed from a JSON array, along with paging state for
 * loading them page by page. The constructor and clearAndFillNewsFromJSON replace the list, append
 * adds a further page, and update merges a fresh array in by index; each treats an empty string as
 * no data. Each element needs Body, Date, Guid, Id, Name, Readed and a Venture object with Guid,
 * Id and Name. Otherwise a JSONException stops parsing, and the items already added stay in the
 * list.
 */
package sk.obvatra.zonecode;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Stores information about News.
public class News {
	
	List<ListViewItem> News = new ArrayList<ListViewItem>();
	List<ListViewItemEmpty> Empty = new ArrayList<ListViewItemEmpty>();
	
	/**
	 * Set true when a page holds fewer than itemsPerLoading items; with 20 per page, 14 returned
	 * gives true. Only clearAndFillNewsFromJSON sets it back to false.
	 */
	boolean loadingReachedEnd = false;
	int itemsPerLoading = 20;
	/**
	 * Time of the last full reload, set only after a whole array parsed in the constructor or
	 * clearAndFillNewsFromJSON, never by append or update.
	 */
	Date LAST_REFRESH;
	
	public News(){}
	public News(String JSON){
		
		if(!JSON.equals(""))
		try 
		{			
			JSONArray jsonArray = new JSONArray(JSON);
			
			News.clear();
			
			for (int i = 0; i < jsonArray.length(); i++) 
				{
					JSONObject jObj = jsonArray.getJSONObject(i);					
					
					News.add(new ListViewItem(
							jObj.getString("Body"),
							jObj.getString("Date"),
							jObj.getString("Guid"),
							jObj.getInt("Id"),
							jObj.getString("Name"),							
							jObj.getBoolean("Readed"),
							
							jObj.getJSONObject("Venture").getString("Guid"),
							jObj.getJSONObject("Venture").getInt("Id"),
							jObj.getJSONObject("Venture").getString("Name")
							));
				}
			
			LAST_REFRESH = new Date();
			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void clearAndFillNewsFromJSON(String JSON) {
		
		if(!JSON.equals(""))
			try {						
				JSONArray jsonArray = new JSONArray(JSON);
				
				News.clear();
				
				// A page of exactly 20 gives false, so one more append may get an empty array, and
				// 20 > 0 then sets the flag.
				if(itemsPerLoading > jsonArray.length()){
					loadingReachedEnd = true;
				}else{
					loadingReachedEnd = false;
				}
				
				for (int i = 0; i < jsonArray.length(); i++) 
					{
						JSONObject jObj = jsonArray.getJSONObject(i);					
						
						News.add(new ListViewItem(
								jObj.getString("Body"),
								jObj.getString("Date"),
								jObj.getString("Guid"),
								jObj.getInt("Id"),
								jObj.getString("Name"),							
								jObj.getBoolean("Readed"),
								
								jObj.getJSONObject("Venture").getString("Guid"),
								jObj.getJSONObject("Venture").getInt("Id"),
								jObj.getJSONObject("Venture").getString("Name")
								));
					}
			
				LAST_REFRESH = new Date();
				
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
	}
	
	public void append(String JSON) {
		
		if(!JSON.equals(""))
			try {						
				JSONArray jsonArray = new JSONArray(JSON);
				
				// Unlike the full reload, a full page here leaves the flag as it was instead of
				// resetting it.
				if(itemsPerLoading > jsonArray.length()){
					loadingReachedEnd = true;
				}
				
				for (int i = 0; i < jsonArray.length(); i++) 
					{
						JSONObject jObj = jsonArray.getJSONObject(i);					
						
						News.add(new ListViewItem(
								jObj.getString("Body"),
								jObj.getString("Date"),
								jObj.getString("Guid"),
								jObj.getInt("Id"),
								jObj.getString("Name"),							
								jObj.getBoolean("Readed"),
								
								jObj.getJSONObject("Venture").getString("Guid"),
								jObj.getJSONObject("Venture").getInt("Id"),
								jObj.getJSONObject("Venture").getString("Name")
								));
					}
			
				
				
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
	}
	
	public void update(String newJSON) {
		
		if(!newJSON.equals(""))
			try 
			{			
				JSONArray jsonArray = new JSONArray(newJSON);
				
				// Items are replaced in place at the same index when ListViewItem.equals reports a
				// difference. Items past the list's end are appended; the list is never shortened here.
				if(itemsPerLoading > jsonArray.length()){
					loadingReachedEnd = true;
				}
				
				for (int i = 0; i < jsonArray.length(); i++) 
					{
						JSONObject jObj = jsonArray.getJSONObject(i);					
						ListViewItem item = new ListViewItem(
								jObj.getString("Body"),
								jObj.getString("Date"),
								jObj.getString("Guid"),
								jObj.getInt("Id"),
								jObj.getString("Name"),							
								jObj.getBoolean("Readed"),
								
								jObj.getJSONObject("Venture").getString("Guid"),
								jObj.getJSONObject("Venture").getInt("Id"),
								jObj.getJSONObject("Venture").getString("Name")
								); 
						
						//iba ak sa udaje v item lisia od News listu, nahrad nimi item v News liste
						if(i >= News.size()){
							News.add(item);
						}else if(!News.get(i).equals(item)){
							News.set(i, item); //nahradi News iteam pod rovnakym indexom
						}
					}
			
				
				
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
	}
	
	public List<ListViewItemEmpty> getEmpty(Resources res){
		
		//ak je Empty list prazdny, pridaj do neho novy item, ktory listview zobrazi namiesto prazdneho zoznamu
		if(Empty.isEmpty()){
			Empty.add(new ListViewItemEmpty(res.getString(R.string.text_listview_no_items)));
		}
		
		return Empty;
	}
	
	public void setReaded(int newsId){
		for(int i = 0; i < News.size(); i++){
			// Every item with this Id is marked, not only the first.
			if(News.get(i).Id == newsId){
				News.get(i).Readed = true;
			}
		}		
	}
	
	public void removeFromNews(int newsId){
		for(int i = 0; i < News.size(); i++){
			if(News.get(i).Id == newsId){
				News.remove(i);
			}
		}		
	}
	
	public void clear(){
		News.clear();
	}
	
	public int getCount(){
		return News.size();
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it change this object.
	 */
	public List<ListViewItem> getAllNews(){
		return News;
	}
	
	public ListViewItem getNewsAtNumber(int number){
		return  News.get(number);
	}
	
	public ListViewItem getNewsById(int newsId){
		// If several items share the Id, the last match is returned; null when none matches.
		ListViewItem found = null;
		//najdi iteam z news kt. JE ID = newsId
		for(int i = 0; i < News.size(); i++){
			if(News.get(i).Id == newsId){
				found = News.get(i);
			}
		}
		
		return found;
	}
	
	public List<ListViewItem> getAllNewsByVenture(int ventureId){
		// The result is a new list holding the same item objects, so changing an item through it
		// also changes the News list.
		List<ListViewItem> result = new ArrayList<ListViewItem>();
		//najdi iteamy z news kt. VentureId = ventureId
		for(int i = 0; i < News.size(); i++){
			if(News.get(i).VentureId == ventureId){
				result.add(News.get(i));
			}
		}
		
		return result;
	}
	
	public String newsToJSON(){		
		
		JSONArray array = new JSONArray();
		
		for(int i = 0; i < News.size(); i++){
			// Items are written in list order, each via its own toJSON.
			array.put(News.get(i).toJSON());
		}		
		
		return array.toString();
	}
	
	public boolean isEmpty(){
		return News.isEmpty();
	}
}
