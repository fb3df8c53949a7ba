/*
 * Opens screens built on WebViews and pagers under Robolectric and checks the addresses, page data
 * and link routing they set up, reading each WebView's loads and client through its shadow. The
 * main helper launches MainActivity and pushes one fragment, and webQuiz opens PostActivity for a
 * post id; both idle the main looper so the first loads are issued. Server answers come in
 * asynchronously, so tests wait with TestSupport.waitFor, and the Opened rule closes every
 * launched activity after each test.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.internal.FacebookInitProvider;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The "Co wolisz?" pager, the web quizzes' pages, the site's web screens in AddFragment and the old grid screens. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    private MainActivity main(Fragment pushed) {
        // Each call launches a new MainActivity with its default screen, pushes the fragment and
        // idles so its view exists.
        MainActivity main = opened.launch(MainActivity.class, null);
        main.pushFragment(pushed);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void pollPagerShowsEachNewestPollOnce() throws Exception {
        MainActivity main = main(PollFragment.newInstance());
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager fills from the server, so the wait needs both pages and the first poll's title
        // view.
        TestSupport.waitFor(() -> pager.getAdapter().getCount() == 2 && main.findViewById(R.id.pollTitle) != null, 20000);
        assertEquals("Co wolisz: morze czy góry?", ((TextView) main.findViewById(R.id.pollTitle)).getText().toString());
    }

    @Test
    public void messagesPageLogsInAndRoutesTheSitesLinks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A made-up token and a profile with 2 unread messages; only the token is expected back,
        // inside the page's login address.
        app.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit().putString("auth_token", "standin-token-tester")
                .putString("userData", "{\"id\":1,\"name\":\"tester\",\"unread_counts\":{\"wiadomosci\":2}}").commit();
        MainActivity main = main(AddFragment.newInstance("https://samequizy.pl/wiadomosci/", "Wiadomości"));
        WebView web = main.findViewById(R.id.webView);
        // The page is loaded through the autologin endpoint with the token as jwt and the
        // requested page as redirect.
        assertEquals("https://samequizy.pl/wp-json/simple-jwt-authentication/v1/autologin?jwt=standin-token-tester&redirect=https://samequizy.pl/wiadomosci/",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        ((WiadomosciInterface) shadowOf(web).getJavascriptInterface("Wiadomosci")).updateCount(5);
        shadowOf(Looper.getMainLooper()).idle();
        User user = new Gson().fromJson(app.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("userData", null), User.class);
        assertEquals(5, user.getUnreadCounts().getWiadomosci());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the link itself: the voting page becomes a
        // CategoryPageFragment listing posts of category 48 from the API.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://samequizy.pl/glosowanie/"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = main.getCurrentStack().peek();
        assertTrue(top instanceof CategoryPageFragment);
        assertTrue(top.getArguments().getString("url").startsWith("http://portal.example/wp-json/wp/v2/posts?per_page=20&items="));
        assertTrue(top.getArguments().getString("url").endsWith("&categories=48"));

        // A quiz link is resolved through the server, so PostActivity starts only after an answer;
        // the one-slot array carries the intent out of the lambda.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://samequizy.pl/jakim-kotem-jestes/"));
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 20000);
        assertEquals(PostActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(101, started[0].getIntExtra("postid", 0));
    }

    private PostActivity webQuiz(int postid) {
        // Registers the FacebookInitProvider under the app's authority before PostActivity is
        // launched.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "pl.raldavel.samequizy.FacebookInitProvider");
        PostActivity activity = opened.launch(PostActivity.class, PostJobsTest.single(postid));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The page the WebView (R.id.webView, or the guessing quiz's R.id.webView2) was given. */
    private static String page(PostActivity quiz, int webView) {
        // The data of the last loadDataWithBaseURL call, as the quiz pages are built as strings,
        // not loaded from an address.
        return shadowOf((WebView) quiz.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void webQuizPagesHoldTheResultBlockAndLinkOnlyAssetsThatExist() throws Exception {
        PostActivity quiz = webQuiz(108);
        // The two WebViews' pages are joined so one scan checks both.
        String pages = page(quiz, R.id.webView) + page(quiz, R.id.webView2);
        AssetManager assets = quiz.getAssets();
        Matcher linked = Pattern.compile("file:///android_asset/([^']+)").matcher(pages);
        while (linked.find()) assets.open(linked.group(1)).close();
        String quizTemp = new String(assets.open("quizTemp.html").readAllBytes());
        // Splitting on the template's exact text with limit -1 gives one more piece than there are
        // copies, keeping trailing empty pieces, so 3 pieces mean quizTemp.html appears exactly
        // twice across both pages.
        assertEquals(2, pages.split(Pattern.quote(quizTemp), -1).length - 1);
    }

    @Test
    public void standInServesTheFaceQuizScriptItsPageLinks() throws Exception {
        // The greedy (?s).* in front keeps the address of the last https script tag on the page;
        // with no such tag replaceAll leaves the page unchanged.
        String src = page(webQuiz(109), R.id.webView).replaceAll("(?s).*<script src='(https://[^']+)'.*", "$1");
        String script = Ion.with(RuntimeEnvironment.getApplication()).load(src).asString().get();
        // The script is fetched from the server the tests use and holds the quiz data with that
        // title.
        assertTrue(script.contains("\"title\":\"Kot w butach\""));
    }

    @Test
    public void editorSendsAnUnknownLinkToTheBrowser() throws Exception {
        // AddActivity reads the stored token to load the editor.
        RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit()
                .putString("auth_token", "standin-token-tester").commit();
        AddActivity editor = opened.launch(AddActivity.class, null);
        WebView web = editor.findViewById(R.id.webView);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        String link = "https://portal.example/nieznana-strona/";
        // A link the editor does not handle is refused by the WebView client and started as an
        // activity whose data is the link; the wait polls the started intents.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(editor).getNextStartedActivity()) != null, 20000);
        assertEquals(link, started[0].getDataString());
    }

    @Test
    public void oldGridScreensListTheOldFeed() throws Exception {
        // Each old grid fragment is pushed onto its own new MainActivity; its list must show at
        // least one item from the feed, loaded from the server.
        for (Fragment grid : new Fragment[]{FacequizFragment.newInstance(null, null), PopularsFragment.newInstance(null, null)}) {
            main(grid);
            GridView list = grid.getView().findViewById(R.id.list);
            TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);
        }
    }
}
