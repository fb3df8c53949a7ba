/*
 * Shows a grid of quiz posts for one category query and opens PostActivity when a post is tapped.
 * The adapter lives in a retained PostsDataFragment tagged "faceposts", so it outlives view
 * recreation. onCreateView either creates that data fragment, starts the first-page load and
 * builds a PostsAAdapter that fetches later pages itself, or reuses the adapter already stored
 * there. The first page comes from load here, without a page parameter, so the adapter starts
 * paging at 2. Pull-to-refresh replaces the data fragment and adapter and loads from the first
 * page again.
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

public class FacequizFragment extends Fragment {

    private AutoGridView listView;

    private FragmentManager fm;

    private ProgressBar spinner;

    WeakHashMap<ImageView, String> urls = new WeakHashMap<ImageView, String>();

    private PostsDataFragment frag;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Adapter currently shown; the load callback appends to whichever adapter this field holds
     * when the request completes.
     */
    PostsAAdapter posts;

    /**
     * Pending first-page request; load starts a new one only when this is null, done or cancelled,
     * so calls made while one is in flight are ignored.
     */
    Future<Response> loading;

    int paged = 1;

    public FacequizFragment() {
        // Required empty public constructor
    }

    /**
     * Neither parameter is read and the arguments bundle stays empty.
     */
    public static FacequizFragment newInstance(String param1, String param2) {
        FacequizFragment fragment = new FacequizFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_grid, container, false);
        spinner = view.findViewById(R.id.progressBar);
        fm = getFragmentManager();

        // The data fragment is retained across view recreation, so finding it means the adapter
        // and its posts are already loaded.
        frag = (PostsDataFragment) fm.findFragmentByTag("faceposts");

        if (frag == null) {
            frag = new PostsDataFragment();
            fm.beginTransaction().add(frag, "faceposts").commit();
            // The request starts before posts is assigned below; the callback reads posts only
            // when the response arrives.
            load(getActivity());
            posts = new PostsAAdapter(getActivity(), 0, inflater, spinner, "http://quizzes.example/api/get_posts?cat=-3,-46,-28,5959", frag);
            frag.setPosts(posts);
        } else {
            posts = frag.getPosts();
        }

        listView = view.findViewById(R.id.list);

        listView.setAdapter(frag.getPosts());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter goes into PostsPagerFragment's static slot because the Intent
                // carries only the position and the tag.
                PostsPagerFragment.setPosts(frag.getPosts());
                Intent intent = new Intent(view.getContext(), PostActivity.class);
                intent.putExtra("post", position );
                intent.putExtra("fragment", "faceposts");
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh drops the reference to the old data fragment and adapter, adds a new
                // data fragment under the same tag and shows a new adapter that the first-page
                // load fills.
                frag = new PostsDataFragment();
                fm.beginTransaction().add(frag, "faceposts").commit();
                load(getActivity());
                posts = new PostsAAdapter(getActivity(), 0, inflater, spinner, "http://quizzes.example/api/get_posts?cat=-3,-46,-28,5959", frag);
                frag.setPosts(posts);
                listView.setAdapter(frag.getPosts());
            }
        });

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
            String url = "http://quizzes.example/api/get_posts?cat=-3,-46,-28,5959";
            spinner.setVisibility(View.VISIBLE);
            // Ion parses the JSON body into Response with Gson, and the TypeToken supplies the
            // target type.
            loading = Ion.with(context).load(url).as(new TypeToken<Response>() {
            });
            loading.setCallback(new FutureCallback<Response>() {
                @Override
                public void onCompleted(Exception e, Response result) {
                    // Results are appended, not replaced. A failed load also ends the spinner and the
                    // pull-to-refresh indicator, so the user can pull again.
                    if (e == null && result.getStatus().equals("ok")) {
                        posts.addAll(result.getPosts());
                        spinner.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        spinner.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The fragment may be detached when the callback arrives, so the toast is
                        // shown only while an activity is attached.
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
