/*
 * Fills a list with coupon rows built from server JSON objects, or with a single placeholder row
 * when the list is empty. getCount, getItemViewType and isEnabled all switch on whether the list
 * is empty, and getView inflates the matching layout. Coupon rows are recycled through a
 * ViewHolder kept in the row's tag. Each row starts a Volley cover request that goes to one of two
 * listener factories, chosen by coupon type, and the plain-image listener passes the bitmap
 * through getProfileImageBitmap to cut it into a circle.
 */
package sk.obvatra.zonecode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KuponAdapter extends BaseAdapter {
	 /**
	  * Held by reference, so the owner's changes show after notifyDataSetChanged.
	  */
	 private List<JSONObject> mListViewItem;
	    private Context mContext;
	    /**
	     * Both type codes lie below the count of 3 from getViewTypeCount, as ListView requires for
	     * recycling.
	     */
	    public static final int TYPE_1 = 1;
	    public static final int EMPTY = 2;
	    /**
	     * Uses the app-wide queue and logo memory cache, the same pair KuponDetailActivity uses,
	     * so an image fetched there can come from memory here.
	     */
	    private ImageLoader mImageLoader;
	    
	    public KuponAdapter(Context context, List<JSONObject> list) {
	        mContext = context;
	        mListViewItem = list;
	        mImageLoader = new ImageLoader(AppShared.mRequestQueue,
	                AppShared.mMemoryCacheLogos);
	    }

	    @Override
	    public int getCount() {
	    	// An empty list still reports one row so the placeholder can be shown, while three
	    	// entries give 3.
	    	if (mListViewItem.isEmpty())
	    		return 1;
	    	else
	    		return mListViewItem.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return mListViewItem.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // The position doubles as the id, so ids shift when the list changes.
	        return position;
	    }

	    
	    /**
	     * Volley first calls onResponse with a null bitmap when the image is not cached, so the
	     * default resource shows while loading. A loaded bitmap is cut into a circle as tall as
	     * the bitmap itself, and a zero resource id means nothing is set in that case.
	     */
	    @SuppressLint("NewApi")
		public static ImageLoader.ImageListener getImageListener(final ImageView view,
	            final int defaultImageResId, final int errorImageResId) {
	        return new ImageLoader.ImageListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	if (errorImageResId != 0) {
	                    view.setImageResource(errorImageResId);
	                }
	            }

	            @SuppressLint("NewApi")
				@Override
	            public void onResponse(ImageLoader.ImageContainer response,
	                    boolean isImmediate) {

	                if (response.getBitmap() != null) {
	                	view.setImageBitmap(getProfileImageBitmap(response.getBitmap(), response.getBitmap().getHeight()));
	                } else if (defaultImageResId != 0) {
	                    view.setImageResource(defaultImageResId);
	                }
	            }
	        };
	    }
	    
	    
	    /**
	     * Same contract as getImageListener, but loaded bitmaps go uncropped to setLogo, and the
	     * default and error resources go to setLogoWithoutGrey.
	     */
	    public static ImageLoader.ImageListener getProgressImageListener(final CircularProgressBar view,
	            final int defaultImageResId, final int errorImageResId) {
	        return new ImageLoader.ImageListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	if (errorImageResId != 0) {
	                    view.setLogoWithoutGrey(errorImageResId);
	                }
	            }


	            @Override
	            public void onResponse(ImageLoader.ImageContainer response,
	                    boolean isImmediate) {

	                if (response.getBitmap() != null) {
	                	view.setLogo(response.getBitmap());
	                } else if (defaultImageResId != 0) {
	                    view.setLogoWithoutGrey(defaultImageResId);
	                }
	            }
	        };
	    }


	    /**
	     * findViewById runs only when a row is first inflated. imageRequest keeps the row's
	     * pending cover load so that it can be cancelled on reuse.
	     */
	    static class ViewHolder {
	    	CircularProgressBar progressBar;
	    	ImageView  progressImage;
	        TextView  title;
	        TextView  subtitle;
	        ImageView verifiedImage;
	        TextView buttomText;
	        RelativeLayout layout;
	        RelativeLayout newBadge;
	        ImageLoader.ImageContainer imageRequest;
	    }

	    @SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // The type depends only on whether the list is empty, so a recycled row always has the
	        // coupon layout.
	        int type = getItemViewType(position);
	        if (type == TYPE_1) {
	            ViewHolder holder = null;
	            JSONObject entry = mListViewItem.get(position);
	            if (convertView == null ) {
	                final LayoutInflater inflater = LayoutInflater.from(mContext);
	                convertView = inflater.inflate(R.layout.kupon_item_layout, null);

	                holder = new ViewHolder();
	                
	                holder.progressBar = (CircularProgressBar) convertView.findViewById(R.id.progressBar);
	                holder.progressImage = (ImageView)convertView.findViewById(R.id.progressImage);
	                holder.title = (TextView)convertView.findViewById(R.id.title);
	                holder.subtitle = (TextView)convertView.findViewById(R.id.subtitle);
	                holder.verifiedImage = (ImageView)convertView.findViewById(R.id.verifiedImage);
	                holder.buttomText = (TextView) convertView.findViewById(R.id.buttomText);
	                holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
	                holder.newBadge = (RelativeLayout) convertView.findViewById(R.id.newBadge);
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	            // A null entry leaves the views as they were, which on a recycled row means the
	            // previous entry's content.
	            if ( entry != null) {
	            	
	            	// optInt gives 0 for a missing key, so such a coupon counts as needing no
	            	// stamps.
	            	int stampsRequired = entry.optInt("StampsRequired");
	        		int stampsCurrent = entry.optInt("StampsCurrent");
	        		Date expirationDate = AppShared.serverTimeToDate(entry.optString("ExpirationDate"));
	        		Date today = new Date();
	        		
	        		// TimeUnit.convert truncates toward zero, and the +1 counts a partial day while
	        		// time is left. For example, 36 h left gives 1+1=2, 10 h left gives 1, 10 h past
	        		// expiry gives 0, and 30 h past gives -1.
	        		long diff = expirationDate.getTime() - today.getTime();
	        		long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + (diff > 0 ? 1 : 0);

	                holder.title.setText(entry.optString("Title"));
	                holder.subtitle.setText(entry.optString("VentureName"));
	                holder.verifiedImage.setVisibility(View.VISIBLE);
	                holder.progressBar.setProgressBarMax(stampsRequired);
	                holder.progressBar.setProgress(stampsCurrent);  
	                
	                
	                
	                // setBackground exists only from Jelly Bean on, so older devices use
	                // setBackgroundDrawable with the same drawable.
	                int sdk = android.os.Build.VERSION.SDK_INT;
	                
	                // Both branches set the background and badge, so a reused row that showed a
	                // new coupon returns to the normal look.
	                if (entry.optBoolean("IsNew")) {
	                	if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
	                		holder.layout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.listview_marked));
						} else {
							holder.layout.setBackground(mContext.getResources().getDrawable(R.drawable.listview_marked));
						}

	                	holder.newBadge.setVisibility(View.VISIBLE);
					} else {
						if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							holder.layout.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.listview_normal));
						} else {
							holder.layout.setBackground(mContext.getResources().getDrawable(R.drawable.listview_normal));
						}

						holder.newBadge.setVisibility(View.GONE);
					}
	                
	                
	                // Without required stamps only the time left shows, e.g. "3d". Otherwise the
	                // progress also shows, e.g. "2/5 … 3 d". An expired coupon prints 0 or a
	                // negative number.
	                if (stampsRequired == 0) {
						holder.buttomText.setText(mContext.getString(R.string.stamps_ends).toLowerCase() + " " + days + "d");
					} else {
						holder.buttomText.setText(entry.optInt("StampsCurrent") + "/" + entry.optInt("StampsRequired") + " " + mContext.getString(R.string.stamps_adapter_buttom_text) + " " + days + " d");
					}
	                
	               
	                
	                // Stamp coupons show the cover inside the progress ring and hide the plain
	                // image, and other types do the reverse. Both load the "<Guid>-1.jpg" image. A
	                // recycled row first cancels the request of the entry it showed before, so that
	                // cover cannot land in it later.
	                if (holder.imageRequest != null)
	                	holder.imageRequest.cancelRequest();
	                if (entry.optInt("Type") == AppShared.KuponyPeciatkyRequestType) {
	                	holder.progressBar.setVisibility(View.VISIBLE);
	                	holder.progressImage.setVisibility(View.GONE);
	                	String logo_url = AppShared.COUPON_COVER_ADRESS + entry.optString("Guid") + "-1.jpg";
	                	// The container is kept for cancelling, and a cached bitmap may already
	                	// have reached the listener before get returns.
	                	holder.imageRequest = mImageLoader.get(logo_url, getProgressImageListener(holder.progressBar, R.drawable.kupon_default, R.drawable.kupon_default));
					} else {
						holder.progressBar.setVisibility(View.GONE);
						holder.progressImage.setVisibility(View.VISIBLE);
						String logo_url = AppShared.COUPON_COVER_ADRESS + entry.optString("Guid") + "-1.jpg";
						holder.imageRequest = mImageLoader.get(logo_url, getImageListener(holder.progressImage, R.drawable.kupon_default, R.drawable.kupon_default));
					}
	                
	                
	                // This decides the final visibility of the verified mark, replacing the
	                // VISIBLE set earlier.
	                if (entry.optBoolean("IsMember")) 
	                	holder.verifiedImage.setVisibility(View.VISIBLE);
	                else 
	                	holder.verifiedImage.setVisibility(View.GONE);
	                
	                // Active coupons are reset in the else branch, so a recycled row that was
	                // greyed returns to full colour.
	                if (!entry.optBoolean("IsActive")) {
	                	if (entry.optInt("Type") == AppShared.KuponyPeciatkyRequestType) {
	                		holder.progressBar.setGrayScale();
						} else {
							ColorMatrix matrix = new ColorMatrix();
							matrix.setSaturation(0);
							ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
							holder.progressImage.setColorFilter(cf);
						}
								
	                		
					} else {
						if (entry.optInt("Type") == AppShared.KuponyPeciatkyRequestType) {
							holder.progressBar.resetScale();
	                	} else {
	                		ColorMatrix matrix = new ColorMatrix();
							// A fresh ColorMatrix is already the identity, so this filter leaves
							// colours unchanged.
							matrix.reset();
							ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
							holder.progressImage.setColorFilter(cf);
						}
					}

	            }
	        } else if (type == EMPTY) {
	        	final LayoutInflater inflater = LayoutInflater.from(mContext);
                // It is the only row when the list is empty, so it is inflated fresh each time
                // instead of reusing convertView.
                convertView = inflater.inflate(R.layout.listview_empty_layout, null);
	        }
	        
	        return convertView;
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	        if (mListViewItem.isEmpty()) {
	            return EMPTY;
	        }

	        return TYPE_1;
	    }

	    @Override
	    public int getViewTypeCount() {
	        return 3;
	    }
	    
	    @Override
	    public boolean isEnabled(int position) {
	        // Only coupon rows respond to clicks, and the placeholder is disabled.
	        return getItemViewType(position) == TYPE_1;
	    }
	    
	    // Crops the bitmap to a centered square, scales it and masks it into a circle.
	    public static Bitmap getProfileImageBitmap(Bitmap scaleBitmapImage, int newHeight) {
	    	Bitmap croppedBitmap = null;
	    	int width  = scaleBitmapImage.getWidth();
	    	int height = scaleBitmapImage.getHeight();
	    
	    	int xOffset = 0;
	    	int yOffset = 0;
	        
	        // Takes the middle square of the shorter side. A 300x200 bitmap gives xOffset
	        // 150-100=50 and a 200x200 crop starting at x 50, and a 200x300 one gives yOffset 50.
	        if (width >= height) {
	        	xOffset = width/2-height/2;	
	        	croppedBitmap = Bitmap.createBitmap(scaleBitmapImage, xOffset, yOffset, height, height);
			} else {
				yOffset = height/2-width/2;
				croppedBitmap = Bitmap.createBitmap(scaleBitmapImage, xOffset, yOffset, width, width);
			}

	        // RESIZE
	        croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, newHeight, newHeight, false);
	    
	    	// The ARGB_8888 output starts transparent, so the pixels outside the circle stay
	    	// see-through.
	    	Bitmap output = Bitmap.createBitmap(newHeight, newHeight,
	    	Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(output);
	    
	    	// Only the mask's alpha matters, because SRC_IN later keeps the cover's pixels
	    	// wherever the mask is opaque.
	    	final int color = 0xff424242;
	    	final Paint paint = new Paint();
	    	final Rect rect = new Rect(0, 0, croppedBitmap.getWidth(),
	    	croppedBitmap.getHeight());
	            final RectF rectF = new RectF(rect);
	            // A radius of half the side makes the rounded rectangle a circle, e.g. 100 for a
	            // side of 200.
	            final float roundPx = newHeight/2;
	    
	            paint.setAntiAlias(true);
	            canvas.drawARGB(0, 0, 0, 0);
	            paint.setColor(color);
	            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	    
	            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	            // The same source and destination rect draw the scaled crop 1:1, kept only inside
	            // the circle.
	            canvas.drawBitmap(croppedBitmap, rect, rect, paint);
	    
	            return output;
	        }


}
