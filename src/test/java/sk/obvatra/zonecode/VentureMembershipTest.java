/*
 * Runs the venture screens against the server's Store: joining from the detail, benefits and
 * reviews screens, the benefits layouts for each discount type and membership, rating, paging of
 * reviews, and review threads. setUp resets the server and logs a user in. The helpers open
 * screens through VenturesTest and Robolectric and perform clicks, then poll the main looper with
 * waitFor until a Volley answer changes a view. Assertions check both what the server stored
 * (Members, Ratings, reviews) and what the app keeps (AppShared statics and list rows).
 */
package sk.obvatra.zonecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sk.obvatra.zonecode.VenturesTest.text;
import static sk.obvatra.zonecode.VenturesTest.visibility;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sk.obvatra.zonecode.server.Store;

/** Membership, benefits, rating and reviews of a business against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VentureMembershipTest {

    /**
     * Read directly to check what the app sent, and written directly to set up data without going
     * through the UI.
     */
    Store store;
    /**
     * Reassigned when a test switches user; storedRating, texts and the benefits helpers all use
     * the current value.
     */
    int uid;

    @Before
    public void setUp() throws Exception {
        // A fresh seed for each test, so memberships, ratings and reviews made by one test do not
        // reach another.
        store = TestSupport.startServer().getStore();
        uid = TestSupport.logInUserId("jan.novak@example.sk", "heslo123");
    }

    /** The detail opened from a list row, once its details have loaded. */
    PodnikyDetailActivity detail(int ventureId) throws Exception {
        return detailController(ventureId).get();
    }

    /**
     * Opens the detail from a list row and asserts that the extra details load within 5 s, so a
     * timeout fails here and not in a later, less clear assertion. Callers get the controller when
     * they need to pause or resume the screen.
     */
    ActivityController<PodnikyDetailActivity> detailController(int ventureId) throws Exception {
        final ActivityController<PodnikyDetailActivity> detail = VenturesTest.openFromList(store, uid, ventureId);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return detail.get().loadedMoreDetails; }
        }, 5000));
        return detail;
    }

    /**
     * A view reaching the given visibility is how these tests know that a server answer has been
     * handled; the assertion fails after 5 s.
     */
    void waitUntil(final View view, final int visibility) throws Exception {
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return view.getVisibility() == visibility; }
        }, 5000));
    }

    /**
     * Scans the venture's stored Members for the user; an empty array gives false.
     */
    boolean isMember(int ventureId, int userId) throws Exception {
        JSONArray members = store.findVenture(ventureId).getJSONArray("Members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).getInt("UserId") == userId)
                return true;
        return false;
    }

    /**
     * Looks up the current uid's rating, not that of an arbitrary user; 0 means no rating is
     * stored.
     */
    int storedRating(int ventureId) throws Exception {
        JSONArray ratings = store.findVenture(ventureId).getJSONArray("Ratings");
        for (int i = 0; i < ratings.length(); i++)
            if (ratings.getJSONObject(i).getInt("UserId") == uid)
                return ratings.getJSONObject(i).getInt("Rating");
        return 0;
    }

    @Test
    public void joinFromDetailShowsMembershipInDetailAndList() throws Exception {
        PodnikyDetailActivity detail = detail(7);
        detail.findViewById(R.id.statSaClenomButton).performClick();
        // The rating button appearing signals that the join answer arrived.
        waitUntil(detail.findViewById(R.id.podnikyDetailHodnotit), View.VISIBLE);

        assertTrue(isMember(7, uid));
        assertEquals(View.GONE, visibility(detail, R.id.statSaClenomButton));
        // Joining must also update the static that the reviews screens read.
        assertTrue(AppShared.RecenzieVentureMember);
        PodnikyActivity list = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        // Tab 4 lists all ventures. The row is found by its position in AllVentures, so this
        // relies on that tab's adapter following the AllVentures order.
        list.getActionBar().setSelectedNavigationItem(4);
        ListView all = VenturesTest.tabList(list, 4, R.id.listView);
        View row = all.getAdapter().getView(AppShared.AllVentures.getVentures().indexOf(AppShared.AllVentures.getVentureById(7)), null, all);
        assertEquals("Autoservis Tatra", ((TextView) row.findViewById(R.id.newsItemBody)).getText().toString());
        // A member-since prefix in the list row shows that the list picked up the new membership.
        assertTrue(((TextView) row.findViewById(R.id.ClenOdDatum)).getText().toString().startsWith(list.getString(R.string.member_since)));
    }

    /**
     * Collects the grade label of each child row, in display order.
     */
    List<String> gradeRows(ViewGroup rows) {
        List<String> grades = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++)
            grades.add(((TextView) rows.getChildAt(i).findViewById(R.id.benefityDescriptionGrade)).getText().toString());
        return grades;
    }

    @Test
    public void joinFromGradedBenefitsShowsActiveGradeAndProgress() throws Exception {
        PodnikyDetailActivity detail = detail(6);
        detail.findViewById(R.id.zlavaButton).performClick();
        // Waits until the detail has started the next screen and returns the Intent it used.
        Intent intent = TestSupport.nextStarted(detail);
        assertEquals(PodnikyBenefity.class.getName(), intent.getComponent().getClassName());
        PodnikyBenefity benefits = Robolectric.buildActivity(PodnikyBenefity.class, intent).setup().get();
        // Before joining, the non-member body lists the grades without marking any of them active.
        assertEquals(View.VISIBLE, visibility(benefits, R.id.variableDiscountNotMemberBody));
        List<String> grades = Arrays.asList("Bronzová klientka", "Strieborná klientka", "Zlatá klientka");
        assertEquals(grades, gradeRows((ViewGroup) benefits.findViewById(R.id.variableDiscountNotMemberBenefits)));

        benefits.findViewById(R.id.statSaClenomButtonVariable).performClick();
        waitUntil(benefits.findViewById(R.id.variableDiscountMemberBody), View.VISIBLE);
        // An extra 200 ms of idling after the member body appears, so that any further queued
        // answers are handled before the assertions.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return false; }
        }, 200);

        assertTrue(isMember(6, uid));
        assertEquals(View.GONE, visibility(benefits, R.id.variableDiscountNotMemberBody));
        assertEquals("Bronzová klientka", text(benefits, R.id.flatDiscountMemberName));
        assertEquals("Zľava 5 %", text(benefits, R.id.flatDiscountMemberDiscount));
        ViewGroup rows = (ViewGroup) benefits.findViewById(R.id.variableDiscountMemberBenefitsRows);
        assertEquals(grades, gradeRows(rows));
        // Only the first (lowest) grade is marked active for a new member; the second row stays
        // unmarked.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.benefityDescriptionActive).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.benefityDescriptionActive).getVisibility());
        // The left-to-spend text names the next grade up.
        assertTrue(text(benefits, R.id.variableDiscountLeftToSpendText).contains("Strieborná klientka"));
        // Joining stores a member-since value longer than 4 characters in the shared detail JSON.
        assertTrue(new JSONObject(AppShared.ventureDetailsJSON).getString("MemberSince").length() > 4);
    }

    PodnikyBenefity benefits(int ventureId) throws Exception {
        return benefitsController(ventureId).get();
    }

    /**
     * Loads the benefits JSON from the Store for the current uid, so it reflects that user's
     * membership, and sets it in AppShared before the screen opens, because the screen reads the
     * static.
     */
    ActivityController<PodnikyBenefity> benefitsController(int ventureId) throws Exception {
        AppShared.ventureBenefits = store.ventureDetail(uid, new JSONObject().put("VentureId", ventureId)).toString();
        return Robolectric.buildActivity(PodnikyBenefity.class, new Intent().putExtra("VentureLogoURL", AppShared.PODNIKY_LOGO_ADRESS + "x-3.png")).setup();
    }

    @Test
    public void benefitsShowTheBodyOfDiscountTypeAndMembership() throws Exception {
        PodnikyBenefity flatMember = benefits(1);
        assertEquals(View.VISIBLE, visibility(flatMember, R.id.flatDiscountMemberBody));
        // The expected text is built with String.format in the JVM's default locale, so the
        // decimal separator follows that locale; for example 10.0 gives "Zľava 10.0%" under an
        // English locale.
        assertEquals(String.format("Zľava %.1f%%", 10.0), text(flatMember, R.id.faltDiscountMemberDiscount));
        assertEquals(2, ((ViewGroup) flatMember.findViewById(R.id.flatDiscountMemberBenefitsRows)).getChildCount());

        PodnikyBenefity flatGuest = benefits(4);
        assertEquals(View.VISIBLE, visibility(flatGuest, R.id.flatDiscountNotMemberBody));
        assertEquals(View.GONE, visibility(flatGuest, R.id.flatDiscountMemberBody));
        assertEquals(String.format("Zľava %.1f%%", 8.0), text(flatGuest, R.id.flatDiscountZlava));

        PodnikyBenefity gold = benefits(3);
        assertEquals(View.VISIBLE, visibility(gold, R.id.variableDiscountMemberBody));
        assertEquals("Zlatý člen", text(gold, R.id.flatDiscountMemberName));
        // A member at the gold grade gets no progress bar.
        assertEquals(0, ((ViewGroup) gold.findViewById(R.id.variableDiscountMemberProgress)).getChildCount());

        PodnikyBenefity credits = benefits(5);
        assertEquals(View.VISIBLE, visibility(credits, R.id.flatDiscountMemberBody));
        assertEquals("Kreditov 2", text(credits, R.id.faltDiscountMemberDiscount));

        // Switches the session to a second user and updates uid, so the next benefits call builds
        // JSON for that user.
        uid = TestSupport.logInUserId("eva.kovacova@example.sk", "heslo456");
        PodnikyBenefity creditsGuest = benefits(5);
        assertEquals(View.VISIBLE, visibility(creditsGuest, R.id.flatDiscountNotMemberBody));
        // A non-member of the credits venture sees 0 credits.
        assertEquals("Kreditov 0", text(creditsGuest, R.id.flatDiscountZlava));
    }

    @Test
    public void benefitsRedrawnAfterJoinOrResumeKeepFractionalDiscountAndOneProgressBar() throws Exception {
        PodnikyDetailActivity detail = detail(7);
        detail.findViewById(R.id.zlavaButton).performClick();
        PodnikyBenefity flat = Robolectric.buildActivity(PodnikyBenefity.class, TestSupport.nextStarted(detail)).setup().get();
        // A fractional discount such as 12.5 must keep its decimal place both before and after
        // joining.
        assertEquals(String.format("Zľava %.1f%%", 12.5), text(flat, R.id.flatDiscountZlava));
        flat.findViewById(R.id.statSaClenomButton).performClick();
        waitUntil(flat.findViewById(R.id.flatDiscountMemberBody), View.VISIBLE);
        assertEquals(String.format("Zľava %.1f%%", 12.5), text(flat, R.id.faltDiscountMemberDiscount));

        // Adds the membership directly in the Store, without going through the UI, so the graded
        // venture opens in its member layout.
        store.addMember(uid, "6");
        ActivityController<PodnikyBenefity> graded = benefitsController(6);
        // Pause and resume redraw the screen; exactly one progress child shows that the redraw
        // replaces the bar instead of adding another.
        graded.pause().resume();
        assertEquals(1, ((ViewGroup) graded.get().findViewById(R.id.variableDiscountMemberProgress)).getChildCount());
    }

    @Test
    public void joinFromBenefitsKeepsTheListVentureWhoseGradesLackAmounts() throws Exception {
        // Grades as a server may send them to a non-member: without AmountCurrent.
        JSONArray ventures = store.ventures(uid, new JSONObject().put("FirstItemIndex", 0).put("ItemsCount", 20).put("VentureRequestType", 4));
        // Removes AmountCurrent from every grade of every venture before loading them into
        // AllVentures, so the detail opened next reads grades without it.
        for (int i = 0; i < ventures.length(); i++)
            for (int g = 0; g < ventures.getJSONObject(i).getJSONArray("Grades").length(); g++)
                ventures.getJSONObject(i).getJSONArray("Grades").getJSONObject(g).remove("AmountCurrent");
        AppShared.AllVentures.clearAndFillVenturesFromJSON(ventures);
        PodnikyDetailActivity detail = detail(6);
        detail.findViewById(R.id.zlavaButton).performClick();
        PodnikyBenefity benefits = Robolectric.buildActivity(PodnikyBenefity.class, TestSupport.nextStarted(detail)).setup().get();
        benefits.findViewById(R.id.statSaClenomButtonVariable).performClick();
        waitUntil(benefits.findViewById(R.id.variableDiscountMemberBody), View.VISIBLE);

        assertTrue(isMember(6, uid));
        // After joining, the list's copy of venture 6 must still have its name, all 3 grades,
        // their benefits and a current grade.
        PodnikyNoSwipeItem joined = AppShared.AllVentures.getVentureById(6);
        assertEquals("Salón Krása", joined.Name);
        assertEquals(3, joined.getGrades().size());
        assertEquals(Arrays.asList("5 % zľava"), joined.getGrades().get(0).Benefits);
        assertEquals("5 %", joined.getGrade().DiscountDescriptionValue);
    }

    /**
     * Clicks the detail's rating button and builds the rating screen from the Intent that the
     * click started.
     */
    VaseHodnotenieActivity openRating(PodnikyDetailActivity detail) throws Exception {
        detail.findViewById(R.id.podnikyDetailHodnotit).performClick();
        return Robolectric.buildActivity(VaseHodnotenieActivity.class, TestSupport.nextStarted(detail)).setup().get();
    }

    @Test
    public void rateVentureSendsStarsAndUpdatesDetailAndList() throws Exception {
        ActivityController<PodnikyDetailActivity> detail = detailController(8);
        VaseHodnotenieActivity rating = openRating(detail.get());
        // 0/5 shows that this user has not yet rated venture 8.
        assertEquals("0/5", text(rating, R.id.podnikyHodnotenieRatingText));
        rating.findViewById(R.id.podnikyHodnotenieRatingStart3).performClick();
        rating.findViewById(R.id.podnikyHodnotenieHodnotitButton).performClick();
        // The change button appears once the rating answer has been handled.
        waitUntil(rating.findViewById(R.id.podnikyHodnotenieZmenitButton), View.VISIBLE);

        assertEquals(3, storedRating(8));
        assertEquals("3/5", text(rating, R.id.podnikyHodnotenieRatingText));
        // The new average and count from the answer must reach the detail JSON and the list entry,
        // and the user's own rating must reach MyRating.
        assertEquals(4, new JSONObject(AppShared.ventureJSON).getInt("Rating"));
        assertEquals(4, AppShared.AllVentures.getVentureById(8).Rating);
        assertEquals(2, AppShared.AllVentures.getVentureById(8).RatingsCount);
        assertEquals(3, new JSONObject(AppShared.ventureDetailsJSON).getInt("MyRating"));
        // Resuming redraws the detail. The star image is compared pixel by pixel with the 4-star
        // drawable, and must not match the 5-star one.
        detail.pause().resume();
        Bitmap stars = ((BitmapDrawable) ((ImageView) detail.get().findViewById(R.id.ratingStarsImage)).getDrawable()).getBitmap();
        assertTrue(stars.sameAs(BitmapFactory.decodeResource(detail.get().getResources(), R.drawable.rating4stars)));
        assertTrue(!stars.sameAs(BitmapFactory.decodeResource(detail.get().getResources(), R.drawable.rating5stars)));
    }

    @Test
    public void changeRatingStartsFromNoStars() throws Exception {
        VaseHodnotenieActivity rating = openRating(detail(1));
        // Venture 1 is already rated 5 by this user, so the send button is hidden.
        assertEquals("5/5", text(rating, R.id.podnikyHodnotenieRatingText));
        assertEquals(View.GONE, visibility(rating, R.id.podnikyHodnotenieHodnotitButton));

        rating.findViewById(R.id.podnikyHodnotenieZmenitButton).performClick();
        // Changing the rating clears the stars to 0/5, while the explanation still shows the
        // earlier 5/5.
        assertEquals("0/5", text(rating, R.id.podnikyHodnotenieRatingText));
        assertTrue(text(rating, R.id.podnikyHodnotenieExplText).contains("5/5"));
        rating.findViewById(R.id.podnikyHodnotenieRatingStart2).performClick();
        rating.findViewById(R.id.podnikyHodnotenieHodnotitButton).performClick();
        waitUntil(rating.findViewById(R.id.podnikyHodnotenieZmenitButton), View.VISIBLE);

        assertEquals(2, storedRating(1));
        assertEquals(3, AppShared.AllVentures.getVentureById(1).Rating);
        assertEquals(3, AppShared.AllVentures.getVentureById(1).RatingsCount);
    }

    @Test
    public void ratingScreenKeepsNewRatingOnReturnAndShowsAFailedSend() throws Exception {
        PodnikyDetailActivity detail = detail(8);
        detail.findViewById(R.id.podnikyDetailHodnotit).performClick();
        ActivityController<VaseHodnotenieActivity> controller = Robolectric.buildActivity(VaseHodnotenieActivity.class, TestSupport.nextStarted(detail)).setup();
        final VaseHodnotenieActivity rating = controller.get();
        rating.findViewById(R.id.podnikyHodnotenieRatingStart3).performClick();
        rating.findViewById(R.id.podnikyHodnotenieHodnotitButton).performClick();
        waitUntil(rating.findViewById(R.id.podnikyHodnotenieZmenitButton), View.VISIBLE);
        // A full stop and restart cycle must keep the new 3/5 and the hidden send button.
        controller.pause().stop().restart().start().resume();
        assertEquals("3/5", text(rating, R.id.podnikyHodnotenieRatingText));
        assertEquals(View.GONE, visibility(rating, R.id.podnikyHodnotenieHodnotitButton));

        rating.findViewById(R.id.podnikyHodnotenieZmenitButton).performClick();
        rating.findViewById(R.id.podnikyHodnotenieRatingStart2).performClick();
        // Stopping the server makes the next send fail. The test waits for the button to show the
        // send text again and for the general error toast.
        TestSupport.server.stop();
        rating.findViewById(R.id.podnikyHodnotenieHodnotitButton).performClick();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return text(rating, R.id.podnikyHodnotenieHodnotitButton).equals(rating.getString(R.string.send)); }
        }, 5000));
        assertEquals(rating.getString(R.string.text_general_error), ShadowToast.getTextOfLatestToast());
    }

    /** Discount texts of the venture's row when it is bound to a row that showed another venture. */
    static List<String> recycledRowDiscount(ListView list, Ventures ventures, int shownBefore, int ventureId) {
        View row = list.getAdapter().getView(ventures.getVentures().indexOf(ventures.getVentureById(shownBefore)), null, list);
        row = list.getAdapter().getView(ventures.getVentures().indexOf(ventures.getVentureById(ventureId)), row, list);
        return Arrays.asList(((TextView) row.findViewById(R.id.ZlavaDesc1)).getText().toString(), ((TextView) row.findViewById(R.id.ZlavaDesc2)).getText().toString());
    }

    @Test
    public void ratedGradedVentureKeepsItsDiscountInRecycledListRows() throws Exception {
        VaseHodnotenieActivity rating = openRating(detail(3));
        rating.findViewById(R.id.podnikyHodnotenieZmenitButton).performClick();
        rating.findViewById(R.id.podnikyHodnotenieRatingStart5).performClick();
        rating.findViewById(R.id.podnikyHodnotenieHodnotitButton).performClick();
        waitUntil(rating.findViewById(R.id.podnikyHodnotenieZmenitButton), View.VISIBLE);
        assertEquals(5, storedRating(3));

        PodnikyActivity list = Robolectric.buildActivity(PodnikyActivity.class).setup().get();
        list.getActionBar().setSelectedNavigationItem(4);
        // After the rating, graded venture 3 must still show its gold discount in a row reused
        // from venture 1, both in the swipe list and in the no-swipe list.
        List<String> gold = Arrays.asList("Zľava", "15 %");
        assertEquals(gold, recycledRowDiscount(VenturesTest.tabList(list, 4, R.id.listView), AppShared.AllVentures, 1, 3));
        PodnikyNoSwipeActivity old = Robolectric.buildActivity(PodnikyNoSwipeActivity.class).setup().get();
        old.getActionBar().setSelectedNavigationItem(4);
        assertEquals(gold, recycledRowDiscount(VenturesTest.tabList(old, 4, R.id.podnikyNoSwipeListView), AppShared.AllVentures, 1, 3));
        ListView recommended = VenturesTest.tabList(old, 0, R.id.podnikyNoSwipeListView);
        List<String> names = Arrays.asList("Kaviareň Mlynček", "Kníhkupectvo Pod Urpínom", "Pizzeria Napoli");
        assertEquals(names, VenturesTest.waitForRows(recommended, names));
        // In the recommended tab, a row reused from venture 1 for venture 2 shows the stamps label
        // and an empty second text.
        assertEquals(Arrays.asList(old.getString(R.string.stamps_not_allcaps), ""), recycledRowDiscount(recommended, AppShared.OdporucaneVentures, 1, 2));
    }

    /** Review text of each row, the first text of the other rows. */
    static List<String> reviewRows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(row.findViewById(R.id.reviewBody) != null ? ((TextView) row.findViewById(R.id.reviewBody)).getText().toString() : VenturesTest.text(row));
        }
        return rows;
    }

    static List<String> waitForReviewRows(final ListView list, final List<String> expected) throws Exception {
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                // Each poll selects the last row, which scrolls the list to its end so that the
                // next page can load. The final rows are returned even on timeout, so assertEquals
                // shows the difference.
                list.setSelection(list.getCount() - 1);
                return reviewRows(list).equals(expected);
            }
        }, 8000);
        return reviewRows(list);
    }

    ActivityController<PodnikyRecenzie> reviews(PodnikyDetailActivity detail) throws Exception {
        // Opens the reviews screen through the detail's option item and checks which screen the
        // Intent targets.
        Intent intent = VenturesTest.clickOption(detail, R.string.venture_detail_reviews);
        assertEquals(PodnikyRecenzie.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PodnikyRecenzie.class, intent).setup();
    }

    /**
     * With parentId 0, gives the top-level texts of the first 50 stored reviews in Store order.
     * Otherwise gives the matching review followed by its Responses: r = -1 selects the review
     * itself, so a review with 2 responses gives [review, response 0, response 1].
     */
    List<String> texts(int ventureId, int parentId) throws Exception {
        List<String> texts = new ArrayList<String>();
        JSONArray stored = store.reviews(uid, new JSONObject().put("FirstItemIndex", 0).put("ItemsCount", 50).put("VentureId", ventureId));
        for (int i = 0; i < stored.length(); i++) {
            JSONObject review = stored.getJSONObject(i);
            if (parentId == 0)
                texts.add(review.getString("Text"));
            else if (review.getInt("ReviewId") == parentId)
                for (int r = -1; r < review.getJSONArray("Responses").length(); r++)
                    texts.add((r < 0 ? review : review.getJSONArray("Responses").getJSONObject(r)).getString("Text"));
        }
        return texts;
    }

    @Test
    public void reviewsListOpensThreadWithResponses() throws Exception {
        PodnikyRecenzie reviews = reviews(detail(1)).get();
        ListView list = (ListView) reviews.findViewById(R.id.listView);
        assertEquals(texts(1, 0), waitForReviewRows(list, texts(1, 0)));

        // Clicking row 1 must open the thread whose rows match texts(1, 1).
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent thread = TestSupport.nextStarted(reviews);
        assertEquals(RecenzieDetailActivity.class.getName(), thread.getComponent().getClassName());
        RecenzieDetailActivity detail = Robolectric.buildActivity(RecenzieDetailActivity.class, thread).setup().get();
        assertEquals(texts(1, 1), reviewRows((ListView) detail.findViewById(R.id.listView)));
    }

    @Test
    public void reviewThreadDrawsTheReviewAsItsHeader() throws Exception {
        AppShared.RecenzieItems = store.reviews(uid, new JSONObject().put("FirstItemIndex", 0).put("ItemsCount", 20).put("VentureId", 1));
        AppShared.RecenzieDetailId = 1;
        ListView rows = (ListView) Robolectric.buildActivity(RecenzieDetailActivity.class).setup().get().findViewById(R.id.listView);
        // The thread's header row (the review itself) is drawn with less left padding than the
        // response row after it.
        assertTrue(rows.getAdapter().getView(0, null, rows).getPaddingLeft() < rows.getAdapter().getView(1, null, rows).getPaddingLeft());
    }

    @Test
    public void reviewsShowJoinForbiddenAndEmptyRowsAndJoinLetsMemberWrite() throws Exception {
        ListView list = (ListView) reviews(detail(7)).get().findViewById(R.id.listView);
        PodnikyRecenzie screen = (PodnikyRecenzie) list.getContext();
        String membersOnly = screen.getString(R.string.row_reviews_members_only), none = screen.getString(R.string.row_no_reviews);
        // A non-member of venture 7 sees the members-only row, the empty row and the forbidden
        // row.
        assertEquals(Arrays.asList(membersOnly, none, screen.getString(R.string.row_reviews_forbidden)),
                waitForReviewRows(list, Arrays.asList(membersOnly, none, screen.getString(R.string.row_reviews_forbidden))));

        list = (ListView) reviews(detail(4)).get().findViewById(R.id.listView);
        assertEquals(Arrays.asList(membersOnly, none), waitForReviewRows(list, Arrays.asList(membersOnly, none)));
        // Joining from the join button in row 0 turns that row into the add-review row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.statSaClenomButton).performClick();
        List<String> memberRows = Arrays.asList(screen.getString(R.string.row_add_review), none);
        assertEquals(memberRows, waitForReviewRows(list, memberRows));
        assertTrue(isMember(4, uid));
    }

    @Test
    public void reviewsPageOnScrollAndReloadOnPull() throws Exception {
        // 21 guests each join venture 4 and post a review. With the header row that makes 22 rows,
        // which can only all appear if scrolling loads further pages.
        for (int i = 0; i < 21; i++) {
            store.register(new JSONObject().put("Login", "host" + i + "@example.sk").put("Password", "tajne1").put("FirstName", "Hosť").put("LastName", "Č" + i).put("CityId", 2));
            int guest = store.auth(store.login(new JSONObject().put("Login", "host" + i + "@example.sk").put("Password", "tajne1")).getJSONObject("SID").getString("Token"));
            store.addMember(guest, "4");
            store.sendReview(guest, new JSONObject().put("VentureId", 4).put("Text", "Recenzia " + i));
        }
        PodnikyRecenzie reviews = reviews(detail(4)).get();
        ListView list = (ListView) reviews.findViewById(R.id.listView);
        List<String> expected = new ArrayList<String>(Arrays.asList(reviews.getString(R.string.row_reviews_members_only)));
        expected.addAll(texts(4, 0));
        assertEquals(22, expected.size());
        assertEquals(expected, waitForReviewRows(list, expected));

        store.addMember(uid, "4");
        store.sendReview(uid, new JSONObject().put("VentureId", 4).put("Text", "Moja nová recenzia"));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(reviews.findViewById(R.id.swipe_container), "mListener")).onRefresh();
        // The user's new review is expected right after the header row; the next line checks that
        // the Store lists it first as well.
        expected.add(1, "Moja nová recenzia");
        assertEquals(texts(4, 0), expected.subList(1, 23));
        assertEquals(expected, waitForReviewRows(list, expected));
    }

    /**
     * Types the text into the editor, sends it and waits until the editor finishes, which shows
     * that the save was handled.
     */
    PodnikyAddEditRecenzieActivity send(Intent editor, String text) throws Exception {
        assertEquals(PodnikyAddEditRecenzieActivity.class.getName(), editor.getComponent().getClassName());
        final PodnikyAddEditRecenzieActivity screen = Robolectric.buildActivity(PodnikyAddEditRecenzieActivity.class, editor).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText(text);
        screen.findViewById(R.id.sendButton).performClick();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() { return screen.isFinishing(); }
        }, 5000));
        return screen;
    }

    @Test
    public void writeReviewFromAddRowShowsStoredText() throws Exception {
        ActivityController<PodnikyRecenzie> controller = reviews(detail(2));
        ListView list = (ListView) controller.get().findViewById(R.id.listView);
        // For a member of venture 2 the list starts with the add-review row, followed by the
        // stored reviews.
        List<String> before = new ArrayList<String>(Arrays.asList(controller.get().getString(R.string.row_add_review)));
        before.addAll(texts(2, 0));
        assertEquals(before, waitForReviewRows(list, before));

        list.getAdapter().getView(0, null, list).findViewById(R.id.addReview).performClick();
        send(TestSupport.nextStarted(controller.get()), "Príjemné miesto na raňajky.");
        // Pause and resume reload the list after the editor has closed.
        controller.pause().resume();

        JSONArray stored = store.ventureReviews(2);
        JSONObject mine = stored.getJSONObject(stored.length() - 1);
        assertEquals(uid, mine.getInt("UserId"));
        // A top-level review is stored with ParentId 0 and the author's uid.
        assertEquals(0, mine.getInt("ParentId"));
        assertEquals("Príjemné miesto na raňajky.", mine.getString("Text"));
        List<String> after = new ArrayList<String>(texts(2, 0).subList(1, 3));
        after.add("Príjemné miesto na raňajky.");
        assertEquals(after, reviewRows(list));
    }

    @Test
    public void answerAndEditOwnReviewInItsThread() throws Exception {
        ActivityController<PodnikyRecenzie> list = reviews(detail(1));
        ListView rows = (ListView) list.get().findViewById(R.id.listView);
        waitForReviewRows(rows, texts(1, 0));
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ActivityController<RecenzieDetailActivity> thread = Robolectric.buildActivity(RecenzieDetailActivity.class, TestSupport.nextStarted(list.get())).setup();
        ListView threadRows = (ListView) thread.get().findViewById(R.id.listView);
        List<String> shown = reviewRows(threadRows);
        // The thread's last row is the add-answer row.
        assertEquals(thread.get().getString(R.string.add_answer), shown.get(shown.size() - 1));

        threadRows.getAdapter().getView(shown.size() - 1, null, threadRows).findViewById(R.id.blueButton).performClick();
        send(TestSupport.nextStarted(thread.get()), "Rezervácia funguje, ďakujem.");
        thread.pause().resume();
        // The answer must be stored as the last response of review 3, and the thread rows must
        // start with that review and all its responses.
        List<String> answered = texts(1, 3);
        assertEquals("Rezervácia funguje, ďakujem.", answered.get(answered.size() - 1));
        assertEquals(answered, reviewRows(threadRows).subList(0, answered.size()));

        // The header row's edit control opens the editor prefilled with the user's own review
        // text.
        threadRows.getAdapter().getView(0, null, threadRows).findViewById(R.id.editButtonLayout).performClick();
        Intent editor = TestSupport.nextStarted(thread.get());
        assertEquals("Chutné, ale v piatok dlho čakáme na stôl.", ((EditText) Robolectric.buildActivity(PodnikyAddEditRecenzieActivity.class, editor).setup().get().findViewById(R.id.editText)).getText().toString());
        send(editor, "Chutné, v piatok treba rezervovať.");
        thread.pause().resume();
        list.pause().resume();

        assertEquals("Chutné, v piatok treba rezervovať.", texts(1, 3).get(0));
        assertEquals("Chutné, v piatok treba rezervovať.", reviewRows(threadRows).get(0));
        assertEquals(texts(1, 0), reviewRows(rows));
        JSONArray stored = store.ventureReviews(1);
        // The last stored entry is still the answer to review 3 by this user.
        assertEquals(3, stored.getJSONObject(stored.length() - 1).getInt("ParentId"));
        assertEquals(uid, stored.getJSONObject(stored.length() - 1).getInt("UserId"));
    }
}
