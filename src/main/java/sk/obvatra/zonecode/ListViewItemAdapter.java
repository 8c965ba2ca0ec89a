/*
 * Binds a list of ListViewItem entries to rows of listviewitem_layout, showing each item's texts,
 * a reformatted date, a remote image and a read or unread style. Images come through a Volley
 * ImageLoader on AppShared.mRequestQueue, backed by a memory cache sized from the heap limit that
 * clearImageCasche can empty. Rows are reused through a ViewHolderItem kept in each view's tag.
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class ListViewItemAdapter extends BaseAdapter
{
    private Context mContext;
    private List<ListViewItem> mListViewItem;
    private static int ipx;
    private ImageLoader mImageLoader;
    private LruCache<String, Bitmap> mMemoryCache;

    public ListViewItemAdapter(Context context, List<ListViewItem> newsList) {
        this.mContext = context;
        mListViewItem = newsList;
        // The cache gets one eighth of Runtime.maxMemory(); for example, a 67,108,864 heap limit
        // passes 8,388,608 to BitmapLruCache. The same object is cast for the ImageLoader, so
        // BitmapLruCache must implement ImageLoader.ImageCache.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int cacheSize = maxMemory / 8;
        mMemoryCache = new BitmapLruCache(cacheSize);
        mImageLoader = new  ImageLoader(AppShared.mRequestQueue, (ImageLoader.ImageCache) mMemoryCache);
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
        // The id is the position itself, so a given item's id changes when items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        final ListViewItem entry = mListViewItem.get(position);


        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null || convertView.getTag() == null)
        {
            // A new row is inflated when there is no view to reuse or the reused one carries no
            // holder. The holder caches the child views, so recycled rows skip findViewById.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listviewitem_layout, null);
            viewHolder = new ViewHolderItem();

            //nacita komponenty v adapteru
            viewHolder.Body = (TextView)convertView.findViewById(R.id.newsItemBody);
            viewHolder.Name = (TextView)convertView.findViewById(R.id.newsItemName);
            viewHolder.Date = (TextView)convertView.findViewById(R.id.newsItemDate);
            viewHolder.VentureName = (TextView)convertView.findViewById(R.id.newsItemVentureName);
            viewHolder.image = (RoundedNetworkImageView)convertView.findViewById(R.id.listViewImage);
            viewHolder.relativeLayout = (RelativeLayout)convertView.findViewById(R.id.listViewItemRelLayout);
            viewHolder.newBadge = (RelativeLayout)convertView.findViewById(R.id.newBadge);

            convertView.setTag(viewHolder);
        }
        // View is being recycled, retrieve the viewHolder object from tag
        else
        {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        if (entry != null)
        {
            // Bind the data with the holder
            viewHolder.Body.setText(entry.Body);
            viewHolder.Name.setText(entry.Name);
            // The server date string is parsed by AppShared and reformatted before display.
            java.util.Date dateTime = AppShared.serverTimeToDate(entry.Date);
            String ourFormat = AppShared.dateToOurFormat(dateTime);
            viewHolder.Date.setText(ourFormat);
            viewHolder.VentureName.setText(entry.VentureName);

            //adresa obrazku k polozce
            String ImageAdress = AppShared.NOVINKA_IMAGE_ADRESS + entry.Guid + "-1.jpg";

            //provede request pro obrazek do volley a nastavi imageView z response
            viewHolder.image.setDefaultImageResId(R.drawable.image_default);
            // The image URL is AppShared.NOVINKA_IMAGE_ADRESS followed by the Guid and "-1.jpg";
            // for example, Guid "abc" gives the prefix plus "abc-1.jpg". The default and error
            // images are set before setImageUrl so that they apply to this request.
            viewHolder.image.setErrorImageResId(R.drawable.image_error);
            viewHolder.image.setImageUrl(ImageAdress, mImageLoader);
        }


        //v zavislosti na tom, je-li polozka prectena, skryje badge informujici o novince
        int sdk = Build.VERSION.SDK_INT;
        // Both branches set the background and the badge because rows are recycled; otherwise a
        // reused row would keep the previous item's read state.
        if(entry.Readed)
        {
            // View.setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable.
            if(sdk < Build.VERSION_CODES.JELLY_BEAN)
                viewHolder.relativeLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.listview_normal));
            else
                viewHolder.relativeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.listview_normal));

            // INVISIBLE keeps the badge's space in the layout, so the rest of the row keeps the
            // same position for read and unread items.
            viewHolder.newBadge.setVisibility(View.INVISIBLE);
        }
        else
        {
            if(sdk < Build.VERSION_CODES.JELLY_BEAN)
                viewHolder.relativeLayout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.listview_marked));
            else
                viewHolder.relativeLayout.setBackground(mContext.getResources().getDrawable(R.drawable.listview_marked));

            viewHolder.newBadge.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    //ziska guid polozky z pozice v seznamu
    public String getGuid(int position)
    {
        // Like getItem, this throws IndexOutOfBoundsException for a position outside the list.
        return mListViewItem.get(position).Guid;
    }

    //vymaze cache Lru
    public void clearImageCasche()
    {
        // Empties the memory cache shared with the ImageLoader, so later image requests cannot be
        // served from it.
        mMemoryCache.evictAll();
    }



    /**
     * Caches a row's child views. It is stored as the row's tag and read back when the row is
     * handed in again as convertView.
     */
    @SuppressLint("NewApi")
    static class ViewHolderItem {
        int position;
        TextView Body, Name, Date, VentureName;
        RoundedNetworkImageView image;
        RelativeLayout relativeLayout;
        RelativeLayout newBadge;
    }
}
