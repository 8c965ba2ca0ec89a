/*
 * Feeds branch items to the branches ListView and builds one row per branch with its address,
 * phone and seven opening-hour texts. Each row's navigate button opens a maps URL with the branch
 * coordinates as the destination. Each row also gets its own GridViewAdapter for that branch's
 * gallery thumbnails. The item list is kept by reference, so a later clear or refill of it shows
 * up in getCount and getView.
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class PodnikyPrevadzkyListViewItemAdapter extends BaseAdapter {

	/**
	 * Passed through to each row's grid adapter; mContext inflates rows and starts the navigation
	 * intent.
	 */
	private Activity _activity;
	private List<PodnikyPrevadzkyListViewItem> mListViewItem;

	private Context mContext;

	/**
	 * Replaced on every getView call, so it holds only the grid adapter of the row built last.
	 */
	private GridViewAdapter customGridAdapter;

	public PodnikyPrevadzkyListViewItemAdapter(Context context, List<PodnikyPrevadzkyListViewItem> listViewItems, Activity activity) {
		mContext = context;
		mListViewItem = listViewItems;
		_activity = activity;
	}


	public int getCount() {
		return mListViewItem.size();
	}

	public Object getItem(int position) {
		return mListViewItem.get(position);
	}

	/**
	 * Ids are row positions, so they change whenever the list is rebuilt.
	 */
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {

		final PodnikyPrevadzkyListViewItem entry = mListViewItem.get(position);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A fresh row is inflated on every call instead of reusing convertView, so all lookups and
		// listeners below act on the new row.
		convertView = inflater.inflate(R.layout.podniky_prevadzky_listviewitem_layout, null);

		TextView CompanyName = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyCompanyName);
		CompanyName.setText(entry.CompanyName);

		TextView CompanyAdress = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyCompanyAdress);
		CompanyAdress.setText(entry.CompanyAdress);

		TextView CompanyZip = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyCompanyZip);
		CompanyZip.setText(entry.CompanyZip);

		TextView CompanyCity = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyCompanyCity);
		CompanyCity.setText(entry.CompanyCity);

		TextView CompanyPhone = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyCompanyPhone);
		CompanyPhone.setText(entry.CompanyPhone);

		TextView MondayHours = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyMondayValue);
		MondayHours.setText(entry.MondayHours);

		TextView TuesdayHours = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyTuesdayValue);
		TuesdayHours.setText(entry.TuesdayHours);

		TextView WednesdayHours = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyWednesdayValue);
		WednesdayHours.setText(entry.WednesdayHours);

		TextView ThursdayHours = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyThursdayValue);
		ThursdayHours.setText(entry.ThursdayHours);

		TextView FridayHours = (TextView) convertView.findViewById(R.id.podnikyPrevadzkyFridayValue);
		FridayHours.setText(entry.FridayHours);

		TextView SaturdayHours = (TextView) convertView.findViewById(R.id.podnikyPrevadzkySaturdayValue);
		SaturdayHours.setText(entry.SaturdayHours);

		TextView SundayHours = (TextView) convertView.findViewById(R.id.podnikyPrevadzkySundayValue);
		SundayHours.setText(entry.SundayHours);

		Button podnikyPrevadzkyNavigovatButton = (Button) convertView.findViewById(R.id.podnikyPrevadzkyNavigovatButton);
		podnikyPrevadzkyNavigovatButton.setClickable(true);
		// entry is final, so the click opens the coordinates of this row's branch, not those of
		// the row bound last.
		podnikyPrevadzkyNavigovatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Locale.ENGLISH keeps the decimal separator a dot whatever the device locale; %f
				// prints six decimals, so 48.1486, 17.1077 becomes "48.148600,17.107700".
				String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", entry.Latitude, entry.Longtitude);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				mContext.startActivity(intent);
			}
		});
		
		MyGridView gridView = (MyGridView) convertView.findViewById(R.id.podnikyPrevadzkyGridView);
		// Binds a new grid adapter to this branch's thumbnail URL list, which is empty when the
		// branch had no Gallery array.
		customGridAdapter = new GridViewAdapter(mContext, R.layout.row_grid, entry.galleryPictures, _activity);
		gridView.setAdapter(customGridAdapter);

		return convertView;
	}

	/**
	 * Centre-crops to a square, scales it to pixels × pixels and clips it to a circle. Example: a
	 * 200×300 portrait image gives a 200×200 square cut from y = 150 − 100 = 50, and with pixels
	 * 100 it is scaled down and masked with radius 50.
	 */
	public static Bitmap getProfileImageBitmap(Bitmap bitmap, int pixels) {
		Bitmap cropedBitmap = Bitmap.createScaledBitmap(bitmap.getWidth() >= bitmap.getHeight() ? Bitmap
		// orig image is landscape, crop width
				.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(),
						bitmap.getHeight())
				// orig image is portrait
				: Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(),
						bitmap.getWidth()),
				// scale to wanted size
				pixels, pixels, false);
		// create new bitmap
		Bitmap output = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, cropedBitmap.getWidth(), cropedBitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels / 2;
		paint.setAntiAlias(true);
		// Starts from a fully transparent output, so the area outside the circle stays clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// rounded rect with radius of half the size acts as a circle mask
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps image pixels only where the grey shape was drawn, so the grey never shows
		// in the result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(cropedBitmap, rect, rect, paint);
		return output;

	}

}
