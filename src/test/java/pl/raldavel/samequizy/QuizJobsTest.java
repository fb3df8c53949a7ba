/*
 * Drives PostActivity under Robolectric for single posts and checks how each kind of quiz behaves
 * on screen: trivia scoring and its result page, restarting a survival quiz through its JavaScript
 * bridge, building a letters phrase from tiles, spending a tip, scratching a card, and voting in a
 * poll. Every test first calls open, which launches the activity, waits until the shown
 * PostFragment's list holds a QuestionsRecycleViewAdapter, and lays the list out at a fixed size.
 * After each click, layout is called again, because the effects are posted to the main looper and
 * rows appear only once it is idled and the list is measured again.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Quizzes of each kind played in PostActivity, as QuestionsRecycleViewAdapter shows them. */
@RunWith(RobolectricTestRunner.class)
public class QuizJobsTest {

    /**
     * Every test here launches its activity through this rule's launch method rather than building
     * it directly.
     */
    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    /**
     * The question list of the post opened last; it is set by open and read by every helper, so
     * helpers must not run before open.
     */
    private RecyclerView list;

    /**
     * The post loads asynchronously, so this blocks for up to 20 seconds until the fragment's list
     * carries the questions adapter, then keeps that list and lays it out once.
     */
    private void open(int postid) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("postid", postid);
        PostActivity activity = opened.launch(PostActivity.class, intent);
        TestSupport.waitFor(() -> page(activity) != null && page(activity).recyclerView != null
                && page(activity).recyclerView.getAdapter() instanceof QuestionsRecycleViewAdapter, 20000);
        list = page(activity).recyclerView;
        layout();
    }

    /**
     * Returns the first attached PostFragment whose view exists, or null while there is none; the
     * wait in open checks for null before it reads recyclerView.
     */
    private static PostFragment page(PostActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof PostFragment && f.getView() != null) return (PostFragment) f;
        return null;
    }

    /**
     * Idles the main looper, then measures and lays the list out at 480 by 8000 pixels so a tall
     * list binds many rows at once; without this, the RecyclerView may have no children to find or
     * click.
     */
    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
    }

    /** Taps answer a of the n-th question shown. */
    private void answer(int n, int a) {
        int seen = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView answers = list.getChildAt(i).findViewById(R.id.grid_view);
            // Only rows holding a shown answer grid count. The postfix seen++ compares before it
            // adds one, so with n = 1 the first grid is skipped (0 < 1) and the second is used (1
            // < 1 is false).
            if (answers == null || !answers.isShown() || seen++ < n) continue;
            answers.getChildAt(a).performClick();
            layout();
            return;
        }
        // Reached when fewer than n + 1 shown answer grids are laid out, for example when the quiz
        // has fewer questions.
        throw new AssertionError("no question " + n);
    }

    /**
     * Depth-first search for a shown TextView whose text equals the string exactly; contentEquals
     * compares characters only, so spans in the text do not matter.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Asserts that the WebView became visible and returns the HTML last passed to
     * loadDataWithBaseURL, as the Robolectric shadow recorded it.
     */
    private String resultPage() {
        WebView web = list.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void triviaCountsMissingAnswersThenScores() throws Exception {
        // Post 102 has two questions: before any answer the label counts both as missing, and
        // choosing the first option of each gives 2/2 and shows the share row.
        open(102);
        TextView missing = list.findViewById(R.id.missing_button);
        assertEquals("Brakujące odpowiedzi: 2", missing.getText().toString());
        answer(0, 0);
        answer(1, 0);
        String html = resultPage();
        assertTrue(html.contains("Twój wynik: <b>2/2</b>"));
        assertTrue(html.contains("Ekspert"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.shares).getVisibility());
    }

    @Test
    public void lostSurvivalQuizStartsAgainThroughItsBridge() throws Exception {
        open(105);
        // Answering loads a result page that uses przetrwanie.js. Calling reload on the
        // Przetrwanie interface from Java does what the page's script would do, and after layout
        // the WebView is gone and the label asks for an answer again.
        answer(0, 1);
        assertTrue(resultPage().contains("przetrwanie.js"));
        WebView web = list.findViewById(R.id.web_view);
        ((PrzetrwanieInterface) shadowOf(web).getJavascriptInterface("Przetrwanie")).reload();
        layout();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("Zaznacz poprawną odpowiedź", ((TextView) list.findViewById(R.id.missing_button)).getText().toString());
    }

    /** The pool of letter tiles (the grid beside the tip icon). */
    private RecyclerView pool() {
        // Climbs two parents from the tip view and takes that container's first child, so this
        // relies on the tile grid being placed first in that layout.
        View tip = list.findViewById(R.id.tip);
        return (RecyclerView) ((ViewGroup) tip.getParent().getParent()).getChildAt(0);
    }

    @Test
    public void lettersPhraseIsBuiltFromTheTilesAndTheNextOneFollows() throws Exception {
        open(106);
        // A letters quiz waits behind a start button, and the first phrase's hint must show before
        // any tile is clicked.
        list.findViewById(R.id.startTestBtnWrapper).performClick();
        layout();
        assertTrue(shows(list, "Zwierzę, które miauczy"));
        for (char c : "KOT".toCharArray()) {
            // The pool is looked up again for each letter because a click rebinds the grid; the
            // first shown tile with that letter is clicked.
            RecyclerView pool = pool();
            for (int i = 0; i < pool.getChildCount(); i++) {
                TextView tile = (TextView) pool.getChildAt(i);
                if (tile.isShown() && tile.getText().toString().equals(String.valueOf(c))) {
                    tile.performClick();
                    break;
                }
            }
            layout();
        }
        // One second of virtual time lets the delayed move to the next phrase run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout();
        assertTrue(shows(list, "Stolica Polski"));
    }

    @Test
    public void tipUncoversOneLetter() throws Exception {
        open(106);
        list.findViewById(R.id.startTestBtnWrapper).performClick();
        layout();
        // The tip counter starts at 1 and one tap spends it; then exactly one cell of the word
        // holds a letter, with trim treating cells of whitespace as empty.
        assertEquals("1", ((TextView) list.findViewById(R.id.tipCount)).getText().toString());
        list.findViewById(R.id.tip).performClick();
        layout();
        assertEquals("0", ((TextView) list.findViewById(R.id.tipCount)).getText().toString());
        RecyclerView word = list.findViewById(R.id.guessGrid).findViewById(R.id.lettersGrid);
        int shown = 0;
        for (int i = 0; i < word.getChildCount(); i++)
            if (!((TextView) word.getChildAt(i)).getText().toString().trim().isEmpty()) shown++;
        assertEquals(1, shown);
    }

    @Test
    public void scratchingRevealsTheResultAndRecordsTheTags() throws Exception {
        open(107);
        View card = list.findViewById(R.id.scratchCard);
        long t = SystemClock.uptimeMillis();
        // Swipes across the full width every 10 pixels from top to bottom, each stroke as down,
        // move and up with one timestamp, so the whole card is scratched.
        for (int y = 0; y <= card.getHeight(); y += 10) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, card.getWidth(), y, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, card.getWidth(), y, 0));
        }
        // Two seconds of virtual time let the delayed reveal run, which shows the result and hides
        // the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, list.findViewById(R.id.scratchFinalResult).getVisibility());
        assertEquals(View.GONE, card.getVisibility());
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Tags reach the database off the main thread, so the test polls for up to 5 seconds
        // before it expects tag 98 to be the most common.
        TestSupport.waitFor(() -> app.getDb().tagsDao().getMostCommonTag() != null, 5000);
        assertEquals(Integer.valueOf(98), app.getDb().tagsDao().getMostCommonTag());
    }

    @Test
    public void pollVoteShowsTheShares() throws Exception {
        open(104);
        RecyclerView answers = list.findViewById(R.id.grid_view);
        answers.getChildAt(0).performClick();
        // the rows turn to shares at once, before the server's counts come (the looper is not idled)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        // Checked before any looper idling: each of the 2 rows must already hold a progress bar.
        assertEquals(2, answers.getChildCount());
        for (int i = 0; i < answers.getChildCount(); i++)
            assertNotNull(answers.getChildAt(i).findViewById(R.id.pollProgressBar));
        // Each pass lays the list out again so rebound rows appear; the wait ends once a percent
        // label ending in % is shown, within 20 seconds.
        TestSupport.waitFor(() -> {
            layout();
            TextView percent = list.findViewById(R.id.percent);
            return percent != null && percent.getText().toString().endsWith("%");
        }, 20000);
        assertNotNull(list.findViewById(R.id.pollProgressBar));
    }
}
