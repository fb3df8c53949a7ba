/*
 * Robolectric tests that drive the comment screens, comment threads and the author wall against
 * the server, checking what the UI shows and, through direct Ion requests, what the server stored.
 * Before each test, logIn writes a fresh token and the tester profile into the "sameQuizy"
 * preferences. Every activity is started through the Opened rule. Tests then wait with waitFor,
 * polling up to a timeout, until rows appear or change. The row, options and choose helpers lay
 * out a RecyclerView, build a row's context menu and tap one of its items, so menu actions run as
 * a user would trigger them. Some tests change server data with postOnServer or editOnServer;
 * editOnServer's change is undone in a finally block so later tests see the original text.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.raldavel.samequizy.TestSupport.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WpisyJobsTest {

    /**
     * Every activity in these tests is started through this rule's launch method.
     */
    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    /**
     * Profile stored under userData by logIn. Its meta wpisy_id 402 is the value the wall test
     * expects in the editor's intent, and its unread counts add up to the all value: 1+1+1+0+1+1 =
     * 5.
     */
    static final String USER = "{id:1,name:'tester',followers:1,avatar_urls:{'114':'https://portal.example/wp-content/uploads/avatars/1.png'},"
            + "meta:{wpisy_id:402,email_confirmed:true},blacklist:[],"
            + "unread_counts:{quizy:1,wpisy:1,komentarze:1,obserwatorzy:0,polubienia:1,osiagniecia:1,all:5}}";

    /** The row at a position, laid out as on a phone screen. */
    static View row(RecyclerView list, int position) {
        // Measuring with exact phone-sized specs and then laying out makes the RecyclerView bind
        // holders for the visible positions. Without a layout, findViewHolderForAdapterPosition
        // finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A position outside the laid-out window has no holder, so this throws a
        // NullPointerException. Callers scroll first when they need a low row.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Signs tester in with a token of its own (another test's logout may revoke the seeded one). */
    static void logIn() throws Exception {
        // Each call gets a new token. commit writes synchronously, so the values are stored before
        // the test's activity is launched.
        String token = TestSupport.freshToken();
        prefs().edit().putString("auth_token", token).putString("userData", USER).commit();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts signed in as tester.
        logIn();
    }

    private CommentActivity openQuizComments(int postId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra(CommentActivity.EXTRA_POST_ID, postId);
        CommentActivity activity = opened.launch(CommentActivity.class, intent);
        RecyclerView list = activity.findViewById(R.id.comments_recycler_view);
        // Returns only once at least one row is shown, or fails after 20 seconds.
        waitFor(() -> list.getAdapter().getItemCount() > 0, 20000);
        return activity;
    }

    /** The first row that is a comment (not a header). */
    private static View firstComment(RecyclerView list) {
        // The loop has no end condition. If no laid-out row has a like button, row() throws when
        // it reaches a position without a holder, so the loop does not spin forever.
        for (int i = 0; ; i++) {
            if (row(list, i).findViewById(R.id.comment_like) != null) return row(list, i);
        }
    }

    /** Whether tester likes the quiz's newest comment, as the server says. */
    private static boolean likedOnServer() {
        try {
            // Reads the first top-level comment (parent=0) of post 101 with tester's current
            // token. This assumes element 0 is the same comment that firstComment finds on screen.
            JsonObject first = Ion.with(RuntimeEnvironment.getApplication())
                    .load("https://portal.example/wp-json/wp/v2/comments/?parent=0&post=101&page=1" + Comment.fields)
                    .setHeader("Authorization", "Bearer " + prefs().getString("auth_token", null))
                    .asJsonArray().get(20, TimeUnit.SECONDS).get(0).getAsJsonObject();
            return first.get("liked").getAsBoolean();
        } catch (Exception e) {
            // Wrapped unchecked so the method declares no exceptions and can be called from the
            // waitFor conditions below.
            throw new RuntimeException(e);
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
    }

    private static int likes(View row) {
        // Throws NumberFormatException if the count label does not hold a plain integer.
        return Integer.parseInt(((TextView) row.findViewById(R.id.comment_like_count)).getText().toString());
    }

    @Test
    public void quizCommentIsAddedAndCountedBackToThePost() throws Exception {
        CommentActivity activity = openQuizComments(101);
        RecyclerView list = activity.findViewById(R.id.comments_recycler_view);
        // Captured before sending, so the wait below can demand exactly one new row.
        int before = list.getAdapter().getItemCount();

        EditText text = activity.findViewById(R.id.nowyWpisText);
        text.setText("Fajny quiz!");
        activity.findViewById(R.id.dodajWpis).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == before + 1, 20000);
        // An emptied input field shows the draft was consumed by the send.
        assertEquals("", text.getText().toString());

        activity.onBackPressed();
        // Leaving the screen reports RESULT_OK with added_comments = 1, the one comment sent
        // above.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("added_comments", 0));
    }

    /** The options menu of a comment row, as its "more" button builds it. */
    private static Menu options(View row) throws Exception {
        // The framework's ContextMenuBuilder is not public API, so it is built by reflection.
        // createContextMenu on the options button then runs that view's context-menu listener,
        // which fills it.
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context.class).newInstance(row.getContext());
        row.findViewById(R.id.comment_options).createContextMenu((ContextMenu) menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        // Titles are collected in menu order, so the equality checks below also check the order.
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void ownCommentCanBeDeletedOthersOnlyReportedOrBlocked() throws Exception {
        CommentActivity activity = openQuizComments(102); // one comment, by marek
        RecyclerView list = activity.findViewById(R.id.comments_recycler_view);
        int before = list.getAdapter().getItemCount();
        ((EditText) activity.findViewById(R.id.nowyWpisText)).setText("Do usunięcia");
        activity.findViewById(R.id.dodajWpis).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == before + 1, 20000);

        // Relies on tester's new comment being listed first, above the other user's.
        Menu mine = options(firstComment(list));
        // The author's own comment offers edit and delete only.
        assertEquals(Arrays.asList("Edytuj", "Usuń"), titles(mine));
        choose(mine, "Usuń");
        // After the delete, the row count falls back to its value before the send.
        waitFor(() -> list.getAdapter().getItemCount() == before, 20000);

        // The remaining first comment belongs to another user, so only report and block are
        // offered. A fresh menu is built for each call.
        assertEquals(Arrays.asList("Zgłoś", "Zablokuj użytkownika"), titles(options(firstComment(list))));
        choose(options(firstComment(list)), "Zgłoś");
        // The report is confirmed only by this toast text.
        waitFor(() -> "Zgłoszenie zostało wysłane.".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /** Sends tester's comment (or reply, under parent) straight to the server; gives its id. */
    private static int postOnServer(int post, int parent, String text) throws Exception {
        // Sends a comment directly to the server (parent 0 for a top-level comment), bypassing the
        // UI, and waits up to 20 seconds for the JSON answer holding the new id.
        return Ion.with(RuntimeEnvironment.getApplication()).load("POST", "https://portal.example/wp-json/wp/v2/comments")
                .setHeader("Authorization", "Bearer " + prefs().getString("auth_token", null))
                .setBodyParameter("post", String.valueOf(post)).setBodyParameter("parent", String.valueOf(parent)).setBodyParameter("content", text)
                .asJsonObject().get(20, TimeUnit.SECONDS).get("id").getAsInt();
    }

    private static void editOnServer(int id, String text) throws Exception {
        // The answer is awaited but discarded. Waiting ensures the edit is stored before the
        // caller goes on.
        Ion.with(RuntimeEnvironment.getApplication()).load("POST", "https://portal.example/wp-json/sq/v1/comments/edit")
                .setHeader("Authorization", "Bearer " + prefs().getString("auth_token", null))
                .setBodyParameter("id", String.valueOf(id)).setBodyParameter("content", text)
                .asJsonObject().get(20, TimeUnit.SECONDS);
    }

    /** Opens a comment's thread by its id, as a notification does, and waits for its rows. */
    private static WpisyFragment openThread(CommentActivity activity, int commentId, int rows) throws Exception {
        WpisyFragment thread = WpisyFragment.newInstance(commentId, 0, true);
        activity.pushFragment(thread);
        // getView is checked first because the fragment has no view until it is created. The
        // short-circuit keeps list() from dereferencing null.
        waitFor(() -> thread.getView() != null && list(thread).getAdapter().getItemCount() == rows, 20000);
        return thread;
    }

    private static RecyclerView list(Fragment fragment) {
        // Only valid once the fragment's view exists.
        return fragment.getView().findViewById(R.id.comments_recycler_view);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.comment_content)).getText().toString();
    }

    private static void choose(Menu menu, String title) throws Exception {
        // indexOf gives -1 for a missing title, and getItem then throws. MenuItem has no invoke
        // method, so the item's own public invoke is called by reflection to run it as a tap
        // would.
        MenuItem item = menu.getItem(titles(menu).indexOf(title));
        item.getClass().getMethod("invoke").invoke(item);
    }

    @Test
    public void threadOpenedByIdShowsItsEditedParentOnRefresh() throws Exception {
        WpisyFragment thread = openThread(openQuizComments(101), 1, 4); // comment 1 and its three replies
        RecyclerView list = list(thread);
        // The server text changes only after the thread is shown, so row 0 can show the new text
        // only if the refresh reloads the parent comment.
        editOnServer(1, "Zmieniony komentarz");
        try {
            FeedsJobsTest.pullToRefresh(thread);
            waitFor(() -> text(row(list, 0)).equals("Zmieniony komentarz"), 20000);
        } finally {
            // Restores the text that deletingAThreadOpenedAboveAnotherLeavesThatThreadAsItWas
            // asserts, even when the wait above fails.
            editOnServer(1, "Wyszedł mi leniwy dachowiec, zgadza się!");
        }
    }

    @Test
    public void deletingAThreadOpenedAboveAnotherLeavesThatThreadAsItWas() throws Exception {
        CommentActivity activity = openQuizComments(101);
        WpisyFragment thread = openThread(activity, 1, 4);
        // A new top-level comment, created straight on the server, opened as a one-row thread
        // above the first thread.
        WpisyFragment above = openThread(activity, postOnServer(101, 0, "Do usunięcia"), 1);
        choose(options(row(list(above), 0)), "Usuń");
        // A stack size of 2 means the deleted comment's thread was popped and the thread of
        // comment 1 is on top again, still with its four rows.
        waitFor(() -> activity.getCurrentStack().size() == 2 && thread.getView() != null && list(thread).getAdapter().getItemCount() == 4, 20000);

        assertEquals("Wyszedł mi leniwy dachowiec, zgadza się!", text(row(list(thread), 0)));
        // Rows 1 to 3 must still be shown as replies after the deletion above them.
        for (int i = 1; i < 4; i++) assertEquals(WpisyRecyclerViewAdapter.TYPE_CHILD, list(thread).getAdapter().getItemViewType(i));
    }

    @Test
    public void deletedReplyShowsAsDeletedInAQuizThreadUnderItsHeader() throws Exception {
        int reply = postOnServer(101, 1, "Odpowiedź do usunięcia");
        // Builds the intent a push notification would deliver, with the ids as strings.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("type", "comment").putExtra("comment_id", String.valueOf(reply)).putExtra("parent_id", "1");
        // The thread is the fragment on top of MainActivity's stack.
        Fragment thread = opened.launch(MainActivity.class, push).getCurrentStack().peek();
        // the quiz header, comment 1 and its four replies
        waitFor(() -> thread.getView() != null && list(thread).getAdapter().getItemCount() == 6, 20000);
        RecyclerView list = list(thread);
        // Row 5 may lie outside the laid-out window, so scrolling first lets row() find its
        // holder.
        list.scrollToPosition(5);
        assertEquals("Odpowiedź do usunięcia", text(row(list, 5)));

        choose(options(row(list, 5)), "Usuń");
        // The deleted reply stays at the same position with a placeholder text rather than
        // vanishing from the thread.
        waitFor(() -> text(row(list, 5)).equals("[Komentarz usunięty przez użytkownika]"), 20000);
    }

    @Test
    public void replyOpensTheThreadWithAMentionAndIsAddedThere() throws Exception {
        CommentActivity activity = openQuizComments(101);
        View first = firstComment(activity.findViewById(R.id.comments_recycler_view));
        String name = ((TextView) first.findViewById(R.id.username)).getText().toString();
        // Kept so the wait below can detect that the reply button replaced the content fragment.
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        first.findViewById(R.id.reply_btn).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != root, 5000);

        View thread = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        EditText text = thread.findViewById(R.id.nowyWpisText);
        // The reply field is prefilled with a mention of the comment's author followed by a space.
        assertEquals("@" + name + " ", text.getText().toString());
        RecyclerView list = thread.findViewById(R.id.comments_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0, 20000);
        int before = list.getAdapter().getItemCount();
        text.append("dzięki!");
        thread.findViewById(R.id.dodajWpis).performClick();
        // An empty field marks the send as finished. Only then is the row count compared once.
        waitFor(() -> text.length() == 0, 20000);
        assertEquals(before + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void likeIsSentAndUndone() throws Exception {
        RecyclerView list = openQuizComments(101).findViewById(R.id.comments_recycler_view);
        View row = firstComment(list);
        int before = likes(row);
        // The server's state decides the expected direction. If tester already likes the comment,
        // the click unlikes it and the count drops by one.
        boolean liked = likedOnServer();

        row.findViewById(R.id.comment_like).performClick();
        // The count changes at once, before the server has answered.
        assertEquals(before + (liked ? -1 : 1), likes(row));
        waitFor(() -> likedOnServer() != liked, 20000);
        Thread.sleep(300); // the like's own answer, which frees the button for the next request
        // Runs the main-thread work queued by that answer before the second click.
        shadowOf(Looper.getMainLooper()).idle();

        row.findViewById(R.id.comment_like).performClick();
        // The second click restores the original count, and the server returns to its first state.
        assertEquals(before, likes(row));
        waitFor(() -> likedOnServer() == liked, 20000);
    }

    @Test
    public void signedOutSendOrLikeAsksToSignInButAnEmptyDraftDoesNothing() throws Exception {
        CommentActivity activity = openQuizComments(101);
        RecyclerView list = activity.findViewById(R.id.comments_recycler_view);
        // The sign-in dialog is looked up in the child fragment manager of the content fragment,
        // under the tag "dialog".
        FragmentManager dialogs = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager();
        // The token is removed only after the comments loaded, so the screen is filled while
        // signed in but the actions run signed out.
        prefs().edit().remove("auth_token").commit();

        activity.findViewById(R.id.dodajWpis).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty draft must not open the sign-in dialog.
        assertNull(dialogs.findFragmentByTag("dialog"));

        ((EditText) activity.findViewById(R.id.nowyWpisText)).setText("Bez logowania");
        activity.findViewById(R.id.dodajWpis).performClick();
        waitFor(() -> dialogs.findFragmentByTag("dialog") != null, 5000);
        ((DialogFragment) dialogs.findFragmentByTag("dialog")).dismissNow();

        View row = firstComment(list);
        int before = likes(row);
        row.findViewById(R.id.comment_like).performClick();
        waitFor(() -> dialogs.findFragmentByTag("dialog") != null, 5000);
        // A signed-out like leaves the count unchanged.
        assertEquals(before, likes(row));
    }

    @Test
    public void wallShowsEntriesAndReloadsAfterAnEntryIsWritten() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragNavActivity.class)
                .putExtra(FragNavActivity.EXTRA_TYPE, "author").putExtra(FragNavActivity.EXTRA_USER_ID, 1).putExtra(FragNavActivity.EXTRA_USERNAME, "tester");
        FragNavActivity activity = opened.launch(FragNavActivity.class, intent);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Waits until the pager has a second page, which holds the wall.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1, 20000);
        pager.setCurrentItem(1);
        RecyclerView list = ((ViewPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.comments_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() >= 2, 20000);

        // Row 0 opens the entry editor. The intent is checked rather than followed.
        row(list, 0).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(NowyWpisActivity.class.getName(), editor.getComponent().getClassName());
        // 402 is the wpisy_id from the stored profile's meta.
        assertEquals(402, editor.getIntExtra("wpisy_id", 0));

        NowyWpisActivity nowyWpis = opened.launch(NowyWpisActivity.class, editor);
        // nanoTime makes the text unique, so a match at row 1 can only be the entry written by
        // this run.
        String entry = "Wpis " + System.nanoTime();
        ((EditText) nowyWpis.findViewById(R.id.nowyWpisText)).setText(entry);
        shadowOf(nowyWpis).clickMenuItem(R.id.dodajWpis);
        waitFor(nowyWpis::isFinishing, 20000);
        // Robolectric does not pass the editor's result back by itself, so it is delivered to the
        // wall by hand. This triggers the wall's reload.
        shadowOf(activity).receiveResult(editor, shadowOf(nowyWpis).getResultCode(), shadowOf(nowyWpis).getResultIntent());
        // The new entry is expected at position 1, just below the first row.
        waitFor(() -> list.getAdapter().getItemCount() > 1
                && entry.equals(((TextView) row(list, 1).findViewById(R.id.comment_content)).getText().toString()), 20000);
    }
}
