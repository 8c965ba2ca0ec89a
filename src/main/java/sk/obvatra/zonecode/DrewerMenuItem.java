package sk.obvatra.zonecode;

import android.graphics.Bitmap;

/**
 * One drawer row. item is "item" or "titleitem" and picks the row layout; any other value renders
 * nothing.
 */
public class DrewerMenuItem
{
	public Bitmap 	icon;
	public String 	title;
	public int  	notification;
	public String	item;
	/**
	 * 0 means no resource, and the adapter then uses icon.
	 */
	public int		ResId;
	
	//Constructor for menu item with bitmap icon and notification number
	public DrewerMenuItem(String title, Bitmap icon, int notification, String item)
	{
		this.title 			= title;
		this.icon 			= icon;
		this.notification 	= notification;
		this.item			= item;
		this.ResId			= 0;
	}
	
	//Constructor for menu item with bitmap icon
	public DrewerMenuItem(String title, Bitmap icon, String item)
	{
		this.title 			= title;
		this.icon 			= icon;
		this.notification 	= 0;
		this.item			= item;
		this.ResId			= 0;
	}
	
	//Constructor for menu item with icon resource
	public DrewerMenuItem(String title, String item, int ResId)
	{
		this.title 			= title;
		this.icon 			= null;
		this.notification 	= 0;
		this.item			= item;
		this.ResId			= ResId;
	}
	
	//Constructor for menu item with icon resource and notification number
	public DrewerMenuItem(String title, String item, int ResId, int notNumber)
	{
		this.title 			= title;
		this.icon 			= null;
		this.notification 	= notNumber;
		this.item			= item;
		this.ResId			= ResId;
	}
	
	/**
	 * Takes effect on the next redraw of the row. A value of 0 or less hides the badge.
	 */
	public void changeNotificationNumber(int number)
	{
		this.notification = number;
	}
	
	public int getNotificationNumber()
	{
		return this.notification;
	}
}
