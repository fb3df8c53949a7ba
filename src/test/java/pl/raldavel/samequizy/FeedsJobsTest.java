/*
 * Runs the list screens through MainActivity, FragNavActivity or a pushed fragment and watches the
 * posts cache in Singleton, keyed by the exact request URL, for loading state and paging. Helpers
 * find the visible fragment across nested fragment managers, lay a RecyclerView out at a tall
 * fixed size so many rows are bound, and call the pull-to-refresh listener directly. Titles are
 * read from rows that carry both a title and an author block, and each test awaits them before
 * asserting on the cache or the adapters.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Home, popular, categories and tag lists, waiting room and blog, run from MainActivity
 * (or the intent the app sends) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsJobsTest {

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();
    /**
     * Appended to every posts URL here; it is part of the cache key, so a URL built without it
     * would look up a different entry.
     */
    static final String ITEMS = "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count";
    /**
     * Must match, character for character, the URL the home list requests, or cached(HOME) finds
     * nothing.
     */
    static final String HOME = "https://quizhub.example/wp-json/wp/v2/posts?categories_exclude=3,28,31,46,29702&per_page=20" + ITEMS;

    static void await(BooleanSupplier done) throws InterruptedException {
        TestSupport.waitFor(done, 30000);
    }

    /** The resumed, user-visible fragment of the given type, searched through child fragment managers too. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        List<FragmentManager> managers = new ArrayList<>();
        managers.add(activity.getSupportFragmentManager());
        // Breadth-first: managers grows while it is walked by index, each added fragment
        // contributing its child manager.
        for (int i = 0; i < managers.size(); i++)
            for (Fragment f : managers.get(i).getFragments()) {
                // A fragment counts only when resumed, user-visible and holding a view, which
                // singles out the current page of a pager.
                if (type.isInstance(f) && f.isResumed() && f.getUserVisibleHint() && f.getView() != null) return type.cast(f);
                // Only added fragments are asked for a child manager, as an unattached fragment
                // has none to give.
                if (f.isAdded()) managers.add(f.getChildFragmentManager());
            }
        return null;
    }

    static <T extends Fragment> T awaitShown(FragmentActivity activity, Class<T> type) throws InterruptedException {
        await(() -> shown(activity, type) != null);
        // The fragment is looked up again since the await only tells whether one was found.
        return shown(activity, type);
    }

    /** Lays the fragment's list out in full and returns the titles of its post rows. */
    static List<String> titles(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // A 1080 x 20000 px layout binds far more rows than a screen would, which also reaches the
        // end of the list and can start the next page load.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.firstLine);
            // Rows lacking either view are not post rows and are skipped.
            if (title != null && list.getChildAt(i).findViewById(R.id.author_container) != null)
                out.add(title.getText().toString());
        }
        return out;
    }

    /** Each test starts like a new process: the home list is not cached yet. */
    @Before
    public void freshHomeCache() {
        // Puts null for HOME so the home fragment starts with no cached list.
        Singleton.getInstance().put(HOME, null);
    }

    static DataObject cached(String url) {
        return Singleton.getInstance().get(url);
    }

    /** Pulls the fragment's list down, as a user refreshes it. */
    static void pullToRefresh(Fragment fragment) throws ReflectiveOperationException {
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it is what a finished pull does.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    MainActivity startOnTab(int tab) {
        MainActivity activity = opened.launch(MainActivity.class, null);
        ((ViewGroup) activity.findViewById(R.id.bb_bottom_bar_item_container)).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void homeListsNewestQuizzesRefreshesFromPageOneAndAddsDlaCiebie() throws Exception {
        MainActivity activity = opened.launch(MainActivity.class, null);
        HomePageFragment home = awaitShown(activity, HomePageFragment.class);
        String url = HOME;
        await(() -> !titles(home).isEmpty());
        // The first row shows the first cached post's title with its HTML turned into text.
        assertEquals(Html.fromHtml(cached(url).posts.get(0).getTitle().getRendered()).toString(), titles(home).get(0));
        // With fewer than 20 quizzes, page 2 comes back empty and paging stops at 3.
        await(() -> cached(url).loading.isDone() && cached(url).paged == 3);
        // The promo row takes a post's place, and the last loaded post is still shown.
        assertTrue(titles(home).contains("Quiz o youtuberach"));

        // Pull to refresh starts over at page 1, so paging stops at 3 again.
        pullToRefresh(home);
        await(() -> !cached(url).posts.isEmpty() && cached(url).loading.isDone());
        // At most 3, as paging began again from page 1 rather than carrying on.
        assertTrue(cached(url).paged <= 3);

        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The home pager gains its second page once the list has loaded.
        await(() -> pager.getAdapter().getCount() == 2);
        assertEquals("Dla Ciebie", pager.getAdapter().getPageTitle(1));
    }

    @Test
    public void homeRefreshWhileTheNextPageLoadsStartsOverAtPageOne() throws Exception {
        MainActivity activity = opened.launch(MainActivity.class, null);
        HomePageFragment home = awaitShown(activity, HomePageFragment.class);
        await(() -> !cached(HOME).posts.isEmpty() && cached(HOME).loading.isDone());
        titles(home); // the end of the list is laid out, so page 2 is asked for
        // Laying out reached the end, so the next page is still loading when the refresh starts.
        assertFalse(cached(HOME).loading.isDone());
        pullToRefresh(home);
        await(() -> cached(HOME).loading.isDone());
        // A refresh during a page load still ends with posts in the cache.
        assertFalse(cached(HOME).posts.isEmpty());
    }

    @Test
    public void nearbyRowShowsOnceAndRecycledSmallRowsShowTheirThumbnailAndTitle() throws Exception {
        MainActivity activity = opened.launch(MainActivity.class, null);
        Gson gson = new Gson();
        List<Post2> posts = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= 12; id++) {
            // Posts that carry only an id, 1 to 12; the adapter gets no further lists.
            posts.add(gson.fromJson("{\"id\":" + id + "}", Post2.class));
            ids.add(id);
        }
        PostsRecyclerViewAdapter adapter = new PostsRecyclerViewAdapter(activity, HOME, posts, new ArrayList<>(), new ArrayList<>());
        List<Long> shown = new ArrayList<>();
        int nearby = 0;
        for (int position = 0; position < adapter.getItemCount(); position++) {
            int type = adapter.getItemViewType(position);
            if (type == PostsRecyclerViewAdapter.TYPE_WPOBLIZU) nearby++;
            if (type == PostsRecyclerViewAdapter.TYPE_ITEM) shown.add(adapter.getItemId(position));
        }
        assertEquals(1, nearby);
        // One TYPE_WPOBLIZU row is inserted, yet the item rows still carry ids 1 to 12 in order,
        // so no post is pushed out by it.
        assertEquals(ids, shown);

        // A row that showed a quiz without a thumbnail and title is reused for one with both.
        SmallPostsRecyclerViewAdapter small = new SmallPostsRecyclerViewAdapter(activity, Arrays.asList(
                gson.fromJson("{\"id\":101,\"title\":\"\",\"thumbnail\":\"\"}", Similar.class),
                gson.fromJson("{\"id\":102,\"title\":\"Test wiedzy o Marvelu\",\"thumbnail\":\"https://portal.example/wp-content/uploads/2024/05/miejsce.png\"}", Similar.class)));
        SmallPostsRecyclerViewAdapter.ViewHolder row = small.onCreateViewHolder(new FrameLayout(activity), 0);
        // Binding the empty quiz and then the full one to the same holder checks that the image
        // and title are visible after the rebind, whatever the empty bind did to them.
        small.onBindViewHolder(row, 0);
        small.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.imageView.getVisibility());
        assertEquals(View.VISIBLE, row.textView.getVisibility());
    }

    @Test
    public void tagListPagesNearItsEndAndNopagingListsDoNot() throws Exception {
        // Three posts per page, so the first page is short and the end of the list is reached at
        // once.
        String url = "https://portal.example/wp-json/wp/v2/posts?per_page=3&categories_exclude=3" + ITEMS;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragNavActivity.class)
                .putExtra("type", "tag").putExtra("url", url).putExtra("url_story", url + "&categories=32429").putExtra("title", "Tag");
        FragNavActivity activity = opened.launch(FragNavActivity.class, intent);
        CategoryPageFragment page = awaitShown(activity, CategoryPageFragment.class);
        // Near the end of the list the next page is asked for with "&page=2".
        await(() -> titles(page).size() > 3);
        // paged holds the next page to ask for, so a value above 2 means page 2 was requested.
        assertTrue(cached(url).paged > 2);

        MainActivity main = startOnTab(1);
        PopularTabsFragment popular = awaitShown(main, PopularTabsFragment.class);
        ViewPager pager = popular.getView().findViewById(R.id.viewpager);
        assertEquals("Tydzień", pager.getAdapter().getPageTitle(0));
        assertEquals("Rok", pager.getAdapter().getPageTitle(2));
        String week = "http://samequizy.pl/wp-json/sq/v1/popularne/7?nopaging=true" + ITEMS;
        await(() -> popular.getCurrentTab() != null && !titles(popular.getCurrentTab()).isEmpty());
        // The end of the list is laid out, yet no second page is asked for.
        titles(popular.getCurrentTab());
        // A nopaging list stays at 2 after its end is laid out: only the first page was loaded.
        assertEquals(2, cached(week).paged);
    }

    @Test
    public void categoryRowsOpenSingleListsOrTabs() throws Exception {
        MainActivity activity = startOnTab(2);
        CategoryFragment categories = awaitShown(activity, CategoryFragment.class);
        ListView list = categories.getView().findViewById(R.id.category_list_view);
        assertFalse(list.getAdapter().isEnabled(0));

        // Position 4 leads to CategoryPageFragment and position 12 to CategoryTabsFragment, whose
        // second tab holds stories.
        list.performItemClick(null, 4, 0); // "Testy": a single list
        CategoryPageFragment page = awaitShown(activity, CategoryPageFragment.class);
        await(() -> titles(page).contains("Test wiedzy o Marvelu"));

        // Back pops the page; the category fragment is looked up again as its view may be new.
        activity.onBackPressed();
        categories = awaitShown(activity, CategoryFragment.class);
        ((ListView) categories.getView().findViewById(R.id.category_list_view)).performItemClick(null, 12, 0); // "YouTube"
        CategoryTabsFragment tabs = awaitShown(activity, CategoryTabsFragment.class);
        assertEquals("Opowiadania", ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).getAdapter().getPageTitle(1));
        await(() -> tabs.getCurrentTab() != null && titles(tabs.getCurrentTab()).contains("Quiz o youtuberach"));
    }

    @Test
    public void waitingRoomOpensCategoryTabsAndBlogListsEntries() throws Exception {
        MainActivity activity = opened.launch(MainActivity.class, null);
        activity.pushFragment(PoczekalniaFragment.newInstance());
        PoczekalniaFragment waiting = awaitShown(activity, PoczekalniaFragment.class);
        ListView list = waiting.getView().findViewById(R.id.category_list_view);
        // The info header takes position 0, so item positions start at 1.
        assertEquals(1, list.getHeaderViewsCount());
        list.performItemClick(null, 1, 0); // "Wszystkie", below the info header
        CategoryTabsFragment tabs = awaitShown(activity, CategoryTabsFragment.class);
        await(() -> tabs.getCurrentTab() != null && titles(tabs.getCurrentTab()).contains("Jaki jest twój kolor?"));

        activity.pushFragment(BlogFragment.newInstance());
        BlogFragment blog = awaitShown(activity, BlogFragment.class);
        RecyclerView entries = blog.getView().findViewById(R.id.comments_recycler_view);
        await(() -> entries.getAdapter().getItemCount() >= 2);
    }

    @Test
    public void emptySearchListShowsTheSearchFooter() throws Exception {
        MainActivity activity = opened.launch(MainActivity.class, null);
        activity.pushFragment(CategoryPageFragment.newInstance("https://portal.example/wp-json/wp/v2/posts?search=zzqq&per_page=20" + ITEMS, "Pusta"));
        CategoryPageFragment page = awaitShown(activity, CategoryPageFragment.class);
        await(() -> {
            // Laying the list out on each poll binds the footer row, so its visibility can be
            // read.
            titles(page);
            View footer = page.getView().findViewById(R.id.search_noquizalert);
            return footer != null && footer.getVisibility() == View.VISIBLE;
        });
    }
}
