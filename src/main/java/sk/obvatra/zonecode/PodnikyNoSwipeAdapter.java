/*
 * Adapts a list of PodnikyNoSwipeItem entries to list rows. Each row shows the name, a discount
 * label and value chosen by the entry's discount type, the membership date, a star rating and a
 * logo loaded over the network. Rows are recycled through a ViewHolderItem kept in each view's
 * tag. Logos load through a Volley ImageLoader backed by AppShared's request queue and logo cache,
 * which clearImageCasche empties.
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class PodnikyNoSwipeAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Stored as passed in, not copied; every count, item and view call reads the caller's list
	 * directly.
	 */
	private List<PodnikyNoSwipeItem> mListViewItem;
	private ImageLoader mImageLoader;

	public PodnikyNoSwipeAdapter(Context context,
			List<PodnikyNoSwipeItem> listViewItem) {
		mContext = context;
		mListViewItem = listViewItem;
		// Logos are cached in the logo memory cache shared through AppShared.
		mImageLoader = new ImageLoader(AppShared.mRequestQueue,
				AppShared.mMemoryCacheLogos);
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
		// Row ids are simply positions; getItemRealId returns the entry's own Id instead.
		return position;
	}

	public long getItemRealId(int position) {
		final PodnikyNoSwipeItem entry = mListViewItem.get(position);

		return entry.Id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PodnikyNoSwipeItem entry = mListViewItem.get(position);
		ViewHolderItem viewHolder;

		// A row is inflated only when no recycled view is offered. Its child views are looked up
		// once and kept in the tag for later reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.podniky_noswipe_listview, null);
			viewHolder = new ViewHolderItem();
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.newsItemBody);
			viewHolder.zlavaDesc2 = (TextView) convertView
					.findViewById(R.id.ZlavaDesc2);
			viewHolder.zlavaDesc1 = (TextView) convertView
					.findViewById(R.id.ZlavaDesc1);
			viewHolder.regDate = (TextView) convertView
					.findViewById(R.id.ClenOdDatum);
			viewHolder.image = (RoundedNetworkImageView) convertView
					.findViewById(R.id.listViewImage);
			viewHolder.ratings = (ImageView) convertView
					.findViewById(R.id.ratings);
				

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();

		}

		// A null entry leaves a recycled view showing the previous row's contents.
		if (entry != null) {
			viewHolder.title.setText(entry.Name);

			// Type 0 shows a percentage, for example Discount 15 gives "15%". Type 1 shows the
			// grade texts, or empty texts without a grade. Type 2 shows vendor credits with no
			// decimals, for example 12.6 gives "13". Type 3 shows the stamps label with an empty
			// value.
			if (entry.DiscountType == 0) {
				viewHolder.zlavaDesc1.setText(mContext
						.getString(R.string.discount));
				viewHolder.zlavaDesc2.setText(Integer.toString(entry.Discount)
						+ "%");
			} else if (entry.DiscountType == 1) {
				if (entry.getGrade() != null) {
					viewHolder.zlavaDesc1
							.setText(entry.getGrade().DiscountDescription);

					viewHolder.zlavaDesc2.setText(entry.getGrade().DiscountDescriptionValue);
				} else {
					viewHolder.zlavaDesc1.setText("");
					viewHolder.zlavaDesc2.setText("");
				}
			} else if (entry.DiscountType == 2) {
				viewHolder.zlavaDesc1
						.setText(mContext
								.getString(R.string.ventures_list_adapter_discount_type2_part1));
				viewHolder.zlavaDesc2.setText(String.format("%.0f",
						entry.VendorCredits));
			} else if (entry.DiscountType == 3) {
				viewHolder.zlavaDesc1.setText(mContext
						.getString(R.string.stamps_not_allcaps));
				viewHolder.zlavaDesc2.setText("");
			}

			// MemberSince is parsed as server time and then reformatted. A null or empty result
			// shows the not_member text instead, and the date view is made visible in both cases.
			String strDate = AppShared.dateToOurFormat(AppShared
					.serverTimeToDate(entry.MemberSince));

			if (strDate != null && !strDate.isEmpty()) {
				viewHolder.regDate.setText(mContext
						.getString(R.string.member_since) + strDate);
				viewHolder.regDate.setVisibility(View.VISIBLE);
			} else {
				viewHolder.regDate.setText(mContext
						.getString(R.string.not_member));
				viewHolder.regDate.setVisibility(View.VISIBLE);
			}

			changeRatingImage(entry.Rating, viewHolder.ratings);

			String url = "";
			url = AppShared.PODNIKY_LOGO_ADRESS + entry.Guid + "-3.png";

			// The default image shows while the logo loads, and the error image shows if the
			// request fails.
			viewHolder.image.setDefaultImageResId(R.drawable.image_default);
			viewHolder.image.setErrorImageResId(R.drawable.image_error);
			viewHolder.image.setImageUrl(url, mImageLoader);

		}
		return convertView;
	}

	@SuppressLint("NewApi")
	static class ViewHolderItem {
		TextView title;
		TextView zlavaDesc1;
		TextView zlavaDesc2;
		TextView regDate;

		RoundedNetworkImageView image;
		ImageView ratings;

		int position;

	}

	/**
	 * Decodes the small star bitmap for ratings 0 to 5. Any other value leaves the image view
	 * unchanged, which on a recycled row means the previous row's stars.
	 */
	private void changeRatingImage(int rating, ImageView image) {

		if (rating == 0) {
			image.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_0));
		}
		if (rating == 1) {
			image.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_1));
		}
		if (rating == 2) {
			image.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_2));
		}
		if (rating == 3) {
			image.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_3));
		}
		if (rating == 4) {
			image.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_4));
		}
		if (rating == 5) {
			image.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_5));
		}
	}

	/**
	 * Evicts every logo from the shared AppShared cache, so every loader that uses that cache has
	 * to fetch its logos again, not only this adapter.
	 */
	public void clearImageCasche() {
		AppShared.mMemoryCacheLogos.evictAll();
	}
}
