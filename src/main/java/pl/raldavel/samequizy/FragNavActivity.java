package pl.raldavel.samequizy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class FragNavActivity extends BaseActivity implements BaseFragment.FragmentNavigation, FragNavController.TransactionListener {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_URL_S = "url_story";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_TYPE = "type";
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    private com.ncapdevi.fragnav.FragNavController mNavController;
    private AdView mAdView;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private boolean adLoaded;

    void bb_onClick(View view, int tab) {
        List<Pair<View, String>> pairs = new ArrayList<>();
        View statusBar = getWindow().getDecorView().findViewById(android.R.id.statusBarBackground);
        // This searches only the clicked view's own subtree. If the container isn't found there,
        // the transition runs without the bottom bar.
        View navBar = view.findViewById(R.id.bb_bottom_bar_item_container);

        if (statusBar != null) {
            pairs.add(Pair.create(statusBar, "statusBar"));
        }

        if (navBar != null) {
            pairs.add(Pair.create(navBar, "bottom_bar"));
        }


        // Shared elements for the transition to the main activity.
        @SuppressWarnings("unchecked") ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        pairs.toArray(new Pair[pairs.size()]));
        // Start the Intent

        Intent intent = new Intent(this, MainActivity.class);
        // If a MainActivity is already in the task, CLEAR_TOP finishes everything above it,
        // including this activity. SINGLE_TOP then hands the intent to that instance's onNewIntent
        // instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("showTab", tab);
        startActivity(intent, options.toBundle());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frag_nav);
        appBarLayout = findViewById(R.id.appBar);
        toolbar = findViewById(R.id.toolbar);
        Intent intent = getIntent();
        Fragment rootFragment;
        String type = intent.getStringExtra(EXTRA_TYPE);

        RelativeLayout bottomView = findViewById(R.id.bottomView);

        // EXTRA_TYPE must be present, because switching on a null String throws
        // NullPointerException. Any value other than "tag", "register" or "login" opens the user
        // tabs for EXTRA_USER_ID, which defaults to 0.
        switch (type) {
            case "tag":
                rootFragment = CategoryTabsFragment.newInstance(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_URL_S), intent.getStringExtra(EXTRA_TITLE));
                break;
            case "register":
                rootFragment = RegisterFragment.newInstance("Rejestracja");
                bottomView.setVisibility(View.GONE);
                break;
            case "login":
                rootFragment = LoginFragment.newInstance("Logowanie");
                bottomView.setVisibility(View.GONE);
                break;
            default:
                rootFragment = UserTabsFragment.newInstance(intent.getIntExtra(EXTRA_USER_ID, 0), intent.getStringExtra(EXTRA_USERNAME));
                break;
        }

        LinearLayout bb_tab1 = findViewById(R.id.bb_tab1);
        if (bb_tab1 != null) bb_tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bb_onClick(v, 0);
            }
        });
        LinearLayout bb_tab2 = findViewById(R.id.bb_tab2);
        if (bb_tab2 != null) bb_tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bb_onClick(v, 1);
            }
        });
        LinearLayout bb_tab3 = findViewById(R.id.bb_tab3);
        if (bb_tab3 != null) bb_tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bb_onClick(v, 2);
            }
        });
        LinearLayout bb_tab4 = findViewById(R.id.bb_tab4);
        if (bb_tab4 != null) bb_tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab 4 needs a stored auth_token. Without one, the login/register choice dialog
                // is shown instead of switching tabs.
                SharedPreferences sharedPreferences = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                String accessToken = sharedPreferences.getString("auth_token", null);
                if (accessToken == null) {
                    ChoiceFragment.newInstance().show(getSupportFragmentManager(), "dialog");
                } else bb_onClick(v, 3);
            }
        });
        LinearLayout bb_tab5 = findViewById(R.id.bb_tab5);
        if (bb_tab5 != null) bb_tab5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bb_onClick(v, 4);
            }
        });


        List<Fragment> fragments = new ArrayList<>();
        fragments.add(rootFragment);

        // There is a single root stack holding rootFragment. initialize() must follow
        // setRootFragments(), and a non-null savedInstanceState restores the saved stack instead of
        // starting fresh.
        mNavController = new FragNavController(getSupportFragmentManager(), R.id.content_frame);
        mNavController.setRootFragments(fragments);
        mNavController.setTransactionListener(this);
        mNavController.initialize(0, savedInstanceState);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }


        if (toolbar != null) if (toolbar.findViewById(R.id.logo) != null)
            toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        appBarLayout.bringToFront();
        // The app bar is given a fixed transition name so it can act as a shared element in
        // transitions.
        appBarLayout.setTransitionName("toolbar");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // No ad is requested on the login and register screens, so the banner stays in its layout
        // state there.
        if (!type.equals("login") && !type.equals("register")) mAdView.loadAd(adRequest);
        mAdView.bringToFront();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
                // This flag lets onFragmentTransaction re-show the banner only once an ad has
                // actually loaded.
                adLoaded=true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });

        // Remember the last visibility so padding is only recomputed when it changes
        mAdView.setTag(mAdView.getVisibility());

        mAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int visibility = mAdView.getVisibility();

                // Global layout fires on every pass, so padding is only recomputed when the ad's
                // visibility has actually changed since the last pass.
                if (((int) mAdView.getTag()) != visibility) {
                    mAdView.setTag(mAdView.getVisibility());
                    FrameLayout frameLayout = findViewById(R.id.content_frame);

                    // Content is padded by the bottom bar's height, or by 0 if the bar is absent,
                    // so it is not hidden behind the bar and ad.
                    View bottomBar = findViewById(R.id.bb_bottom_bar_item_container);
                    int frameBottom = 0;
                    if (bottomBar != null) frameBottom = bottomBar.getHeight();

                    // The ad's share of the padding is capped. For example, at density 2 a 200px
                    // ad is 100dp, which is over 90, so 90dp (180px) is added. A 100px ad is 50dp,
                    // so the standard smart-banner height for this screen is added instead.
                    if (visibility != View.GONE) {
                        float adHeightDp = mAdView.getHeight() / getResources().getDisplayMetrics().density;
                        frameBottom = (adHeightDp > 90) ? frameBottom + Utils.convertDpToPixel(FragNavActivity.this, 90) : frameBottom + AdSize.SMART_BANNER.getHeightInPixels(getApplicationContext());
                    }
                    if (frameLayout != null) frameLayout.setPadding(0, 0, 0, frameBottom);
                }
            }


        });


        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                RelativeLayout bottomView = findViewById(R.id.bottomView);
                if (bottomView != null) {
                    // While the keyboard is open, the bottom bar is slid off-screen by its own
                    // height and content padding is dropped, giving the keyboard the full area.
                    if (isOpen) {
                        FrameLayout frameLayout = findViewById(R.id.content_frame);
                        if (frameLayout != null) frameLayout.setPadding(0, 0, 0, 0);
                        bottomView.setTranslationY(bottomView.getHeight());

                    } else {
                        FrameLayout frameLayout = findViewById(R.id.content_frame);
                        int visibility = mAdView.getVisibility();
                        View bottomBar = findViewById(R.id.bb_bottom_bar_item_container);


                        int frameBottom = 0;
                        if (bottomBar != null) frameBottom = bottomBar.getHeight();

                        // On close the ad's measured height is added as-is, without the 90dp cap
                        // applied in the layout listener.
                        if (visibility != View.GONE) {

                            frameBottom += mAdView.getHeight();
                        }
                        if (frameLayout != null) frameLayout.setPadding(0, 0, 0, frameBottom);

                        bottomView.setTranslationY(0);
                    }
                }
            }
        });
        SharedPreferences sharedPreferences = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String userData = sharedPreferences.getString("userData", null);
        if (userData != null) {
            User user = gson.fromJson(userData, User.class);
            if (user.getUnreadCounts() != null) {
                setBadgeCount(user.getUnreadCounts().getAll());
                setMoreBadgeCount(user.getUnreadCounts().getWiadomosci());
            }
        } else {
            setBadgeCount(0);
            setMoreBadgeCount(0);

        }

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly. It is unregistered in onDestroy.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
                if (key.equals("userData")) {
                    Gson gson = new Gson();
                    String userData = sharedPreferences.getString("userData", null);
                    if (userData != null) {
                        User user = gson.fromJson(userData, User.class);
                        if (user != null && user.getUnreadCounts() != null) {
                            setBadgeCount(user.getUnreadCounts().getAll());
                            setMoreBadgeCount(user.getUnreadCounts().getWiadomosci());
                        }
                    } else {
                        setBadgeCount(0);
                        setMoreBadgeCount(0);
                    }
                }
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Zero or a negative count hides the badge instead of showing a number.
     */
    void setBadgeCount(int count) {
        TextView badge = findViewById(R.id.bottomBarBadge);
        if (badge != null) {
            if (count > 0) {
                badge.setText(String.valueOf(count));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }

    void setMoreBadgeCount(int count) {
        TextView badge = findViewById(R.id.bottomMoreBarBadge);
        if (badge != null) {
            if (count > 0) {
                badge.setText(String.valueOf(count));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void pushFragment(Fragment fragment) {
        if (mNavController != null) {
            mNavController.pushFragment(fragment);
        }
    }

    @Override
    public void pushFragment(Fragment fragment, FragNavTransactionOptions fragNavTransactionOptions) {
        if (mNavController != null) {
            mNavController.pushFragment(fragment, fragNavTransactionOptions);
        }
    }

    @Override
    public void popFragment() {
        if (mNavController != null) {
            // This is a no-op at the root, so it never empties the stack.
            if (!mNavController.isRootFragment()) {
                mNavController.popFragment();
            }

        }
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        if (mNavController != null) {
            mNavController.replaceFragment(fragment);
        }
    }

    @Override
    public Stack<Fragment> getCurrentStack() {
        if (mNavController != null) {
            return mNavController.getCurrentStack();
        }
        // This is null when called before onCreate has created the controller.
        return null;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNavController != null) {
            mNavController.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back pops within the stack while more than the root is present. At the root it falls
        // through to the default behaviour, which finishes this activity.
        if (mNavController.getCurrentStack().size() > 1) {
            if (mNavController.getCurrentFrag() instanceof WpisyFragment || mNavController.getCurrentFrag() instanceof UserTabsFragment ) {
                EditText et = findViewById(R.id.nowyWpisText);
                // The fragment is popped without asking when there is no entry field, it is empty,
                // or it isn't visible.
                if (et == null || et.getText().length() == 0 || et.getVisibility() != View.VISIBLE) {
                    mNavController.popFragment();
                } else {
                    // Ask before discarding text typed into a new entry
                    new AlertDialog.Builder(this).setMessage("Czy chcesz anulować wprowadzanie tekstu?").setCancelable(false).setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            mNavController.popFragment();
                        }
                    }).setNegativeButton("Nie", null).show();
                }
            } else {
                mNavController.popFragment();
            }
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {
        // The app bar is expanded without animation on every tab switch.
        if (appBarLayout != null) appBarLayout.setExpanded(true, false);
    }


    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        if (getSupportActionBar() != null && mNavController != null) {

            // A null fragment hides the ad. Otherwise the ad is shown only if one has loaded.
            if (fragment != null) {
                if (mAdView != null && adLoaded) {
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView.bringToFront();
                }
            } else {
                if (mAdView != null) mAdView.setVisibility(View.GONE);
            }
        }
        if (fragment instanceof WpisyFragment) {
            // A reply pushed onto the stack hides the ad. Every other transaction to a
            // WpisyFragment shows it.
            if (((WpisyFragment) fragment).isReply() && transactionType== FragNavController.TransactionType.PUSH) mAdView.setVisibility(View.GONE);
            else mAdView.setVisibility(View.VISIBLE);
        }
        if (appBarLayout != null)
            if (!(fragment instanceof CategoryTabsFragment) || transactionType != FragNavController.TransactionType.POP)
                appBarLayout.setExpanded(true, false);

        // This runs last, so these screens never show the ad regardless of the checks above.
        if (fragment instanceof SettingFragment || fragment instanceof LoginFragment || fragment instanceof RegisterFragment){
            if (mAdView != null) mAdView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        // Each shared-element return is forwarded to the current fragment if its type handles it,
        // before the default handling runs.
        if (mNavController.getCurrentFrag() instanceof CategoryPageFragment)
            ((CategoryPageFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        if (mNavController.getCurrentFrag() instanceof CategoryTabsFragment)
            ((CategoryTabsFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        if (mNavController.getCurrentFrag() instanceof UserTabsFragment) {
            ((UserTabsFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        }
        super.onActivityReenter(resultCode, data);
    }
    @Override
    public void onDestroy() {
        SharedPreferences sharedPreferences = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is chosen by whichever fragment is on top when the menu is created.
        // Any other type gets menu_main.
        if (mNavController.getCurrentFrag() instanceof NotificationTabsFragment) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_notifications, menu);
        } else if (mNavController.getCurrentFrag() instanceof PostActivityFragment) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_post, menu);
        } else if (mNavController.getCurrentFrag() instanceof UserTabsFragment) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_user_tabs, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main, menu);
        }
        return super.onCreateOptionsMenu(menu);

    }

}
