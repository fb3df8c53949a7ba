/*
 * Shows a two-tab pager: the first tab is a HomePageFragment added at once, and the second is
 * added later by a background task that builds a recommendations URL from reading history and tag
 * counts. newInstance stores fixed titles as arguments and onCreate reads them. onCreateView sends
 * an analytics screen view, sets the action bar title and connects the pager to the tabs. The
 * adapter is kept in a field, so a recreated view reuses the same tabs. scrollTop, getCurrentTab
 * and onReenter pass calls on to the visible page.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.room.util.StringUtil;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeTabsFragment extends BaseFragment
{

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Survives onCreateView calls; once built, it is attached to each newly inflated ViewPager
     * instead of the tabs being rebuilt.
     */
    private ViewPagerAdapter adapter;

    private static final String ARG_TITLE = "title";
    private static final String ARG_TAB1 = "tab1_title";
    private static final String ARG_TAB2 = "tab2_title";

    private String title;
    private String tab1_title;
    private String tab2_title;
    /**
     * Kept so a later onCreateView can tell whether a fetch is still pending.
     */
    private GetPolecaneAsync getPolecaneAsync;

    public HomeTabsFragment()
    {
    }

    /**
     * The titles go into the argument Bundle so the framework restores them if it recreates the
     * fragment.
     */
    public static HomeTabsFragment newInstance()
    {
        HomeTabsFragment fragment = new HomeTabsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, "Nowe");
        args.putString(ARG_TAB1, "Strona Główna");
        args.putString(ARG_TAB2, "Dla Ciebie");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments all three titles stay null, so the action bar title and the first tab
        // label are later set to null.
        if (getArguments() != null)
        {
            title = getArguments().getString(ARG_TITLE);
            tab1_title = getArguments().getString(ARG_TAB1);
            tab2_title = getArguments().getString(ARG_TAB2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category_tabs, container, false);


        AppCompatActivity activity;
        if (getActivity() != null) {
            // Any failure, including an application that is not a MyApp, is swallowed so analytics
            // cannot stop the view from being built.
            try {
                MyApp application = (MyApp) getActivity().getApplication();
                Tracker mTracker = application.getTracker();
                if (mTracker != null) {
                    mTracker.setScreenName("HomeTabsFragment" + title);
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            } catch (Exception e) {

            }

            activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }

        viewPager = view.findViewById(R.id.viewpager);
        // Only the first onCreateView builds the adapter; later calls skip both the home tab and
        // the fetch.
        if(adapter==null) {
            adapter = new ViewPagerAdapter(getChildFragmentManager());

            adapter.addFragment(HomePageFragment.newInstance(), tab1_title);
            // A task that is still PENDING or RUNNING is left alone, and it will still add the
            // second tab to this same adapter when it ends.
            if( getPolecaneAsync ==null ||  getPolecaneAsync.getStatus().equals(AsyncTask.Status.FINISHED)){
                getPolecaneAsync = new GetPolecaneAsync(((MyApp) getActivity().getApplication()).getDb().hHistoryDao(), ((MyApp) getActivity().getApplication()).getDb().tagsDao(), mFragmentNavigation,adapter);
                getPolecaneAsync.execute();
            }
        }

        // The toolbar is in the activity layout; scroll plus enterAlways hides it on downward
        // scrolls and brings it back on any upward scroll.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if(toolbar!=null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            toolbar.setLayoutParams(params);

        }

        viewPager.setAdapter(adapter);

        tabLayout = view.findViewById(R.id.tabs);
        // Tab labels come from the adapter's page titles and update on notifyDataSetChanged, which
        // is how the second tab appears.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    /**
     * Exceptions, such as viewPager still being null before onCreateView, are ignored.
     */
    public void scrollTop() {

        try {
            ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                if (adapter.getCurrentFragment() instanceof CategoryPageFragment) {
                    ((CategoryPageFragment) adapter.getCurrentFragment()).scrollTop();
                } else if (adapter.getCurrentFragment() instanceof HomePageFragment) {
                    ((HomePageFragment) adapter.getCurrentFragment()).scrollTop();
                }
            }
        }
        catch (Exception ignored){

        }
    }

    public Fragment getCurrentTab() {
        return ((ViewPagerAdapter) viewPager.getAdapter()).getCurrentFragment();
    }

    /**
     * Only successful results that carry data are passed on, and only to a visible
     * CategoryPageFragment.
     */
    public void onReenter(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK && data != null)
        {
            if(adapter!=null) {
                if (adapter.getCurrentFragment() instanceof CategoryPageFragment) {
                    ((CategoryPageFragment) adapter.getCurrentFragment()).onReenter(resultCode, data);
                }
            }
        }
    }

    /**
     * Replaces the page at index 1 with one loading the given URL; the fetch task must already
     * have added that page.
     */
    public void refreshPolecane(String url) {
         adapter.replaceFragment(1, CategoryPageFragment.newInstance(url, "Dla Ciebie"));
    }


    /**
     * Static, so it holds no reference to the fragment, only the DAOs and the adapter it adds the
     * tab to.
     */
    private static class GetPolecaneAsync extends AsyncTask<Void, Void, String> {
        HHistoryDao historyDao;
        TagsDao tagsDao;
        FragmentNavigation fragmentNavigation;
        ViewPagerAdapter adapter;

        public GetPolecaneAsync(HHistoryDao historyDao, TagsDao tagsDao, FragmentNavigation fragmentNavigation, ViewPagerAdapter adapter){
            this.historyDao = historyDao;
            this.tagsDao = tagsDao;
            this.fragmentNavigation = fragmentNavigation;
            this.adapter = adapter;
        }

        /**
         * Runs on a worker thread, which keeps the Room queries off the main thread.
         */
        @Override
        protected String doInBackground(Void... voids) {


            // Post ids from history become the comma-joined exclude list, e.g. entries with
            // post_id 12 and 40 give "12,40"; the most common tags are joined the same way.
            List<HHistoryEntry> hhistory =  historyDao.getHistory();
            List<Integer> ids = new ArrayList<>();
            for (HHistoryEntry hhistoryEntry : hhistory) {
                ids.add(hhistoryEntry.post_id);
            }

            String exclude = StringUtil.joinIntoString(ids);
            String tags = StringUtil.joinIntoString(tagsDao.getMostCommonTags());

            String prependedCategories = "";
            // With two or fewer stories counted, one more category id is appended to the fixed
            // exclusion list.
            if(tagsDao.getStoryCount() <= 2){
                prependedCategories = ",32429";
            }

            // The cutoff is local midnight seven days back: if the task runs at 15:30 on a Friday,
            // before becomes the previous Friday at 00:00:00.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, -7);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            return "https://quizhost.example/wp-json/sq/v1/dlaciebie?per_page=20&categories_exclude=3,28,31,46,29702"+prependedCategories+"&tags="+tags+"&exclude="+exclude+"&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&before="+new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(cal.getTime());
        }
        /**
         * Runs on the main thread; without notifyDataSetChanged the pager and TabLayout would not
         * show the new page.
         */
        @Override
        protected void onPostExecute(String urltoload){

            adapter.addFragment(CategoryPageFragment.newInstance(urltoload, "Dla Ciebie"),"Dla Ciebie");
            adapter.notifyDataSetChanged();

        }
    }
}
