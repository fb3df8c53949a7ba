/*
 * Shows the home feed as a paged grid of posts with a header block of recommended items. Post
 * lists live in a shared Singleton keyed by the feed url, so they outlive view recreation. load
 * appends one page per request and runs on first view, when scrolling nears the end, and on
 * pull-to-refresh; loadPolecane fetches the header list. Item clicks open PostActivity for a
 * result, and the returned pager position and page are used to scroll and rebind the grid. A
 * preference listener rebinds the first item when a token is stored, and a cached profile decides
 * whether the email-confirmation banner appears.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class HomePageFragment extends BaseFragment implements PostsRecyclerViewAdapter.ItemClickListener {
    /**
     * Built over the very list object stored in the Singleton, so posts appended there appear
     * after a notify call.
     */
    private PostsRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar spinner;
    private FragmentManager fm;
    /**
     * Fragment's copy of the next page number; it is updated after each load and from
     * PostActivity's result, where it is compared to decide on a full rebind.
     */
    private int paged = 1;
    /**
     * Set by onFragmentPop and consumed once in onCreateView to scroll back; 0 means there is
     * nothing to restore.
     */
    private int pagerPosition;
    /**
     * Pending request for the recommended list; loadPolecane checks it so only one such request
     * runs at a time.
     */
    private Future<List<Similar>> loadingPolecane;
    /**
     * Base feed query. It also keys the Singleton entry and is passed to PostActivity, so changing
     * it changes which cached list is shared. load appends the page number to it.
     */
    private String url = "https://quizhub.example/wp-json/wp/v2/posts?categories_exclude=3,28,31,46,29702&per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count";

    /**
     * Null until the recommended list loads; while it is null, onCreateView starts a fetch.
     */
    List<Similar> polecane;

    Singleton singleton;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, and so
     * that onDestroy can unregister the same instance.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between two accepted item clicks.
     */
    private static final long CLICK_TIME_INTERVAL = 1000;

    public HomePageFragment() {
        // Required empty public constructor
    }

    public static HomePageFragment newInstance() {
        return new HomePageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //call setHasOptionsMenu(true) to indicate that the fragment would like to add items to the option menu
        setHasOptionsMenu(true);
    }


    /**
     * Does nothing when the view has not been created yet.
     */
    public void scrollTop(){
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_page_grid, container, false);
        postponeEnterTransition();
        Tracker mTracker = ((MyApp)getActivity().getApplication()).getTracker();
        if (mTracker!=null){
            mTracker.setScreenName("HomePageFragment");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        spinner = view.findViewById(R.id.progressBar);

        fm = getFragmentManager();

        singleton = Singleton.getInstance();

        if (polecane==null)
            loadPolecane(getContext());

        // Created lazily so that get(url) is non-null for the rest of this method and in load.
        if (singleton.get(url)==null)
            singleton.put(url, new DataObject());


        // Fetches only when the cached list is empty, so coming back to this screen reuses posts
        // already loaded.
        if (singleton.get(url).posts==null || singleton.get(url).posts.size()==0 )
            load(getContext());


        recyclerView = view.findViewById(R.id.recycler_view);

        int columnCount = getResources().getInteger(R.integer.grid_columns);

        if (columnCount>1) {
            // Converts 5 dp to pixels, rounding up; for example, a density of 2.75 gives 13.75, so
            // 14 px.
            int spacingInPixels = (int) Math.ceil(5 * this.getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels, 1));
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
        layoutManager.setItemPrefetchEnabled(true);

        // Prefetch and view cache cover ten rows; with 2 columns that is 20 items.
        int cacheSize = columnCount * 10;

        layoutManager.setInitialPrefetchItemCount(cacheSize);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemViewCacheSize(cacheSize);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Turning off change animations makes notifyItemChanged rebind a cell without a
        // cross-fade.
        if (recyclerView.getItemAnimator()!=null)
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);


        // Fires as the user nears the end of the list. load returns early while a request is
        // pending, so repeated triggers start at most one request.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                load(getContext());
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // polecane may still be null at this point; the list reaches the adapter later through
        // addHeader.
        adapter = new PostsRecyclerViewAdapter(getActivity(), url, singleton.get(url).posts, polecane);
        adapter.setHasStableIds(true);
        adapter.setClickListener(this);
        if (columnCount > 1 ) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = adapter.getItemViewType(position);
                    // these view types span the full grid width
                    switch (type)
                    {
                        case PostsRecyclerViewAdapter.TYPE_WPOBLIZU:
                        case PostsRecyclerViewAdapter.TYPE_HEADER:
                            return 2;
                        default:
                            return 1;
                    }
                }
            });

        }

        recyclerView.setAdapter(adapter);

        // Restores the position set by onFragmentPop, shifted by one before the adapter maps it,
        // then resets it so the scroll happens only once.
        if (pagerPosition!=0) {
            recyclerView.smoothScrollToPosition(adapter.getPositionForScroll(pagerPosition + 1));
            pagerPosition = 0;
        }


        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // This method performs the actual data-refresh operation.
                        // The method calls setRefreshing(false) when it's finished.
                        // A later page still under way is cancelled, so it is not added to the
                        // emptied list and load is not skipped.
                        if (singleton.get(url).loading != null)
                            singleton.get(url).loading.cancel();
                        // Clearing the list and setting paged back to 1 makes load request the
                        // first page, which is sent without a page parameter.
                        singleton.get(url).posts.clear();
                        singleton.get(url).paged = 1;

                        load(getContext());

                        // Retries the recommended list only if it is missing or empty.
                        if (polecane == null || polecane.size()==0)
                            loadPolecane(getContext());

                        // Rebinds at once so the cleared list shows before the new page arrives.
                        adapter.notifyDataSetChanged();
                    }
                }
        );

        SharedPreferences sharedPref = getActivity().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {

                // Only a newly stored token matters; clearing the token to null causes no rebind.
                if (key.equals("auth_token")) {
                    String token = sharedPreferences.getString("auth_token", null);

                    if (token != null)
                        adapter.notifyItemChanged(0);
                }
            }
        });

        Toolbar mToolbar = getActivity().findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        // Scroll flags of 0 keep the toolbar from scrolling away with the grid on this screen.
        params.setScrollFlags(0);

        Gson gson = new Gson();
        String userData = sharedPref.getString("userData", null);

        if (userData!=null) {

            User user = gson.fromJson(userData, User.class);

            // The banner shows only for a cached profile that has unread counts and meta and whose
            // email is not confirmed; tapping it opens settings.
            if (user != null && user.getUnreadCounts() != null && user.getMeta() != null && !user.getMeta().isEmailConfirmed()) {
                TextView confirmAlert = view.findViewById(R.id.confirmAlert);
                confirmAlert.setVisibility(View.VISIBLE);
                confirmAlert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFragmentNavigation.pushFragment(SettingFragment.newInstance());
                    }
                });

            }

        }


        return view;
    }

    @Override
    public void onDestroy() {
        // getContext is null once the fragment is detached, and then the listener is not
        // unregistered.
        if (getContext()!=null)
            getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position) {

        long now = System.currentTimeMillis();

        // Debounce: after a click accepted at 5000 ms, a click at 5600 ms (600 < 1000) is ignored
        // and one at 6100 ms is accepted.
        if (now - mLastClickTime < CLICK_TIME_INTERVAL)
            return;

        mLastClickTime = now;

        Intent myIntent = new Intent(getContext(), PostActivity.class);

        // Passes the clicked position together with the url that keys the shared post list.
        myIntent.putExtra("post", position);
        myIntent.putExtra("url", url);


        List<Pair<View, String>> pairs = new ArrayList<>();
        View statusBar = getActivity().getWindow().getDecorView().findViewById(android.R.id.statusBarBackground);
        View authorFrame = view.findViewById(R.id.author_frame);
        View navigationBar = getActivity().findViewById(R.id.appBar);

        if (authorFrame != null) {
            // The author frame and the status bar become shared elements of the scene transition;
            // the author frame is named after its position, so each cell gets a distinct name.
            pairs.add(Pair.create(authorFrame, "posti" + position));
        }

        if (statusBar!=null)
            pairs.add(Pair.create(statusBar, "statusBar"));


        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                pairs.toArray(new Pair[pairs.size()]));

        // Request code 400 is the code onActivityResult checks for.
        startActivityForResult(myIntent, 400, options.toBundle());
    }

    @Override
    public void onAuthorClick(View view, int authorId, String authorName) {
        mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(authorId, authorName));
    }

    @Override
    public void onThumbLoaded() {

    }

    @Override
    public void onTagsPostItemClick(View view, int position) {
        Intent myIntent = new Intent(getContext(), PostActivity.class);
        // Here the value passed as position goes under postid, whereas onItemClick sends a list
        // position under post.
        myIntent.putExtra("postid", position);
        startActivity(myIntent);

    }

    @Override
    public void onFollowersClick(View view, String action) {

    }

    @Override
    public void onAdItemClick(View v) {


        // Records the click in the default preferences, a different file from sameQuizy, and then
        // opens the link with an ACTION_VIEW intent.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.edit().putBoolean("kalamburyClicked", true).apply();

        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=pl.kalambury&referrer=utm_source%3Dimitacja_postu%26utm_medium%3Dimitacja_postu%26utm_campaign%3Dsqapp"));
        startActivity(myIntent);
    }

    @Override
    public void openLogin() {
        ChoiceFragment choiceFragment = ChoiceFragment.newInstance();
        choiceFragment.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onSettingsClick() {
        mFragmentNavigation.pushFragment(SettingFragment.newInstance());
    }

    @Override
    public void openNotifySnackbar() {

        if (getActivity()!=null) {
            // The snackbar stays until dismissed. Its action returns to MainActivity, clearing the
            // activities above it and asking for tab 3.
            TSnackbar snackbar = TSnackbar.make(getActivity().findViewById(R.id.content_frame), "Super! Zobacz następny krok", TSnackbar.LENGTH_INDEFINITE)
                    .setAction("Pokaż", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("showTab", 3);
                            startActivity(i);
                        }
                    })
                    .setMaxWidth(3000);

            snackbar.show();
        }

    }

    @Override
    public void showSnackbar(String text) {

        if (getActivity()!=null) {
            TSnackbar snackbar = TSnackbar.make(getActivity().findViewById(R.id.toolbar), text, TSnackbar.LENGTH_SHORT)
                    .setMaxWidth(3000);

            snackbar.show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==400 && resultCode==Activity.RESULT_OK && data!=null) {
            // pager_position defaults to 0, which skips the scroll below but still rebinds the row
            // mapped from 1.
            int current_position = data.getIntExtra("pager_position", 0);
            int new_page = data.getIntExtra("pager_page", 0);

            // A page number different from the local copy triggers a full rebind and is then
            // adopted.
            if (new_page!=paged) {
                adapter.notifyDataSetChanged();
                paged = new_page;
            }

            if (current_position>0 && recyclerView!=null)
                recyclerView.smoothScrollToPosition(adapter.getPositionForScroll(current_position+1));

            // Rebinds the cell for the post viewed last, the row scrolled to above.
            adapter.notifyItemChanged(adapter.getPositionForScroll(current_position+1));

        }
    }

    /**
     * Rebinds current_position+1 directly, without the getPositionForScroll mapping that
     * onActivityResult uses.
     */
    public void onReenter(int resultCode, Intent data){
        if (resultCode==Activity.RESULT_OK && data!=null) {
            int current_position = data.getIntExtra("pager_position", 0);

            if (adapter!=null)
                adapter.notifyItemChanged(current_position+1);
        }
    }

    /**
     * Only stores the position; the scroll happens in the next onCreateView.
     */
    public void onFragmentPop(int position){

        pagerPosition = position;

    }

    private void load(final Context context){

        // Returns while a request for this feed is still running; a request that is done or
        // cancelled allows a new one.
        if (singleton.get(url).loading != null && !singleton.get(url).loading.isDone() && !singleton.get(url).loading.isCancelled())
            return;

        String _url = url;

        // The first page is sent without a page parameter. Later requests add it, for example
        // &page=2 after a refresh and one load, and pin the spinner to the bottom of the layout.
        if (singleton.get(url)!=null && singleton.get(url).posts.size()>0) {
            _url += "&page="+singleton.get(url).paged;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        spinner.setVisibility(View.VISIBLE);

        // The future is stored in the Singleton entry, so the refresh handler can cancel it and
        // later calls see it in the guard above.
        singleton.get(url).loading  = Ion.with(context)
                .load(_url)
                .as(new TypeToken<List<Post2>>() {
                })
                .withResponse();

        singleton.get(url).loading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<List<Post2>>>() {

            @Override
            public void onCompleted(final Exception e, com.koushikdutta.ion.Response<List<Post2>> result) {

                // An exception shows its message and stops here, so paged is not advanced and the
                // same page is requested next time.
                if (e != null) {

                    if (e.getMessage()!=null)
                        try {

                            // Any exception thrown while showing the toast is swallowed so the
                            // indicators below are still hidden.
                            Toast.makeText(MyApp.getAppContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                        } catch (Exception ignored){}

                    spinner.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);

                    return;
                }

                // A non-200 status only hides the indicators here; the code then continues, and
                // the page counter still advances.
                if (result.getHeaders().code()!=200) {
                    spinner.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                if (singleton.get(url).posts==null)
                    singleton.get(url).posts = new ArrayList<Post2>();

                // A null or empty result adds nothing to the list.
                if (result.getResult()!=null && result.getResult().size()>0)
                    singleton.get(url).posts.addAll(result.getResult());

                spinner.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);

                // Advanced after every request that completes without an exception, and mirrored
                // into the fragment's own paged.
                singleton.get(url).paged += 1;

                paged = singleton.get(url).paged;

                if (result.getResult()!=null)
                    adapter.notifyItemRangeInserted(adapter.getItemCount(), result.getResult().size());
            }
        });

    }

    private void loadPolecane(final Context context){

        // Same guard as in load: returns while a fetch is pending and allows a new one once the
        // previous is done or cancelled.
        if (loadingPolecane != null && !loadingPolecane.isDone() && !loadingPolecane.isCancelled())
            return;

        loadingPolecane  = Ion.with(context)
                .load("https://quizhub.example/wp-json/sq/v1/polecane")
                .as(new TypeToken<List<Similar>>() {
                });

        loadingPolecane.setCallback(new FutureCallback<List<Similar>>() {
            @Override
            public void onCompleted(Exception e, List<Similar> result) {

                // On error polecane stays null, so the next onCreateView or refresh fetches it
                // again.
                if (e!=null)
                    return;

                polecane = result;

                // Hands the list to the adapter, which shows it as the header block.
                adapter.addHeader(polecane);

            }
        });

    }

}
