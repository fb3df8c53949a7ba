/*
 * Robolectric tests of the notification tabs for a logged-in user. Before each test
 * WpisyJobsTest.logIn stores the session, MainActivity is launched and the notifications
 * bottom-bar button is clicked until a NotificationTabsFragment tops the current stack; its
 * ViewPager holds one NotificationsFragment per tab, reached through ViewPagerAdapter.getItem.
 * Helpers read a tab's RecyclerView, the first tab's spinner, an adapter position by item id and
 * the unread counters saved as JSON under userData. Lists fill from the network, so each test
 * waits with TestSupport.waitFor before tapping rows with WpisyJobsTest.row.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.raldavel.samequizy.TestSupport.waitFor;
import static pl.raldavel.samequizy.WpisyJobsTest.row;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationsJobsTest {

    /**
     * Launches the activity each test uses.
     */
    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    /**
     * Set in openNotificationsTab before every test and shared by the helpers below.
     */
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void openNotificationsTab() throws Exception {
        WpisyJobsTest.logIn();
        activity = opened.launch(MainActivity.class, null);
        activity.findViewById(R.id.bottomBarPowiadomienia).performClick();
        // The fragment is pushed asynchronously after the click, so the stack top is polled for up
        // to 20000 ms.
        waitFor(() -> activity.getCurrentStack().peek() instanceof NotificationTabsFragment, 20000);
        pager = activity.getCurrentStack().peek().getView().findViewById(R.id.viewpager);
    }

    /**
     * index is the pager page; the page's fragment must already have a view.
     */
    private RecyclerView tab(int index) {
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.recycler_view);
    }

    private NotificationsFragment fragment(int index) {
        // Same page lookup, returning the fragment itself so a test can call forceRefresh on it.
        return (NotificationsFragment) ((ViewPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /**
     * Only the first tab's progress bar is checked by the refresh test.
     */
    private View spinner() {
        return fragment(0).getView().findViewById(R.id.progressBar);
    }

    /**
     * Walks adapter positions from 0 comparing getItemId with id and returns the first match;
     * callers pass ids present in the loaded test data.
     */
    private static int position(RecyclerView list, long id) {
        for (int i = 0; ; i++) {
            if (list.getAdapter().getItemId(i) == id) return i;
        }
    }

    private static UnreadCounts unread() {
        // The counters are parsed fresh from the stored userData JSON on each call, so they
        // reflect the app's latest write.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        return new Gson().fromJson(prefs.getString("userData", null), User.class).getUnreadCounts();
    }

    @Test
    public void tapOpensTheQuizAndMarksItReadThenReadAllClearsTheTab() throws Exception {
        // Page 1 is the quiz notifications tab.
        pager.setCurrentItem(1);
        RecyclerView quizy = tab(1);
        waitFor(() -> quizy.getAdapter().getItemCount() > 0, 20000);

        // The tap must start PostActivity carrying a positive postid extra.
        row(quizy, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getIntExtra("postid", 0) > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the fixed-size list rebinds on the next frame
        // A white background marks the tapped row as read.
        assertEquals(Color.WHITE, ((ColorDrawable) row(quizy, 0).getBackground()).getColor());

        // Read-all on the quiz tab removes exactly the quiz count from the total: with all 7 and
        // quizy 3 before, all must be 4 and quizy 0 after.
        UnreadCounts before = unread();
        shadowOf(activity).clickMenuItem(R.id.eraser);
        assertEquals(before.getAll() - before.getQuizy(), unread().getAll());
        assertEquals(0, unread().getQuizy());
    }

    @Test
    public void allTabGroupsTheLikesAndOpensACommentThread() throws Exception {
        RecyclerView all = tab(0);
        waitFor(() -> all.getAdapter().getItemCount() > 0, 20000);

        // Tapping the grouped likes notification (id 71435) moves the pager to page 5 instead of
        // opening a screen.
        row(all, position(all, 71435L)).performClick();
        assertEquals(5, pager.getCurrentItem());

        // Tapping notification 3 pushes a WpisyFragment whose comment thread must load more than
        // one item.
        row(all, position(all, 3L)).performClick();
        waitFor(() -> activity.getCurrentStack().peek() instanceof WpisyFragment, 20000);
        RecyclerView thread = activity.getCurrentStack().peek().getView().findViewById(R.id.comments_recycler_view);
        waitFor(() -> thread.getAdapter().getItemCount() > 1, 20000);
    }

    @Test
    public void aLinkNotificationOpensOnlyTheBrowser() throws Exception {
        RecyclerView all = tab(0);
        waitFor(() -> all.getAdapter().getItemCount() > 0, 20000);

        // The first URLSpan in notification 8's text is clicked directly, as a tap on the link
        // would.
        TextView text = row(all, position(all, 8L)).findViewById(R.id.notifyText);
        ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].onClick(text);
        shadowOf(Looper.getMainLooper()).idle();
        // Only a browser intent with the link as data is started, and the notification tabs stay
        // on top, so no in-app screen was pushed.
        assertEquals("https://portal.example/blog", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.getCurrentStack().peek() instanceof NotificationTabsFragment);
    }

    @Test
    public void aFailedRefreshEndsTheSpinner() throws Exception {
        RecyclerView all = tab(0);
        // the first page, then the next-page load that the laid-out list starts
        waitFor(() -> all.getAdapter().getItemCount() > 1 && row(all, 0) != null && spinner().getVisibility() == View.GONE, 20000);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        // An expired token makes the forced refresh fail on the server.
        prefs.edit().putString("auth_token", "expired-token").commit();
        fragment(0).forceRefresh();
        // The spinner must show at once and be hidden again once the failed request ends.
        assertEquals(View.VISIBLE, spinner().getVisibility());
        waitFor(() -> spinner().getVisibility() == View.GONE, 20000);
    }
}
