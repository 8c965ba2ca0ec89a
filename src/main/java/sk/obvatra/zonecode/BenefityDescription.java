package sk.obvatra.zonecode;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

/**
 * Builds the row of one grade of a graded (variable) discount: medal, grade name, discount,
 * what it takes to reach and to keep the grade, and its benefits. The row of the user's active
 * grade is marked and also shows the amount still to spend to keep it and the date it runs to.
 */
public class BenefityDescription {

    Context context;
    int medal;
    String DiscountDescription;
    String DiscountDescriptionValue;
    List<String> Benefits;
    String GradeDescription;
    boolean activeGrade;
    // AmountRequestedHold - AmountCurrent (active grade only)
    double toSpend;
    Date EndDate;
    double AmountRequested;
    // AmountRequestedHold - AmountRequested
    double AmountToHold;
    int DurationDays;
    int GradeLevel;
    boolean UseGradeCondition;

    // row of the user's active grade
    public BenefityDescription(int medal, String DiscountDescription, String DiscountDescriptionValue, List<String> Benefits, Context context, String GradeDescription, boolean activeGrade, double toSpend, Date EndDate, double AmountRequested, double AmountToHold, int DurationDays, int GradeLevel, boolean UseGradeCondition) {
        this.medal = medal;
        this.DiscountDescription = DiscountDescription;
        this.DiscountDescriptionValue = DiscountDescriptionValue;
        this.Benefits = Benefits;
        this.context = context;
        this.GradeDescription = GradeDescription;
        this.activeGrade = activeGrade;
        this.toSpend = toSpend;
        this.EndDate = EndDate;
        this.AmountRequested = AmountRequested;
        this.AmountToHold = AmountToHold;
        this.DurationDays = DurationDays;
        this.GradeLevel = GradeLevel;
        this.UseGradeCondition = UseGradeCondition;
    }

    // row of any other grade
    public BenefityDescription(int medal, String DiscountDescription, String DiscountDescriptionValue, List<String> Benefits, Context context, String GradeDescription, double AmountRequested, double AmountToHold, int DurationDays, int GradeLevel, boolean UseGradeCondition) {
        this(medal, DiscountDescription, DiscountDescriptionValue, Benefits, context, GradeDescription, false, 0, null, AmountRequested, AmountToHold, DurationDays, GradeLevel, UseGradeCondition);
    }

    /**
     * Inflates benefity_description and fills it. Amounts missing in the JSON (NaN) and amounts
     * of 0 hide their lines.
     */
    public View getView() {
        View mainView = View.inflate(context, R.layout.benefity_description, null);

        ImageView medalImage = (ImageView) mainView.findViewById(R.id.benefityDescriptionMedal);
        TextView gradeText = (TextView) mainView.findViewById(R.id.benefityDescriptionGrade);
        TextView activeText = (TextView) mainView.findViewById(R.id.benefityDescriptionActive);
        TextView discountText = (TextView) mainView.findViewById(R.id.benefityDescriptionDiscount);
        TextView conditionText = (TextView) mainView.findViewById(R.id.benefityDescriptionCondition);
        TextView holdText = (TextView) mainView.findViewById(R.id.benefityDescriptionHold);
        TextView toSpendText = (TextView) mainView.findViewById(R.id.benefityDescriptionToSpend);
        TextView validUntilText = (TextView) mainView.findViewById(R.id.benefityDescriptionValidUntil);
        LinearLayout benefitsRows = (LinearLayout) mainView.findViewById(R.id.benefityDescriptionBenefitsRows);

        medalImage.setImageResource(medal);
        gradeText.setText(GradeDescription);
        // e.g. "Zľava" + " " + "10 %", as the member body shows it
        discountText.setText(join(DiscountDescription, DiscountDescriptionValue));

        // amount to reach the grade
        if (isAmount(AmountRequested)) {
            conditionText.setText(context.getString(R.string.helpers_benefity_condition, formatAmount(AmountRequested)));
            conditionText.setVisibility(View.VISIBLE);
        }

        // extra amount to keep the grade, within DurationDays if given
        if (UseGradeCondition && isAmount(AmountToHold)) {
            if (DurationDays > 0)
                holdText.setText(context.getString(R.string.helpers_benefity_hold_days, formatAmount(AmountToHold), DurationDays));
            else
                holdText.setText(context.getString(R.string.helpers_benefity_hold, formatAmount(AmountToHold)));
            holdText.setVisibility(View.VISIBLE);
        }

        if (activeGrade) {
            activeText.setVisibility(View.VISIBLE);
            mainView.setBackgroundColor(0xffeaf2fa);

            if (UseGradeCondition && !Double.isNaN(toSpend)) {
                if (toSpend > 0)
                    toSpendText.setText(Html.fromHtml(context.getString(R.string.helpers_benefity_to_spend, "<b>" + formatAmount(toSpend) + " €</b>")));
                else
                    toSpendText.setText(context.getString(R.string.helpers_benefity_hold_done));
                toSpendText.setVisibility(View.VISIBLE);
            }

            // dateToOurFormat gives "" or null for a missing date
            String endDate = AppShared.dateToOurFormat(EndDate);
            if (endDate != null && !endDate.isEmpty()) {
                validUntilText.setText(context.getString(R.string.helpers_benefity_valid_until, endDate));
                validUntilText.setVisibility(View.VISIBLE);
            }
        }

        // one benefit row per text, as on the flat discount bodies
        if (Benefits != null) {
            for (int i = 0; i < Benefits.size(); i++) {
                RelativeLayout benefit = (RelativeLayout) View.inflate(context, R.layout.benefit, null);
                TextView benefitText = (TextView) benefit.findViewById(R.id.benefitText);
                benefitText.setText(Benefits.get(i));
                benefitsRows.addView(benefit);
            }
        }

        return mainView;
    }

    private static boolean isAmount(double amount) {
        return !Double.isNaN(amount) && amount > 0;
    }

    // same number format as MineProgressBar
    private static String formatAmount(double amount) {
        return String.format("%.2f", amount);
    }

    private static String join(String first, String second) {
        String a = first == null ? "" : first.trim();
        String b = second == null ? "" : second.trim();
        if (a.isEmpty())
            return b;
        if (b.isEmpty())
            return a;
        return a + " " + b;
    }
}
