/*
 * Exercises the app shell under Robolectric: MainActivity's bottom bar and per-tab fragment
 * stacks, back handling, search, push and link routing, login-gated tabs, user refresh and logout,
 * the update dialog, the promo button, FragNavActivity's bar, and CommentActivity's result. The
 * sameQuizy preferences are the shared state: tests write an auth token, a stored user or promo
 * counters before launching, and read them back after the app has acted. Activities come from the
 * Opened rule, and idle or TestSupport.waitFor follow any step the app handles asynchronously or
 * through the network.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.roughike.bottombar.BottomBar;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Tests write this as auth_token so the app's login checks pass, for example to open the
     * notifications tab.
     */
    private static final String TOKEN = "standin-token-tester";

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    /**
     * The package's launcher intent starts MainActivity as from the home screen, with no routing
     * extras.
     */
    private MainActivity launchFromLauncher() {
        Context app = RuntimeEnvironment.getApplication();
        return opened.launch(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * The preference file the tests seed and inspect for auth_token, userData and the kalambury
     * promo keys.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The top fragment of whichever stack the host reports as current, which changes with the
     * selected tab.
     */
    private static Fragment top(BaseFragment.FragmentNavigation host) {
        return host.getCurrentStack().peek();
    }

    private static void tap(MainActivity activity, int tabId) {
        ((BottomBar) activity.findViewById(R.id.bottomBar)).getTabWithId(tabId).performClick();
        idle();
    }

    /** The stand-in bar tab's badge (its second child), null when hidden. */
    private static String badge(MainActivity activity, int tabId) {
        // Takes the tab's second child as its badge; a badge that is not visible yields null, so
        // tests can assert it is absent.
        TextView badge = (TextView) ((BottomBar) activity.findViewById(R.id.bottomBar)).getTabWithId(tabId).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static boolean shows(View view, String text) {
        // Unlike the exact match in QuizJobsTest, this matches a substring, so titles and dialog
        // messages may be part of longer text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static Intent push(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Extras come as key-value pairs, so an odd count indexes past the end and throws; with no
        // arguments the intent has no extras.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    @Test
    public void startShowsSearchFiveTabsEmptyBannerAndPromoButton() throws Exception {
        MainActivity activity = launchFromLauncher();
        // The home tab is pushed asynchronously, so the test waits up to 5 seconds for it.
        TestSupport.waitFor(() -> top(activity) instanceof HomeTabsFragment, 5000);

        assertTrue(activity.findViewById(R.id.search_text_edit).isShown());
        View bar = activity.findViewById(R.id.bottomBar);
        for (String title : new String[]{"Najnowsze", "Popularne", "Kategorie", "Powiadomienia", "Więcej"}) {
            assertTrue(title, shows(bar, title));
        }
        // In the default state the ad view is gone and the promo button shows, and 9 notification
        // channels must exist.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(9, nm.getNotificationChannels().size());
    }

    @Test
    public void promoButtonStopsAfterFifteenDays() {
        // A count of 15 is already the limit: the button stays hidden and the never-show flag is
        // saved.
        prefs().edit().putInt("kalamburyShownCount", 15).commit();
        MainActivity activity = launchFromLauncher();
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(prefs().getBoolean("kalamburyNeverShow", false));
    }

    @Test
    public void tabsKeepTheirStacksReselectClearsAndNotificationsNeedLogin() {
        MainActivity activity = launchFromLauncher();
        tap(activity, R.id.bottomBarKategorie);
        assertTrue(top(activity) instanceof CategoryFragment);
        // A fragment pushed on Kategorie is still there after visiting Popularne, so that tab's
        // stack has size 2.
        activity.pushFragment(new Fragment());
        tap(activity, R.id.bottomBarPopularne);
        assertTrue(top(activity) instanceof PopularTabsFragment);
        tap(activity, R.id.bottomBarKategorie);
        assertEquals(2, activity.getCurrentStack().size());

        // Tapping the tab that is already selected clears its stack back to the root.
        tap(activity, R.id.bottomBarKategorie);
        assertEquals(1, activity.getCurrentStack().size());

        // Without a token, the notifications tab opens the choice dialog and the current tab stays
        // Kategorie; once a token is stored, the same tap opens it.
        tap(activity, R.id.bottomBarPowiadomienia);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ChoiceFragment);
        assertTrue(top(activity) instanceof CategoryFragment);

        prefs().edit().putString("auth_token", TOKEN).commit();
        tap(activity, R.id.bottomBarPowiadomienia);
        assertTrue(top(activity) instanceof NotificationTabsFragment);
    }

    @Test
    public void backPopsAndAsksBeforeDroppingTypedText() {
        MainActivity activity = launchFromLauncher();
        // Text typed into the new-post screen makes back ask before it is discarded; the negative
        // button keeps the screen, so the stack still holds 2.
        activity.pushFragment(WpisyFragment.newInstance(402));
        idle();
        ((EditText) activity.findViewById(R.id.nowyWpisText)).setText("Cześć");

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "Czy chcesz anulować wprowadzanie tekstu?"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, activity.getCurrentStack().size());

        // This time the positive button confirms, which pops the stack back to 1.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, activity.getCurrentStack().size());
    }

    @Test
    public void searchOpensResultsWithMatchingQuizzesAndUsers() throws Exception {
        MainActivity activity = launchFromLauncher();
        EditText search = activity.findViewById(R.id.search_text_edit);
        search.setText("mar");
        // The search action starts SearchResultsActivity with ACTION_SEARCH; Robolectric only
        // records that intent, so the test launches it itself.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        SearchResultsActivity results = opened.launch(SearchResultsActivity.class, sent);
        View content = results.findViewById(R.id.content_frame);
        // Results come from the server: the first tab must list a matching quiz and the second a
        // matching user.
        TestSupport.waitFor(() -> shows(content, "Test wiedzy o Marvelu"), 20000);
        ((TabLayout) results.findViewById(R.id.tabs)).getTabAt(1).select();
        TestSupport.waitFor(() -> shows(content, "marek"), 20000);
    }

    @Test
    public void pushNotificationOpensTargetAndUpdatesUnreadCounts() throws Exception {
        // The stored user has 3 unread in all and 1 from observers; opening an observe push should
        // leave 2 and 0, and the notifications badge should show 2.
        prefs().edit().putString("auth_token", TOKEN).putString("userData",
                "{\"id\":1,\"name\":\"tester\",\"followers\":0,\"unread_counts\":{\"all\":3,\"obserwatorzy\":1,\"wiadomosci\":0}}").commit();
        MainActivity activity = opened.launch(MainActivity.class, push("type", "observe", "author_id", "2", "notify_id", "999"));
        TestSupport.waitFor(() -> top(activity) instanceof UserTabsFragment, 5000);

        User user = new Gson().fromJson(prefs().getString("userData", null), User.class);
        assertEquals(2, user.getUnreadCounts().getAll());
        assertEquals(0, user.getUnreadCounts().getObserwatorzy());
        assertEquals("2", badge(activity, R.id.bottomBarPowiadomienia));

        // A like of a top-level comment opens that comment's own thread.
        MainActivity liked = opened.launch(MainActivity.class, push("type", "likes", "comment_id", "1", "parent_id", "0"));
        // The opened fragment receives comment_id 1 as an argument.
        assertEquals(1, top(liked).getArguments().getInt("comment_id"));

        // A stored user without unread counts is left as it is, and the menu shows it.
        prefs().edit().putString("userData", "{\"id\":1,\"name\":\"tester\",\"followers\":0,\"avatar_urls\":{}}").commit();
        MainActivity noCounts = opened.launch(MainActivity.class, push("type", "observe", "author_id", "2"));
        assertNull(new Gson().fromJson(prefs().getString("userData", null), User.class).getUnreadCounts());
        tap(noCounts, R.id.bottomBarWiecej);
        assertTrue(top(noCounts) instanceof MoreFragment);
    }

    @Test
    public void routingOpensPostsAndTabsAndRoutesOnlyOnce() {
        // The push carries post_id as a string, yet PostActivity must get it as the int extra
        // postid, 101.
        MainActivity activity = opened.launch(MainActivity.class, push("type", "newquiz", "post_id", "101"));
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(101, post.getIntExtra("postid", 0));

        // An app link with post_id in its query routes the same way.
        activity = opened.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example/app?post_id=102")));
        assertEquals(102, shadowOf(activity).getNextStartedActivity().getIntExtra("postid", 0));

        prefs().edit().putString("auth_token", TOKEN).commit();
        // A tournament push for a logged-in user opens the notifications tab.
        activity = opened.launch(MainActivity.class, push("type", "tournament"));
        assertTrue(top(activity) instanceof NotificationTabsFragment);
        tap(activity, R.id.bottomBarNajnowsze);   // the bar follows the shown tab, so this switches
        assertTrue(top(activity) instanceof HomeTabsFragment);

        // After recreate the routed profile is not pushed again, so the stack stays at the root
        // plus one fragment.
        ActivityController<MainActivity> c = opened.start(MainActivity.class, push("type", "observe", "author_id", "2"));
        c.recreate();
        assertEquals(2, c.get().getCurrentStack().size());
    }

    @Test
    public void fragNavBottomBarSendsTheTabBackToMain() {
        // A plain MainActivity, kept so it can receive the intent sent back later.
        ActivityController<MainActivity> main = opened.start(MainActivity.class, push());
        Intent profile = new Intent(main.get(), FragNavActivity.class).putExtra("type", "author").putExtra("user_id", 2);
        FragNavActivity other = opened.launch(FragNavActivity.class, profile);

        // On FragNavActivity's own bar the fourth tab, without a token, shows the choice dialog.
        other.findViewById(R.id.bb_tab4).performClick();
        idle();
        assertTrue(other.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ChoiceFragment);

        // The second tab instead starts MainActivity with showTab 1; delivering that through
        // newIntent switches the main screen to the popular tab.
        other.findViewById(R.id.bb_tab2).performClick();
        Intent back = shadowOf(other).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("showTab", -1));
        main.newIntent(back);
        idle();
        assertTrue(top(main.get()) instanceof PopularTabsFragment);
    }

    @Test
    public void startWithTokenRefreshesUserAndBadges() throws Exception {
        prefs().edit().putString("auth_token", TOKEN).commit();
        MainActivity activity = launchFromLauncher();
        EventBus.getDefault().post(new AppEvent("onStart"));   // what AppLifecycleListener posts on each start
        // The refreshed user is saved only after the server replies; then its name, a Więcej badge
        // of 2 and a notifications badge equal to the unread total are checked.
        TestSupport.waitFor(() -> prefs().getString("userData", null) != null, 20000);

        User user = new Gson().fromJson(prefs().getString("userData", null), User.class);
        assertEquals("tester", user.getName());
        assertEquals("2", badge(activity, R.id.bottomBarWiecej));
        assertEquals(String.valueOf(user.getUnreadCounts().getAll()), badge(activity, R.id.bottomBarPowiadomienia));
    }

    @Test
    public void refusedTokenLogsOut() throws Exception {
        // An expired token with a stored user: once the server refuses the token, both keys must
        // be removed.
        prefs().edit().putString("auth_token", "expired-token").putString("userData", "{\"id\":1,\"name\":\"tester\"}").commit();
        launchFromLauncher();
        EventBus.getDefault().post(new AppEvent("onStart"));
        TestSupport.waitFor(() -> prefs().getString("auth_token", null) == null, 20000);
        // Idling lets the rest of the main-thread logout run after the token is cleared, before
        // userData is checked.
        idle();
        assertNull(prefs().getString("userData", null));
    }

    @Test
    public void newerServedVersionShowsUpdateDialog() throws Exception {
        launchFromLauncher();
        // The version check runs at launch, and its reply brings up an alert offering the update.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "Aktualizacja dostępna"));
        assertEquals("Zaktualizuj teraz", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Przypomnij mi później", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // The negative button saves the served version as ignored in the wversionmanager
        // preferences, so ignored_version must become 2.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("wversionmanager", Context.MODE_PRIVATE)
                .getInt("ignored_version", 0));
    }

    @Test
    public void promoButtonShowsServedPopup() throws Exception {
        MainActivity activity = launchFromLauncher();
        // The click records kalamburyClicked at once; the popup with its WebView appears only
        // after a server fetch.
        activity.findViewById(R.id.fab).performClick();
        assertTrue(prefs().getBoolean("kalamburyClicked", false));

        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.contentWebView) != null, 20000);
        Dialog popup = ShadowDialog.getLatestDialog();
        WebView web = popup.findViewById(R.id.contentWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Kalambury"));
        // The close control dismisses the popup at once, with no idling needed.
        popup.findViewById(R.id.closeDialog).performClick();
        assertFalse(popup.isShowing());
    }

    // CommentActivity: Back pops whatever was pushed, then returns the count of added comments
    @Test
    public void commentsBackPopsAnyScreenAndReturnsAddedCount() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("post_id", 101);
        CommentActivity activity = opened.launch(CommentActivity.class, intent);
        // The first back pops the pushed screen and leaves the root.
        activity.pushFragment(new Fragment());
        idle();
        activity.onBackPressed();
        assertEquals(1, activity.getCurrentStack().size());

        // After one comment is reported as added, back on the root finishes with RESULT_OK and
        // added_comments equal to 1.
        activity.onCommentAdded();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("added_comments", 0));
    }
}
