/*
 * Supplies the rows of a navigation drawer ListView from a list of DrewerMenuItem. Each item's
 * item string selects the row kind through getItemViewType: an icon row with an optional
 * notification badge, or a title-only row. getView inflates a layout per kind only when no
 * recycled view is given, and keeps the looked-up child views in a holder stored in the view's
 * tag. A recycled view is refilled from the entry at its new position.
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DrewerMenuAdapter extends BaseAdapter 
{
	private Context mContext;
	private List<DrewerMenuItem> mListViewItem; 
	
	/**
	 * View type codes returned by getItemViewType; ListView requires them to stay within 0 to
	 * getViewTypeCount()-1.
	 */
	public final static int NONE = 0;
	public final static int TITLE = 1;
	public final static int ITEM = 2;
	
    public DrewerMenuAdapter(Context context, List<DrewerMenuItem> ListViewItem) 
    {
          mContext = context;
          mListViewItem = ListViewItem;
    }
    
  //Get count of listView items
    @Override
    public int getCount()
    {
          return mListViewItem.size();
    }
    
  //Get listView item at position
    @Override
    public Object getItem(int position) 
    {
          return mListViewItem.get(position);
    }
    
  //Get listView item ID (same as its position)
    @Override
    public long getItemId(int position)
    {
          return position;
    }
    
  //Get view of the list item and populate it
    @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// The type is resolved first so a recycled convertView is cast to the matching holder,
    	// because ListView only hands back views of the type reported for this position.
    	int RowType = getItemViewType(position);
    	
    	final DrewerMenuItem entry = mListViewItem.get(position);
    	
    	if (RowType == DrewerMenuAdapter.ITEM)
    	{	    		      
    		ViewHolderItem holder = null;

    		if (convertView == null) 
    		{
    			LayoutInflater inflater = LayoutInflater.from(mContext);
    			holder = new ViewHolderItem();
    			convertView = inflater.inflate(R.layout.drawer_listview_item,  null);
    			holder.MenuItemTitle = (TextView) convertView.findViewById(R.id.MenuItemTitle);
        	    holder.MenuNotificationRound = (ImageView) convertView.findViewById(R.id.MenuNotificationRound);
        	    holder.MenuNotificationText = (TextView) convertView.findViewById(R.id.MenuNotificationText);
        	    holder.MenuItemIcon = (ImageView) convertView.findViewById(R.id.MenuItemIcon);
    			// The holder is cached in the tag so later reuse of this view skips the
    			// findViewById lookups.
    			convertView.setTag(holder);
    		}
    		else 
    		{
    			holder = (ViewHolderItem)convertView.getTag();
    		}
    		if(entry != null)
    		{
    			// A nonzero ResId wins, and the Bitmap is used only when ResId is 0, which is what
    			// the Bitmap constructors of DrewerMenuItem set.
    			if(entry.ResId != 0) {
    				holder.MenuItemIcon.setImageResource(entry.ResId);
    			}
    			else {
    				holder.MenuItemIcon.setImageBitmap(entry.icon);
    			}
    			holder.MenuItemTitle.setText(entry.title);
    			
    			// The badge shows only for counts above zero, so 3 displays "3" while 0 hides both
    			// the circle and the text. Both branches set visibility because a recycled row may
    			// still carry the previous row's state.
    			if(entry.notification > 0)
    			{
    				holder.MenuNotificationRound.setVisibility(View.VISIBLE);
    				holder.MenuNotificationText.setVisibility(View.VISIBLE);
    				holder.MenuNotificationText.setText(Integer.toString(entry.notification));
    			}
    			else
    			{
    				holder.MenuNotificationText.setVisibility(View.GONE);
    				holder.MenuNotificationRound.setVisibility(View.GONE);
    			}	    			
    		}
    	}
    	else if(RowType == DrewerMenuAdapter.TITLE)
    	{    	
    		ViewHolderTitle holder = null;
    		
    		if (convertView == null) 
    		{    		
    			LayoutInflater inflater = LayoutInflater.from(mContext);
    			holder = new ViewHolderTitle();
    			convertView = inflater.inflate(R.layout.drawer_listview_titleitem,  null);
    			holder.MenuItemTitle = (TextView) convertView.findViewById(R.id.MenuItemTitle);    			
    			convertView.setTag(holder);
    		}
    		else 
    		{
    			holder = (ViewHolderTitle)convertView.getTag();
    		}
    		if(entry != null)
    		{      			
    			holder.MenuItemTitle.setText(entry.title);
    		}
    	}    	
    	return convertView;
    } 
    
    @Override
    public int getItemViewType(int position)
    {    
   	   	DrewerMenuItem item = mListViewItem.get(position);
   	   	   	   	   
   	   	// The match is exact and case-sensitive: "item" gives ITEM, "titleitem" gives TITLE, and
   	   	// any other value gives NONE.
   	   	if(item.item.equals("item"))
   	   	{
   	   		return DrewerMenuAdapter.ITEM;
   	   	}
   	   	else if(item.item.equals("titleitem"))
   	   	{
   	   		return DrewerMenuAdapter.TITLE;
   	   	}
		return DrewerMenuAdapter.NONE;    	
    }
    
    @Override
    public int getViewTypeCount ()
    {
    	// Three types, one each for NONE, TITLE and ITEM, so every code from getItemViewType is in
    	// range.
    	return 3;
 	}
    
    /**
     * Holds the single title view of a titleitem row so a recycled row is refilled without
     * lookups.
     */
    static class ViewHolderTitle 
    {
		int 		position;
		TextView 	MenuItemTitle;    	
	}
    
    static class ViewHolderItem 
    {
		int 		position;
		
		TextView 	MenuItemTitle;
		ImageView 	MenuNotificationRound;
		TextView 	MenuNotificationText;
		ImageView	MenuItemIcon;
	}
}
