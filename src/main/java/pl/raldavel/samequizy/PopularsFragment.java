/*
 * Shows the popular-posts grid and opens PostActivity when a post is tapped. The adapter lives in
 * a retained PostsDataFragment tagged "popposts", so the list survives view recreation. On first
 * creation it starts one load of the popular endpoint and builds a PostsAAdapter for the same URL.
 * The adapter compares its URL with this endpoint and never pages it, so this one request fills
 * the whole list. Pull-to-refresh is disabled, and the swipe layout is kept only so the load
 * callback can reset its indicator.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.WeakHashMap;

public class PopularsFragment extends Fragment {

    private PostsDataFragment frag;


    private ProgressBar spinner;

    WeakHashMap<ImageView, String> urls = new WeakHashMap<ImageView, String>();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Adapter that the load callback appends the popular posts to; it is assigned in onCreateView
     * right after the request starts.
     */
    PostsAAdapter posts;

    /**
     * In-flight request; load skips starting another while this one is pending.
     */
    Future<Response> loading;

    int paged = 1;

    public PopularsFragment() {
        // Required empty public constructor
    }

    public static PopularsFragment newInstance(String param1, String param2) {
        PopularsFragment fragment = new PopularsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_grid, container, false);
        spinner = view.findViewById(R.id.progressBar);
        FragmentManager fm = getFragmentManager();



        // Found only when an earlier view of this fragment already created it; its adapter is then
        // reused without reloading.
        frag = (PostsDataFragment) fm.findFragmentByTag("popposts");

        if (frag == null) {
            frag = new PostsDataFragment();
            fm.beginTransaction().add(frag, "popposts").commit();
            load(getActivity());
            posts = new PostsAAdapter(getActivity(), 0, inflater, spinner, "http://quizzes.example/api/get_popular", frag);
            frag.setPosts(posts);
        } else {
            posts = frag.getPosts();
        }

        AutoGridView listView = view.findViewById(R.id.list);

        listView.setAdapter(frag.getPosts());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the category grid, only the position goes into the Intent, with no
                // fragment tag; the adapter travels through PostsPagerFragment's static slot.
                PostsPagerFragment.setPosts(frag.getPosts());
                Intent intent = new Intent(view.getContext(), PostActivity.class);
                intent.putExtra("post", position );
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Disabled because this fragment sets no refresh listener and the adapter never fetches
        // another page of popular posts.
        mSwipeRefreshLayout.setEnabled(false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void load(final Context context){
        if (loading == null || loading.isDone() || loading.isCancelled()) {
            String url = "http://quizzes.example/api/get_popular";
            spinner.setVisibility(View.VISIBLE);
            loading = Ion.with(context).load(url).as(new TypeToken<Response>() {
            });
            loading.setCallback(new FutureCallback<Response>() {
                @Override
                public void onCompleted(Exception e, Response result) {
                    if (e == null && result.getStatus().equals("ok")) {
                        posts.addAll(result.getPosts());
                        spinner.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        // On failure only the spinner is hidden; the refresh indicator cannot be
                        // active because swiping is disabled.
                        spinner.setVisibility(View.GONE);
                        // The toast needs an attached activity, which may be gone by the time the
                        // request finishes.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Błąd ładowania", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String data);
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView title;
    }
}
