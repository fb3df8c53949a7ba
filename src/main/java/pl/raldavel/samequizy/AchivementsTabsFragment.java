/*
 * Shows the full achievement catalogue in four tabs (all, earned, missing, special), each a
 * list-mode AchivementsFragment. One request fetches every achievement, sending the stored auth
 * token as a Bearer header when there is one. The callback splits the result and hands each subset
 * to its tab through setAchives. The four tab fragments are created before the request starts, so
 * the callback has fragments to fill, and a tab whose view is not built yet keeps the items in its
 * list until it is.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class AchivementsTabsFragment extends Fragment {

    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * Set after any 200 response, empty or not; loadAchives then returns without fetching again.
     */
    private boolean alldone = false;
    AchivementsFragment wszystkieFragment;
    AchivementsFragment zdobyteFragment;
    AchivementsFragment brakujaceFragment;
    AchivementsFragment specjalneFragment;
    /**
     * The pending request; loadAchives returns early while it is still running.
     */
    private Future<com.koushikdutta.ion.Response<List<Achive>>> loadingAchives;

    public AchivementsTabsFragment() {
        // Required empty public constructor
    }

    public static AchivementsTabsFragment newInstance() {
        return new AchivementsTabsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // invalidating menu options to change options menu
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category_tabs, container, false);

        // Reports a screen view to the app's analytics tracker when one is available.
        Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
        if(mTracker != null) {
            mTracker.setScreenName("AllAchivementsFragment");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (getActivity() != null) {
            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
            // Lets the toolbar scroll away with the content and reappear as soon as the user
            // scrolls back.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) actionBar.setTitle("Osiągnięcia");
        }

        viewPager = v.findViewById(R.id.viewpager);
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        wszystkieFragment = AchivementsFragment.newInstance(true);
        zdobyteFragment = AchivementsFragment.newInstance(true);
        brakujaceFragment = AchivementsFragment.newInstance(true);
        specjalneFragment = AchivementsFragment.newInstance(true);
        // Runs after the four fragments are assigned, since the callback writes straight into
        // them.
        loadAchives(getContext());
        adapter.addFragment(wszystkieFragment, "Wszystkie");
        adapter.addFragment(zdobyteFragment, "Zdobyte");
        adapter.addFragment(brakujaceFragment, "Brakujące");
        adapter.addFragment(specjalneFragment, "Specjalne");
        viewPager.setAdapter(adapter);
        TabLayout tabs = v.findViewById(R.id.tabs);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        LinearLayout tabStrip = ((LinearLayout)tabs.getChildAt(0));
        tabStrip.setEnabled(false);
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(false);
        }

        tabs.setupWithViewPager(viewPager);

        return v;
    }

    private void loadAchives(Context context) {
        if (loadingAchives != null && !loadingAchives.isDone() && !loadingAchives.isCancelled()) return;

        if(alldone || context == null) {
            return;
        }

        String url = "https://api.example/wp-json/sq/v1/achives";
        // The token comes from the same "sameQuizy" preferences file that AchivementsFragment
        // reads user data from.
        SharedPreferences preferences = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String auth_token = preferences.getString("auth_token", null);

        FutureCallback callback = new FutureCallback<Response<List<Achive>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<Achive>> result) {
                // Only a failure toast is shown here; alldone stays false.
                if (e != null || result.getHeaders().code() != 200) {
                    if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), "Nie udało się załadować osiągnięć. Spróbuj ponownie za chwilę.", Toast.LENGTH_SHORT).show();
                } else {

                    // Every achievement goes to the all tab; the loop then splits the same items
                    // among the other three.
                    if(result.getResult() != null && !result.getResult().isEmpty()) {
                        wszystkieFragment.setAchives(result.getResult());
                        List<Achive> zdobyte = new ArrayList<Achive>();
                        List<Achive> brakujace = new ArrayList<Achive>();
                        List<Achive> specjalne = new ArrayList<Achive>();
                        for (Achive achive : result.getResult()) {
                            if (achive.isAchived()) {
                                zdobyte.add(achive);
                            } else if(!achive.isSpecial()) {
                                brakujace.add(achive);
                            }
                            if(achive.isSpecial()){
                                specjalne.add(achive);
                            }
                        }
                        zdobyteFragment.setAchives(zdobyte);
                        brakujaceFragment.setAchives(brakujace);
                        specjalneFragment.setAchives(specjalne);

                        alldone = true;
                    } else {
                        // An empty or null result also ends loading and leaves every tab empty.
                        alldone = true;
                    }
                }
            }
        };

        // The two branches differ only in the Authorization header; both attach the same callback.
        if(auth_token != null) {
            loadingAchives = Ion.with(context)
                    .load(url)
                    .setHeader("Authorization", "Bearer " + auth_token)
                    .as(new TypeToken<List<Achive>>(){})
                    .withResponse();

            loadingAchives
                    .setCallback(callback);
        } else {
            loadingAchives = Ion.with(context)
                    .load(url)
                    .as(new TypeToken<List<Achive>>(){})
                    .withResponse();

            loadingAchives
                    .setCallback(callback);
        }
    }

}
