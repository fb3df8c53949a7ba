/*
 * Shows achievements in a RecyclerView in one of two modes chosen by the arguments. Grid mode has
 * five columns and downloads the achievements of one user id itself. List mode has one column and
 * only shows what a parent passes in through setAchives. In grid mode the download starts lazily,
 * once the view exists and the fragment is visible, and it stops repeating after the first
 * successful response; a request still in flight blocks duplicates. Tapping an item shows its
 * description in a tooltip, and the options menu can show a link to the tabbed view.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.List;

public class AchivementsFragment extends BaseFragment implements AchivesRecyclerViewAdapter.ItemClickListener {

    private static final String ARG_USERID = "user_id";
    private static final String ARG_ISLIST = "list";

    /**
     * Stays 0 in list mode, because newInstance(boolean) stores no user id and getInt then returns
     * its default of 0.
     */
    private int userId;
    /**
     * Decides the layout manager, whether loadAchives ever runs and whether this fragment adds
     * options-menu items.
     */
    private boolean list = false;

    private RecyclerView recyclerView;

    private AchivesRecyclerViewAdapter adapter;
    /**
     * Items are only appended here, by setAchives and by a successful download; showTooltip
     * indexes into this list with the clicked adapter position.
     */
    private List<Achive> achives = new ArrayList<>();
    SimpleTooltip simpleTooltip;
    private ProgressBar spinner;
    private TextView nodataalert;

    /**
     * Per-user endpoint prefix; loadAchives appends the user id and "/achives", so user 42 gives
     * this prefix followed by "42/achives".
     */
    private String url = "https://api.example/wp-json/sq/v1/users/";

    /**
     * Together with isStarted this gates the lazy load: whichever of onCreateView or
     * setUserVisibleHint finds both flags true starts it.
     */
    private boolean isVisible = false;
    private boolean isStarted = false;
    /**
     * Set after any 200 response, even an empty one, so later visibility changes do not fetch
     * again; a failed request leaves it false so the next time the page becomes visible it
     * retries.
     */
    private boolean alldone = false;
    /**
     * The pending request; loadAchives returns early while it is neither done nor cancelled, so
     * overlapping calls start only one download.
     */
    private Future<Response<List<Achive>>> loadingAchives;

    public AchivementsFragment() {
        // Required empty public constructor
    }

    public static AchivementsFragment newInstance(int userId) {
        AchivementsFragment fragment = new AchivementsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USERID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    public static AchivementsFragment newInstance(boolean list) {
        AchivementsFragment fragment = new AchivementsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ISLIST, list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_USERID);
            list = getArguments().getBoolean(ARG_ISLIST, false);
        }
        // Only grid mode declares menu items, so the list tabs add nothing to the toolbar.
        if(!list) setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_achivements, container, false);

        // Set before the visibility check below, so a later setUserVisibleHint(true) can also
        // start the load.
        isStarted = true;

        recyclerView = v.findViewById(R.id.achives);
        spinner = v.findViewById(R.id.progressBar);
        nodataalert = v.findViewById(R.id.nodataalert);

        RecyclerView.LayoutManager mLayoutManager;

        if(list) {
            mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), 5);
            recyclerView.setLayoutManager(mLayoutManager);
        }

        adapter = new AchivesRecyclerViewAdapter(getContext(), achives, list);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        // Covers the case where the fragment was made visible before its view existed.
        if (isVisible && !list) {
            loadAchives(getContext());
        }

        return v;
    }

    /**
     * Appends instead of replacing, so calling it twice doubles the items; if the view is not
     * built yet the adapter is null and the items wait in the list.
     */
    public void setAchives(List<Achive> achives) {
        this.achives.addAll(achives);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        isVisible = isVisibleToUser;

        if (isVisibleToUser && isStarted && !list) {
            loadAchives(getContext());
        }

        // Any visibility change closes an open tooltip, whether the page is being shown or hidden.
        if (simpleTooltip != null && simpleTooltip.isShowing()) simpleTooltip.dismiss();
    }

    @Override
    public void showTooltip(View v, int position) {
        if (getContext() != null) {
            // Closing the previous tooltip first keeps at most one on screen.
            if (simpleTooltip != null && simpleTooltip.isShowing()) simpleTooltip.dismiss();
            simpleTooltip = new SimpleTooltip.Builder(getContext())
                    .anchorView(v)
                    .text(this.achives.get(position).getDesc())
                    .gravity(Gravity.BOTTOM)
                    .padding((float) Utils.convertDpToPixel(getContext(), 5))
                    .margin(0f)
                    .animated(false)
                    .transparentOverlay(true)
                    .contentView(R.layout.tooltip_view, R.id.tooltip_text)
                    .build();
            simpleTooltip.show();
        }
    }

    @Override
    public void onPause() {
        if (simpleTooltip != null && simpleTooltip.isShowing()) simpleTooltip.dismiss();
        super.onPause();
    }

    private void loadAchives(Context context) {
        if (loadingAchives != null && !loadingAchives.isDone() && !loadingAchives.isCancelled()) return;

        if(alldone || context == null) {
            return;
        }

        spinner.setVisibility(View.VISIBLE);

        loadingAchives = Ion.with(context)
                .load(this.url + this.userId + "/achives")
                .as(new TypeToken<List<Achive>>(){})
                .withResponse();

        loadingAchives
                .setCallback(new FutureCallback<Response<List<Achive>>>() {
                    @Override
                    public void onCompleted(Exception e, Response<List<Achive>> result) {
                        // A transport error or any non-200 status hides the spinner and shows a
                        // failure toast; alldone stays false so a retry is possible.
                        if (e != null || result.getHeaders().code() != 200) {
                            spinner.setVisibility(View.GONE);
                            if(getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), "Nie udało się załadować osiągnięć. Spróbuj ponownie za chwilę.", Toast.LENGTH_SHORT).show();
                        } else {
                            spinner.setVisibility(View.GONE);

                            // A null or empty body still marks loading as done but reveals the
                            // no-data notice instead of filling the grid.
                            if(result.getResult() != null && !result.getResult().isEmpty()) {
                                achives.addAll(result.getResult());
                                adapter.notifyDataSetChanged();
                                alldone = true;
                            } else {
                                alldone = true;
                                nodataalert.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SharedPreferences preferences = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        int currentUserId = 0;
        User user = null;
        // Logged-in user data is stored as Gson JSON under "userData"; with nothing stored, user
        // stays null and the menu is left unchanged.
        String json = preferences.getString("userData", null);

        if (json != null) {
            user = gson.fromJson(json, User.class);
            currentUserId = user.getId();
        }
        // The show_all item is made visible only when the stored user's id equals the id this
        // fragment shows.
        if(user != null && currentUserId == this.userId) {
            if(menu.findItem(R.id.show_all) != null) menu.findItem(R.id.show_all).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_all) {
            mFragmentNavigation.pushFragment(AchivementsTabsFragment.newInstance());
            return true;
        }
        // Returning false for other items lets other handlers process them.
        return false;
    }

}
