package sk.obvatra.zonecode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for an empty list: shows the "no items" row(s) instead of the content. The rows are
 * not clickable.
 */
public class ListViewItemEmptyAdapter extends BaseAdapter {

    private Context mContext;
    private List<ListViewItemEmpty> mListViewItem;

    public ListViewItemEmptyAdapter(Context context, List<ListViewItemEmpty> listViewItem) {
        mContext = context;
        mListViewItem = listViewItem;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_empty_layout, parent, false);
        }

        // the item's text goes into the layout's text view (the layout has no ids)
        ListViewItemEmpty entry = mListViewItem.get(position);
        TextView text = findTextView(convertView);
        if (entry != null && text != null) {
            text.setText(entry.text);
        }

        return convertView;
    }

    // first TextView in the row, or null
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
