/*
 * ArrayAdapter for PodnikyListViewItem rows in the layout given at construction. getView inflates
 * a row only when no recycled view is offered and attaches a fresh NewsHolder as its tag. When a
 * view is reused, it takes the holder back from that tag.
 */
package sk.obvatra.zonecode;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PodnikyListViewItemAdapter extends ArrayAdapter<PodnikyListViewItem>
{
	Context context;
	int layoutResID;
	
	List<PodnikyListViewItem> data = null;

	public PodnikyListViewItemAdapter(Context context, int layoutResourceId, List<PodnikyListViewItem> data)
	{
		super(context, layoutResourceId, data);

		this.data = data;

		this.context = context;
		this.layoutResID = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		NewsHolder holder = null;

		if (row == null)
		{
			// The context is cast to Activity, so the adapter must be built with an Activity or
			// getView throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResID, parent, false);

			holder = new NewsHolder();

			row.setTag(holder);
		}
		else
		{
			holder = (NewsHolder) row.getTag();
		}

		PodnikyListViewItem item = data.get(position);
		

		return row;

	}
	

	/**
	 * Per-row holder stored as the view's tag. Its view fields start null.
	 */
	static class NewsHolder
	{
		

		TextView itemName;

		Button button1;
		Button button2;
		Button button3;


		ImageView icon;

	}

}
