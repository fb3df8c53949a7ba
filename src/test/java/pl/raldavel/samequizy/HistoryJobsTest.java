/*
 * Robolectric tests of the history screen that launch MainActivity through the TestSupport.Opened
 * rule, push a HistoryFragment and then poll its laid-out RecyclerView until the expected rows
 * appear. Guest tests seed the local history table with seen() before opening, while user tests
 * first store an auth token in the shared preferences so the fragment loads its entries through
 * the Singleton-cached server request instead. Waiting, cache lookup and pull-to-refresh come from
 * FeedsJobsTest helpers, and the settings tests reach HistorySettingsFragment through the options
 * menu of the shown history screen.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.raldavel.samequizy.FeedsJobsTest.await;
import static pl.raldavel.samequizy.FeedsJobsTest.awaitShown;
import static pl.raldavel.samequizy.FeedsJobsTest.cached;
import static pl.raldavel.samequizy.FeedsJobsTest.pullToRefresh;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of seen quizzes (Room for guests, the server for users) and its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * Launches the activities a test needs through launch(); every test here opens its screens
     * through it.
     */
    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    /**
     * The same preferences file the app reads auth_token, userData and history_disabled from, so
     * writing here before opening a screen decides whether it behaves as guest or logged-in user.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
    }

    /**
     * Inserts a local history row stamped secondsAgo before now; seen(102, 3 * 86400) dates an
     * entry three days back, so it falls under a different day header than one seen a minute ago.
     */
    static void seen(int postId, long secondsAgo) {
        HistoryEntry entry = new HistoryEntry();
        entry.post_id = postId;
        // Timestamps are Unix seconds, hence the millisecond clock divided by 1000 before the
        // offset is subtracted.
        entry.timestamp = System.currentTimeMillis() / 1000 - secondsAgo;
        ((MyApp) RuntimeEnvironment.getApplication()).getDb().historyDao().insert(entry);
    }

    /** The texts of the laid-out rows: day headers as they read, posts as their titles. */
    static List<String> rows(HistoryFragment history) {
        // Under Robolectric nothing is drawn, so the list is measured and laid out by hand to make
        // it create and bind its children; the 20000 pixel height lets a short history bind all of
        // its rows at once, and each call re-lays out the list as data arrives.
        RecyclerView list = history.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Day headers are bare TextViews read directly, while post rows are containers whose
            // title sits in the R.id.textView child; a row matching neither adds nothing.
            if (row instanceof TextView) out.add(((TextView) row).getText().toString());
            else if (row.findViewById(R.id.textView) != null) out.add(((TextView) row.findViewById(R.id.textView)).getText().toString());
        }
        return out;
    }

    /**
     * Returns only once awaitShown finds the HistoryFragment shown, so callers can read its view
     * straight away.
     */
    HistoryFragment openHistory() throws InterruptedException {
        MainActivity activity = opened.launch(MainActivity.class, null);
        activity.pushFragment(HistoryFragment.newInstance("Historia"));
        return awaitShown(activity, HistoryFragment.class);
    }

    @Test
    public void guestHistoryListsSeenQuizzesUnderDayHeaders() throws Exception {
        // One entry a minute old and one three days old give four rows: a header, its title, a
        // second header, its title; index 2 is the older day's header and is left unchecked.
        seen(101, 60);
        seen(102, 3 * 86400);
        HistoryFragment history = openHistory();
        // The database read finishes asynchronously, so the count is polled instead of read once.
        await(() -> rows(history).size() == 4);
        List<String> rows = rows(history);
        assertEquals("Dzisiaj", rows.get(0));
        assertEquals("Jakim kotem jesteś?", rows.get(1));
        assertEquals("Test wiedzy o Marvelu", rows.get(3));
    }

    @Test
    public void guestWithoutHistorySeesTheEmptyFooter() throws Exception {
        HistoryFragment history = openHistory();
        // rows() is called inside the condition only to keep laying the list out, so the empty
        // footer (R.id.noquizalert) can become visible while the list stays empty.
        await(() -> {
            rows(history);
            View empty = history.getView().findViewById(R.id.noquizalert);
            return empty != null && empty.getVisibility() == View.VISIBLE;
        });
        assertTrue(rows(history).isEmpty());
    }

    @Test
    public void userHistoryComesFromTheServerWithItsDays() throws Exception {
        String token = TestSupport.freshToken();
        // commit() writes synchronously, so the token is in place before the activity reads it.
        prefs().edit().putString("auth_token", token).commit();
        HistoryFragment history = openHistory();
        // At least two rows means at least one day header and one post from the server.
        await(() -> rows(history).size() >= 2);
        // The first cached server post must carry a non-zero seen-at time, the value the day
        // headers are grouped by.
        assertFalse(Singleton.getInstance().get("https://quizapp.example/wp-json/sq/v1/history/get").posts.get(0).getSeenAt() == 0);
    }

    @Test
    public void userRefreshWhileALaterPageLoadsStartsOverAtPageOne() throws Exception {
        prefs().edit().putString("auth_token", TestSupport.freshToken()).commit();
        MainActivity activity = opened.launch(MainActivity.class, null);
        activity.pushFragment(HistoryFragment.newInstance("Historia"));
        String url = "https://quizapp.example/wp-json/sq/v1/history/get";
        // The main looper runs one task at a time until the laid-out list asks for page 2, so its answer waits.
        long deadline = System.currentTimeMillis() + 30000;
        // Runs the main looper one task at a time, sleeping while it is idle so background network
        // results can post back, until the cache holds posts and a loading future that is not done
        // yet, meaning the next page request is in flight; the deadline fails the test after 30
        // seconds rather than spinning forever.
        while (cached(url) == null || cached(url).posts.isEmpty() || cached(url).loading == null || cached(url).loading.isDone()) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(System.currentTimeMillis() < deadline);
        }
        // The refresh is issued while that later page is still pending.
        pullToRefresh(FeedsJobsTest.shown(activity, HistoryFragment.class));
        // Once the refresh's load completes the cache must still hold posts, the list having
        // started over from page one.
        await(() -> cached(url).loading.isDone());
        assertFalse(cached(url).posts.isEmpty());
    }

    @Test
    public void settingsSwitchHistoryOffAndClearIt() throws Exception {
        seen(101, 60);
        HistoryFragment history = openHistory();
        // The settings menu item is the route into HistorySettingsFragment.
        shadowOf(history.getActivity()).clickMenuItem(R.id.settings_btn);
        HistorySettingsFragment settings = awaitShown(history.getActivity(), HistorySettingsFragment.class);

        ((Switch) settings.getView().findViewById(R.id.switchHistory)).performClick();
        // Tapping the switch writes history_disabled as true straight away.
        assertTrue(prefs().getBoolean("history_disabled", false));

        // Clearing asks for confirmation first, so the positive dialog button is pressed to go on.
        settings.getView().findViewById(R.id.clearHistory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the clearing work and its toast run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The local history read back through the DAO must now be empty.
        assertTrue(((MyApp) RuntimeEnvironment.getApplication()).getDb().historyDao().getHistory(0).isEmpty());
        assertEquals("Historia wyczyszczona", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsLogOutWhenTheTokenIsRefused() throws Exception {
        // A token the test server refuses, alongside stored user data, stands for a logged-in
        // session that is no longer valid.
        prefs().edit().putString("auth_token", "refused-token").putString("userData", "{\"id\":1}").commit();
        HistoryFragment history = openHistory();
        shadowOf(history.getActivity()).clickMenuItem(R.id.settings_btn);
        awaitShown(history.getActivity(), HistorySettingsFragment.class);
        // Opening the settings makes a server call with the token; its refusal must log the user
        // out, removing both auth_token and userData.
        await(() -> prefs().getString("auth_token", null) == null);
        assertNull(prefs().getString("userData", null));
    }
}
