/*
 * Shows one network-loaded image per URL string from the list given to the constructor. getView
 * inflates a cell only when no recycled view is offered, keeps the cell's image view in a
 * ViewHolder stored as the view's tag, and on every call binds that image view to the URL at the
 * position through one ImageLoader built in the constructor.
 */
package sk.obvatra.zonecode;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

/**
 * Grid of gallery thumbnails. Each cell (layoutResourceId, an R.id.image NetworkImageView) loads
 * its URL through the shared request queue and the shared logo memory cache.
 */
public class GridViewAdapter extends ArrayAdapter<String> {

    private Activity _activity;
    private int layoutResourceId;
    private ArrayList<String> data;
    private ImageLoader mImageLoader;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<String> data, Activity activity) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this._activity = activity;
        // AppShared's queue and cache are read once here, so if those fields are reassigned later
        // this adapter keeps the objects it got at construction.
        mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = _activity.getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // thumbnail address, e.g. VENTURE_GALLERY_ADRESS + "42/thumb/abc-1.jpg"
        String url = data.get(position);
        // The placeholders are set on every bind, recycled cells included, and setImageUrl with
        // this position's URL makes a reused view load the new image instead of the previous
        // position's.
        holder.image.setDefaultImageResId(R.drawable.image_default);
        holder.image.setErrorImageResId(R.drawable.image_error);
        holder.image.setImageUrl(url, mImageLoader);

        return convertView;
    }

    static class ViewHolder {
        NetworkImageView image;
    }
}
