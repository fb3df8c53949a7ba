/*
 * Builds the ranking screen: a scrollable tab bar over a ViewPager whose ten pages are ranking
 * lists, each tab labelled with a block of 50 places. onCreateView sends an analytics screen view
 * when a tracker exists, and it changes the host activity's toolbar scroll behaviour and title. It
 * then fills a ViewPagerAdapter on the child fragment manager and binds the tabs to the pager.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class RankingTabsFragment extends Fragment {

    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    /**
     * Creates the fragment with an empty arguments bundle, because it takes no parameters; the
     * pages are built in onCreateView.
     */
    public static RankingTabsFragment newInstance() {
        Bundle bundle = new Bundle();
        RankingTabsFragment fragment = new RankingTabsFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_tabs, container, false);
        Tracker tracker = ((MyApp) getActivity().getApplication()).getTracker();
        if (tracker != null) {
            tracker.setScreenName("RankingFragment");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        if (getActivity() != null) {
            // The toolbar belongs to the activity, so these scroll flags stay set for whatever
            // else the activity shows until another screen changes them. With SCROLL and
            // ENTER_ALWAYS the toolbar scrolls away with the content and comes back as soon as the
            // user scrolls the other way.
            AppBarLayout.LayoutParams mToolbarParam = (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
            mToolbarParam.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle("Ranking");
            }
        }

        viewPager = view.findViewById(R.id.viewpager);
        // Pages are child fragments, so the child fragment manager ties their lifecycle to this
        // fragment. Each index n from 1 to 10 gets the label (n-1)*50+1 to n*50; for n = 3 that is
        // 101-150.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(RankingFragment.newInstance(1), "1-50");
        adapter.addFragment(RankingFragment.newInstance(2), "51-100");
        adapter.addFragment(RankingFragment.newInstance(3), "101-150");
        adapter.addFragment(RankingFragment.newInstance(4), "151-200");
        adapter.addFragment(RankingFragment.newInstance(5), "201-250");
        adapter.addFragment(RankingFragment.newInstance(6), "251-300");
        adapter.addFragment(RankingFragment.newInstance(7), "301-350");
        adapter.addFragment(RankingFragment.newInstance(8), "351-400");
        adapter.addFragment(RankingFragment.newInstance(9), "401-450");
        adapter.addFragment(RankingFragment.newInstance(10), "451-500");

        viewPager.setAdapter(adapter);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);

        tabStrip.setEnabled(false);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(false);
        }
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

}
