/*
 * Feeds a ListView of reviews and picks each row's layout from the item's special code. It fills
 * in the name, formatted time, text and a circular avatar. getView inflates a new row on every
 * call and binds the fields. It asks a Volley ImageLoader, built on AppShared's request queue and
 * logo memory cache, for the picture. getImageListener hands each loaded bitmap to
 * getProfileImageBitmap, which crops it to a centred square, scales it and masks it to a circle.
 * Rows and their buttons are tagged with their RecenzieItem so click handlers can read it back
 * with getTag().
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class RecenzieAdapter extends BaseAdapter {

	/**
	 * Kept by reference, not copied, so changes to the caller's list show up after
	 * notifyDataSetChanged().
	 */
	private List<RecenzieItem> mListViewItem;
	private Context mContext;

	private ImageLoader mImageLoader;

	public RecenzieAdapter(Context mContext, List<RecenzieItem> mEntityList) {
		this.mContext = mContext;
		this.mListViewItem = mEntityList;

		// Built on the same AppShared queue and cache as RecenzieDetailAdapter's loader, so a
		// picture fetched by one is in the memory cache used by the other.
		mImageLoader = new ImageLoader(AppShared.mRequestQueue,
				AppShared.mMemoryCacheLogos);
	}

	@Override
	public int getCount() {
		return mListViewItem.size();
	}

	@Override
	public Object getItem(int pPosition) {
		return mListViewItem.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {
		// The position doubles as the id, so ids are not stable when items are inserted or
		// removed.
		return pPosition;
	}

	@SuppressLint("NewApi")
	public static ImageLoader.ImageListener getImageListener(
			final ImageView view, final int defaultImageResId,
			final int errorImageResId) {
		// A resource id of 0 for default or error means the view is left as it is in that case.
		return new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorImageResId != 0) {
					view.setImageResource(errorImageResId);
				}
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response,
					boolean isImmediate) {
				// On success the bitmap is rounded with its own height as the target size, so a
				// 200x300 picture becomes a 300x300 circle; a container without a bitmap shows the
				// default resource.
				if (response.getBitmap() != null) {
					view.setImageBitmap(getProfileImageBitmap(
							response.getBitmap(), response.getBitmap()
									.getHeight()));
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}
			}

		};
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		RecenzieItem entry = mListViewItem.get(pPosition);

		// Layout by special: 0 and 3 show a full review (recenzie_layout or recenzie_mine_layout),
		// 1 and 2 show a single tagged button, and 4 and 5 show a disabled static row.
		if (entry.special == 0) {
			// A fresh row is inflated on every call and the passed-in view is discarded; a null
			// root gives the row default layout params from the ListView.
			pConvertView = LayoutInflater.from(mContext).inflate(
					R.layout.recenzie_layout, null);

			TextView name = (TextView) pConvertView.findViewById(R.id.name);
			TextView dateTime = (TextView) pConvertView
					.findViewById(R.id.dateTime);
			TextView reviewBody = (TextView) pConvertView
					.findViewById(R.id.reviewBody);
			ImageView userPhoto = (ImageView) pConvertView
					.findViewById(R.id.userPhoto);

			name.setText(entry.Name);
			dateTime.setText(AppShared
					.dateToOurFormatWithTime(entry.LastTimeUpdate));
			reviewBody.setText(entry.Text);
			if (entry.isUser) {
				// User photos are JPEGs named by Guid, and venture logos are PNGs with a "-3"
				// suffix; on error or empty response both fall back to profile_picture_default.
				String logo_url = AppShared.USER_PHOTO + entry.Guid + ".jpg";
				mImageLoader.get(logo_url, getImageListener(userPhoto,
						R.drawable.profile_picture_default,
						R.drawable.profile_picture_default));
			} else {
				String logo_url = AppShared.PODNIKY_LOGO_ADRESS + entry.Guid
						+ "-3.png";
				mImageLoader.get(logo_url, getImageListener(userPhoto,
						R.drawable.profile_picture_default,
						R.drawable.profile_picture_default));
			}
		} else if (entry.special == 1) {
			pConvertView = LayoutInflater.from(mContext).inflate(
					R.layout.recenzie_not_member_layout, null);
			Button statSaClenomButton = (Button) pConvertView
					.findViewById(R.id.statSaClenomButton);
			// The button carries the whole item so its click handler knows which entry it belongs
			// to.
			statSaClenomButton.setTag(entry);

		} else if (entry.special == 2) {
			pConvertView = LayoutInflater.from(mContext).inflate(
					R.layout.recenzie_add_review_layout, null);
			Button addReview = (Button) pConvertView
					.findViewById(R.id.addReview);
			addReview.setTag(entry);
		} else if (entry.special == 3) {
			pConvertView = LayoutInflater.from(mContext).inflate(
					R.layout.recenzie_mine_layout, null);

			TextView name = (TextView) pConvertView.findViewById(R.id.name);
			TextView dateTime = (TextView) pConvertView
					.findViewById(R.id.dateTime);
			TextView reviewBody = (TextView) pConvertView
					.findViewById(R.id.reviewBody);
			ImageView userPhoto = (ImageView) pConvertView
					.findViewById(R.id.userPhoto);

			name.setText(entry.Name);
			dateTime.setText(AppShared
					.dateToOurFormatWithTime(entry.LastTimeUpdate));
			reviewBody.setText(entry.Text);
			if (entry.isUser) {
				String logo_url = AppShared.USER_PHOTO + entry.Guid + ".jpg";
				mImageLoader.get(logo_url, getImageListener(userPhoto,
						R.drawable.profile_picture_default,
						R.drawable.profile_picture_default));
			} else {
				String logo_url = AppShared.PODNIKY_LOGO_ADRESS + entry.Guid
						+ "-3.png";
				mImageLoader.get(logo_url, getImageListener(userPhoto,
						R.drawable.profile_picture_default,
						R.drawable.profile_picture_default));
			}
		} else if (entry.special == 4) {
			pConvertView = LayoutInflater.from(mContext).inflate(
					R.layout.recenzie_no_review_layout, null);
			pConvertView.setEnabled(false);
		}else if (entry.special == 5) {
			pConvertView = LayoutInflater.from(mContext).inflate(
					R.layout.recenzie_reviews_forbidden_layout, null);
			pConvertView.setEnabled(false);
		}

		// Every branch tags its row, so list-level click code can get the entry from the row view.
		pConvertView.setTag(entry);
		return pConvertView;
	}

	/**
	 * Takes the largest centred square, scales it to DESIRED_SIZE on each side without filtering,
	 * and keeps only the pixels inside a circle of that diameter.
	 */
	public static Bitmap getProfileImageBitmap(Bitmap scaleBitmapImage,
			int DESIRED_SIZE) {

		Bitmap square;

		// Example: for 200x300 the top offset is 300/2 - 200/2 = 50, so the square covers rows 50
		// to 249; a 300x200 picture instead starts at column 50.
		if (scaleBitmapImage.getWidth() < scaleBitmapImage.getHeight()) {
			square = Bitmap.createBitmap(scaleBitmapImage, 0, scaleBitmapImage
					.getHeight() / 2 - scaleBitmapImage.getWidth() / 2,
					scaleBitmapImage.getWidth(), scaleBitmapImage.getWidth());
		} else {

			square = Bitmap.createBitmap(scaleBitmapImage, scaleBitmapImage
					.getWidth()
					/ 2
					- scaleBitmapImage.getHeight()
					/ 2, 0, scaleBitmapImage.getHeight(), scaleBitmapImage
					.getHeight());
		}
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(square, DESIRED_SIZE,
				DESIRED_SIZE, false);

		Bitmap output = Bitmap.createBitmap(DESIRED_SIZE, DESIRED_SIZE,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, scaledBitmap.getWidth(),
				scaledBitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// The division is done in int before widening to float: a size of 301 gives a radius of
		// 150, not 150.5.
		final float roundPx = DESIRED_SIZE / 2;

		paint.setAntiAlias(true);
		// Clears to transparent so the corners outside the circle stay empty in the ARGB_8888
		// output.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// The grey colour only serves as a mask; with a radius of half the side, the rounded
		// rectangle is a full circle.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN draws the photo only where the mask already has alpha, which cuts it to the
		// circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaledBitmap, rect, rect, paint);

		return output;

	}
}
