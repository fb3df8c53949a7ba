/*
 * Hosts a ViewPager with two or three CategoryPageFragment tabs, each loading its own query
 * string, under one action bar title. The newInstance overloads store the query strings and tab
 * titles in the arguments bundle, onCreate copies them into fields, and onCreateView builds the
 * pager from those fields, so arguments must be set before the fragment is created. A third tab
 * appears only when tab3_title is set. onReenter passes activity results on to whichever page is
 * showing.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;

public class CategoryTabsFragment extends BaseFragment {

    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private TabLayout tabLayout;
    private String title;
    private String url;
    private String url_story;
    private String url_story_new_parts;
    private String tab1_title;
    private String tab2_title;
    private String tab3_title;
    private static final String ARG_URL = "url";
    private static final String ARG_URL_STORY = "url_story";
    private static final String ARG_URL_STORY_NEWPARTS = "url_story_new_parts";
    private static final String ARG_TITLE = "title";
    private static final String ARG_TAB1 = "tab1_title";
    private static final String ARG_TAB2 = "tab2_title";
    private static final String ARG_TAB3 = "tab3_title";

    public CategoryTabsFragment() {
        // Required empty public constructor
    }

    /**
     * This overload fixes the tab titles to "Quizy" and "Opowiadania" and leaves tab3_title unset,
     * so only two tabs are built.
     */
    public static CategoryTabsFragment newInstance(String url, String url_story, String title) {
        CategoryTabsFragment fragment = new CategoryTabsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_URL_STORY, url_story);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TAB1, "Quizy");
        args.putString(ARG_TAB2, "Opowiadania");

        fragment.setArguments(args);
        return fragment;
    }

    public static CategoryTabsFragment newInstance(String url, String url_story, String title, String tab1_title, String tab2_title) {
        CategoryTabsFragment fragment = new CategoryTabsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_URL_STORY, url_story);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TAB1, tab1_title);
        args.putString(ARG_TAB2, tab2_title);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only this overload sets tab3_title and url_story_new_parts, which adds the third, middle
     * tab.
     */
    public static CategoryTabsFragment newInstance(String url, String url_story, String url_story_new_parts,
                                                   String title, String tab1_title, String tab2_title, String tab3_title) {
        CategoryTabsFragment fragment = new CategoryTabsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_URL_STORY, url_story);
        args.putString(ARG_URL_STORY_NEWPARTS, url_story_new_parts);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TAB1, tab1_title);
        args.putString(ARG_TAB2, tab2_title);
        args.putString(ARG_TAB3, tab3_title);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays null, and the pages are built with null query
        // strings and titles.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            url = getArguments().getString(ARG_URL);
            url_story = getArguments().getString(ARG_URL_STORY);
            url_story_new_parts = getArguments().getString(ARG_URL_STORY_NEWPARTS);
            tab1_title = getArguments().getString(ARG_TAB1);
            tab2_title = getArguments().getString(ARG_TAB2);
            tab3_title = getArguments().getString(ARG_TAB3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category_tabs, container, false);

        // The screen name joins a fixed prefix with the title, e.g. title "YouTube" gives
        // "CategoryTabsFragmentYouTube"; nothing is sent when the app has no tracker.
        Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
        if (mTracker != null) {
            mTracker.setScreenName("CategoryTabsFragment" + title);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
            }
        }

        viewPager = view.findViewById(R.id.viewpager);
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        // Tab order is tab1 first, the optional tab3 in the middle and tab2 last. The stories page
        // gets the title with "stories" appended, e.g. "YouTube" becomes "YouTubestories".
        adapter.addFragment(CategoryPageFragment.newInstance(url, title), tab1_title);
        if (tab3_title != null){
            adapter.addFragment(CategoryPageFragment.newInstance(url_story_new_parts, title), tab3_title);
        }
        adapter.addFragment(CategoryPageFragment.newInstance(url_story, title + "stories"), tab2_title);
        viewPager.setAdapter(adapter);

        tabLayout = view.findViewById(R.id.tabs);
        // The tabs take their labels from the adapter's page titles, so pages must be added before
        // this call.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * Works only after onCreateView has set viewPager; before that, viewPager is still null.
     */
    public Fragment getCurrentTab(){
        ViewPagerAdapter mViewPagerAdapter = (ViewPagerAdapter) viewPager.getAdapter();
        return mViewPagerAdapter.getCurrentFragment();
    }

    /**
     * Only an OK result carrying data is passed on, and only when the showing page is a
     * CategoryPageFragment; anything else is ignored.
     */
    public void onReenter(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (adapter != null && adapter.getCurrentFragment() instanceof CategoryPageFragment) {
                CategoryPageFragment categoryPageFragment = (CategoryPageFragment) adapter.getCurrentFragment();
                categoryPageFragment.onReenter(resultCode, data);
            }
        }
    }
}
