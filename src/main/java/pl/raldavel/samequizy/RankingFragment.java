/*
 * Shows one page of the user ranking, fetched as JSON from the site's ranking endpoint with Ion
 * into a list that the RecyclerView adapter shares by reference. onCreateView builds the list view
 * and starts loadRanking when nothing is loaded yet; the request callback appends the users and
 * notifies the adapter. Tapping a row opens that user's tabs through the fragment navigation.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class RankingFragment extends BaseFragment implements RankingRecyclerViewAdapter.ItemClickListener {

    private RecyclerView recyclerView;
    private RankingRecyclerViewAdapter adapter;
    private ProgressBar spinner;

    private String title;
    /**
     * Ranking page to request and to number rows from; 1 when not given.
     */
    private int page = 1;
    private List<FavUser> rankUsers;
    /**
     * Set when a response is empty or null, after which loadRanking does nothing.
     */
    private boolean alldone = false;
    /**
     * Pending or finished request; used to refuse a second request while one is in flight.
     */
    private Future<Response<List<FavUser>>> loadingRanking;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RankingFragment() {
    }

    public static RankingFragment newInstance(int page) {
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        args.putString("title", "Ranking");
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            page = getArguments().getInt("page", 1);
        }

        // The list is created once per fragment instance, so a view rebuilt from the back stack
        // shows the rows already loaded without a new request.
        if (rankUsers == null)
            rankUsers = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking, container, false);
        recyclerView = view.findViewById(R.id.rankingRecyclerView);
        spinner = view.findViewById(R.id.progressBar);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Adapter and fragment hold the same list object, so appending to rankUsers and notifying
        // is enough to show new rows.
        adapter = new RankingRecyclerViewAdapter(getContext(), rankUsers, page);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
        if (rankUsers.isEmpty()) {
            loadRanking(getContext());
        }

        return view;
    }

    private void loadRanking(Context context) {

        if (loadingRanking != null && (!loadingRanking.isDone() && !loadingRanking.isCancelled())) {
            return;
        }

        // Pages 11 and above are never requested.
        if (alldone || page >= 11)
            return;

        spinner.setVisibility(View.VISIBLE);

        loadingRanking = Ion.with(context)
                .load("https://samequizy.pl/wp-json/sq/v1/ranking/?page=" + page)
                .as(new TypeToken<List<FavUser>>() {
                })
                .withResponse();
        loadingRanking.setCallback(new FutureCallback<Response<List<FavUser>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<FavUser>> result) {
                // On failure the exception message is shown if the fragment is still attached, and
                // alldone stays false so a later call can retry.
                if (e != null) {
                    if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                spinner.setVisibility(View.GONE);
                if (result.getResult() == null || result.getResult().isEmpty()) {
                    alldone = true;
                } else {
                    rankUsers.addAll(result.getResult());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(View view, final int position) {
        // position indexes rankUsers directly, which matches the adapter's rows because both use
        // the same list.
        mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(rankUsers.get(position).getId(), rankUsers.get(position).getNickname()));
    }
}
