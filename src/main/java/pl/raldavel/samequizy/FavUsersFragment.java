/*
 * Shows the favourite users of the user whose id was passed in, as a five-column avatar grid. The
 * list is fetched only when both the view exists (isStarted) and the page is visible
 * (setUserVisibleHint), whichever comes second. One successful or empty fetch sets alldone, so
 * later visibility changes reuse the list until pull-to-refresh clears it. When the signed-in user
 * views their own list, the options menu offers hide or show. Either choice posts with the stored
 * bearer token and writes the new flag into the stored user JSON. On a 403 response the token is
 * revoked and the stored credentials are cleared.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class FavUsersFragment extends BaseFragment implements FavUsersRecyclerViewAdapter.ItemClickListener {
    private static final String ARG_USERID = "user_id";
    /**
     * Base path; the request URL appends userId and "/fav_users", e.g. user 42 gives
     * ".../users/42/fav_users".
     */
    private String url = "https://portal.example/wp-json/sq/v1/users/";
    /**
     * The adapter holds this same list object, so the adapter only needs a notify call after any
     * add or clear here.
     */
    private List<FavUser> favUsers;

    private ProgressBar spinner;
    private TextView nodataalert;
    private int userId;
    private FavUsersRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private boolean isVisible = false;
    private boolean isStarted = false;
    /**
     * True once a response has been handled, including an empty one; it blocks further fetches
     * until onRefresh resets it.
     */
    private boolean alldone = false;
    /**
     * Kept so that a new load is skipped while this one is still running.
     */
    private Future<Response<List<FavUser>>> loadingFavUser;
    private Future<Response<JsonObject>> editingFavs;
    /**
     * Saved in onCreateOptionsMenu because the editFavs callback toggles the hide and show items
     * after the request returns.
     */
    private Menu menu;
    SwipeRefreshLayout mSwipeRefreshLayout;

    public FavUsersFragment() {
        // Required empty public constructor
    }

    public static FavUsersFragment newInstance(int user_id) {
        FavUsersFragment fragment = new FavUsersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USERID, user_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_USERID);
        }
        // The list is created only once per fragment instance, so a recreated view rebinds the
        // already loaded users.
        if (favUsers==null) {
            favUsers = new ArrayList<FavUser>();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fav_users, container, false);

        // If the page became visible before the view existed, setUserVisibleHint could not load;
        // the isVisible check below starts the load here instead.
        isStarted = true;
        recyclerView = view.findViewById(R.id.fav_users);
        spinner = view.findViewById(R.id.progressBar);
        nodataalert = view.findViewById(R.id.nodataalert);

        // Five avatars per row.
        GridLayoutManager glm = new GridLayoutManager(getContext(), 5);
        recyclerView.setLayoutManager(glm);

        adapter = new FavUsersRecyclerViewAdapter(getContext(), favUsers);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        if (isVisible == true){
            loadFavUsers();
        }


        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Resets alldone and empties the grid at once, so loadFavUsers fetches
                        // again instead of returning early.
                        alldone = false;
                        favUsers.clear();
                        adapter.notifyDataSetChanged();
                        loadFavUsers();
                    }
                }
        );

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (isVisibleToUser == true && isStarted ==true) {
            loadFavUsers();
        }
    }


    private void loadFavUsers() {
        // A detached fragment has no context for Ion or the views, so nothing is requested.
        if (getContext() == null)
            return;
        if (loadingFavUser != null && !loadingFavUser.isDone() && !loadingFavUser.isCancelled()){
            return;
        }
        // With data already loaded there is no request; the empty-state text is shown only if the
        // earlier fetch returned nothing.
        if (alldone) {
            if (favUsers.isEmpty()) {
                nodataalert.setVisibility(View.VISIBLE);
            }
            return;
        }

        spinner.setVisibility(View.VISIBLE);

        loadingFavUser =  com.koushikdutta.ion.Ion.with(getContext())
                .load(url+userId+"/fav_users")
                .as(new TypeToken<List<FavUser>>(){})
                .withResponse();


        loadingFavUser.setCallback(new FutureCallback<Response<List<FavUser>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<FavUser>> result) {
                // handle error
                if (e != null || result.getHeaders().code() != 200) {
                    // On failure alldone stays false, so the next visibility change or refresh
                    // retries the fetch.
                    mSwipeRefreshLayout.setRefreshing(false);
                    spinner.setVisibility(View.GONE);
                    Toast.makeText(MyApp.getAppContext(), "Nie udało się załadować użytkowników. Spróbuj ponownie za chwilę.", Toast.LENGTH_SHORT).show();
                    return;
                }

                mSwipeRefreshLayout.setRefreshing(false);
                spinner.setVisibility(View.GONE);

                // New users are appended to the list; because onRefresh clears it first, a refresh
                // replaces the old entries.
                if (result.getResult() != null && !result.getResult().isEmpty()) {
                    nodataalert.setVisibility(View.GONE);
                    favUsers.addAll(result.getResult());
                    adapter.notifyDataSetChanged();
                    alldone = true;
                } else {
                    alldone = true;
                    nodataalert.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the same list the adapter displays, so it maps directly to the
        // tapped FavUser.
        mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(favUsers.get(position).getId(), favUsers.get(position).getNickname()));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        // Runs only when the menu contains the show item. It reads the stored user JSON, and the
        // local userId stays 0 when nothing is stored.
        if (menu.findItem(R.id.show) != null) {
            SharedPreferences sharedPref = getContext().getSharedPreferences(
                    "sameQuizy", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            User user = null;
            int userId = 0;
            String json = sharedPref.getString("userData", null);
            if (json != null) {
                user = gson.fromJson(json, User.class);
                userId = user.getId();
            }

            // The toggle is only adjusted for the signed-in user's own list. Stored hidefavusers
            // true shows "show" and hides "hide", and false does the reverse.
            if (user != null && userId == this.userId) {


                if (user.getMeta().getHidefavusers()) {
                    menu.findItem(R.id.hide).setVisible(false);
                    menu.findItem(R.id.show).setVisible(true);
                } else {
                    menu.findItem(R.id.hide).setVisible(true);
                    menu.findItem(R.id.show).setVisible(false);
                }
            }

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void editFavs(final String action) {
        // Ignores a second toggle while one request is still running.
        if (editingFavs != null && !editingFavs.isDone() && !editingFavs.isCancelled()){
            return;
        }
        final SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        // Without a stored token nothing is sent and the menu stays as it is.
        final String token = sharedPref.getString("auth_token", null);
        if (token != null) {
            // The request carries only the token; action decides the local state only after the
            // server answers 200.
            editingFavs =  com.koushikdutta.ion.Ion.with(getContext())
                    .load("POST", "https://portal.example/wp-json/sq/v1/users/hidefavusers/")
                    .setHeader("Authorization", "Bearer " + token)
                    .asJsonObject()
                    .withResponse();

            editingFavs.setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {

                            // handle error
                            if (e != null) {
                                // A network exception leaves the menu and the stored user
                                // unchanged.
                                return;
                            }

                            // handle success
                            if (result.getHeaders().code() == 200) {

                                User user = null;
                                String json = sharedPref.getString("userData", null);
                                if (json != null) {
                                    Gson gson = new Gson();
                                    user = gson.fromJson(json, User.class);
                                } else
                                    return;
                                if (user.getId() != null) {

                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    // "hide" sets the flag to true; any other action string, such
                                    // as "show", sets it to false.
                                    switch (action){
                                        case "hide":
                                            user.getMeta().setHidefavusers(true);
                                            menu.findItem(R.id.hide).setVisible(false);
                                            menu.findItem(R.id.show).setVisible(true);
                                            if (getActivity() != null)
                                                TSnackbar.make(getActivity().findViewById(R.id.content_frame), "Zakładka Ulubieni jest prywatna.", TSnackbar.LENGTH_SHORT).setMaxWidth(3000).show();
                                            break;
                                        default:
                                            user.getMeta().setHidefavusers(false);
                                            menu.findItem(R.id.hide).setVisible(true);
                                            menu.findItem(R.id.show).setVisible(false);
                                            if (getActivity() != null)
                                            TSnackbar.make(getActivity().findViewById(R.id.content_frame), "Zakładka Ulubieni jest publiczna.", TSnackbar.LENGTH_SHORT).setMaxWidth(3000).show();
                                            break;
                                    }
                                    Gson gson = new Gson();
                                    String ujson = gson.toJson(user);
                                    // Persisting before invalidateOptionsMenu matters, because the
                                    // rebuild in onCreateOptionsMenu reads the flag back from this
                                    // stored JSON.
                                    editor.putString("userData", ujson).apply();
                                    if (getActivity() != null)
                                        getActivity().invalidateOptionsMenu();



                                }


                            } else if (result.getHeaders().code() == 403) {

                                SharedPreferences.Editor editor = sharedPref.edit();
                                String deviceId = sharedPref.getString("deviceId", null);

                                // The revoke call sends the token and the stored deviceId, and its
                                // result is ignored.
                                if (getContext() != null)
                                    com.koushikdutta.ion.Ion.with(getContext())
                                            .load("POST", "https://portal.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                            .setHeader("Authorization", "Bearer " + token)
                                            .setBodyParameter("deviceId", deviceId)
                                            .as(new TypeToken<AuthResponse>() {
                                            })
                                            .setCallback(new FutureCallback<AuthResponse>() {
                                                @Override
                                                public void onCompleted(Exception e, AuthResponse result) {

                                                }
                                            });

                                // Passing null removes the key in SharedPreferences. The local
                                // sign-out does not wait for the revoke call, and later toggles
                                // then stop at the token check.
                                editor.putString("userData", null).apply();
                                editor.putString("auth_token", null).apply();
                                return;
                            }
                        }
                    });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the hide and show items to mark them handled, and false for every other
        // item.
        int id = item.getItemId();
        switch (id) {
            case R.id.hide: {
                editFavs("hide");
                return true;
            }
            case R.id.show: {
                editFavs("show");
                return true;
            }


        }
        return false;
    }

}
