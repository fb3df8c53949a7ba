/*
 * Robolectric tests of PostActivity and the PostFragment pages in its pager, run on a tall screen
 * so quiz lists lay out many children. Each test builds an Intent, either a single post id from
 * single() or a feed url whose DataObject was fetched with Ion and put in the Singleton cache,
 * opens it with open(), then taps views and checks the pager, started intents, dialogs, toasts and
 * the local database. Server effects are checked by enabling Ion's verbose logging and scanning
 * ShadowLog with sent(), so logging must be on before the request is made. login() stores a fresh
 * token for user 1.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.internal.FacebookInitProvider;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * A 3000dp-high screen lets a whole quiz, footer included, be laid out at once, so answerAll and
 * footerResult see every question.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class PostJobsTest {

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    /**
     * The feed url also serves as the Singleton cache key, so an activity opened with it uses the
     * preloaded DataObject.
     */
    static final String LIST = "https://portal.example/wp-json/wp/v2/posts?per_page=5" + MyApp.itemsList;

    PostActivity open(Intent intent) {
        PostActivity activity = opened.launch(PostActivity.class, intent);
        // Idling runs the pending main-looper work so the first page is attached before any check.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent single(int postid) {
        // With only a postid extra the activity shows that single post.
        return new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("postid", postid);
    }

    /** Logs in as tester (user 1) with a fresh token, since other tests may revoke the seeded one. */
    static void login() throws Exception {
        // A fresh token is requested from the test server each time rather than reusing a stored
        // one.
        String token = TestSupport.freshToken();
        RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit()
                .putString("auth_token", token).putString("userData", "{\"id\":1}").commit();
    }

    static PostFragment page(PostActivity activity) {
        // The visible page is the PostFragment whose user-visible hint is true; an AssertionError
        // is thrown if none is.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof PostFragment && f.getUserVisibleHint()) return (PostFragment) f;
        throw new AssertionError("no page");
    }

    /** Taps answer a of every question the quiz list shows. */
    static void answerAll(PostFragment page, int a) {
        // Only children the list has laid out are visited, and index a must exist in each answer
        // list; idling after every tap lets the quiz react before the next question.
        RecyclerView list = page.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView answers = answersIn(list.getChildAt(i));
            if (answers == null) continue;
            answers.getChildAt(a).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static RecyclerView answersIn(View v) {
        // Depth-first search returning the first RecyclerView backed by
        // AnswersRecyclerViewAdapter, or null when the subtree holds none.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof AnswersRecyclerViewAdapter) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = answersIn(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    /** The result page the quiz's footer WebView shows, "" while none. */
    static String footerResult(View v) {
        // A WebView with loaded data returns it without searching its children; other views
        // concatenate their children's results, so the answer is "" until some WebView has loaded
        // a page.
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
            return shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += footerResult(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void listOpensAtThePostSwipesAndLoadsMoreAtTheEnd() throws Exception {
        // get() blocks until Ion returns the first five posts; paged 2 marks the next page to
        // fetch, and caching under LIST lets the activity open at position 2 of that list.
        DataObject data = new DataObject();
        data.posts.addAll(Ion.with(RuntimeEnvironment.getApplication()).load(LIST)
                .as(new TypeToken<List<Post2>>() {
                }).get());
        data.paged = 2;
        Singleton.getInstance().put(LIST, data);
        PostActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("url", LIST).putExtra("post", 2));

        assertEquals(2, activity.mPager.getCurrentItem());
        // Opening near the end of the five posts must trigger loading more, growing the list past
        // five.
        TestSupport.waitFor(() -> data.posts.size() > 5, 20000);
        activity.mPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.mPager.getCurrentItem());
        // The finished load advances paged from 2 to 3.
        assertEquals(3, data.paged);

        // Back must return RESULT_OK with the current pager position so the caller can scroll to
        // it.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("pager_position", -1));
    }

    @Test
    public void solvingAQuizShowsTheResultAndRecordsIt() throws Exception {
        login();
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Verbose Ion logging is switched on before the activity opens so the solved request shows
        // up for sent().
        Ion.getDefault(app).configure().setLogging("ION", Log.VERBOSE);
        PostActivity activity = open(single(101));
        PostFragment page = page(activity);
        // Picks answer 0 of every question shown.
        answerAll(page, 0);

        // The result page appears in the quiz footer's WebView.
        assertTrue(footerResult(page.recyclerView).contains("Leniwy dachowiec"));
        // Tag 330 is saved locally and the solved request sent; both happen asynchronously, hence
        // the wait.
        TestSupport.waitFor(() -> app.getDb().tagsDao().getMostCommonTags().contains(330)
                && sent("https://portal.example/wp-json/sq/v1/solved/add"), 20000);
        // The newest local history entry must be post 101, stamped within 60 seconds of now.
        HistoryEntry seen = app.getDb().historyDao().getHistory(0).get(0);
        assertEquals(101, seen.post_id);
        assertEquals(System.currentTimeMillis() / 1000, seen.timestamp, 60);
    }

    /** Whether Ion logged a successful connection to a url starting so. */
    static boolean sent(String url) {
        // Matches Ion's verbose log lines that contain ") " before the url and end with
        // "Connection successful"; the url only has to be a prefix, so query strings after it
        // still match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ION"))
            if (item.msg.contains(") " + url) && item.msg.endsWith("Connection successful")) return true;
        return false;
    }

    /**
     * Base of the app's own server endpoints checked through sent().
     */
    static final String SQ = "https://portal.example/wp-json/sq/v1/";

    @Test
    public void theBarLikesAndFavouritesThroughTheServer() throws Exception {
        login();
        Ion.getDefault(RuntimeEnvironment.getApplication()).configure().setLogging("ION", Log.VERBOSE);
        // Registers FacebookInitProvider with Robolectric under that authority before the activity
        // opens.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "pl.raldavel.samequizy.FacebookInitProvider");
        PostActivity activity = open(single(108));
        // Waits for the quiz flags request so the like count reflects the server state before
        // clicking.
        TestSupport.waitFor(() -> sent(SQ + "users/get_quiz_flags?post_id=108"), 20000);
        TextView likes = activity.findViewById(R.id.like_bar_count);
        int before = Integer.parseInt(likes.getText().toString());

        activity.findViewById(R.id.like_btn).performClick();
        activity.findViewById(R.id.fav_btn).performClick();
        // The counter rises by one at once, without waiting for the server.
        assertEquals(String.valueOf(before + 1), likes.getText().toString());
        TestSupport.waitFor(() -> sent(SQ + "post/like") && sent(SQ + "post/fav"), 20000);

        // Reopening post 108 reads its flags back as liked and faved, and tapping again must send
        // the unlike and unfav requests.
        PostActivity again = open(single(108));
        TestSupport.waitFor(() -> again.liked && again.faved, 20000);
        again.findViewById(R.id.like_btn).performClick();
        again.findViewById(R.id.fav_btn).performClick();
        TestSupport.waitFor(() -> sent(SQ + "post/unlike") && sent(SQ + "post/unfav"), 20000);
    }

    @Test
    public void theBarFollowsTheAuthorAndAsksBeforeUnfollowing() throws Exception {
        login();
        Ion.getDefault(RuntimeEnvironment.getApplication()).configure().setLogging("ION", Log.VERBOSE);
        String url = "https://portal.example/wp-json/wp/v2/posts?author=3" + MyApp.itemsList;
        // The author's feed is preloaded into the cache; without a post extra the activity opens
        // at its first post.
        DataObject data = new DataObject();
        data.posts.addAll(Ion.with(RuntimeEnvironment.getApplication()).load(url)
                .as(new TypeToken<List<Post2>>() {
                }).get());
        Singleton.getInstance().put(url, data);
        PostActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("url", url));
        TestSupport.waitFor(() -> sent(SQ + "users/get_quiz_flags"), 20000);
        shadowOf(Looper.getMainLooper()).idle();
        TextView obs = activity.findViewById(R.id.obs_text);
        assertEquals("Obserwuj autora", obs.getText().toString());

        activity.findViewById(R.id.obs_btn).performClick();
        // Following switches the label immediately, then the follow request follows.
        assertEquals("Obserwujesz", obs.getText().toString());
        TestSupport.waitFor(() -> sent(SQ + "users/follow"), 20000);

        activity.findViewById(R.id.obs_btn).performClick();
        // Unfollowing asks in a dialog first and keeps the label until the positive button is
        // pressed.
        assertEquals("Obserwujesz", obs.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Obserwuj autora", obs.getText().toString());
        TestSupport.waitFor(() -> sent(SQ + "users/unfollow"), 20000);
    }

    @Test
    public void withoutLoginTheBarOpensTheLoginChoice() {
        // No token is stored here, so the like button opens the login choice dialog tagged
        // "dialog" instead.
        PostActivity activity = open(single(101));
        activity.findViewById(R.id.like_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ChoiceFragment);
    }

    @Test
    public void theAuthorMayEditADraftButNotAQuizOnTheMainPage() throws Exception {
        login();
        // Post 114 is user 1's draft: editing is offered, following is hidden, and edit starts
        // AddActivity with the post's edit page url.
        PostActivity draft = open(single(114));
        assertEquals(View.VISIBLE, draft.findViewById(R.id.edit_btn).getVisibility());
        assertEquals(View.GONE, draft.findViewById(R.id.obs_btn).getVisibility());
        draft.findViewById(R.id.edit_btn).performClick();
        Intent edit = shadowOf(draft).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("https://portal.example/edytuj-quiz?post=114", edit.getStringExtra("url"));

        // On post 115 edit starts no activity and only shows a toast.
        PostActivity published = open(single(115));
        published.findViewById(R.id.edit_btn).performClick();
        assertNull(shadowOf(published).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Edycja niedostępna"));
    }

    @Test
    public void theAuthorDeletesAQuizOpenedById() throws Exception {
        // Logs in as user 3, author of post 116; confirming deletion must finish the activity once
        // the server answers.
        String token = TestSupport.freshToken("ola", "ola12345");
        RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit()
                .putString("auth_token", token).putString("userData", "{\"id\":3}").commit();
        PostActivity draft = open(single(116));
        draft.findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(draft::isFinishing, 20000);
    }

    @Test
    public void recordingWithTheCameraOnReachesTheRecorder() throws Exception {
        // Granting both permissions up front means tapping record goes straight to the capture
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PostActivity activity = open(single(101));
        activity.findViewById(R.id.recordTTBtnWrapper).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // Returning RESULT_OK to that request must produce exactly one log entry under the
        // recorder's tag, trailing space included.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, ShadowLog.getLogsForTag("HBRecorder ").size());
    }

    @Test
    public void aFinishedRecordingIsSharedThroughAnyAppWhenTikTokIsMissing() {
        PostActivity activity = open(single(101));
        // Completing a recording starts a chooser whose wrapped send intent has no package, so any
        // app may take it.
        page(activity).HBRecorderOnComplete();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getPackage());
    }

    @Test
    public void aWebQuizOpensAnotherQuizThroughItsBridge() throws Exception {
        PostActivity activity = open(single(108));
        WebView web = page(activity).getView().findViewById(R.id.webView);
        // The bridge method is called from its own thread, the way page scripts reach a JavaScript
        // interface, then the test waits for it and idles the looper.
        Thread script = new Thread(() -> ((JSInterface) shadowOf(web).getJavascriptInterface("Android")).newSingle(109));
        script.start();
        TestSupport.waitFor(() -> !script.isAlive(), 20000);
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView must then hold post 109's content.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Kim byłbyś w bajce?"));
    }

    @Test
    public void aTimedTestsClockWaitsForTheStart() {
        PostActivity activity = open(single(103));
        TextView timeLeft = activity.findViewById(R.id.timeLeft);
        // After three seconds the clock text is still empty because the timed test was never
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", timeLeft.getText().toString());
    }

    @Test
    public void theMenuSharesListsStoryPartsAndReports() throws Exception {
        Ion.getDefault(RuntimeEnvironment.getApplication()).configure().setLogging("ION", Log.VERBOSE);
        PostActivity story = open(single(110));
        Menu menu = ((Toolbar) story.findViewById(R.id.toolbar)).getMenu();
        // The story-parts item becomes visible only after post 110's parts load.
        TestSupport.waitFor(() -> menu.findItem(R.id.storyparts).isVisible(), 20000);

        menu.performIdentifierAction(R.id.share, 0);
        Intent send = shadowOf(story).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share starts a chooser whose wrapped text begins with the site address.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://portal.example/"));

        menu.performIdentifierAction(R.id.storyparts, 0);
        ListView parts = story.findViewById(R.id.partslist);
        assertEquals(View.VISIBLE, parts.getVisibility());
        // Position 1 in the parts list opens post 111.
        parts.performItemClick(null, 1, 1);
        assertEquals(111, shadowOf(story).getNextStartedActivity().getIntExtra("postid", 0));

        // The report action on post 113 must send a comments/remove request.
        PostActivity waiting = open(single(113));
        ((Toolbar) waiting.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.zglos, 0);
        TestSupport.waitFor(() -> sent(SQ + "comments/remove"), 20000);
    }
}
