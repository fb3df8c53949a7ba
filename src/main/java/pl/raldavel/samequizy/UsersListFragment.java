/*
 * Shows a paged list of users fetched as JSON from the URL passed to newInstance, adding each page
 * to the end of a list that the adapter reads directly. newInstance stores the URL and title as
 * arguments, and onCreate reads them back. onCreateView sets up the RecyclerView, the
 * endless-scroll listener and the toolbar, then starts the first load if the list is empty;
 * setUserVisibleHint can also start that load. loadUsers shares the page counter, the in-flight
 * request and the alldone flag with its callback, so at most one request runs and loading stops
 * after an empty page. A tapped row opens that user in a new activity or as a pushed fragment,
 * depending on the host activity.
 */
package pl.raldavel.samequizy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class UsersListFragment extends BaseFragment implements UsersRecyclerViewAdapter.ItemClickListener {

    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    /**
     * The same list instance is handed to the adapter, so the addAll in loadUsers followed by
     * notifyDataSetChanged is what updates the rows.
     */
    private List<FavUser> users;

    private String url;
    private String title;
    /**
     * Next page number to request; it starts at 1 and grows by one after each non-empty response,
     * so after two loaded pages the next request ends with "&page=3".
     */
    private int page = 1;
    /**
     * Set once a page comes back null or empty; after that loadUsers returns at once and no more
     * requests are made.
     */
    private boolean alldone = false;
    /**
     * Holds the latest request so loadUsers can skip starting another while this one is still
     * running.
     */
    private Future<Response<List<FavUser>>> loadingUsers;
    private UsersRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView nousers;
    private ProgressBar spinner;

    public UsersListFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments go in a Bundle rather than fields, because the framework restores a fragment's
     * arguments when it recreates the fragment.
     */
    public static UsersListFragment newInstance(String url, String title) {
        UsersListFragment fragment = new UsersListFragment();

        Bundle bundle = new Bundle();
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_TITLE, title);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            title = getArguments().getString(ARG_TITLE);
        }

        // The list is created only when it is absent, so a second onCreate on the same instance
        // keeps the users already loaded.
        if (users == null) {
            users = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users_list, container, false);

        if (getActivity() != null) {
            Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
            if (mTracker != null) {
                // The screen name is a fixed prefix plus the title, so each list title is reported
                // as a separate screen.
                mTracker.setScreenName("UserListFragment" + title);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            // change toolbar
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }

        recyclerView = view.findViewById(R.id.usersRecyclerView);
        spinner = view.findViewById(R.id.progressBar);
        nousers = view.findViewById(R.id.nousers);

        // The empty-state text is chosen by an exact match on the title; any other title keeps the
        // text from the layout.
        if (title.equals("Obserwujących")) {
            nousers.setText(getString(R.string.no_followers));
        } else if (title.equals("Obserwuje")) {
            nousers.setText(getString(R.string.no_follows));
        }

        // set a LinearLayoutManager to handle Android RecyclerView behavior
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The page argument is ignored; the fragment's own page field decides which page loadUsers
        // requests.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadUsers();
            }
        };
        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adapter = new UsersRecyclerViewAdapter(getContext(), users);
        adapter.setClickListener(UsersListFragment.this);
        recyclerView.setAdapter(adapter);

        if (getActivity() != null) {
            TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
            if (tabLayout != null) {
                // have tabs added to view
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
                // With tabs present, the toolbar scrolls out of view and comes back on any upward
                // scroll; the else branch uses flag 0 to pin it.
                layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

                // The first load starts here in both branches, but only when an activity is
                // attached.
                if (users.isEmpty() && adapter != null) {
                    loadUsers();
                }
            } else {
                // have no tabs
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
                layoutParams.setScrollFlags(0);

                if (users.isEmpty() && adapter != null) {
                    loadUsers();
                }
            }
        }

        // A recreated view starts with the message hidden, so the empty state is set again when
        // all pages were already fetched and none held users.
        if (alldone && users.isEmpty()) {
            nousers.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A non-null adapter means onCreateView has run and the views exist, so a tab that
            // becomes visible can load its first page.
            if (adapter != null && users.isEmpty()) {
                loadUsers();
            }
        }
    }

    private void loadUsers() {
        // Returns while a request is still running, so fast scrolling does not send the same page
        // twice.
        if (loadingUsers != null
                && !loadingUsers.isDone()
                && !loadingUsers.isCancelled()) return;
        if (getContext() == null) return;

        if (alldone) return;

        spinner.setVisibility(View.VISIBLE);

        // The page number is added with "&", so the URL must already contain a query string, for
        // example "...?x=1" becomes "...?x=1&page=1".
        loadingUsers = Ion.with(getContext())
                .load(url + "&page=" + page)
                .as(new TypeToken<List<FavUser>>(){})
                .withResponse();

        loadingUsers.setCallback(new FutureCallback<Response<List<FavUser>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<FavUser>> result) {
                // Success needs both no exception and HTTP 200; any other outcome goes to the
                // error toast.
                if (e == null && result.getHeaders().code() == 200) {
                    spinner.setVisibility(View.GONE);
                    if (result.getResult() == null || result.getResult().isEmpty()) {
                        alldone = true;
                        if(users.isEmpty()) {
                            nousers.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // page is increased only on a non-empty page, so a failed or empty
                        // response never skips a page number.
                        page++;
                        users.addAll(result.getResult());
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // After a failure, page and alldone stay unchanged, so the next scroll or
                    // visibility change asks for the same page again.
                    if (getActivity() == null) return;

                    spinner.setVisibility(View.GONE);
                    Toast.makeText(getActivity().getApplicationContext(), "Nie udało się załadować użytkowników", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(View view, final int position) {
        // From search results the user opens in a new FragNavActivity with id, name and type
        // extras; in other hosts a tabs fragment is pushed on the current navigation stack, with
        // the id converted to int.
        if (getActivity() instanceof SearchResultsActivity) {
            Intent intent = new Intent(getContext(), FragNavActivity.class);
            intent.putExtra("user_id", users.get(position).getId());
            intent.putExtra("username", users.get(position).getNickname());
            intent.putExtra("type", "author");

            startActivity(intent);
        } else {
            mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(users.get(position).getId().intValue(), users.get(position).getNickname()));
        }
    }

}
