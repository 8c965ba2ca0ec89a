/*
 * Builds one ViewPager page per entry, each showing a barcode image generated from that entry's
 * number string. The number and code arrays are parallel: number[i] is the text to encode and
 * code[i] picks the kind, 1 for a linear barcode and 2 for a QR code. instantiateItem inflates the
 * page, encodes the bitmap, attaches the page to the pager and returns the page itself as its key,
 * and destroyItem detaches it again. Image sizes are given in dp and turned into pixels through
 * dpToPx.
 */
package sk.obvatra.zonecode;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.jwetherell.quick_response_code.qrcode.QRCodeEncoder;

public class ViewPagerAdapter extends PagerAdapter {

	/**
	 * Parallel to number and read at the same index in instantiateItem, so it needs at least as
	 * many entries as number.
	 */
	int [] code;
	String [] number;
	Context context;
	LayoutInflater inflater;

	public ViewPagerAdapter (Context context, String[] number, int [] code) {

		this.context = context;
		this.number = number;
		this.code = code;

	}

	@Override
	public int getCount() {

		// The page count follows number alone, not code.
		return number.length;

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key handed out by instantiateItem is the inflated view itself, so ownership is
		// decided by identity.
		return view == ( RelativeLayout ) object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The inflater is fetched again on every page and kept in the field.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.qr_ean_viewpager, container,false);

		Bitmap codeBitmap=null, codeBitmapQR = null;
		ImageView img = (ImageView) view.findViewById(R.id.codeImageView);

		// A code value other than 1 or 2 matches neither branch, so the page is still added but
		// its image view gets no bitmap from this method.
		if (code[position] == 1) {

			// Try EAN-8 first, then EAN-13, then fall back to CODE 128
			try {

				try {

					QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(number[position], null, "TEXT_TYPE",
							BarcodeFormat.EAN_8.toString(), dpToPx(310), dpToPx(150));

					codeBitmap = qrCodeEncoder.encodeAsBitmap();
					Log.d ("EAN 8", "Success");

				} catch (Exception e) {

					Log.d ("EAN 8", "Failed");

					try {

						QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(number[position], null, "TEXT_TYPE",
								BarcodeFormat.EAN_13.toString(), dpToPx(310), dpToPx(150));

						codeBitmap = qrCodeEncoder.encodeAsBitmap();
						Log.d ("EAN 13", "Success");

					} catch (Exception ex) {

						Log.d ("EAN 13", "Failed");

						try {

							QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(number[position], null, "TEXT_TYPE",
									BarcodeFormat.CODE_128.toString(), dpToPx(310), dpToPx(150));

							codeBitmap = qrCodeEncoder.encodeAsBitmap();
							Log.d ("EAN CODE 128", "Success");

						} catch (Exception exx) {

							Log.d ("EAN CODE 128", "Failed");

						}

					}

				}

				// If all three formats failed, codeBitmap is still null here, and that null is
				// what the image view receives.
				img.setImageBitmap(codeBitmap);

			} catch (IllegalArgumentException e) {

				Log.e("QREncoder", "Could not encode barcode IllegalArgumentException", e);

			} catch (Exception e) {

				Log.d ("EAN", "Not created");

			}

		}

		if (code[position] == 2) {


			try {

				// QR codes use one size, 400 dp, where the linear formats use 310 by 150 dp.
				QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(number[position], null, "TEXT_TYPE",
						BarcodeFormat.QR_CODE.toString(), dpToPx(400));

				if (codeBitmapQR !=null) {

					codeBitmapQR.recycle();

				}

				codeBitmapQR = qrCodeEncoder.encodeAsBitmap();

				img.setImageBitmap(codeBitmapQR);

			} catch (Exception e) {

				Log.d ("QR", "Not created");

			}
			
		}

		((ViewPager) container).addView(view);

		return view;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}
	
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();   
	    // Scales by the horizontal dpi over the 160 dpi baseline and rounds, so with an xdpi of
	    // 320, 310 dp becomes 310 × 2 = 620 px.
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));   
	    return px;
	}

};
