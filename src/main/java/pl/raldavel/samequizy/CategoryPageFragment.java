/*
 * Shows a grid of posts for one url. It loads further pages through Ion as the grid scrolls near
 * its end, and starts again from page 1 on swipe refresh. The posts live in a DataObject in
 * Singleton keyed by url, together with the page counter and the running request, so any screen
 * opened with the same url sees and extends the same list. A post click opens PostActivity with
 * the post index and the url, using a shared-element transition, and the result scrolls the grid
 * back to the post last viewed. Author, follower, settings and login clicks from the adapter push
 * fragments through the host's navigation or start other activities.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * One paged list of posts from url, cached in Singleton under url so that PostActivity pages the
 * same list. A url containing "nopaging" is loaded in one request. A list made with a user id
 * gets the author header, filled by authorLoaded.
 */
public class CategoryPageFragment extends BaseFragment implements PostsRecyclerViewAdapter.ItemClickListener {
    private static final String ARG_URL = "url";
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_TITLE = "title";

    /**
     * The url is both the request address and the key of the shared cache in Singleton.
     */
    private String url;
    private int userId;
    private String title;
    private User author;
    private Singleton singleton;
    private PostsRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar spinner;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set by onFragmentPop and consumed once, on the next onCreateView.
     */
    private int pagerPosition;
    /**
     * The time of the last accepted post click, used to drop repeated taps.
     */
    private long mLastClickTime = 0;

    public static CategoryPageFragment newInstance(String url, String title) {
        return newInstance(url, 0, title);
    }

    public static CategoryPageFragment newInstance(String url, int userId, String title) {
        CategoryPageFragment fragment = new CategoryPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_USER_ID, userId);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments come from newInstance. Without them getArguments() returns null and these
        // calls throw.
        url = getArguments().getString(ARG_URL);
        userId = getArguments().getInt(ARG_USER_ID);
        title = getArguments().getString(ARG_TITLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_grid, container, false);

        Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
        if (mTracker != null) {
            // The title is appended to the screen name, so a title "Top" is reported as
            // "CategoryPageFragmentTop".
            mTracker.setScreenName("CategoryPageFragment" + title);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        spinner = view.findViewById(R.id.progressBar);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);

        singleton = Singleton.getInstance();
        // The cache entry is created on the first visit to a url. Later views of the same url
        // reuse its posts and page counter instead of reloading.
        if (singleton.get(url) == null)
            singleton.put(url, new DataObject());
        List<Post2> posts = singleton.get(url).posts;

        // author can still be null here if authorLoaded has not run yet. In that case authorLoaded
        // adds the header later.
        if (userId != 0)
            adapter = new PostsRecyclerViewAdapter(getActivity(), url, posts, author, title);
        else
            adapter = new PostsRecyclerViewAdapter(getActivity(), url, posts, title);
        adapter.setHasStableIds(true);
        adapter.setClickListener(this);

        final int columnCount = getResources().getInteger(R.integer.grid_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
        // Headers and the footer take the whole width; posts and ads take one cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                // With columnCount 2, for example, each post or ad takes 1 span, giving two per
                // row, while a header or footer takes both spans.
                return type == PostsRecyclerViewAdapter.TYPE_ITEM || type == PostsRecyclerViewAdapter.TYPE_AD ? 1 : columnCount;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The scroll listener calls load whenever more items are wanted. load itself ignores calls
        // while a request is running or once a "nopaging" list has loaded.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                load();
            }
        });
        recyclerView.setAdapter(adapter);

        // An empty cache starts a load. A filled cache is shown as it is, and a position left by
        // onFragmentPop is scrolled to once and then cleared.
        if (posts.isEmpty())
            load();
        else if (pagerPosition != 0) {
            recyclerView.scrollToPosition(rowOf(pagerPosition));
            pagerPosition = 0;
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the shared list and setting paged back to 1 makes the next load request
                // the bare url again. The grid is notified before loading so it stops showing the
                // removed rows.
                singleton.get(url).posts.clear();
                singleton.get(url).paged = 1;
                adapter.notifyDataSetChanged();
                load();
            }
        });

        return view;
    }

    /**
     * Page 1 goes to the bare url, later pages append "&page=" and the cached page counter.
     */
    private void load() {
        final DataObject data = singleton.get(url);
        // A request still running for this url, started by this or another fragment that shares
        // the url, blocks a second one so the same page is not fetched twice.
        if (data.loading != null && !data.loading.isDone() && !data.loading.isCancelled())
            return;

        String pageUrl = url;
        if (!data.posts.isEmpty()) {
            // A "nopaging" list stops after its first non-empty load.
            if (url.contains("nopaging"))
                return;
            // For example, after page 1 has loaded paged is 2, so the next request goes to url +
            // "&page=2".
            pageUrl += "&page=" + data.paged;
        }

        spinner.setVisibility(View.VISIBLE);
        // The future is kept in the shared DataObject so the in-flight check above sees it across
        // fragment instances.
        data.loading = Ion.with(getContext())
                .load(pageUrl)
                .as(new TypeToken<List<Post2>>() {
                })
                .withResponse();
        data.loading.setCallback(new FutureCallback<Response<List<Post2>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<Post2>> result) {
                spinner.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);

                // An error only shows its message, if there is one. posts and paged stay
                // unchanged, so the next scroll asks for the same page again.
                if (e != null) {
                    if (e.getMessage() != null)
                        Toast.makeText(MyApp.getAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                } else if (result.getHeaders().code() == 200 && result.getResult() != null && !result.getResult().isEmpty()) {
                    data.posts.addAll(result.getResult());
                    data.paged++;
                    adapter.notifyDataSetChanged();
                }
                // The no-quiz view is updated after every response, including errors, so an empty
                // list shows it.
                adapter.noQuizVisibility(data.posts.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Adapter row of a post index. The author and "dlaciebie" lists have one header row.
     */
    private int rowOf(int index) {
        // For example, in an author list index 3 becomes 4 before getPositionForScroll turns it
        // into the adapter row.
        return adapter.getPositionForScroll(userId != 0 || url.contains("dlaciebie") ? index + 1 : index);
    }

    public void scrollTop() {
        // recyclerView is null until onCreateView has run.
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    public void authorLoaded(User author) {
        this.author = author;
        // If the view is not created yet, the author is kept and handed to the adapter in
        // onCreateView.
        if (adapter != null && userId != 0)
            adapter.addHeader(author);
    }

    public void onFragmentPop(int position) {
        // The position is only stored because the view may not exist yet. onCreateView applies it.
        pagerPosition = position;
    }

    public void onReenter(int resultCode, Intent data) {
        // Only the row of the post that the reentering transition returns to is redrawn.
        if (resultCode == Activity.RESULT_OK && data != null && adapter != null)
            adapter.notifyItemChanged(rowOf(data.getIntExtra("pager_position", 0)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 400 is the request code that onItemClick uses to start PostActivity.
        if (requestCode == 400 && resultCode == Activity.RESULT_OK && data != null && adapter != null) {
            int row = rowOf(data.getIntExtra("pager_position", 0));
            // PostActivity may have loaded more pages into the shared list.
            adapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(row);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        long now = System.currentTimeMillis();
        // A tap within 1000 ms of the last accepted one is ignored. For example, a second tap 400
        // ms later starts no second PostActivity.
        if (now - mLastClickTime < 1000)
            return;
        mLastClickTime = now;

        Intent intent = new Intent(getContext(), PostActivity.class);
        // PostActivity gets the index in the shared list and the url it uses to find that list in
        // Singleton.
        intent.putExtra("post", position);
        intent.putExtra("url", url);

        List<Pair<View, String>> pairs = new ArrayList<>();
        View authorFrame = view.findViewById(R.id.author_frame);
        if (authorFrame != null)
            pairs.add(Pair.create(authorFrame, "posti" + position));
        View statusBar = getActivity().getWindow().getDecorView().findViewById(android.R.id.statusBarBackground);
        // Views that findViewById does not find are left out of the transition pairs.
        if (statusBar != null)
            pairs.add(Pair.create(statusBar, "statusBar"));

        startActivityForResult(intent, 400, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                pairs.toArray(new Pair[pairs.size()])).toBundle());
    }

    /**
     * Hosts without fragment navigation (search results) open the profile in FragNavActivity.
     */
    @Override
    public void onAuthorClick(View view, int authorId, String authorName) {
        // Hosts with fragment navigation push the profile onto their own stack.
        if (mFragmentNavigation != null) {
            mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(authorId, authorName));
        } else {
            Intent intent = new Intent(getContext(), FragNavActivity.class);
            intent.putExtra("user_id", authorId);
            intent.putExtra("username", authorName);
            intent.putExtra("type", "author");
            startActivity(intent);
        }
    }

    /**
     * "followers" or "follows" of the author in the header.
     */
    @Override
    public void onFollowersClick(View view, String profile) {
        // profile names the list endpoint and also picks the screen title for followers or
        // follows.
        mFragmentNavigation.pushFragment(UsersListFragment.newInstance("https://quizhub.example/wp-json/sq/v1/users/" + author.getId() + "/" + profile + "?e",
                profile.equals("followers") ? "Obserwujących" : "Obserwuje"));
    }

    @Override
    public void onSettingsClick() {
        mFragmentNavigation.pushFragment(SettingFragment.newInstance());
    }

    @Override
    public void onTagsPostItemClick(View view, int postId) {
        Intent intent = new Intent(getContext(), PostActivity.class);
        // Tag items open PostActivity by post id, not by an index in a shared list.
        intent.putExtra("postid", postId);
        startActivity(intent);
    }

    @Override
    public void openLogin() {
        // The login dialog is shown through the child fragment manager, so it belongs to this
        // fragment.
        ChoiceFragment.newInstance().show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void showSnackbar(String text) {
        // The snackbar is skipped once the fragment is detached from its activity.
        if (getActivity() != null)
            TSnackbar.make(getActivity().findViewById(R.id.toolbar), text, TSnackbar.LENGTH_SHORT).setMaxWidth(3000).show();
    }

    /**
     * The next intro step: its action opens the notifications tab of MainActivity.
     */
    @Override
    public void openNotifySnackbar() {
        if (getActivity() != null)
            TSnackbar.make(getActivity().findViewById(R.id.toolbar), "Super! Zobacz następny krok", TSnackbar.LENGTH_INDEFINITE)
                    .setAction("Pokaż", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), MainActivity.class);
                            // CLEAR_TOP together with SINGLE_TOP brings back an existing
                            // MainActivity in the task and hands it showTab instead of stacking a
                            // new one.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("showTab", 3);
                            startActivity(i);
                        }
                    })
                    .setMaxWidth(3000)
                    .show();
    }

    /**
     * Ad clicks and thumb loads need no action on this screen.
     */
    @Override
    public void onAdItemClick(View view) {
    }

    @Override
    public void onThumbLoaded() {
    }
}
