/*
 * Feeds option rows into an AdapterView, each row a title and an icon bitmap taken from a
 * PodnikyDetailOptionsListViewItem. getView binds the item at a position to a recycled or newly
 * inflated row. changeImage swaps an item's bitmap in place, so the next bind of that row shows
 * the new icon.
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PodnikyDetailOptionsListViewItemAdapter extends BaseAdapter{

	private Context mContext;
	private List<PodnikyDetailOptionsListViewItem> mListViewItem;

	public PodnikyDetailOptionsListViewItemAdapter(Context context, List<PodnikyDetailOptionsListViewItem> mListViewItem) {
		this.mContext = context;
		this.mListViewItem = mListViewItem;
	}

	@Override
	public int getCount() {
		return mListViewItem.size();
	}

	@Override
	public Object getItem(int position) {
		return mListViewItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so an id keeps pointing at the same item only while
		// the list is not reordered or shortened.
		return position;
	}

	@SuppressLint("NewApi") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PodnikyDetailOptionsListViewItem entry = mListViewItem.get(position);

		if (convertView == null) {
			// The row is inflated with a null parent, so layout params from the row's root are not
			// applied. A reused convertView skips inflation and is only rebound below.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.podniky_detail_options_listviewitem_layout, null);
		}
		
		TextView title = (TextView) convertView.findViewById(R.id.podnikyDetailOptionsTitle);
		title.setText(entry.title);
		
		ImageView image = (ImageView) convertView.findViewById(R.id.podnikyDetailOptionsIcon);
		image.setImageBitmap(entry.icon);
		
		return convertView;
	}

	/**
	 * Only the model changes here. A row already on screen keeps its old bitmap until the list
	 * rebinds it, for example after notifyDataSetChanged. An out-of-range position throws from
	 * List.get.
	 */
	public void changeImage(Bitmap icon, int position)
	{
		PodnikyDetailOptionsListViewItem entry = mListViewItem.get(position);
		
		entry.icon = icon;
	}
}
