/*
 * Pages through polls one per swipe, loading them ten at a time. The post list is an ArrayAdapter
 * used only as storage. It is shared through PollsDataFragment's static field, and that retained
 * child fragment carries it across recreation. The first creation adds the data fragment and loads
 * page 1. A recreation reuses the stored list and works out the next page number. Building a page
 * near the end of the list triggers the next load; only one request runs at a time.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class PollFragment extends Fragment {

    private ArrayAdapter<Post> posts;
    private PollsDataFragment frag;
    private FragmentActivity myContext;
    private ViewPager mPager;
    private PollPagerAdapter mAdapter;
    private Future<Response> loading;
    /**
     * Pager position saved in getItem and restored when the view is rebuilt.
     */
    private int currentPos = 0;
    /**
     * One-based number of the page the next request asks for.
     */
    private int paged = 1;

    public static PollFragment newInstance() {
        PollFragment fragment = new PollFragment();
        Bundle args = new Bundle();
        args.putString("title", "Co wolisz?");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
        if (mTracker != null) {
            mTracker.setScreenName("PollFragment");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Resource id 0 is never used for views here; the adapter only holds posts.
        posts = new ArrayAdapter<>(getActivity(), 0);
        FragmentManager fm = getChildFragmentManager();
        // After recreation the retained fragment is found again by its "polls" tag.
        frag = (PollsDataFragment) fm.findFragmentByTag("polls");
        myContext = getActivity();
        if (frag == null) {
            frag = new PollsDataFragment();
            fm.beginTransaction().add(frag, "polls").commit();

            // setPosts writes a static field, so it works before the asynchronous commit finishes.
            frag.setPosts(posts);
            load(getActivity());

        } else {
            // With 25 kept posts, paged becomes (25 + 9) / 10 + 1 = 4.
            posts = PollsDataFragment.getPosts();
            // The next page follows the pages of ten already kept.
            paged = (posts.getCount() + 9) / 10 + 1;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pollpager, container, false);
        mPager = view.findViewById(R.id.pager);
        FragmentManager fm = getChildFragmentManager();
        mAdapter = new PollPagerAdapter(fm);
        mPager.setAdapter(mAdapter);
        // One page on each side of the current one stays built.
        mPager.setOffscreenPageLimit(1);

        mPager.setCurrentItem(currentPos);
        return view;
    }

    private class PollPagerAdapter extends FragmentStatePagerAdapter {


        public PollPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            if (posts != null) {
                return posts.getCount();
            }
            return 0;
        }

        /**
         * With 10 posts, building position 6 or later (6 >= 10 - 4) requests the next page.
         */
        @Override
        public Fragment getItem(int position) {
            currentPos =  mPager.getCurrentItem();
            // Load the next page when nearing the end of the list
            if (position >= posts.getCount()- 4) {
                load(myContext);
            }
            // The page receives only its index into the shared list.
            return SinglePollFragment.newInstance(position);
        }
    }

    private void load(final Context context) {
        // A request still running causes the call to return, so nearby page builds cannot stack
        // requests.
        if (loading != null && !loading.isDone() && !loading.isCancelled()) return;
        // The page parameter is added only once posts exist, so the first request always fetches
        // the newest ten.
        String url = "http://samequizy.pl/api/get_recent_posts?post_type=vote&count=10";
        if (posts != null && posts.getCount() > 0) {
            url = "http://samequizy.pl/api/get_recent_posts?post_type=vote&count=10&page=" + paged;
        }
        // Ion fetches the URL and Gson parses the JSON body into a Response.
        loading = Ion.with(context)
                .load(url)
                .as(new TypeToken<Response>() {
                });
        loading.setCallback(new FutureCallback<Response>() {
            @Override
            public void onCompleted(Exception e, Response result) {
                // Only a response whose status is "ok" is appended; errors, null results and other
                // statuses show a toast instead.
                if (e == null && result != null && result.getStatus() != null && result.getStatus().equals("ok")) {
                    posts.addAll(result.getPosts());
                    frag.setPosts(posts);
                    // Raised first: the pager builds its pages at once and may ask for the next page.
                    paged++;
                    mAdapter.notifyDataSetChanged();
                } else {
                    // The toast is skipped if the fragment has been detached.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Nie udało się załadować quizów. Spróbuj ponownie za chwilę.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    }
}
