/*
 * Builds a spending progress view. The constructor stores the range, the amount spent, the grade
 * name and the top-grade flag, and getView inflates the layout and waits for its first layout
 * pass. Once the outer bar's width is known, the inner bar is sized in proportion to where current
 * sits between min and max, and the labels are filled with two-decimal amounts. The top-grade
 * variant hides the text about the amount still to spend.
 */
package sk.obvatra.zonecode;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MineProgressBar {

         Context context;
         double min;
         double max;
         double current;
         double toSpend;
         String toBecome;
         /**
          * Width of the outer bar in pixels, known only after layout; set by the listener in
          * getView.
          */
         int progressWidth;
         /**
          * Selects setProgressBarTopGrade instead of setProgressBar.
          */
         boolean topGrade;

        MineProgressBar(Context context, double min, double max, double current, double toSpend, String toBecome, boolean topGrade){
            this.context = context;
            this.min = min;
            this.max = max;
            this.current = current;
            this.toSpend = toSpend;
            this.toBecome = toBecome;
            this.topGrade = topGrade;
        }

        public View getView() {
            View mainView = View.inflate(context,R.layout.progress_bar_min,null);
            final RelativeLayout varibleDiscountSpentProgressBarOuter = (RelativeLayout) mainView.findViewById(R.id.varibleDiscountSpentProgressBarOuter);
            final RelativeLayout varibleDiscountSpentProgressBarInner = (RelativeLayout) mainView.findViewById(R.id.varibleDiscountSpentProgressBarInner);
            final TextView progressMin = (TextView) mainView.findViewById(R.id.progressMin);
            final TextView progressCurrent = (TextView) mainView.findViewById(R.id.progressCurrent);
            final TextView progressMax = (TextView) mainView.findViewById(R.id.progressMax);
            final TextView variableDiscountLeftToSpendText = (TextView) mainView.findViewById(R.id.variableDiscountLeftToSpendText);

            varibleDiscountSpentProgressBarOuter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // called after layout, so the width of the outer bar is known here
                    progressWidth = varibleDiscountSpentProgressBarOuter.getWidth();

                    if (topGrade){
                        setProgressBarTopGrade(min,max,current, progressWidth,varibleDiscountSpentProgressBarInner,progressMin,progressCurrent,progressMax,variableDiscountLeftToSpendText);
                    }else{
                        setProgressBar(min,max,current, progressWidth,varibleDiscountSpentProgressBarInner,progressMin,progressCurrent,progressMax,variableDiscountLeftToSpendText);
                    }

                    // Removing the listener makes the computation run once; later layouts keep the
                    // width set here.
                    varibleDiscountSpentProgressBarOuter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        return mainView;
        }


        /**
         * Fills the inner bar to the share of the range already spent. With min 100, max 200,
         * current 150 and width 400, onePercent is 1 and percent is 50, so the bar is 400 / 100 *
         * 50 = 200 pixels wide. The percent is rounded to a whole number first, so the width moves
         * in steps of one hundredth of the bar.
         */
        public void setProgressBar(double min, double max, double current, int width, RelativeLayout varibleDiscountSpentProgressBarInner, TextView progressMin, TextView progressCurrent, TextView progressMax, TextView variableDiscountLeftToSpendText) {
            double onePercent = (max - min) / 100;
            double spentAboveMin = current - min;
            double percent = Math.round(spentAboveMin / onePercent);
            varibleDiscountSpentProgressBarInner.setVisibility(View.VISIBLE);
            varibleDiscountSpentProgressBarInner.getLayoutParams().width = (int) Math.round(width / 100f * percent);
            varibleDiscountSpentProgressBarInner.requestLayout();
            // %.2f uses the default locale, so the decimal separator follows the device settings.
            progressMin.setText(String.format("%.2f", min)+" €");
            progressCurrent.setText(String.format("%.2f", current) +" € minuté");
            progressMax.setText(String.format("%.2f", max)+" €");
            // The amount shown is max - current, and Html.fromHtml renders the bold tag.
            variableDiscountLeftToSpendText.setText(Html.fromHtml("Aby ste sa stali "+toBecome+" potrebujete ešte minúť <b>" + String.format("%.2f", max - current ) + "€</b>"));
        }

        /**
         * Uses the same width arithmetic as setProgressBar, but leaves the inner bar's visibility
         * as the layout sets it, does not call requestLayout, and hides the text about the amount
         * left.
         */
        public void setProgressBarTopGrade(double min, double max, double current, int width, RelativeLayout varibleDiscountSpentProgressBarInner, TextView progressMin,TextView progressCurrent,TextView progressMax,TextView variableDiscountLeftToSpendText){
            double onePercent = (max - min) / 100;
            double spentAboveMin = current - min;
            double percent = Math.round(spentAboveMin / onePercent);

            varibleDiscountSpentProgressBarInner.getLayoutParams().width = (int) Math.round(width/ 100f * percent);
            progressMin.setText(String.format("%.2f", min) + " €");
            progressCurrent.setText(String.format("%.2f", current) + " € minuté");
            progressMax.setText(String.format("%.2f", max) + " €");
            variableDiscountLeftToSpendText.setVisibility(View.GONE);
        }
}
