/*
 * Shows posts in a swipeable pager, in one of two modes chosen by the arguments: a single post by
 * id, or a list of posts cached in the shared Singleton store under a URL key. In list mode the
 * pager's page count follows the size of that cached list. Asking the adapter for a page within
 * four of the list's end calls load, which fetches the next page with Ion and appends it to the
 * same list. The store entry also holds the page counter and the pending request, so every
 * fragment using the same URL shares them. onCreate must read the arguments before onCreateView
 * builds the adapter.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.List;

public class PostActivityFragment extends BaseFragment {

    /**
     * Argument keys for list mode; EXTRA_POST below is the key for single-post mode.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_POST = "post";
    private static final String ARG_TABTITLE = "tabtitle";
    String url;

    String tabTitle;

    private static final String EXTRA_POST = "postid";
    public static final String PAGER_POSITION = "pager_position";
    public static final String PAGER_PAGE = "pager_page";
    public static final int REQUEST_CODE = 400;

    ViewPager mPager;
    Singleton singleton;

    private PostPagerAdapter mAdapter;

    /**
     * Initial pager page from the arguments; 0 when absent, and -1 leaves the pager on its default
     * page.
     */
    private int extraCurrentItem = 0;
    /**
     * A non-zero value selects single-post mode; 0 means list mode keyed by url, so a post with id
     * 0 can't be shown alone.
     */
    int postid = 0;

    /**
     * Set once a fetch returns an empty page; from then on load returns at once for this instance.
     */
    private boolean alldone = false;

    public PostActivityFragment() {
    }

    //Return instance existing post position
    public static PostActivityFragment newInstance(String url, int post, String tabTitle) {
        PostActivityFragment fragment = new PostActivityFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TABTITLE, tabTitle);
        args.putInt(ARG_POST, post);
        fragment.setArguments(args);
        return fragment;
    }


    //Return instance new post position
    public static PostActivityFragment newInstance(int postid) {
        // url stays null in this mode, which is why getCount, getItem and onCreateView check
        // postid before touching the store.
        PostActivityFragment fragment = new PostActivityFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_POST, postid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys read as 0 or null, so each factory leaves the other mode's fields at their
        // defaults.
        if (getArguments() != null) {
            postid = getArguments().getInt(EXTRA_POST);
            url = getArguments().getString(ARG_URL);
            tabTitle = getArguments().getString(ARG_TABTITLE);
            extraCurrentItem = getArguments().getInt(ARG_POST);
        }

        setSharedElementEnterTransition(
                TransitionInflater
                        .from(getContext())
                        .inflateTransition(android.R.transition.move));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        postponeEnterTransition();
        View view = inflater.inflate(R.layout.fragment_post_activity, container, false);
        setHasOptionsMenu(true);


        singleton = Singleton.getInstance();
        FragmentManager fm = this.getChildFragmentManager();
        // List mode needs the cache filled before this fragment opens; without it the user gets an
        // error toast, the fragment is popped and the pager is never set up.
        if (singleton.get(url) == null && postid == 0) {
            Toast.makeText(getActivity().getApplicationContext(), "Coś poszło nie tak.", Toast.LENGTH_SHORT).show();
            mFragmentNavigation.popFragment();
            return view;
        }
        try {
            if (postid != 0) {
                mAdapter = new PostPagerAdapter(fm, 1);
            } else {
                // The initial size is the number of posts cached so far; getCount later grows it
                // as load appends.
                mAdapter = new PostPagerAdapter(fm, singleton.get(url).posts.size());
            }
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), "Nie udało się załadować quizu.", Toast.LENGTH_SHORT).show();
            mFragmentNavigation.popFragment();
        }

        mPager = view.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Keeps one page on each side of the current one alive.
        mPager.setOffscreenPageLimit(1);
        if (extraCurrentItem != -1) {
            mPager.setCurrentItem(extraCurrentItem);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    public void onBackPressed() {
        if (mAdapter != null && mAdapter.mSize > 1) {
            Intent intent = new Intent();
            mAdapter.getItem(mPager.getCurrentItem());
            intent.putExtra(PAGER_POSITION, mPager.getCurrentItem());
            intent.putExtra(PAGER_PAGE, singleton.get(url).paged);
        }
    }

    /**
     * Fetches the next page for url and appends it to the shared list; the guards make a call do
     * nothing while a request is pending, after the last page, or for a URL containing "nopaging".
     * Callers must be in list mode, since singleton.get(url) is dereferenced without a null check.
     */
    private void load(Context context) {

        if ((singleton.get(url).loading != null) && (!singleton.get(url).loading.isDone() && !singleton.get(url).loading.isCancelled())) {
            return;
        }

        if (alldone)
            return;

        if (url.contains("nopaging"))
            return;

        String urlTmp = url;
        // The first request uses the bare url; later ones add the page counter, e.g. with paged at
        // 3 the request goes to url + "&page=3", so url must already carry a query string.
        if (singleton.get(url) != null && singleton.get(url).posts.size() > 0)
            urlTmp = url + "&page=" + singleton.get(url).paged;

        singleton.get(url).loading = Ion.with(context)
                .load(urlTmp)
                .as(new TypeToken<List<Post2>>() {
                })
                .withResponse();
        singleton.get(url).loading.setCallback(new FutureCallback<Response<List<Post2>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<Post2>> result) {
                // Only an error-free HTTP 200 advances paged, so a failed request leaves the
                // counter as it is and the next trigger retries the same page.
                if (e == null && result.getHeaders().code() == 200) {
                    // An empty page marks the end of the list; paged still advances.
                    if (result.getResult().size() > 0) {
                        singleton.get(url).posts.addAll(result.getResult());
                    }
                    else
                        alldone = true;
                    singleton.get(url).paged++;
                }
            }
        });
    }

    private class PostPagerAdapter extends FragmentStatePagerAdapter {

        private int mSize;

        public PostPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;

        }

        @Override
        public int getCount() {
            // Follow the number of posts loaded so far
            if (postid == 0) {
                // If load appended posts since the last call, mSize catches up and the pager is
                // notified, e.g. 20 cached posts growing to 40 makes this call return 40.
                if (mSize != singleton.get(url).posts.size()) {
                    mSize = singleton.get(url).posts.size();
                    notifyDataSetChanged();
                }
            }
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            if (postid != 0) {
                // Single-post mode yields the same one post whatever the position.
                return PostFragment.newSinglePost(postid);
            }
            // Prefetch: with 20 cached posts, asking for position 16 or later calls load; load's
            // own guard stops repeated requests while one is pending.
            if (position >= singleton.get(url).posts.size() - 4) {
                load(getContext());
            }
            return PostFragment.newInstance(position, url, tabTitle);
        }
    }

}
