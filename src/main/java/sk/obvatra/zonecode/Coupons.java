/*
 * Keeps an in-memory list of CouponsItem, paging state and the time of the last successful read
 * for a coupon list screen. clearAndFillCouponsFromJSON empties the list and recomputes whether
 * the last page was reached. append and update only ever move that flag to true. getEmpty lazily
 * supplies a one-row placeholder list, and the remaining methods read or clear the coupon list
 * directly.
 */
package sk.obvatra.zonecode;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Coupons
{
	List<CouponsItem> Coupons = new ArrayList<CouponsItem>();
	List<ListViewItemEmpty> Empty = new ArrayList<ListViewItemEmpty>();
	
	/**
	 * True when the last batch passed to clearAndFillCouponsFromJSON, append or update held fewer
	 * than itemsPerLoading entries, so no further page is expected.
	 */
	boolean loadingReachedEnd = false;
	
	/**
	 * Page size for the end test: a batch of 19 sets loadingReachedEnd, while a batch of 20 does
	 * not.
	 */
	int itemsPerLoading = 20;
	
	/**
	 * Set to the current time only when a whole JSONArray was read without a JSONException; append
	 * and update never touch it.
	 */
	Date LAST_REFRESH;
	
	public Coupons()
	{
	} 
	
	public Coupons(JSONArray jsonArray)
	{
		if(!jsonArray.equals(""))
		{
			try 
			{
				Coupons.clear();
				
				for(int i = 0; i < jsonArray.length(); i++)
				{
					// getJSONObject throws JSONException if element i is not an object; the catch
					// then skips LAST_REFRESH, with the list already cleared.
					jsonArray.getJSONObject(i);
				}
				
				LAST_REFRESH = new Date();
				
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}		
		}
	}
	
	public void clearAndFillCouponsFromJSON(JSONArray jsonArray)
	{
		if(!jsonArray.equals(""))
		{
			try 
			{
				Coupons.clear();
				
				// Unlike append and update, this recomputes the flag both ways, so a full page of
				// 20 resets it to false.
				if(itemsPerLoading > jsonArray.length())
				{
					loadingReachedEnd = true;
				} 
				else 
				{
					loadingReachedEnd = false;
				}
					
				for(int i = 0; i < jsonArray.length(); i++)
				{
					jsonArray.getJSONObject(i);
				}
				
				LAST_REFRESH = new Date();
				
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}		
		}
	}
	
	public void append(JSONArray jsonArray)
	{
		if(!jsonArray.equals(""))
		{
			try 
			{	
				// This only ever sets the flag. Once true, it stays true until
				// clearAndFillCouponsFromJSON resets it.
				if(itemsPerLoading > jsonArray.length())
				{
					loadingReachedEnd = true;
				} 
				
				for(int i = 0; i < jsonArray.length(); i++)
				{
					jsonArray.getJSONObject(i);
				} 
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * Same end test as append, so here the flag can only move to true.
	 */
	public void update(JSONArray new_jsonArray)
	{
		if(!new_jsonArray.equals(""))
		{
			try 
			{	
				if(itemsPerLoading > new_jsonArray.length())
				{
					loadingReachedEnd = true;
				} 
				
				for(int i = 0; i < new_jsonArray.length(); i++)
				{	
					new_jsonArray.getJSONObject(i);
				}
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}		
		}
	}	
	
	/**
	 * The placeholder row is built from the resource string on the first call only; later calls
	 * return the same one-entry list whatever res is passed.
	 */
	public List<ListViewItemEmpty> getEmpty(Resources res)
	{
		if(Empty.isEmpty())
		{
			Empty.add(new ListViewItemEmpty(res.getString(R.string.text_listview_no_items)));
		}
		
		return Empty;
	}
	
	public void clear()
	{
		Coupons.clear();
	}
	
	public int getCount()
	{
		return Coupons.size();
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes show up in getCount and
	 * getCouponAtNumber.
	 */
	public List<CouponsItem> getAllCoupons()
	{
		return Coupons;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for a number outside 0 to getCount()-1.
	 */
	public CouponsItem getCouponAtNumber(int number)
	{
		return Coupons.get(number);
	}
	
	public boolean isEmpty()
	{
		return Coupons.isEmpty();
	}
}
