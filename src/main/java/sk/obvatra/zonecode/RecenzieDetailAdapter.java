/*
 * Renders one review thread: the main review, its responses and an optional row for answering.
 * getView picks one of three layouts from the item's isAnswerButton and isFirst flags and fills in
 * the name, time and text. It shows the edit area only on the user's own entries. Avatars come
 * through a Volley ImageLoader on AppShared's queue and logo cache, and getProfileImageBitmap
 * turns them into circles. Views are tagged with items so the activity's click handlers can read
 * their target back.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class RecenzieDetailAdapter extends BaseAdapter {

	/**
	 * Kept by reference; the activity refills this same list and then calls
	 * notifyDataSetChanged().
	 */
	private List<RecenzieIDetailtem> mListViewItem;
	private Context mContext;

	private ImageLoader mImageLoader;

	public RecenzieDetailAdapter(Context mContext,
			List<RecenzieIDetailtem> mEntityList) {
		this.mContext = mContext;
		this.mListViewItem = mEntityList;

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
		// The position doubles as the id, so ids change whenever rows are rebuilt.
		return pPosition;
	}

	@SuppressLint("NewApi")
	public static ImageLoader.ImageListener getImageListener(
			final ImageView view, final int defaultImageResId,
			final int errorImageResId) {
		// An id of 0 for default or error leaves the view unchanged in that case.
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
				// A loaded bitmap is squared and circled at its own height, for example 300x200
				// gives a 200x200 circle; a container without a bitmap shows the default resource.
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

		// These start null so the binding block below can skip any view that was not found.
		TextView name = null;
		TextView dateTime = null;
		TextView reviewBody = null;
		ImageView userPhoto = null;
		RecenzieIDetailtem entry = mListViewItem.get(pPosition);

		// The answer row is tagged with item 0, not its own placeholder, so a click replies to the
		// main review; this relies on the review being at position 0.
		if (entry.isAnswerButton) {
			pConvertView = LayoutInflater.from(mContext).inflate(
					R.layout.blue_button, null);

			Button but = (Button) pConvertView.findViewById(R.id.blueButton);
			but.setText(mContext.getString(R.string.add_answer));
			but.setTag(mListViewItem.get(0));
		} else {

			if (entry.isFirst) {
				// A fresh row is inflated on every call and pConvertView is ignored; the first row
				// uses the header layout.
				pConvertView = LayoutInflater
						.from(mContext)
						.inflate(R.layout.recenzie_detail_first_layout, null);

				name = (TextView) pConvertView.findViewById(R.id.name);
				dateTime = (TextView) pConvertView.findViewById(R.id.dateTime);
				reviewBody = (TextView) pConvertView
						.findViewById(R.id.reviewBody);
				userPhoto = (ImageView) pConvertView
						.findViewById(R.id.userPhoto);
				RelativeLayout editButtonLayout = (RelativeLayout) pConvertView
						.findViewById(R.id.editButtonLayout);

				// The tag is set only on the user's own entries, which the edit handler casts back
				// to the item. INVISIBLE rather than GONE keeps the area's space so the row layout
				// does not shift.
				if (entry.isMy) {
					editButtonLayout.setVisibility(View.VISIBLE);
					editButtonLayout.setTag(entry);
				} else {
					editButtonLayout.setVisibility(View.INVISIBLE);
				}
			} else {

				pConvertView = LayoutInflater.from(mContext).inflate(
						R.layout.recenzie_detail_layout, null);

				name = (TextView) pConvertView.findViewById(R.id.name);
				dateTime = (TextView) pConvertView.findViewById(R.id.dateTime);
				reviewBody = (TextView) pConvertView
						.findViewById(R.id.reviewBody);
				userPhoto = (ImageView) pConvertView
						.findViewById(R.id.userPhoto);
				RelativeLayout editButtonLayout = (RelativeLayout) pConvertView
						.findViewById(R.id.editButtonLayout);

				if (entry.isMy) {
					editButtonLayout.setVisibility(View.VISIBLE);
					editButtonLayout.setTag(entry);
				} else {
					editButtonLayout.setVisibility(View.INVISIBLE);
				}
			}

			if (entry != null && !entry.isAnswerButton) {
				if (name != null) {
					name.setText(entry.Name);
				}
				if (dateTime != null) {
					dateTime.setText(AppShared
							.dateToOurFormatWithTime(entry.LastTimeUpdate));
				}
				if (reviewBody != null) {
					reviewBody.setText(entry.Text);
				}
				if (userPhoto != null) {

					if (entry.isUser) {
						// User photos are JPEGs named by Guid, and venture logos are PNGs with a
						// "-3" suffix; both fall back to profile_picture_default.
						String logo_url = AppShared.USER_PHOTO + entry.Guid
								+ ".jpg";
						mImageLoader.get(logo_url, getImageListener(userPhoto,
								R.drawable.profile_picture_default,
								R.drawable.profile_picture_default));
					} else {
						String logo_url = AppShared.PODNIKY_LOGO_ADRESS
								+ entry.Guid + "-3.png";
						mImageLoader.get(logo_url, getImageListener(userPhoto,
								R.drawable.profile_picture_default,
								R.drawable.profile_picture_default));
					}
				}
			}
		}
		return pConvertView;
	}

	/**
	 * Crops the centred square (a 300x200 picture keeps columns 50 to 249), scales it unfiltered
	 * to DESIRED_SIZE and masks it to a circle of that diameter.
	 */
	public static Bitmap getProfileImageBitmap(Bitmap scaleBitmapImage,
			int DESIRED_SIZE) {

		Bitmap square;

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
		// The division is in int before widening, so an odd size such as 301 gives a radius of
		// 150.
		final float roundPx = DESIRED_SIZE / 2;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps photo pixels only where the grey circle was drawn on the transparent
		// canvas.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaledBitmap, rect, rect, paint);

		return output;

	}
}
