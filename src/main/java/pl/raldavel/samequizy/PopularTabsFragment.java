/*
 * Shows popular quizzes in three tabs, each a CategoryPageFragment loading its own endpoint that
 * differs only by the number in the path. The tabs come from a ViewPagerAdapter linked to a
 * TabLayout. The toolbar is set to hide on scroll and reappear on any upward scroll. scrollTop,
 * getCurrentTab and onReenter all act on the adapter's current fragment, so they need the view
 * created first.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * Use the {@link PopularTabsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PopularTabsFragment extends Fragment {

    private ViewPager viewPager;

    private TabLayout tabLayout;

    public PopularTabsFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PopularTabsFragment.
     */
    public static PopularTabsFragment newInstance() {
        return new PopularTabsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_category_tabs, container, false);

        // The cast requires the application to be MyApp; a null tracker skips the screen view.
        Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
        if (mTracker != null) {
            mTracker.setScreenName("PopularTabsFragment");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        viewPager = v.findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The tabs appear in the order they are added; the second argument to newInstance is a
        // per-tab key.
        adapter.addFragment(CategoryPageFragment.newInstance("http://samequizy.pl/wp-json/sq/v1/popularne/7?nopaging=true&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", "tydzien"), "Tydzień");
        adapter.addFragment(CategoryPageFragment.newInstance("http://samequizy.pl/wp-json/sq/v1/popularne/30?nopaging=true&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", "miesiac"), "Miesiąc");
        adapter.addFragment(CategoryPageFragment.newInstance("http://samequizy.pl/wp-json/sq/v1/popularne/999?nopaging=true&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", "rok"), "Rok");

        viewPager.setAdapter(adapter);

        tabLayout = v.findViewById(R.id.tabs);
        // One tab is created per adapter page, titled from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        Toolbar t = getActivity().findViewById(R.id.toolbar);
        if (t != null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) t.getLayoutParams();
            // The toolbar scrolls away with the content and comes back on any upward scroll.
            // PoczekalniaFragment clears these flags again.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            t.setLayoutParams(params);

        }


        return v;
    }

    public void scrollTop() {
        // Any failure is swallowed, such as a current tab that is not a CategoryPageFragment or a
        // call before the pager exists.
        try {
            CategoryPageFragment fr = (CategoryPageFragment) ((ViewPagerAdapter) viewPager.getAdapter()).getCurrentFragment();
            fr.scrollTop();
        } catch (Exception ex) {

        }
    }

    public Fragment getCurrentTab(){
        return ((ViewPagerAdapter) viewPager.getAdapter()).getCurrentFragment();
    }

    public void onReenter(int resultCode, Intent data) {
        // Only successful results with data are forwarded, and only to a current tab that is a
        // CategoryPageFragment.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                if (adapter.getCurrentFragment() instanceof CategoryPageFragment) {
                    ((CategoryPageFragment) adapter.getCurrentFragment()).onReenter(resultCode, data);
                }
            }
        }

    }
}
