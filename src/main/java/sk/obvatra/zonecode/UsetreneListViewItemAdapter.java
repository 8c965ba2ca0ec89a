/*
 * Turns a list of UsetreneListViewItem entries into rows that show the venture name, its amount
 * formatted in euros and a rounded logo. The logo is fetched through a Volley ImageLoader that
 * uses the shared request queue and logo memory cache from AppShared.
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class UsetreneListViewItemAdapter extends BaseAdapter {
    private Context mContext;
    private List<UsetreneListViewItem> mListViewItem;
    private ImageLoader mImageLoader;

    public UsetreneListViewItemAdapter(Context context, List<UsetreneListViewItem> listViewItem) {
        mContext = context;
        mListViewItem = listViewItem;
        // Built from the shared queue and cache, so a logo already loaded elsewhere through
        // mMemoryCacheLogos can come from memory.
        mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);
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
        // The position doubles as the item id.
        return pos;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        UsetreneListViewItem entry = mListViewItem.get(pos);
        // A new row is inflated on every call, and convertView is not reused.
        View rowView = LayoutInflater.from(mContext).inflate(R.layout.usetrene_listviewitem_layout, null);
        TextView title = (TextView) rowView.findViewById(R.id.usetreneListViewTitle);
        TextView sum = (TextView) rowView.findViewById(R.id.usetreneListViewSum);
        RoundedNetworkImageView image = (RoundedNetworkImageView) rowView.findViewById(R.id.usetreneListViewImage);


        if (entry != null) {
            title.setText(entry.title);
            sum.setText(String.format("%.2f \u20ac", entry.sum));
            // The default image shows while the logo loads, and the error image shows if the load
            // fails.
            image.setDefaultImageResId(R.drawable.image_default);
            image.setErrorImageResId(R.drawable.image_error);

            // For example, Guid "abc" gives PODNIKY_LOGO_ADRESS followed by "abc-4.png".
            image.setImageUrl(
                            AppShared.PODNIKY_LOGO_ADRESS
                            + entry.Guid
                            + "-4.png" ,
                    mImageLoader);

        }
        return rowView;
    }
}
