/*
 * Shows the user's viewed-quiz history as a paged list with day headers, and opens a post when one
 * is tapped. Each page comes one of two ways. With an auth token in shared preferences, the
 * history endpoint is called with a Bearer header. Without one, GetHistoryAsync reads post ids
 * from the local history table and then requests those posts. Both ways end in callback, which
 * appends to the posts of the DataObject kept in Singleton under url, advances its page counter,
 * rebuilds headers and refreshes the adapter. The adapter reads that same posts list and headers
 * instance, and the DataObject's loading future allows one request at a time.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.room.util.StringUtil;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the adapter's click listener; the positions it receives are post indexes, not adapter
 * positions.
 */
public class HistoryFragment extends BaseFragment implements HistoryPostsRecyclerViewAdapter.ItemClickListener {

    private static final String ARG_TITLE = "title";
    private String title;

    /**
     * Page number as last known here: copied from the DataObject after each successful response,
     * and overwritten from PostActivity's result.
     */
    private int paged = 1;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private HistoryPostsRecyclerViewAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ProgressBar spinner;
    private Singleton singleton;
    /**
     * Serves both as the history endpoint and as the key under which this list's DataObject is
     * kept in Singleton, so it must be set in onCreate before onCreateView uses it.
     */
    private String url;
    /**
     * Keys are adapter positions (a post index plus the headers placed before it) and values are
     * dd-MM day labels. The adapter holds this instance, so once the adapter exists the map is
     * cleared and refilled in place, never replaced.
     */
    private SparseArray<String> headers = new SparseArray<String>();
    private int pagerPosition;

    private static final long CLICK_TIME_INTERVAL = 1000;
    /**
     * Because it starts at creation time, a tap within the first second after the fragment is
     * created is ignored as well.
     */
    private long mLastClickTime = System.currentTimeMillis();

    /**
     * Set when a page comes back empty, or when a request fails while nothing is loaded. load()
     * refuses further pages only while this is set and the page counter is past 1. A swipe refresh
     * clears it.
     */
    private boolean alldone = false;

    /**
     * The title goes into the fragment arguments, which the framework restores along with the
     * fragment, and onCreate reads it back from there.
     */
    public static HistoryFragment newInstance(String title) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
        }
        url = "https://quizapp.example/wp-json/sq/v1/history/get";
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        spinner = view.findViewById(R.id.progressBar);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        singleton = Singleton.getInstance();
        // Each new view starts from a fresh DataObject, so the posts and the page counter restart
        // at the first page whenever the view is recreated.
        singleton.put(url, new DataObject());
        // A new instance is made here, before the adapter below takes its reference; after that
        // point only clear() and put() keep the adapter in step.
        headers = new SparseArray<String>();

        // The first page is requested before the adapter exists; load() touches the adapter only
        // behind null checks, and the end of this method handles the empty notice for that window.
        load();

        if (getActivity() != null) {
            TabLayout tabs = getActivity().findViewById(R.id.tabs);
            // With tabs present, the toolbar scrolls away and returns on any upward scroll;
            // without tabs, flags 0 keep it pinned.
            if (tabs != null) {
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            } else {
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
                params.setScrollFlags(0);
            }
        }

        this.recyclerView = view.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        // Prefetches up to 10 rows on the first layout and keeps 5 off-screen rows cached for
        // reuse.
        linearLayoutManager.setItemPrefetchEnabled(true);
        linearLayoutManager.setInitialPrefetchItemCount(10);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemViewCacheSize(5);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // With change animations off, the notifyDataSetChanged after each page redraws rows in
        // place without a cross-fade.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // The page and count arguments are ignored, because load() works out the next page from
        // the DataObject and drops the call while a request is in flight.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                load();
            }
        };

        recyclerView.addOnScrollListener(scrollListener);


        // set up the RecyclerView
        adapter = new HistoryPostsRecyclerViewAdapter(getContext(), singleton.get(url).posts, headers);
        // The adapter was given the DataObject's own posts list, so callback's addAll shows up
        // after notifyDataSetChanged without handing the list over again.
        adapter.setClickListener(this);
        // Must come before setAdapter, since RecyclerView rejects the change once the adapter has
        // observers; the ids come from getItemId.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Scrolls one row past a positive saved position, then resets it so the scroll happens
        // only once.
        if (pagerPosition != 0) {
            if (pagerPosition > 0) {
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(pagerPosition+1);
                    pagerPosition = 0;
                }
            }
        }

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A later page still under way is cancelled first, so it is not added to
                        // the emptied list and load() is not skipped.
                        if (singleton.get(url).loading != null) {
                            singleton.get(url).loading.cancel();
                        }
                        // The state that the next load() depends on is reset first. alldone would
                        // block it, the emptied posts list selects the first-page URL, paged 1
                        // gives local offset 0, and the scroll listener is reset for the emptied
                        // list.
                        alldone = false;
                        singleton.get(url).posts.clear();
                        singleton.get(url).paged = 1;
                        headers.clear();
                        scrollListener.resetState();
                        load();
                        // Notifying right away shows the emptied list while the first page loads;
                        // otherwise the adapter would still count the cleared rows.
                        adapter.notifyDataSetChanged();
                    }
                }
        );

        // The request started above may already have ended with nothing loaded; now that the
        // adapter exists, the empty notice is shown for that case.
        if (singleton.get(url).loading != null) {
            if ((singleton.get(url).loading.isDone() || singleton.get(url).loading.isCancelled())) {
                if (singleton.get(url).posts.size() == 0 && adapter != null) {
                    adapter.noQuizVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() != null) {
                // expand appBar header if no posts found
                AppBarLayout appBar = getActivity().findViewById(R.id.appBar);
                if (appBar != null && singleton.get(url) != null && singleton.get(url).posts.size() == 0) {
                    appBar.setExpanded(true, true);
                }
            }
        }
    }

    // handle coming back from PostActivity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 400 is the request code passed to startActivityForResult in onItemClick.
        if (requestCode == 400) {
            if(resultCode == Activity.RESULT_OK){
                if (data != null) {
                    // A missing pager_position defaults to 0, which skips the scroll below.
                    int pager_position = data.getIntExtra("pager_position", 0);
                    int pager_paged = data.getIntExtra("pager_page", 0);

                    // A different page number causes the list to be redrawn and that page number
                    // to be kept.
                    if (pager_paged != paged) {
                        adapter.notifyDataSetChanged();
                        paged = pager_paged;
                    }

                    if (pager_position > 0) {
                        if (recyclerView != null) {
                            // The post index is widened by an offset before scrolling. For
                            // example, pager_position 15 gives floor(16 / 8.0) = 2 and scrolls to
                            // row 17, while indexes 0 to 6 add nothing.
                            int offset = (int) Math.floor((pager_position+1) / 8.0);
                            recyclerView.smoothScrollToPosition(pager_position+offset);
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        long currentClickTime = System.currentTimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;

        // preventing double, using threshold of 1000 ms
        if (elapsedTime < CLICK_TIME_INTERVAL) {
            return;
        }
        // Only an accepted tap moves mLastClickTime, so a quick burst of taps opens a single post.
        mLastClickTime = currentClickTime;

        Intent intent = new Intent(getContext(), PostActivity.class);
        // position is already a post index, because the adapter removes header rows; url is the
        // Singleton key of this list.
        intent.putExtra("post", position);
        intent.putExtra("url", url);

        // The status bar background becomes a shared element named statusBar when the window has
        // one; otherwise the pair array is empty.
        List<Pair<View, String>> pairs = new ArrayList<>();
        View statusBar = getActivity().getWindow().getDecorView().findViewById(android.R.id.statusBarBackground);
        View appBar = getActivity().findViewById(R.id.appBar);
        if (statusBar != null) {
            pairs.add(Pair.create(statusBar, "statusBar"));
        }

        startActivityForResult(intent, 400, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs.toArray(new Pair[pairs.size()])).toBundle());
    }

    /**
     * Takes a Unix time in seconds (multiplied by 1000 for Calendar) and returns a day-month label
     * such as 05-03 in the device time zone, with no year.
     */
    private String getDate(long timestamp) {
        Calendar now = Calendar.getInstance(Locale.ENGLISH);
        now.setTimeInMillis(timestamp * 1000);
        return DateFormat.format("dd-MM", now).toString();
    }

    /**
     * Runs the local history query off the main thread, then, back on the main thread, starts the
     * post request for those ids and attaches the shared callback. The class is static and holds
     * the activity only through a WeakReference, so the task does not keep a destroyed activity
     * alive.
     */
    private static class GetHistoryAsync extends AsyncTask<Void, Void, String> {
        HistoryDao historyDao;
        /**
         * Row offset into the local history. load() passes (paged - 1) * 20, matching per_page=20
         * below; for example, page 3 reads from row 40.
         */
        int offset;
        DataObject dataObject;
        FutureCallback<Response<List<Post2>>> callback;
        WeakReference<Activity> weakActivity;

        GetHistoryAsync(HistoryDao historyDao, int offset, DataObject dataObject, FutureCallback<Response<List<Post2>>> callback, Activity activity) {
            this.historyDao = historyDao;
            this.offset = offset;
            this.dataObject = dataObject;
            this.callback = callback;
            this.weakActivity = new WeakReference<Activity>(activity);
        }

        @Override
        protected String doInBackground(Void... voids) {
            List<HistoryEntry> history = historyDao.getHistory(offset);

            List<Integer> ids = new ArrayList<>();
            for (HistoryEntry entry : history) {
                ids.add(entry.post_id);
            }

            // orderby=include returns the posts in the order of the ids, which keeps them lined up
            // with the history rows that callback pairs them with by index.
            String url = "https://quizapp.example/wp-json/wp/v2/posts?orderby=include&per_page=20&include=";
            // With no ids left, include=0 matches no post, so the page comes back empty.
            url += ids.isEmpty() ? "0" : StringUtil.joinIntoString(ids);
            url += "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count";

            return url;
        }

        @Override
        protected void onPostExecute(String urltoload) {
            Activity activity = weakActivity.get();
            if (activity != null) {
                // Replaces the pending SimpleFuture stored by load(), so load()'s in-flight check
                // now follows the real request. If no activity remains, no request is made.
                dataObject.loading = Ion.with(activity).load(urltoload).as(new TypeToken<List<Post2>>(){}).withResponse();
                dataObject.loading.setCallback(callback);
            }
        }
    }


    /**
     * Requests the next page into the DataObject. A call made while the loading future is neither
     * done nor cancelled does nothing, so the scroll listener, refresh and onCreateView can each
     * call it freely.
     */
    private void load() {
        if (singleton.get(url).loading == null || (singleton.get(url).loading.isDone() || singleton.get(url).loading.isCancelled())) {
            // A detached fragment has no context for preferences or Ion, so nothing starts.
            if (getContext() == null) {
                return;
            }

            // Once an empty page has been seen past the first, only the empty notice is updated; a
            // refresh clears alldone so loading can start again.
            if (alldone && singleton.get(url).paged > 1) {
                if (singleton.get(url).posts.isEmpty()) {
                    if (adapter != null) {
                        adapter.noQuizVisibility(View.VISIBLE);
                    }
                }
                return;
            }

            SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            String auth_token = sharedPref.getString("auth_token", null);

            // logged in users: history with seen_at timestamps comes from the API
            if (auth_token != null) {
                // This local url is the request address, while this.url remains the Singleton key.
                String url = "";
                // Later pages pass page= from the DataObject and move the spinner to the bottom
                // under the list; the first page, with no posts yet, omits page.
                if (singleton.get(this.url).posts.size() > 0) {
                    url = "https://quizapp.example/wp-json/sq/v1/history/get?page=" + singleton.get(this.url).paged + "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count,seen_at";
                    ((RelativeLayout.LayoutParams) spinner.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    url = "https://quizapp.example/wp-json/sq/v1/history/get?e&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count,seen_at";
                }

                // Storing the future before any response arrives is what keeps a second load() out
                // until this request ends.
                singleton.get(this.url).loading = Ion.with(getContext())
                        .load(url)
                        .setHeader("Authorization", "Bearer " + auth_token)
                        .as(new TypeToken<List<Post2>>(){})
                        .withResponse();

                singleton.get(this.url).loading.setCallback(callback);
            } else {
                // non logged in users: post ids are read from the local history database. Until
                // GetHistoryAsync starts the request, a pending future keeps a second load() out.
                singleton.get(this.url).loading = new SimpleFuture<>();
                // The DataObject is passed in so the task can store the real request in it.
                new GetHistoryAsync(((MyApp)getActivity().getApplication()).getDb().historyDao(), (singleton.get(this.url).paged - 1) * 20, singleton.get(this.url), callback, getActivity()).execute();
            }

            // Shown on either path; callback hides it, and the refresh indicator, whatever the
            // outcome.
            spinner.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.noQuizVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by both load paths, and run when a page request ends: e is set on failure, result
     * otherwise.
     */
    private FutureCallback<Response<List<Post2>>> callback = new FutureCallback<Response<List<Post2>>>() {
        @Override
        public void onCompleted(Exception e, Response<List<Post2>> result) {
            // A detached fragment ignores the result, since every step below needs a context.
            if (getContext() == null) {
                return;
            }

            if (e == null) {
                if (result.getHeaders().code() == 200) {
                    SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                    String auth_token = sharedPref.getString("auth_token", null);
                    // A non-empty page is appended; an empty one marks the end of the history.
                    if (result.getResult() != null && result.getResult().size() > 0) {
                        // non logged in users: seen at timestamps are taken from the local history
                        if (auth_token == null) {
                            // Reads the same 20-row slice that GetHistoryAsync used, since paged
                            // has not advanced yet, and gives post i the timestamp of entry i.
                            // Posts beyond the history rows are left as parsed.
                            List<HistoryEntry> history = ((MyApp)getActivity().getApplication()).getDb().historyDao().getHistory((singleton.get(url).paged - 1) * 20);

                            if (history != null && history.size() > 0) {
                                for (int i=0; i<result.getResult().size(); i++) {
                                    if (i < history.size()) {
                                        result.getResult().get(i).setSeenAt(history.get(i).timestamp);
                                    }
                                }
                            }
                        }

                        singleton.get(url).posts.addAll(result.getResult());
                    } else {
                        alldone = true;
                    }

                    // The counter advances even for an empty page, which lets load()'s paged > 1
                    // check take effect; for example, an empty first page leaves paged at 2.
                    singleton.get(url).paged += 1;
                    paged = singleton.get(url).paged;

                    if (singleton.get(url).posts.size() == 0) {
                        if (adapter != null) {
                            adapter.noQuizVisibility(View.VISIBLE);
                        }
                        // expand appBar header if no posts found
                        if (getActivity() != null) {
                            AppBarLayout appBar = getActivity().findViewById(R.id.appBar);
                            if (appBar != null && singleton.get(url) != null && singleton.get(url).posts.size() == 0) {
                                appBar.setExpanded(true, true);
                            }
                        }
                    } else {
                        if (adapter != null) {
                            adapter.noQuizVisibility(View.GONE);
                        }
                    }

                    spinner.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);

                    // Headers are rebuilt over the whole list, not just the new page, because a
                    // new page can continue the last day of the previous one.
                    headers.clear();
                    // a date header is inserted wherever the seen at day changes
                    if (singleton.get(url) != null) {
                        for (int i = 0; i < singleton.get(url).posts.size(); i++) {
                            // Posts with no seen at time get no header and do not change the day
                            // being compared.
                            if (singleton.get(url).posts.get(i).getSeenAt() != 0) {
                                String human_date = getDate(singleton.get(url).posts.get(i).getSeenAt());
                                if (headers.size() > 0) {
                                    // valueAt(size - 1) is the latest header placed, since keys
                                    // only grow as i grows.
                                    if (!headers.valueAt(headers.size() - 1).equals(human_date)) {
                                        // Post i sits after every header already placed, so its
                                        // header key is headers.size() + i. For example, posts 0-2
                                        // seen 05-03 and posts 3-4 seen 04-03 give keys 0 and 4,
                                        // so the rows are a header, 3 posts, a header, 2 posts,
                                        // then the footer.
                                        headers.put(headers.size() + i, human_date);
                                    }
                                } else {
                                    headers.put(i, human_date);
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A non-200 reply stops both loading indicators; alldone is set only when
                    // nothing has loaded, so a failed later page can be retried by scrolling.
                    spinner.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (singleton.get(url).posts.size() == 0) {
                        alldone = true;
                        if (adapter != null) {
                            adapter.noQuizVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // An exception is handled the same way as a non-200 reply.
                spinner.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                if (singleton.get(url).posts.size() == 0) {
                    alldone = true;
                    if (adapter != null) {
                        adapter.noQuizVisibility(View.VISIBLE);
                    }
                }

                //Handle error
                if (e.getMessage() != null && e.getMessage().length() > 0) {
                    Toast.makeText(getContext().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the history settings screen through the navigation inherited from BaseFragment;
        // other items return false so they are left to other handlers.
        if (item.getItemId() == R.id.settings_btn) {
            mFragmentNavigation.pushFragment(HistorySettingsFragment.newInstance("Ustawienia historii"));
            return true;
        }
        return false;
    }


    /**
     * singleton is assigned only in onCreateView, hence the null checks for a fragment destroyed
     * before its view was created.
     */
    @Override
    public void onDestroy() {
        // cancel the pending request
        if (singleton != null && singleton.get(url) != null && singleton.get(url).loading != null) {
            singleton.get(url).loading.cancel();
        }
        super.onDestroy();
    }
}
