package sk.obvatra.zonecode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener when it has been scrolled to the bottom of its content.
 */
public class InteractiveScrollView extends ScrollView {

    private OnBottomReachedListener mListener;

    public InteractiveScrollView(Context context) {
        super(context);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // the content is the last child; 0 or less left below the visible part is the bottom
        if (mListener != null && getChildCount() > 0) {
            View content = getChildAt(getChildCount() - 1);
            int diff = content.getBottom() - (getHeight() + getScrollY());
            if (diff <= 0) {
                mListener.onBottomReached();
            }
        }
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return mListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        mListener = onBottomReachedListener;
    }

    /**
     * Called each time the view is scrolled to the bottom.
     */
    public interface OnBottomReachedListener {
        void onBottomReached();
    }
}
