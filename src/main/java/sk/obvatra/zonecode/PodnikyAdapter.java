/*
 * Feeds a ListView from one list holding two kinds of element: venture items, drawn as detail
 * rows, and Integer status codes, drawn as empty, error or no-connection rows. getCount reports
 * one row more than the list, and that extra last row is a loading footer whose spinner shows
 * until setReachedEnd(true). getItemViewType decides each row's kind, and getView, getItem,
 * getItemId and isEnabled all rely on it. Loading and item rows reuse their view holders; status
 * rows are inflated again on each call. Only item rows can be clicked.
 */
package sk.obvatra.zonecode;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class PodnikyAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * The caller's list is stored by reference, so items the caller adds to it show up after the
	 * adapter is notified.
	 */
	private List<Object> mListViewItem;
    private ImageLoader mImageLoader;
	/**
	 * Once true, the footer row stays in the list but its progress bar is hidden.
	 */
	protected boolean reachedEnd = false;

	/**
	 * View-type values; 2 is unused. They differ from the Integer status codes held in the list,
	 * which getItemViewType maps to EMPTY, ERROR and NO_CONNECTION.
	 */
	public static final int LOADING = 0;
	public static final int TYPE_1 = 1;
	public static final int EMPTY = 3;
	public static final int ERROR = 4;
	public static final int NO_CONNECTION = 5;

	public PodnikyAdapter(Context context,
			List<Object> listViewItem) {
		super();
		mContext = context;
		mListViewItem = listViewItem;
        // One Volley ImageLoader over the shared request queue and logo memory cache serves every
        // row's logo.
        mImageLoader = new ImageLoader(AppShared.mRequestQueue, AppShared.mMemoryCacheLogos);
	}

	public void setReachedEnd(boolean reachedEnd) {
		this.reachedEnd = reachedEnd;
	}

	public boolean ReachedEnd() {
		return reachedEnd;
	}

	@Override
	public int getCount() {
		// The extra row is the loading footer; with 10 elements, positions 0 to 9 come from the
		// list and position 10 is LOADING.
		return mListViewItem.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Status rows and the footer return null, so only venture rows expose an object.
		return getItemViewType(position) == TYPE_1 ? mListViewItem.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Non-item rows get -1 instead of their position.
		return getItemViewType(position) == TYPE_1 ? position : -1;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolderLoading viewHolderLoading;
		if (type == LOADING) {
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				viewHolderLoading = new ViewHolderLoading();
				row = inflater.inflate(R.layout.listview_loading_layout, null);

				viewHolderLoading.progressBar = (ProgressBar) row
						.findViewById(R.id.progressBar);
				row.setTag(viewHolderLoading);

			} else {
				viewHolderLoading = (ViewHolderLoading) row.getTag();
			}

			// A recycled footer row gets its visibility set again here, so a change to reachedEnd
			// shows on the next redraw.
			if (!reachedEnd)
				viewHolderLoading.progressBar.setVisibility(View.VISIBLE);
			else
				viewHolderLoading.progressBar.setVisibility(View.GONE);

		} else if (type == EMPTY) {
			// Status layouts carry no data, so they are inflated without a holder and ignore any
			// recycled row.
			row = LayoutInflater.from(mContext).inflate(
					R.layout.listview_empty_layout, null);
		} else if (type == ERROR) {
			row = LayoutInflater.from(mContext).inflate(
					R.layout.listview_error_layout, null);
		} else if (type == NO_CONNECTION) {
			row = LayoutInflater.from(mContext).inflate(
					R.layout.listview_no_connection_layout, null);
		} else if (type == TYPE_1) {
			ViewHolderItem viewHolderItem;
			// ListView passes a recycled row only of the same view type, so the holder read from
			// its tag is a ViewHolderItem.
			if (row == null) {
				// inflate the layout
				row = LayoutInflater.from(mContext).inflate(
						R.layout.podniky_noswipe_listview, null);
				// well set up the ViewHolder
				viewHolderItem = new ViewHolderItem();
				viewHolderItem.title = (TextView) row
						.findViewById(R.id.newsItemBody);
				viewHolderItem.zlavaDesc2 = (TextView) row
						.findViewById(R.id.ZlavaDesc2);
				viewHolderItem.zlavaDesc1 = (TextView) row
						.findViewById(R.id.ZlavaDesc1);
				viewHolderItem.regDate = (TextView) row
						.findViewById(R.id.ClenOdDatum);
				viewHolderItem.image = (RoundedNetworkImageView) row
						.findViewById(R.id.listViewImage);
				viewHolderItem.ratings = (ImageView) row
					.findViewById(R.id.ratings);
				viewHolderItem.verifiedImage = (ImageView) row
						.findViewById(R.id.verifiedImage);
				viewHolderItem.ventureHasEshopLayout = (RelativeLayout) row.findViewById(R.id.ventureHasEshopLayout);
					// store the holder with the view.
				row.setTag(viewHolderItem);
			} else {
				viewHolderItem = (ViewHolderItem) row.getTag();
			}

			// object item based on the position
			PodnikyNoSwipeItem objectItem = (PodnikyNoSwipeItem) mListViewItem
					.get(position);

			// assign values if the object is not null
			if (objectItem != null) {
				viewHolderItem.title.setText(objectItem.Name);
				// Type 0 shows a percentage, for example Discount 15 gives "15%". Type 1 shows the
				// grade's texts, or empty texts without a grade. Type 2 shows credits with no
				// decimals, for example 12.4 gives "12". Type 3 shows the stamps label with an
				// empty value.
				if (objectItem.DiscountType == 0) {
					viewHolderItem.zlavaDesc1.setText(mContext
							.getString(R.string.discount));
					viewHolderItem.zlavaDesc2.setText(Integer
							.toString(objectItem.Discount) + "%");
				} else if (objectItem.DiscountType == 1
						&& objectItem.getGrade() != null) {
					viewHolderItem.zlavaDesc1
							.setText(objectItem.getGrade().DiscountDescription);
					viewHolderItem.zlavaDesc2
							.setText(objectItem.getGrade().DiscountDescriptionValue);
				}
				else if (objectItem.DiscountType == 1) {
					viewHolderItem.zlavaDesc1
							.setText("");
					viewHolderItem.zlavaDesc2
							.setText("");
				}
				else if (objectItem.DiscountType == 2) {
					viewHolderItem.zlavaDesc1.setText(mContext
							.getString(R.string.ventures_list_adapter_discount_type2_part1));
					viewHolderItem.zlavaDesc2.setText(String.format("%.0f",
							objectItem.VendorCredits));
				} else if (objectItem.DiscountType == 3) {
					// user has stamps in this venture
					viewHolderItem.zlavaDesc1.setText(mContext
							.getString(R.string.stamps_not_allcaps));
					viewHolderItem.zlavaDesc2.setText("");
				}
				// MemberSince is turned into a date and formatted; an empty result means the
				// venture has no membership date.
				String regDate = AppShared.dateToOurFormat(AppShared
						.serverTimeToDate(objectItem.MemberSince));
                // A non-empty e-shop value other than the literal text "null" shows the e-shop
                // badge in place of the date line.
                if(objectItem.Eshop != null && !objectItem.Eshop.isEmpty() && !objectItem.Eshop.equals("null"))
                {
                    viewHolderItem.ventureHasEshopLayout.setVisibility(View.VISIBLE);
                    viewHolderItem.regDate.setVisibility(View.GONE);
                }
                else
                {
                    viewHolderItem.ventureHasEshopLayout.setVisibility(View.GONE);
                    if (regDate != null && !regDate.isEmpty()) {
                        viewHolderItem.regDate.setText(mContext
                                .getString(R.string.member_since)
                                + regDate);
                        viewHolderItem.regDate.setVisibility(View.VISIBLE);
                    } else {
                        viewHolderItem.regDate.setText(mContext
                                .getString(R.string.not_member));
                        viewHolderItem.regDate.setVisibility(View.VISIBLE);
                    }
                }
				// The verified mark follows the membership date alone, whether or not the e-shop
				// badge is shown.
				if (regDate != null && !regDate.isEmpty()) {
					viewHolderItem.verifiedImage.setVisibility(View.VISIBLE);
				} else {
					viewHolderItem.verifiedImage.setVisibility(View.GONE);
				}
				// Ratings 0 to 5 pick a star drawable; any other value leaves the image view as it
				// was.
				changeRatingImage(objectItem.Rating, viewHolderItem.ratings);
				// The logo URL is the base address, the venture Guid and "-3.png"; a Guid of "abc"
				// ends in "abc-3.png".
				String logoUrl = AppShared.PODNIKY_LOGO_ADRESS
						+ objectItem.Guid + "-3.png";
                viewHolderItem.image.setDefaultImageResId(R.drawable.image_default);
                viewHolderItem.image.setErrorImageResId(R.drawable.image_error);
                viewHolderItem.image.setImageUrl(logoUrl, mImageLoader);
			}
		}
		return row;
	}

	private void changeRatingImage(int rating, ImageView ratingsImage) {
		if (rating == 0) {
			ratingsImage.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_0));
		}
		if (rating == 1) {
			ratingsImage.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_1));
		}
		if (rating == 2) {
			ratingsImage.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_2));
		}
		if (rating == 3) {
			ratingsImage.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_3));
		}
		if (rating == 4) {
			ratingsImage.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_4));
		}
		if (rating == 5) {
			ratingsImage.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.rating_stars_small_5));
		}
	}

	@Override
	public int getItemViewType(int position) {

		// assume return type ERROR
		int type = ERROR;

		// Positions at or past the list size are the footer. Inside the list, the exact class
		// decides the kind: PodnikyNoSwipeItem is an item, Integer 3 is EMPTY, 1 is ERROR, 2 is
		// NO_CONNECTION, and any other Integer or class stays ERROR.
		if (position < mListViewItem.size()) {
			if (mListViewItem.get(position).getClass()
					.equals(PodnikyNoSwipeItem.class))
				type = TYPE_1;
			else if (mListViewItem.get(position).getClass()
					.equals(Integer.class)) {
				Integer statusCode = (Integer) mListViewItem.get(position);
				if (statusCode == 3)
					type = EMPTY;
				else if (statusCode == 1)
					type = ERROR;
				else if (statusCode == 2)
					type = NO_CONNECTION;
			}
		} else {
			type = LOADING;
		}
		return type;
	}

	/**
	 * View types must lie in 0 to count minus 1; the largest type, NO_CONNECTION, is 5, so the
	 * count is 6.
	 */
	@Override
	public int getViewTypeCount() {
		// LOADING
		// TYPE_1
		// EMPTY
		// ERROR
		// NO_CONNECTION
		return 6;
	}

	@Override
	public boolean isEnabled(int position) {
		// Loading, empty, error and no-connection rows cannot be clicked.
		return (getItemViewType(position) == TYPE_1) ? true : false;
	}

	/**
	 * Caches the row's child views once at inflation, so a recycled row skips the findViewById
	 * calls.
	 */
	static class ViewHolderItem {
		TextView title;
		TextView zlavaDesc1;
		TextView zlavaDesc2;
		TextView regDate;
		RoundedNetworkImageView image;
		ImageView ratings;
		ImageView verifiedImage;
		RelativeLayout ventureHasEshopLayout;
		int position;
	}

	static class ViewHolderLoading {
		ProgressBar progressBar;
		int position;
	}
}
