/*
 * Shows one user's profile as a swipeable set of tabs. onCreateView always adds the quizzes,
 * posts, extras and achievements pages. The two favourites pages are added only when the user
 * record (author) is known and either its meta flags allow them or the viewer is that same user.
 * loadAuthor fetches that record asynchronously and passes the result to authorCallback, which
 * stores it, retitles the action bar, hands it to the child pages and adds any favourites tab
 * still missing. The block/unblock menu items are chosen from the logged-in user's blacklist, read
 * from the "userData" preference, and editBlacklist posts a change to the server and then rewrites
 * that stored copy.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserTabsFragment extends BaseFragment {

    private static final String ARG_TAB = "tab";
    /**
     * The username argument is stored under the key "title"; newInstance and onCreate must read
     * and write through these same constants.
     */
    private static final String ARG_USERNAME = "title";
    private static final String ARG_USER_ID = "user_id";

    private int user_id;
    private String username;

    /**
     * Index of the page to open first. Zero keeps the first page; 4 is where "Ulubione" lands when
     * it follows the four fixed pages.
     */
    private int tab;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * The child pages are kept in fields, so a recreated view reuses the same instances instead of
     * building new ones.
     */
    private CategoryPageFragment quizyFragment;
    private WpisyFragment wpisyFragment;
    private UserExtrasFragment userExtrasFragment;
    private AchivementsFragment achivementsFragment;
    private CategoryPageFragment ulubioneFragment;
    private FavUsersFragment ulubieniFragment;

    /**
     * Stays null until authorCallback gets a 200 response. While it is null, onCreateView leaves
     * the favourites pages out of the adapter.
     */
    private User author;

    private ViewPagerAdapter adapter;
    private Menu menu;

    /**
     * These hold the in-flight requests. loadAuthor and editBlacklist return early while their
     * future is neither done nor cancelled, so repeated taps send only one request.
     */
    private Future<Response<User>> loadingAuthor;
    private Future<Response<JsonObject>> editingBlacklist;

    /**
     * The values go into the arguments Bundle, so the platform can restore them when it recreates
     * the fragment.
     */
    public static UserTabsFragment newInstance(int user_id, String username, int tab) {
        UserTabsFragment fragment = new UserTabsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, user_id);
        args.putString(ARG_USERNAME, username);
        args.putInt(ARG_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    public static UserTabsFragment newInstance(int user_id, String username) {
        return newInstance(user_id, username, 0);
    }
    public UserTabsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, user_id stays 0, and onCreateView then never starts loadAuthor.
        if (getArguments() != null) {
            user_id = getArguments().getInt(ARG_USER_ID);
            username = getArguments().getString(ARG_USERNAME);
            tab = getArguments().getInt(ARG_TAB);
        }
        // This must be set, or onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_tabs, container, false);

        // A screen view is sent each time the view is created, and only if the application has a
        // tracker.
        Tracker t = ((MyApp)getActivity().getApplication()).getTracker();
        if(t!=null) {
            t.setScreenName("UserTabsFragment");
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if ( actionBar != null ) {
                // The title starts as the name passed in. authorCallback later replaces it with
                // the name from the server.
                actionBar.setTitle(username);
            }
        }

        // The author is fetched only once per fragment instance. A recreated view finds the field
        // already set and skips the request.
        if (user_id != 0 && author == null ) {
            loadAuthor();
        }


        // Find ViewPager and Set it's ViewPagerAdapter
        viewPager = view.findViewById(R.id.viewpager);
        // Page changes rebuild the options menu, so onCreateOptionsMenu recomputes which of block
        // and unblock is visible.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if ( getActivity() != null ) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if ( getActivity() != null ) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });


        // A fresh adapter is built on every view creation. The order of the addFragment calls
        // below fixes each tab's index.
        adapter = new ViewPagerAdapter(getChildFragmentManager());


        // On a recreated view the existing page is reused and given the author again if it is
        // already loaded, because authorCallback will not run a second time.
        if ( quizyFragment == null ) {
            quizyFragment = CategoryPageFragment.newInstance("https://quizhub.example/wp-json/wp/v2/posts?per_page=20&parent=0&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&author=" + user_id, user_id,"Autor");
        } else {
            if ( author != null ) {
                quizyFragment.authorLoaded(author);
            }
        }
        adapter.addFragment(quizyFragment, "Quizy");


        if ( wpisyFragment == null ) {
            wpisyFragment = WpisyFragment.newInstance(1405083);

        } else {
            if ( author != null ) {
                wpisyFragment.authorLoaded(author);
            }
        }
        adapter.addFragment(wpisyFragment, "Wpisy");



        if ( userExtrasFragment == null ) {
            userExtrasFragment = UserExtrasFragment.newInstance();
        } else {
            if ( author != null ) {
                userExtrasFragment.authorLoaded(author);
            }
        }
        adapter.addFragment(userExtrasFragment, "O mnie");


        // The achievements page receives only user_id and is never passed the author record.
        if ( achivementsFragment == null ) {
            achivementsFragment = AchivementsFragment.newInstance(user_id);
        }
        adapter.addFragment(achivementsFragment, "Osiągnięcia");


        // Both favourites pages are created here, but they reach the adapter only in the block
        // below or later in authorCallback.
        if ( ulubieniFragment == null ) {
            ulubieniFragment = FavUsersFragment.newInstance(user_id);
        }

        if ( ulubioneFragment == null ) {
            ulubioneFragment = CategoryPageFragment.newInstance("https://quizhub.example/wp-json/sq/v1/users/" + user_id + "/fav_posts?e&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", "Ulubione");
        } else {
            if ( author != null ) {
                ulubioneFragment.authorLoaded(author);
            }
        }

        // This path runs when the author is already known. For example, with hidefavs true and a
        // viewer id of 12 on user 34's profile, "Ulubione" is left out; with a viewer id of 34, it
        // is added.
        if ( author != null ) {
            SharedPreferences pref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            Gson gson = new Gson();

            // Stays 0 when no user is stored, so only the author's flags decide.
            int logged_id = 0;
            String userDataString = pref.getString("userData", null);
            if (userDataString != null) {
                User logged_user = gson.fromJson(userDataString, User.class);
                logged_id = logged_user.getId();
            }

            if ( !author.getMeta().getHidefavs() || logged_id == user_id ) {
                adapter.addFragment(ulubioneFragment, "Ulubione");
            }

            if ( !author.getMeta().getHidefavusers() || logged_id == user_id ) {
                adapter.addFragment(ulubieniFragment, "Ulubieni");
            }

        }



        // The adapter is attached only after all pages are added, so the pager starts with the
        // final page count for this pass.
        viewPager.setAdapter(adapter);


        // Find TabLayout and setup with ViewPager
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        tabStrip.setEnabled(false);
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(false);
        }
        // Creates one tab per adapter page, using the titles passed to addFragment.
        tabLayout.setupWithViewPager(viewPager);
        // The favourites tabs may not exist yet when the author is still loading; authorCallback
        // then selects tab 4 once "Ulubione" is added.
        if ( tab != 0 ) {
            viewPager.setCurrentItem(tab);
        }


        // The toolbar lives in the activity's layout, so the hosting activity must contain
        // R.id.toolbar with an overflow icon.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.getOverflowIcon().setColorFilter(Color.parseColor("#757575"), PorterDuff.Mode.SRC_ATOP );
        if ( tabLayout != null ) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // With these flags the toolbar scrolls away with the content and comes back on any
            // downward scroll.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL|AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }

        return view;

    }

    /**
     * Has no effect while an earlier author request is still pending.
     */
    public void reloadAuthor() {
        loadAuthor();
    }

    /**
     * Depends on onCreateView having set viewPager and its adapter.
     */
    public Fragment getCurrentTab() {
        ViewPagerAdapter adapter = (ViewPagerAdapter) viewPager.getAdapter();
        return adapter.getCurrentFragment();
    }

    public void reloadTabs() {
        if ( adapter != null ) {
            // Makes the pager and the tabs recount the adapter's pages.
            adapter.notifyDataSetChanged();

        }
    }

    public void loadAuthor() {
        // A request that is finished or cancelled does not block a new one; only a pending one
        // does.
        if ( loadingAuthor != null && !loadingAuthor.isDone() && !loadingAuthor.isCancelled() ) {
            return;
        }

        SharedPreferences settings = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String token = settings.getString("auth_token", null);
        // Both branches request the same user record. Only the first sends the stored token. The
        // two query suffixes differ as written, and both results go to authorCallback.
        if ( token != null ) {
            loadingAuthor = Ion.with(getContext())
                    .load("https://quizhub.example/wp-json/sq/v1/users/" + user_id + "?e")
                    .setHeader("Authorization", "Bearer " + token)
                    .as(new TypeToken<User>() {
                    })
                    .withResponse();
            loadingAuthor.setCallback(authorCallback);
        } else {
            loadingAuthor = Ion.with(getContext())
                    .load("https://quizhub.example/wp-json/sq/v1/users/" + user_id + "?ee")
                    .as(new TypeToken<User>() {
                    })
                    .withResponse();
            loadingAuthor.setCallback(authorCallback);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu reference for the fragment.
        this.menu = menu;
        // The block and unblock items are adjusted only when the menu holds them. When nobody is
        // logged in, or the profile is the viewer's own, their visibility is left as the menu
        // defines it.
        if ( menu.findItem(R.id.block) != null ) {
            SharedPreferences pref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            Gson gson = new Gson();

            int id = 0;
            User user = null;
            String userDataString = pref.getString("userData", null);
            if (userDataString != null) {
                user = gson.fromJson(userDataString, User.class);
                id = user.getId();
            }
            if ( user != null && id != user_id ) {
                // For example, if the stored blacklist contains user 34, viewing user 34 shows
                // unblock and hides block.
                if ( user.containsBlacklisted(user_id) ) {
                    menu.findItem(R.id.block).setVisible(false);
                    menu.findItem(R.id.unblock).setVisible(true);
                } else {
                    menu.findItem(R.id.block).setVisible(true);
                    menu.findItem(R.id.unblock).setVisible(false);
                }
            }

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * action is appended to the request path and is "add" or "remove" in this class. Nothing is
     * sent when no token is stored or when a previous blacklist request is still pending.
     */
    private void editBlacklist(final String action) {
        if ( editingBlacklist != null && !editingBlacklist.isDone() && !editingBlacklist.isCancelled() ) {
            return;
        }

        final SharedPreferences sharedPref =getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

        String auth_token = sharedPref.getString("auth_token", null);
        if ( auth_token != null ) {

            Map<String,List<String>> data = new HashMap<>();
            // The body is form-encoded, with one user_id value taken from this profile.
            data.put("user_id", Collections.singletonList(String.valueOf(user_id)));

            editingBlacklist = Ion.with(this)
                    .load("POST", "https://quizhub.example/wp-json/sq/v1/users/blacklist/" + action)
                    .setHeader("Authorization", "Bearer " + auth_token)
                    .setBodyParameters(data)
                    .asJsonObject()
                    .withResponse();
            editingBlacklist.setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // Failed requests are dropped with no message to the user.
                        if ( e != null ) {
                            return;
                        }
                        // On success only the locally stored user is changed, so the menu can
                        // switch between block and unblock without fetching that user again.
                        if ( result.getHeaders().code() == 200 ) {
                            String userDataString = sharedPref.getString("userData", null);
                            if ( userDataString != null ) {

                                Gson gson = new Gson();
                                User user = gson.fromJson(userDataString, User.class);
                                if ( user.getId() != null ) {
                                    SharedPreferences.Editor editor = sharedPref.edit();

                                    if ( action.equals("remove") ) {
                                        // Removes every entry whose id equals user_id, so
                                        // duplicate entries are cleared as well.
                                        Iterator<FavUser> iterator = user.getBlacklist().iterator();
                                        while ( iterator.hasNext() ) {
                                            FavUser fav = iterator.next();
                                            if (fav.getId().equals(user_id)) {
                                                iterator.remove();
                                            }
                                        }
                                    } else {

                                        // The new entry gets an avatar and nickname only if the
                                        // author has loaded; otherwise it carries the id alone.
                                        FavUser fav = new FavUser();

                                        fav.setId(user_id);
                                        if ( author != null ) {
                                            fav.setAvatar(author.getAvatarUrls().get114());
                                            fav.setNickname(author.getName());
                                        }
                                        user.getBlacklist().add(fav);
                                    }

                                    if ( getActivity() != null ) {
                                        getActivity().invalidateOptionsMenu();
                                    }
                                    // Persists the changed blacklist, so later menu rebuilds read
                                    // the new state.
                                    editor.putString("userData", gson.toJson(user)).apply();

                                }
                            }
                        } else if ( result.getHeaders().code() == 403 ) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            String deviceId = sharedPref.getString("deviceId", null);
                            if ( getContext() != null ) {
                                Ion.with(getContext())
                                        .load("POST", "https://quizhub.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                        .setHeader("Authorization", "Bearer " + auth_token)
                                        .setBodyParameter("deviceId", deviceId)
                                        .as(new TypeToken<AuthResponse>() {
                                        })
                                        .setCallback(new FutureCallback<AuthResponse>() {
                                            @Override
                                            public void onCompleted(Exception e, AuthResponse result) {
                                            }
                                        });
                            }
                            // Writing null removes the key, so later reads return their default of
                            // null. After this, loadAuthor takes the anonymous path and
                            // editBlacklist does nothing.
                            editor.putString("userData", null).apply();
                            editor.putString("auth_token", null).apply();
                        }
                    }
            });


        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other item returns false, so the activity or other fragments can handle it.
        if (id == R.id.block) {
            editBlacklist("add");
            return true;
        } else if ( id == R.id.unblock ) {
            editBlacklist("remove");
            return true;
        }

        return false;
    }

    /**
     * A single callback serves both branches of loadAuthor. It returns at once if the fragment has
     * no activity or there is no response.
     */
    private FutureCallback<Response<User>> authorCallback = new FutureCallback<Response<User>>() {
        @Override
        public void onCompleted(Exception e, Response<User> result) {
            if ( getActivity() == null || result == null ) {
                return;
            }
            if ( e == null && result.getHeaders().code() == 200 ) {
                author = result.getResult();
                username = author.getName();
                if ( getActivity() != null ) {
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if ( actionBar != null ) {
                        actionBar.setTitle(author.getName());
                    }
                }


                // Only these four pages receive the author; achievements and favourite users are
                // built from user_id alone.
                quizyFragment.authorLoaded(author);
                wpisyFragment.authorLoaded(author);
                userExtrasFragment.authorLoaded(author);
                ulubioneFragment.authorLoaded(author);

                SharedPreferences pref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                // Stays 0 when nobody is logged in, so the ownership checks below then fail for
                // any real user id.
                int loggedUserId = 0;
                Gson gson = new Gson();
                String userDataString = pref.getString("userData", null);
                if ( userDataString != null ) {

                    User loggedUser = gson.fromJson(userDataString, User.class);
                    loggedUserId = loggedUser.getId();

                    // aktualizujemy dane ulubionych
                    if ( loggedUserId == author.getId() ) {
                        // On the viewer's own profile, the server's hide flags are copied into the
                        // stored user whenever either flag differs. This keeps the local copy in
                        // step with the profile settings.
                        if ( loggedUser.getMeta().getHidefavusers() != author.getMeta().getHidefavusers() || loggedUser.getMeta().getHidefavs() != author.getMeta().getHidefavs() )
                        {
                            loggedUser.getMeta().setHidefavusers(author.getMeta().getHidefavusers());
                            loggedUser.getMeta().setHidefavs(author.getMeta().getHidefavs());

                            String json = gson.toJson(loggedUser);
                            pref.edit().putString("userData", json).apply();
                        }
                    }

                }



                // my odsłaniamy zakładki ulubieni i ulubione, jeśli jesteśmy userem
                // bądź użytkownik ulubiony/ulubieni nie mają ukrytych tych zakładek
                if ( !author.getMeta().getHidefavs() || loggedUserId == author.getId() ) {
                    // The hasFragment check stops a reload from adding the same tab twice.
                    // notifyDataSetChanged makes the pager and tabs show the new page.
                    if ( !adapter.hasFragment(ulubioneFragment) ) {
                        adapter.addFragment(ulubioneFragment, "Ulubione");
                        adapter.notifyDataSetChanged();
                        // Here the requested tab is selected after the fact; "Ulubione" sits at
                        // index 4 behind the four fixed pages.
                        if ( tab == 4 ) viewPager.setCurrentItem(tab);
                    }
                }

                if ( !author.getMeta().getHidefavusers() || loggedUserId == author.getId() ) {
                    if ( !adapter.hasFragment(ulubieniFragment) ) {
                        // Added after "Ulubione", so it becomes index 5 when both tabs are shown
                        // and index 4 when only it is.
                        adapter.addFragment(ulubieniFragment, "Ulubieni");
                        adapter.notifyDataSetChanged();
                    }
                }


            } else if ( result.getHeaders().code() == 404 ) {
                Toast.makeText(getActivity().getApplicationContext(), "Użytkownik nie istnieje", Toast.LENGTH_SHORT).show();
                mFragmentNavigation.popFragment();
            }
        }
    };


    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending author request. authorCallback also returns early once getActivity()
        // is null.
        if ( loadingAuthor != null ){
            loadingAuthor.cancel();
        }
    }

    /**
     * The result is forwarded only when it is OK, carries data, and the current page is a
     * CategoryPageFragment, which means the quizzes or the "Ulubione" page.
     */
    public void onReenter(int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (adapter != null && adapter.getCurrentFragment() instanceof CategoryPageFragment) {
                ((CategoryPageFragment) adapter.getCurrentFragment()).onReenter(resultCode, data );
            }
        }

    }

    public void refreshWpisy() {
        // Needs onCreateView to have created wpisyFragment first.
        wpisyFragment.refreshContent();
    }


}
