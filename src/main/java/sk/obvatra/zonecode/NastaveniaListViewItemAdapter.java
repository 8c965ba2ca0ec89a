/*
 * Feeds NastaveniaListViewItem entries into a ListView, one row per entry showing its title. It
 * keeps the caller's list reference, so later changes to that list appear after the view
 * refreshes. Item ids are simply positions.
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NastaveniaListViewItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<NastaveniaListViewItem> mListViewItem;
	
	public NastaveniaListViewItemAdapter(Context context, List<NastaveniaListViewItem> items){
		mContext = context;
		mListViewItem = items;		                
	}
	
	@Override
	public int getCount() {
		return mListViewItem.size();
	}

	@Override
	public Object getItem(int pos) {
		return mListViewItem.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final NastaveniaListViewItem entry = mListViewItem.get(position);
		
		View v = convertView;
		// A recycled row is reused as is and only its title text is replaced; a new row is
		// inflated only when none is given.
		if (v == null) {
			LayoutInflater li  = LayoutInflater.from(mContext);
			v = li.inflate(R.layout.nastavenia_listviewitem_layout, null);
		}
				
		TextView title = (TextView)v.findViewById(R.id.podnikyDetailOptionsTitle);
		title.setText(entry.title);
		
		return v;
	}

}
