/*
 * Shows search results for one query in three tabs: matching posts, matching users, and matching
 * posts from the pending section. The query arrives through the arguments and is read in onCreate.
 * onCreateView URL-encodes it into the three request URLs and hands them to the page fragments.
 * onReenter passes a returning activity result on to whichever tab is current, when that tab is a
 * CategoryPageFragment.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;

public class SearchTabsFragment extends Fragment {
    private static final String ARG_QUERY = "query";
    ViewPagerAdapter adapter;
    private String query;

    public static SearchTabsFragment newInstance(String query) {
        SearchTabsFragment fragment = new SearchTabsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_QUERY, query);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            query = getArguments().getString(ARG_QUERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_tabs, container, false);
        Tracker tracker = ((MyApp) getActivity().getApplication()).getTracker();
        if (tracker != null) {
            tracker.setScreenName("SearchTabsFragment");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Uri.encode escapes the query, so "a b" becomes "a%20b". The two post URLs are identical
        // except that the pending one adds poczekalnia=true. Both ask for 20 results per page
        // ordered by relevance and list the wanted fields in items.
        String url = "https://portal.example/wp-json/wp/v2/posts?search=" + Uri.encode(query) + "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&orderby=relevance&per_page=20";
        String pendingUrl = "https://portal.example/wp-json/wp/v2/posts?search=" + Uri.encode(query) + "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&poczekalnia=true&orderby=relevance&per_page=20";
        String usersUrl = "https://portal.example/wp-json/sq/v1/users/search?usearch=" + Uri.encode(query);


        // Find the view pager that will allow the user to swipe between fragments
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        // Tab order is fixed: index 0 holds the main results, 1 the users and 2 the pending posts.
        // The adapter lives on the child fragment manager, so the pages follow this fragment's
        // lifecycle.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(CategoryPageFragment.newInstance(url,"Stronagłówna"), "Strona główna");
        adapter.addFragment(UsersListFragment.newInstance(usersUrl,"Użytkownicy"), "Użytkownicy");
        adapter.addFragment(CategoryPageFragment.newInstance(pendingUrl,"Poczekalnia"), "Poczekalnia");
        viewPager.setAdapter(adapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    public void onReenter(int resultCode, Intent data) {
        // Only a successful result with data is passed on. adapter stays null until onCreateView
        // runs, and nothing is forwarded while the users tab is current.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (adapter != null && adapter.getCurrentFragment() instanceof CategoryPageFragment) {
                ((CategoryPageFragment)adapter.getCurrentFragment()).onReenter(resultCode, data);
            }
        }
    }
}
