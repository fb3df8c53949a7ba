/*
 * Shows a scrolling list of blog entries fetched as JSON from a fixed endpoint, and routes taps on
 * entries, authors, posts and named subpages to other screens through mFragmentNavigation from
 * BaseFragment. onCreate creates the comments list once. onCreateView sets the toolbar scroll
 * behaviour and title, binds the adapter to that same list, and calls loadBlog only while the list
 * is empty, so a rebuilt view reuses entries already fetched. loadBlog starts at most one Ion
 * request at a time and adds a bearer token from shared preferences when one is stored. Its
 * callback appends the results and advances page, or sets alldone when the response is empty;
 * swipe-to-refresh resets list, page and alldone before loading again.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class BlogFragment extends BaseFragment
        implements WpisyRecyclerViewAdapter.ItemClickListener {

    /**
     * The same list instance is handed to the adapter in onCreateView and is changed only in
     * place, by clear and addAll, which is why adapter.notifyDataSetChanged is enough to show new
     * entries.
     */
    private List<Comment> comments;
    private WpisyRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar spinner;
    /**
     * The pending request; loadBlog looks at it to avoid starting a second request while one is
     * still running.
     */
    private Future<com.koushikdutta.ion.Response<List<Comment>>> loadingComments;
    private LinearLayout replyContainer;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView noquiz;
    /**
     * loadBlog checks this string for "nopaging"; when it contains that text, only a call with
     * page at 1 or below may start a request.
     */
    private String url = "https://portal.example/wp-json/sq/v1/blog";
    /**
     * Starts at 1, goes up by one after each successful non-empty response and is set back to 1 on
     * refresh.
     */
    private int page = 1;
    /**
     * Set once a successful response comes back null or empty; after that loadBlog does nothing
     * until a refresh clears it.
     */
    private boolean alldone = false;

    public BlogFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty; this fragment reads no arguments.
     */
    public static BlogFragment newInstance() {
        BlogFragment fragment = new BlogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is created only when absent, so entries already loaded are kept when the view
        // is later destroyed and rebuilt, and onCreateView then skips the reload.
        if (comments == null){
            comments = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_blog, container, false);

        spinner=view.findViewById(R.id.progressBar);

        TabLayout tabs = null;
        // The toolbar scroll flags depend on whether the host activity has a tabs view: with tabs
        // the toolbar scrolls away and comes back on any downward scroll; without tabs, flags 0
        // keep it fixed. The cast assumes the toolbar sits in an AppBarLayout.
        if (getActivity()!=null){
            tabs = getActivity().findViewById(R.id.tabs);
            if (tabs!=null){
                AppBarLayout.LayoutParams params =
                        (AppBarLayout.LayoutParams) getActivity().findViewById(R.id.toolbar).getLayoutParams();
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            }else{
                AppBarLayout.LayoutParams params =
                        (AppBarLayout.LayoutParams) getActivity().findViewById(R.id.toolbar).getLayoutParams();
                params.setScrollFlags(0);
            }

            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab!=null) {
                ab.setTitle("Blog");
            }
        }

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.comments_recycler_view);
        replyContainer = view.findViewById(R.id.reply_container);

        adapter = new WpisyRecyclerViewAdapter(getContext(), comments, 0, false);
        adapter.setClickListener(this);

        // Stable ids let RecyclerView match rows across notifyDataSetChanged calls, which requires
        // the adapter to return a distinct id for each item.
        adapter.setHasStableIds(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to its content do not change its own size, so it skips
        // re-measuring on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        recyclerView.setAdapter(adapter);

        // Loads only on the first view; a rebuilt view shows the entries it already has.
        if (comments.isEmpty()){
            loadBlog();
        }

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The list is emptied and the paging state reset before loading, then
                        // notifyDataSetChanged shows the empty list right away while the request
                        // runs. If a request is already in flight, loadBlog returns early and that
                        // pending request's callback fills the cleared list and stops the refresh
                        // indicator.
                        comments.clear();
                        page = 1;
                        alldone = false;
                        loadBlog();
                        adapter.notifyDataSetChanged();
                    }
                }
        );

        return view;
    }

    private void loadBlog(){

        // A request that is neither done nor cancelled blocks a new one, so repeated calls, such
        // as a refresh during an initial load, never start a second request.
        if (loadingComments!=null && !loadingComments.isDone() && !loadingComments.isCancelled()){
            return;
        }

        // Example: with alldone false and no "nopaging" in url, any page is requested; with
        // "nopaging", page 1 is requested but page 2 returns here without a request.
        if (!alldone && (!url.contains("nopaging") || page<=1)) {
            // Without a context the fragment is detached and cannot reach preferences or Ion, so
            // nothing is started.
            if (getContext() == null) return;
            spinner.setVisibility(View.VISIBLE);

            SharedPreferences prefs = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

            // A null token means no token is stored, and the request is then sent without an
            // Authorization header.
            String accessToken = prefs.getString("auth_token", null);
            final FutureCallback callback = new FutureCallback<com.koushikdutta.ion.Response<List<Comment>>>() {
                @Override
                public void onCompleted(Exception e, com.koushikdutta.ion.Response<List<Comment>> result) {

                    // On an exception or any status other than 200, the indicators are hidden but
                    // page and alldone stay as they were, so the next call asks for the same page
                    // again.
                    if (e != null || result.getHeaders().code() != 200) {
                        spinner.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        return;
                    }

                    spinner.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);

                    // An empty or missing body is treated as the end of the data: page is not
                    // advanced and later loads stop.
                    if (result.getResult() == null || result.getResult().isEmpty()) {
                        alldone = true;
                        return;
                    }

                    // page is advanced only after a successful non-empty response, and the new
                    // entries go after the existing ones.
                    page++;
                    comments.addAll(result.getResult());
                    adapter.notifyDataSetChanged();
                }
            };

            // The two branches build the same request and differ only in the Authorization header.
            if (accessToken != null) {
                loadingComments = Ion.with(getContext())
                        .load(url)
                        .setHeader("Authorization", "Bearer " + accessToken)
                        .as(new TypeToken<List<Comment>>() {
                        })
                        .withResponse();
                loadingComments.setCallback(callback);
            } else {
                loadingComments = Ion.with(getContext())
                        .load(url)
                        .as(new TypeToken<List<Comment>>() {
                        })
                        .withResponse();
                loadingComments.setCallback(callback);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Both branches open the tapped entry with the third argument true; a tap on the showMore
        // view passes null as the second argument and a tap on any other view passes an empty
        // string.
        if (view.getId() == R.id.showMore){
            WpisyFragment wpisyFragment = WpisyFragment.newInstance(comments.get(position), null, true);
            mFragmentNavigation.pushFragment(wpisyFragment);
        }else{
            WpisyFragment wpisyFragment = WpisyFragment.newInstance(comments.get(position), "", true);
            mFragmentNavigation.pushFragment(wpisyFragment);
        }
    }

    @Override
    public void onReplyClick(View view, int position, String author) {

        // A reply tap opens the entry through the two-argument overload and hands it the name of
        // the author being answered.
        WpisyFragment wpisyFragment = WpisyFragment.newInstance(comments.get(position), author);
        mFragmentNavigation.pushFragment(wpisyFragment);

    }

    @Override
    public void onAuthorClick(View view, int authorId, String authorName) {

        UserTabsFragment userTabsFragment = UserTabsFragment.newInstance(authorId, authorName);
        mFragmentNavigation.pushFragment(userTabsFragment);
    }

    @Override
    public void onPostClick(View view, int id) {
        // The post id travels to PostActivity as the int extra "postid".
        Intent intent = new Intent(getContext(), PostActivity.class);
        intent.putExtra("postid", id);

        startActivity(intent);
    }

    @Override
    public void openLogin() {
        // The login choice is shown as a dialog owned by this fragment's child fragment manager,
        // under the tag "dialog".
        ChoiceFragment choiceFragment = ChoiceFragment.newInstance();
        choiceFragment.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onDodajWpis(View view, EditText editText) {

    }

    @Override
    public void openFullEdit() {

    }

    @Override
    public void onParentDeleted() {

    }

    @Override
    public void hideReplyContainer() {
        replyContainer.setVisibility(View.GONE);
    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onSubpageClick(View view, String id) {
        // Maps a subpage id to a screen and pushes it; an id matching no case does nothing, since
        // there is no default branch. Most cases open one CategoryPageFragment with a query string
        // and a display title.
        switch(id){

            case "youtube":
                // The three-argument newInstance gives this screen the default tab titles "Quizy"
                // and "Opowiadania"; the first query string feeds the first tab and the second
                // feeds the stories tab.
                CategoryTabsFragment categoryTabsFragment = CategoryTabsFragment.newInstance(
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702,32429&tags=187",
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702&categories=32429&tags=187",
                        "YouTube");
                mFragmentNavigation.pushFragment(categoryTabsFragment);
                break;

            case "zgadywanka":
                CategoryPageFragment zgadywankiFragment = CategoryPageFragment.newInstance(
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702&categories=32430", "Zgadywanki");
                mFragmentNavigation.pushFragment(zgadywankiFragment);
                break;

            case "facequiz":
                CategoryPageFragment facequizFragment = CategoryPageFragment.newInstance(
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702&categories=5959", "Facequizy");
                mFragmentNavigation.pushFragment(facequizFragment);
                break;

            case "test":
                CategoryPageFragment testFragment = CategoryPageFragment.newInstance(
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702&categories=42285", "Testy");
                mFragmentNavigation.pushFragment(testFragment);
                break;

            case "test-na-czas":
                CategoryPageFragment testnaczasFragment = CategoryPageFragment.newInstance(
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46&categories=146186", "Testy na czas");
                mFragmentNavigation.pushFragment(testnaczasFragment);
                break;

            case "glosowanie":
                CategoryPageFragment glosowaniaFragment = CategoryPageFragment.newInstance(
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702&categories=48", "Głosowania");
                mFragmentNavigation.pushFragment(glosowaniaFragment);
                break;

            case "przetrwanie":
                CategoryPageFragment przetrwaniaFragment = CategoryPageFragment.newInstance(
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46&categories=117816", "Przetrwania");
                mFragmentNavigation.pushFragment(przetrwaniaFragment);
                break;

            case "quiz":
                CategoryPageFragment quizFragment = CategoryPageFragment.newInstance(
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702,48,32429,32430,42285,117816,146186", "Quizy osobowości");
                mFragmentNavigation.pushFragment(quizFragment);
                break;

            case "ranking":

                RankingTabsFragment rankingTabsFragment = RankingTabsFragment.newInstance();
                mFragmentNavigation.pushFragment(rankingTabsFragment);
                break;

            case "blog":

                // A new BlogFragment is pushed even when the tap comes from a BlogFragment, and
                // the new instance loads its own list from page 1.
                BlogFragment blogFragment = BlogFragment.newInstance();
                mFragmentNavigation.pushFragment(blogFragment);
                break;

            case "co-wolisz":

                PollFragment pollFragment = PollFragment.newInstance();
                mFragmentNavigation.pushFragment(pollFragment);
                break;

            case "poczekalnia":
                PoczekalniaFragment poczekalniaFragment = PoczekalniaFragment.newInstance();
                mFragmentNavigation.pushFragment(poczekalniaFragment);
                break;
            case "ulubione":
                // Opens the current user's tabs only when a context exists, the "userData" JSON is
                // stored and the parsed User has a name; in any other case the tap is ignored.
                if (getContext() != null){
                    SharedPreferences prefs = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                    Gson gson = new Gson();
                    String userData = prefs.getString("userData", null);

                    if (userData != null) {

                        User user = gson.fromJson(userData, User.class);
                        if (user.getName() != null) {

                            UserTabsFragment userTabsFragment = UserTabsFragment.newInstance(user.getId(), user.getName(), 4);
                            mFragmentNavigation.pushFragment(userTabsFragment);
                        }
                    }
                }

                break;

            case "popularne":
                PopularTabsFragment popularTabsFragment = PopularTabsFragment.newInstance();
                mFragmentNavigation.pushFragment(popularTabsFragment);
                break;

            case "pomoc":
                MoreFragment moreFragment = MoreFragment.newInstance("Pomoc");
                mFragmentNavigation.pushFragment(moreFragment);
                break;

            case "ustawienia":
                SettingFragment settingFragment = SettingFragment.newInstance();
                mFragmentNavigation.pushFragment(settingFragment);
                break;
        }
    }

    @Override
    public void openFullEdit(Comment comment) {

    }
}
