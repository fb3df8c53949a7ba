/*
 * Builds a seven-page tabbed pager of NotificationsFragment lists, one per type in TYPES with the
 * matching label in TITLES. Every page uses the user id read from the stored userData JSON. The
 * pages are created once in onCreate, and each onCreateView only wires a fresh pager and TabLayout
 * to them. The fragment listens on the default EventBus from onCreate to onDestroy, and menu
 * clicks reach the current page through the adapter.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The seven notification tabs. The host activity inflates menu_notifications for it, and its
 * eraser marks the shown tab read.
 */
public class NotificationTabsFragment extends BaseFragment {

    /**
     * TYPES and TITLES are index-aligned, and onNotifyEvent relies on index 0 being "all" and
     * index 6 being "osiagniecia".
     */
    private static final String[] TYPES = {"all", "quizy", "wpisy", "komentarze", "obserwatorzy", "polubienia", "osiagniecia"};
    private static final String[] TITLES = {"Wszystkie", "Quizy", "Wpisy", "Komentarze", "Obserwatorzy", "Polubienia", "Osiągnięcia"};
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    public static NotificationTabsFragment newInstance() {
        return new NotificationTabsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A pushed instance needs the activity to rebuild its menu with menu_notifications.
        getActivity().invalidateOptionsMenu();

        String json = getActivity().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("userData", null);
        User user = json != null ? new Gson().fromJson(json, User.class) : null;
        // A missing userData entry, or a stored user whose id is null, gives user id 0.
        int userId = user != null && user.getId() != null ? user.getId() : 0;
        // The tabs are made once, so the pager finds the same instances when the view is rebuilt.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        for (int i = 0; i < TYPES.length; i++) {
            adapter.addFragment(NotificationsFragment.newInstance(userId, TYPES[i]), TITLES[i]);
        }
        // Registration lasts from onCreate to onDestroy, the same span as the adapter it
        // refreshes, rather than the lifetime of the view.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category_tabs, container, false);

        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
        // Lets the shared activity toolbar scroll away with the list and come back on any scroll
        // toward the top.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle("Powiadomienia");

        viewPager = v.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        TabLayout tabs = v.findViewById(R.id.tabs);
        // Scrollable mode keeps the seven tabs readable instead of squeezing them into the screen
        // width.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(viewPager);
        return v;
    }

    /**
     * Must be called only after onCreateView has run, because viewPager is assigned there and
     * nowhere else.
     */
    public void changeTab(int index) {
        viewPager.setCurrentItem(index);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The eraser is handled only while the adapter has a current page; other items return
        // false so the activity can handle them.
        if (item.getItemId() == R.id.eraser && adapter.getCurrentFragment() != null) {
            ((NotificationsFragment) adapter.getCurrentFragment()).onReadAllClick();
            return true;
        }
        return false;
    }

    /**
     * A tutorial step or a new achievement changes "all" and "osiagniecia".
     */
    @Subscribe
    public void onNotifyEvent(NotifyEvent event) {
        // Events of any other type are ignored here.
        if ("osiagniecia".equals(event.type)) {
            ((NotificationsFragment) adapter.getItem(0)).forceRefresh();
            ((NotificationsFragment) adapter.getItem(6)).forceRefresh();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
