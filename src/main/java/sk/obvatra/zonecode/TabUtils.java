package sk.obvatra.zonecode;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Custom action-bar tab views with a badge showing a count (e.g. new coupons). The badge is
 * hidden when the count is 0.
 */
public class TabUtils {

    // badge colour
    private static final int BADGE_COLOR = 0xffe53935;

    /**
     * Builds the tab view (layout tab_badge) for Tab.setCustomView.
     */
    public static View renderTabView(Context context, CharSequence title, int badge) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_badge, null);

        TextView tabTitle = (TextView) view.findViewById(R.id.tabBadgeTitle);
        tabTitle.setText(title);

        // rounded badge background
        TextView tabCount = (TextView) view.findViewById(R.id.tabBadgeCount);
        GradientDrawable background = new GradientDrawable();
        background.setColor(BADGE_COLOR);
        background.setCornerRadius(10 * context.getResources().getDisplayMetrics().density);
        tabCount.setBackgroundDrawable(background);

        setBadge(tabCount, badge);
        return view;
    }

    /**
     * Shows count on the tab's badge. Does nothing for a missing tab or a tab without the view
     * from renderTabView.
     */
    public static void updateTabBadge(ActionBar.Tab tab, int count) {
        if (tab == null || tab.getCustomView() == null) {
            return;
        }

        TextView tabCount = (TextView) tab.getCustomView().findViewById(R.id.tabBadgeCount);
        if (tabCount != null) {
            setBadge(tabCount, count);
        }
    }

    private static void setBadge(TextView tabCount, int count) {
        if (count > 0) {
            tabCount.setText(String.valueOf(count));
            tabCount.setVisibility(View.VISIBLE);
        } else {
            tabCount.setText("");
            tabCount.setVisibility(View.GONE);
        }
    }
}
