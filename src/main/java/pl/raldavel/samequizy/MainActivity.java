/*
 * Hosts the app's five-tab shell. A bottom bar drives a FragNavController whose per-tab stacks
 * fill the content frame, and the toolbar, search field, floating button and an IronSource banner
 * are shown, hidden and padded around whichever fragment is current. The "sameQuizy"
 * SharedPreferences file is the shared state: auth_token, userData JSON and consent flags are
 * written by network callbacks, EventBus events and notification intents. A preference listener
 * turns each userData write into badge and e-mail-alert updates. onCreate must run first, because
 * onNewIntent, the navigation callbacks and the layout listeners all use the controller, bottom
 * bar and banner it creates.
 */
package pl.raldavel.samequizy;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.roughike.bottombar.TabSelectionInterceptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as FragNav's root provider and transaction listener, and as the navigation host that
 * fragments call through BaseFragment.FragmentNavigation. Every push, pop or tab switch therefore
 * comes back to onFragmentTransaction or onTabTransaction, which reconcile the action bar, search
 * mockup, banner and floating button with the new top fragment.
 */
public class MainActivity extends BaseActivity implements FragNavController.TransactionListener, BaseFragment.FragmentNavigation, FragNavController.RootFragmentListener {

    private final int permissionCode = 12345;
    /**
     * Holds the most recent UMP form from loadForm; each successful load replaces it before the
     * form is shown.
     */
    private ConsentForm consentForm;
    /**
     * Kept in a field so that onDestroy can unregister the same instance. SharedPreferences holds
     * registered listeners only weakly, so without this reference the listener could be collected
     * and badge updates would silently stop.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Set by the banner listener: true after a successful load, false after a failure. The
     * navigation callbacks check it so that they re-show the banner only when it has content, and
     * otherwise leave an empty strip hidden.
     */
    private boolean adLoaded;
    /**
     * Request code sent with the POST_NOTIFICATIONS permission request.
     */
    private final int REQUEST_POST_NOTIFICATIONS = 558;
    private ConsentInformation consentInformation;
    private AppBarLayout appBarLayout;
    private FrameLayout mAdViewWrapper;
    /**
     * Banner view created in onCreate and placed inside mAdViewWrapper. Its height feeds the
     * content-frame bottom padding, and its tag caches the last visibility seen by the layout
     * listener.
     */
    private IronSourceBannerLayout mAdView;

    private Handler handler;

    private RoundedImageView fab;

    private Toolbar toolbar;

    /**
     * Set in onCreate. Callers reached from fragments, events or async callbacks check it for null
     * before touching tabs.
     */
    private BottomBar mBottomBar;

    /**
     * Owns one fragment stack per bottom tab. It is created in onCreate before onNewIntent can be
     * forwarded, because pushFragment and the tab-switch code depend on it.
     */
    private FragNavController mNavController;

    /**
     * Shows the consent dialog at most until the user taps one of its buttons. The "gdpr_done"
     * flag short-circuits every later call, and "gdpr_accepted" records the choice that onCreate
     * later passes to IronSource.
     */
    public void showPrivacyPolicy() {

        final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

        boolean gdpr_done = sharedPref.getBoolean("gdpr_done", false);

        // Once either button has been tapped, the dialog is never built again, whatever the answer
        // was.
        if (gdpr_done) {
            return;
        }


        // Uses a full-screen device-default dialog theme without an action bar, filled from
        // privacy_policy_layout.
        final Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.privacy_policy_layout);

        TextView privacy_policy_text_view = dialog.findViewById(R.id.privacy_policy_text_view);
        // From API 24, fromHtml requires a mode flag, and FROM_HTML_MODE_LEGACY keeps the older
        // parsing. Older releases only have the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            privacy_policy_text_view.setText(Html.fromHtml(getString(R.string.privacy_policy), Html.FROM_HTML_MODE_LEGACY));
        } else {
            privacy_policy_text_view.setText(Html.fromHtml(getString(R.string.privacy_policy)));
        }

        // Both back-press cancelling and outside-tap cancelling are disabled, so the dialog can
        // only close through the two buttons, which always set gdpr_done.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Without LinkMovementMethod, links in the HTML policy text would render but not respond
        // to taps.
        privacy_policy_text_view.setMovementMethod(LinkMovementMethod.getInstance());

        Button privacy_policy_allow_btn = dialog.findViewById(R.id.privacy_policy_allow_btn);
        Button privacy_policy_decline_btn = dialog.findViewById(R.id.privacy_policy_decline_btn);

        privacy_policy_allow_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edits are applied one after another on the same editor. The second apply
                // commits both keys again, so both end up stored.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("gdpr_accepted", true).apply();
                editor.putBoolean("gdpr_done", true).apply();
                dialog.dismiss();

            }
        });

        // Declining still marks the dialog as done, so the user is not asked again. It stores
        // false for acceptance, and onCreate then skips IronSource.setConsent.
        privacy_policy_decline_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("gdpr_accepted", false).apply();
                editor.putBoolean("gdpr_done", true).apply();

                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Sets the badge count on the notifications tab directly, without touching stored userData. A
     * later userData write through the preference listener overwrites it with the stored count.
     */
    public void setNotifyBadge(int count) {

        if (mBottomBar != null) {
            mBottomBar.getTabWithId(R.id.bottomBarPowiadomienia).setBadgeCount(count);
        }

    }

    /**
     * Sets the badge count on the "more" tab. The blue background colour is applied only by the
     * userData paths, not here.
     */
    public void setMoreBadge(int count) {

        if (mBottomBar != null) {
            mBottomBar.getTabWithId(R.id.bottomBarWiecej).setBadgeCount(count);
        }

    }

    /**
     * Clearing the text and focus when the activity comes back, for example from
     * SearchResultsActivity, fires the focus listener from onCreate, which hides the backdrop and
     * the close button again.
     */
    @Override
    protected void onRestart() {

        EditText searchEditText = findViewById(R.id.search_text_edit);

        if (searchEditText != null) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }


        super.onRestart();
    }

    /**
     * EventBus subscriber, registered in onCreate and unregistered in onDestroy. The "onStart"
     * event refreshes the signed-in user from the server. The "onLogin" and "requestNotifications"
     * events start the notification-permission flow on Android 13 and later. Other event types are
     * ignored.
     */
    @Subscribe
    public void onNewNotify(AppEvent event) {

        if (event.type.equals("onStart")) {

            final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

            // Load user info

            String token = sharedPref.getString("auth_token", null);

            // With no stored token the user counts as signed out, so userData is cleared in the
            // else branch. The listener then resets both badges to 0.
            if (token != null) {

                // Fetches the current user with the bearer token and keeps the response, so that
                // the HTTP status can be checked separately from body parsing.
                Ion.with(this).load("https://appsite.example/wp-json/wp/v2/users/me?nonce=NONCE_PLACEHOLDER").
                        setHeader("Authorization", "Bearer " + token).as(new TypeToken<User>() {
                }).withResponse()
                        .setCallback(new FutureCallback<Response<User>>() {
                            @Override
                            public void onCompleted(Exception e, Response<User> result) {

                                SharedPreferences.Editor editor = sharedPref.edit();

                                // On a transport or parse exception, nothing is changed. The
                                // stored token and userData stay as they were until a later
                                // refresh succeeds.
                                if (e == null) {

                                    // Any status other than 200 counts as a rejected token. The
                                    // server-side revoke is sent as fire-and-forget, and its
                                    // result is ignored. The local token and user data are cleared
                                    // at once, without waiting for it.
                                    if (result.getHeaders().code() != 200) {

                                        // Logout

                                        String deviceId = sharedPref.getString("deviceId", null);

                                        // The revoke request sends the stored deviceId, which may
                                        // be null if none was saved, together with the token that
                                        // was just rejected.
                                        Ion.with(MainActivity.this).load("POST", "https://appsite.example/wp-json/simple-jwt-authentication/v1/token/revoke").
                                                setHeader("Authorization", "Bearer " + token).setBodyParameter("deviceId", deviceId).as(new TypeToken<AuthResponse>() {
                                        })
                                                .setCallback(new FutureCallback<AuthResponse>() {
                                                    @Override
                                                    public void onCompleted(Exception e, AuthResponse result) {
                                                    }
                                                });

                                        // Writing null for userData triggers the preference
                                        // listener's else branch, which zeroes both badges.
                                        editor.putString("userData", null).apply();
                                        editor.putString("auth_token", null).apply();

                                    } else if (result.getResult() != null) {

                                        // The parsed User is serialised back to JSON, so that
                                        // later readers, such as the listener and onNewIntent, can
                                        // rebuild it with Gson.
                                        Gson gson = new Gson();
                                        String userJson = gson.toJson(result.getResult());

                                        // Badges are set here directly, and again by the listener
                                        // when userData is written just below. Both use the same
                                        // counts, so the result is identical.
                                        if (mBottomBar != null) {

                                            if (result.getResult().getUnreadCounts() != null) {

                                                BottomBarTab notificationsTab = mBottomBar.getTabWithId(R.id.bottomBarPowiadomienia);
                                                if (notificationsTab != null) {
                                                    notificationsTab.setBadgeCount(result.getResult().getUnreadCounts().getAll());
                                                }

                                                BottomBarTab more = mBottomBar.getTabWithId(R.id.bottomBarWiecej);
                                                // The "more" tab badge shows only the message count,
                                                // taken from getWiadomosci, on a blue background.
                                                // The notifications tab shows the total, taken from
                                                // getAll.
                                                more.setBadgeBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.badge_blue));
                                                more.setBadgeCount(result.getResult().getUnreadCounts().getWiadomosci());

                                            }

                                        }

                                        // This write is what the onCreate preference listener
                                        // reacts to, so it also updates the e-mail-confirmation
                                        // alert from the user's meta.
                                        editor.putString("userData", userJson).apply();

                                        // The history_disabled flag changes only when meta is
                                        // present. If the response has no meta, the previously
                                        // stored value stays.
                                        if (result.getResult().getMeta() != null) {
                                            sharedPref.edit().putBoolean("history_disabled", result.getResult().getMeta().isHistoryDisabled()).apply();
                                        }

                                    }
                                }
                            }
                        });

            } else {
                sharedPref.edit().putString("userData", null).apply();
            }
        }


        // The permission flow runs only on API 33 and later, where POST_NOTIFICATIONS exists as a
        // runtime permission, only while it is not yet granted, and only for the two listed event
        // types.
        if ((event.type.equals("onLogin") || event.type.equals("requestNotifications")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user has declined before. The
            // app's own explanation dialog is then rate-limited instead of requesting straight
            // away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {

                final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                long lastShowed = sharedPref.getLong("notificationDialog", 0);
                // With nothing stored, lastShowed is 0, so the gap is measured from time zero. The
                // stamp is written only when "Nie" is pressed.
                long day = Utils.daysBetween(lastShowed, System.currentTimeMillis());

                // The dialog reappears only when Utils.daysBetween reports more than 7 days. For
                // example, a decline 8 days ago allows it, but one 7 days ago does not.
                if (day > 7) {
                    new AlertDialog.Builder(this)
                            .setMessage("Aby otrzymywać powiadomienia o nowych obserwacjach, quizach, wpisach, musisz zezwolić aplikacji na wysyłanie powiadomień.\n\nCzy chcesz to zrobić teraz?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                            REQUEST_POST_NOTIFICATIONS);

                                }
                            })
                            .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Only the negative answer restarts the waiting period. "Tak"
                                    // hands over to the system permission prompt without recording
                                    // a time.
                                    sharedPref.edit().putLong("notificationDialog", System.currentTimeMillis()).apply();

                                }
                            }).show();
                }

            } else {
                // When no rationale is due, which includes the first request, the system prompt is
                // shown directly, without the explanatory dialog.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_POST_NOTIFICATIONS);
            }

        }

    }

    /**
     * Loads the UMP consent form and acts on the current consent status. When the status is
     * REQUIRED, it shows the form and calls itself again on dismissal, so the form returns until
     * the status changes. When the status is OBTAINED, it records acceptance and forwards it to
     * IronSource. Load failures are ignored.
     */
    public void loadForm() {

        // Loads a consent form.
        UserMessagingPlatform.loadConsentForm(
                MainActivity.this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm form) {

                        consentForm = form;

                        // Both status checks run in the same callback. A REQUIRED status shows the
                        // form. The OBTAINED branch below takes effect on the load that follows
                        // the dismissal.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                        ) {

                            consentForm.show(
                                    MainActivity.this,
                                    new ConsentForm.
                                            OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(@Nullable FormError formError
                                        ) {

                                            // Reloading after dismissal re-reads the status. This
                                            // gives the OBTAINED branch its chance to store
                                            // gdpr_accepted, or shows the form again if consent is
                                            // still required.
                                            loadForm();

                                        }
                                    }
                            );
                        }

                        // Obtained consent overwrites gdpr_accepted with true, even if the in-app
                        // privacy dialog was declined earlier.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {

                            SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                            sharedPref.edit().putBoolean("gdpr_accepted", true).apply();

                            // Updates the ad SDK for the current session. onCreate re-applies
                            // consent from the stored flag on later launches.
                            IronSource.setConsent(true);

                        }


                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    // A failed form load is ignored. Consent and ad initialisation continue with
                    // whatever flag is already stored.
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {

                    }
                }
        );

    }

    /**
     * Builds the whole shell in a fixed order. It starts consent and version checks, wires the
     * toolbar, search and floating button, creates the navigation controller and bottom-bar
     * listeners, then sets up the banner and the listeners that manage padding. Only after that
     * does it forward a launch intent to onNewIntent and create the notification channels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Any exception from the topic subscription is swallowed, so messaging problems cannot
        // stop the activity from starting.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("promo_quiz");
        }
        catch (Exception e) {

        }

        ConsentRequestParameters parameters = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // The consent update runs asynchronously. The form is loaded only when the SDK reports one
        // as available, and update failures are ignored.
        consentInformation.requestConsentInfoUpdate(
                this,
                parameters,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {

                        if (consentInformation.isConsentFormAvailable()
                        ) {
                            loadForm();
                        }

                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    }
                });


        // WVersionManager is configured with Polish dialog labels and a JSON URL, then
        // checkVersion runs the check using those settings.
        WVersionManager versionManager = new WVersionManager(this);

        Calendar c = Calendar.getInstance();
        long dayOfYear = c.get(Calendar.DAY_OF_YEAR);
        long year = c.get(Calendar.YEAR);

        // The day-of-year is added to the year number, so the value changes from one day to the
        // next. For day 45, the stamp is the year plus 45. The stamp is appended as a query string
        // to the version URL and to the pop-up URL.
        long dayStamp = dayOfYear + year;

        versionManager.setUpdateNowLabel("Zaktualizuj teraz");
        versionManager.setRemindMeLaterLabel("Przypomnij mi później");
        versionManager.setIgnoreThisVersionLabel("Zignoruj tą aktualizacje");
        versionManager.setTitle("Aktualizacja dostępna");
        // The dayStamp suffix makes the version URL differ each day, while staying the same within
        // a day.
        versionManager.setVersionContentUrl("http://appsite.example/appver.json?" + dayStamp);
        versionManager.setReminderTimer(1440);
        versionManager.checkVersion();

        // Load local data

        final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

        sharedPref.getString("auth_token", null);

        boolean gdpr_accepted = sharedPref.getBoolean("gdpr_accepted", false);

        // Registration comes before any view work, so events posted while the layout is still
        // being built can already reach onNewNotify.
        EventBus.getDefault().register(this);

        appBarLayout = findViewById(R.id.appBar);

        toolbar = findViewById(R.id.toolbar);
        mBottomBar = findViewById(R.id.bottomBar);
        fab = findViewById(R.id.fab);
        // Must run after fab is found, because checkFabDisplay may make it visible.
        checkFabDisplay();

        // A tap logs an analytics event with "miejsce" set to "lista", runs an AdPopup check
        // against a URL that includes dayStamp, and stores kalamburyClicked.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString("miejsce", "lista");
                firebaseAnalytics.logEvent("click_ikona", bundle);

                AdPopup adPopup = new AdPopup(MainActivity.this, "https://appsite.example/kalambury-inter.json?" + dayStamp, R.layout.interstital_layout, true);
                adPopup.check();

                sharedPref.edit().putBoolean("kalamburyClicked", true).apply();

            }
        });


        // The toolbar becomes the support action bar with its title hidden. Titles are shown later
        // only when the navigation callbacks decide the stack is deeper than the root.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The app bar is raised above sibling views, and its transition name "toolbar" matches the
        // pair that onBackPressed builds for shared-element transitions.
        appBarLayout.bringToFront();

        appBarLayout.setTransitionName("toolbar");

        final EditText searchEditText = findViewById(R.id.search_text_edit);

        final ImageButton searchClose = findViewById(R.id.close_search);

        // The search views may be missing from the layout, so every search listener is attached
        // only when the edit text is present.
        if (searchEditText != null) {
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME search action starts SearchResultsActivity with the typed text
                    // as the "query" extra. Other actions return false, so the keyboard handles
                    // them normally.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
                        intent.setAction(Intent.ACTION_SEARCH);
                        intent.putExtra("query", v.getText().toString());
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }
            });

            // Focus shows the dimming backdrop and the close button, and losing focus hides both.
            // onRestart and the close button rely on this by clearing focus.
            searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (hasFocus) {
                        findViewById(R.id.backdrop).setVisibility(View.VISIBLE);
                        searchClose.setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.backdrop).setVisibility(View.GONE);
                        searchClose.setVisibility(View.GONE);
                    }

                }
            });

            // Clears the query, drops focus so the focus listener hides the overlay, and hides the
            // soft keyboard.
            searchClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    searchEditText.setText("");
                    searchEditText.clearFocus();

                    Utils.hideKeyboard(MainActivity.this);

                }
            });
        }


        // The controller puts its fragments into content_frame. Root fragments come from
        // getRootFragment, and each transaction is reported back to onTabTransaction or
        // onFragmentTransaction.
        mNavController = new FragNavController(getSupportFragmentManager(), R.id.content_frame);
        mNavController.setRootFragmentListener(this);
        mNavController.setTransactionListener(this);
        // Starts on TAB1. When savedInstanceState is not null, the controller restores its saved
        // stacks instead of creating fresh roots.
        mNavController.initialize(FragNavController.TAB1, savedInstanceState);

        // Maps bottom-bar tab ids to displayView indexes. The order is not positional: the
        // notifications tab maps to index 4 (TAB5), and the "more" tab maps to index 3 (TAB4).
        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                if (tabId == R.id.bottomBarNajnowsze) {
                    displayView(0);
                }

                if (tabId == R.id.bottomBarPopularne) {
                    displayView(1);
                }

                if (tabId == R.id.bottomBarKategorie) {
                    displayView(2);
                }

                if (tabId == R.id.bottomBarPowiadomienia) {
                    displayView(4);
                }

                if (tabId == R.id.bottomBarWiecej) {
                    displayView(3);
                }

            }
        });

        // Returning true cancels the tab change. Only the notifications tab is guarded.
        mBottomBar.setTabSelectionInterceptor(new TabSelectionInterceptor() {
            @Override
            public boolean shouldInterceptTabSelection(@IdRes int oldTabId, @IdRes int newTabId) {

                if (newTabId == R.id.bottomBarPowiadomienia) {

                    SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                    String token = sharedPref.getString("auth_token", null);

                    // With no auth token, a ChoiceFragment dialog is shown and the bar stays on
                    // the old tab, so NotificationTabsFragment is never shown while signed out.
                    if (token == null) {

                        ChoiceFragment.newInstance().show(getSupportFragmentManager(), "dialog");

                        return true;

                    }
                }

                return false;

            }
        });

        // Reselecting the current tab scrolls a root list back to the top. It then clears the
        // tab's stack, so any pushed detail screens are removed as well.
        mBottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {

                Fragment fragment = mNavController.getCurrentFrag();
                if (fragment instanceof HomePageFragment) {
                    ((HomePageFragment) fragment).scrollTop();
                }

                if (fragment instanceof HomeTabsFragment) {
                    ((HomeTabsFragment) fragment).scrollTop();
                }

                if (fragment instanceof PopularTabsFragment) {
                    ((PopularTabsFragment) fragment).scrollTop();
                }

                if (fragment instanceof CategoryFragment && mNavController.isRootFragment()) {
                    ((CategoryFragment) fragment).scrollTop();
                }

                // Runs after the scroll calls, so a scrollTop is applied to the fragment that was
                // current when the tab was reselected.
                mNavController.clearStack();

            }
        });

        mBottomBar.setActiveTabColor(ContextCompat.getColor(this, R.color.colorAccent));
        mBottomBar.bringToFront();

        // The SDK is initialised with the app key from resources before consent is set and before
        // any banner is created.
        IronSource.init(this, getResources().getString(R.string.vivid_appKey));

        // Consent is passed only when it is true. A stored false leaves the SDK at its own
        // default, rather than explicitly revoking consent.
        if (gdpr_accepted) {
            IronSource.setConsent(gdpr_accepted);
        }

        mAdViewWrapper = findViewById(R.id.adView);

        // A smart banner size with adaptive height is requested, so the final height is known only
        // after layout. The layout listener below reads it then.
        ISBannerSize size = ISBannerSize.SMART;
        size.setAdaptive(true);

        // instantiate IronSourceBanner object, using the IronSource.createBanner API
        mAdView = IronSource.createBanner(this, size);
        mAdView.bringToFront();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Inserted at index 0 with full width and content-wrapping height, so it sits beneath any
        // other children of the wrapper.
        mAdViewWrapper.addView(mAdView, 0, params);

        // load ad into the created banner
        IronSource.loadBanner(mAdView);

        // set the banner listener
        mAdView.setLevelPlayBannerListener(new LevelPlayBannerListener() {
            // A loaded ad shows both the wrapper and the banner. The resulting visibility change
            // is picked up by the global layout listener, which enlarges the content padding.
            @Override
            public void onAdLoaded(AdInfo adInfo) {
                mAdViewWrapper.setVisibility(View.VISIBLE);
                mAdView.setVisibility(View.VISIBLE);

                adLoaded = true;

            }

            // A failed load hides both views, so the content padding shrinks back to the bottom
            // bar alone.
            @Override
            public void onAdLoadFailed(IronSourceError ironSourceError) {
                mAdViewWrapper.setVisibility(View.GONE);
                mAdView.setVisibility(View.GONE);

                adLoaded = false;
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {

            }

            @Override
            public void onAdLeftApplication(AdInfo adInfo) {

            }

            @Override
            public void onAdScreenPresented(AdInfo adInfo) {

            }

            @Override
            public void onAdScreenDismissed(AdInfo adInfo) {

            }
        });

        // The tag stores the starting visibility as an Integer, so that the layout listener can
        // tell when the visibility has actually changed.
        mAdView.setTag(mAdView.getVisibility());

        // Runs on every layout pass but recalculates padding only when the banner's visibility
        // differs from the cached tag. This stops it from re-padding on each frame.
        mAdView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int visibility = mAdView.getVisibility();

                // The Integer tag is unboxed for the comparison with the int visibility. Any
                // change, such as VISIBLE to GONE, passes this check exactly once.
                if ((Integer) mAdView.getTag() != visibility) {

                    mAdView.setTag(mAdView.getVisibility());

                    FrameLayout content_frame = findViewById(R.id.content_frame);

                    // Bottom padding keeps content clear of the bottom bar and, when shown, the
                    // banner. For example, a 56 px bar and a 50 px banner give 106 px, and a GONE
                    // banner gives 56 px. An INVISIBLE banner still counts, because only GONE is
                    // excluded.
                    int padding = 0;

                    if (mBottomBar != null) {
                        padding = padding + mBottomBar.getHeight();
                    }
                    if (visibility != View.GONE) {
                        padding = padding + mAdView.getHeight();
                    }

                    if (content_frame != null) {
                        content_frame.setPadding(0, 0, 0, padding);
                    }

                }

            }
        });


        // Reacts to writes in the "sameQuizy" preferences. A "userData" write refreshes the badges
        // and the e-mail-confirmation alert. An "intro" write with value 1 shows a snackbar that
        // leads to the tab at position 3. Other keys are ignored.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
                // This fires for every userData write, whether it comes from onNewNotify or from
                // onNewIntent's counter update. Either way the badges always match the stored
                // JSON.
                if (key.equals("userData")) {
                    Gson gson = new Gson();
                    String userJson = sharedPreferences.getString("userData", null);
                    if (userJson != null) {
                        User user = gson.fromJson(userJson, User.class);

                        // A user without unread counts leaves the badges and the alert unchanged.
                        // Only a null userData resets the badges.
                        if (user != null && user.getUnreadCounts() != null) {


                            if (mBottomBar != null) {

                                mBottomBar.getTabWithId(R.id.bottomBarPowiadomienia).setBadgeCount(user.getUnreadCounts().getAll());

                                BottomBarTab more = mBottomBar.getTabWithId(R.id.bottomBarWiecej);
                                more.setBadgeBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.badge_blue));
                                more.setBadgeCount(user.getUnreadCounts().getWiadomosci());

                            }

                            // The confirmAlert view is shown only when meta is present and the
                            // e-mail is unconfirmed. Without meta, its visibility is left as it
                            // was.
                            if (user.getMeta() != null) {
                                if (user.getMeta().isEmailConfirmed()) {
                                    TextView aboveActionbar = findViewById(R.id.confirmAlert);
                                    if (aboveActionbar != null) {
                                        aboveActionbar.setVisibility(View.GONE);
                                    }
                                } else {
                                    TextView aboveActionbar = findViewById(R.id.confirmAlert);
                                    if (aboveActionbar != null) {
                                        aboveActionbar.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                        }
                    } else {

                        // Null userData means signed out or cleared, so both badges are reset to
                        // 0.
                        if (mBottomBar != null) {

                            mBottomBar.getTabWithId(R.id.bottomBarPowiadomienia).setBadgeCount(0);
                            mBottomBar.getTabWithId(R.id.bottomBarWiecej).setBadgeCount(0);

                        }

                    }
                }

                // Only the value 1 triggers the snackbar. The snackbar stays until it is dismissed
                // or its action is used.
                if (key.equals("intro")) {
                    if (sharedPreferences.getInt("intro", 0) == 1) {
                        TSnackbar snackbar = TSnackbar.make(findViewById(R.id.content_frame), "Cześć! Sprawdź powiadomienie", TSnackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Pokaż", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (mBottomBar != null) {
                                    mBottomBar.selectTabAtPosition(3);
                                }

                            }
                        });
                        // A large maximum width lets the top snackbar span the whole screen
                        // instead of being capped at the default width.
                        snackbar.setMaxWidth(3000);
                        snackbar.show();

                    }
                }


            }

        };

        // Registering the OnSharedPreferenceChangeListener
        sharedPref.registerOnSharedPreferenceChangeListener(listener);

        // Moves the bottom bar area out of the way while the soft keyboard is open and restores it
        // afterwards. This keeps the content padding consistent with the banner logic above.
        KeyboardVisibilityEvent.setEventListener(
                this,
                isOpen -> {
                    RelativeLayout bottomView = findViewById(R.id.bottomView);
                    if (bottomView != null) {
                        // When the keyboard is open, padding drops to 0 and the bottom view is
                        // pushed down by its own height, which moves it off-screen below the
                        // keyboard edge.
                        if (isOpen) {

                            FrameLayout content_frame = findViewById(R.id.content_frame);
                            if (content_frame != null) {
                                int padding = 0;
                                content_frame.setPadding(0, 0, 0, padding);
                            }

                            bottomView.setTranslationY(bottomView.getHeight());
                        } else {

                            FrameLayout content_frame = findViewById(R.id.content_frame);

                            // On close, the padding is rebuilt with the same rule as the layout
                            // listener: bar height, plus banner height unless the banner is GONE.
                            // The view is then moved back to its resting place.
                            int padding = 0;

                            if (mBottomBar != null) {
                                padding = padding + mBottomBar.getHeight();
                            }

                            if (mAdView.getVisibility() != View.GONE) {
                                padding = padding + mAdView.getHeight();
                            }

                            if (content_frame != null) {
                                content_frame.setPadding(0, 0, 0, padding);
                            }

                            bottomView.setTranslationY(0);

                        }
                    }


                });

        // Only a fresh start, with no saved state, forwards the launch intent. A recreation would
        // otherwise replay the same notification or link and push the same fragment again.
        if (savedInstanceState == null && (getIntent().hasExtra("type") || Intent.ACTION_VIEW.equals(getIntent().getAction()))) {
            onNewIntent(getIntent());
        }

        MyApp.saveTimeStamp();

        // Creating channels with ids that already exist is allowed on Android, so calling this on
        // every start is harmless.
        this.createNotificationChannel();

    }

    /**
     * Decides whether to show the floating promo button and counts the distinct days on which it
     * is shown. The method only ever makes the button visible. When the other package is
     * installed, or when the day count runs out, it stores a permanent never-show flag instead.
     */
    private void checkFabDisplay() {

        SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        // Finding the named package installed sets the never-show flag permanently, even if that
        // app is later removed.
        boolean isKalamburyInstalled = Utils.isAppInstalled(this, "pl.kalambury");
        if (isKalamburyInstalled) {
            sharedPref.edit().putBoolean("kalamburyNeverShow", true).apply();
        } else {

            boolean neverShow = sharedPref.getBoolean("kalamburyNeverShow", false);
            if (!neverShow) {

                int shownCount = sharedPref.getInt("kalamburyShownCount", 0);

                // The count is read before today's increment. Day 1 reads 0 and stores 1, and the
                // 15th new day reads 14 and stores 15. The next call that reads 15 sets the flag,
                // so there are at most 15 showing days.
                if (shownCount > 14) {
                    neverShow = true;
                    sharedPref.edit().putBoolean("kalamburyNeverShow", true).apply();
                }

                if (!neverShow) {

                    fab.setVisibility(View.VISIBLE);

                    Calendar c = Calendar.getInstance();
                    long dayOfYear = c.get(Calendar.DAY_OF_YEAR);
                    long year = c.get(Calendar.YEAR);

                    // Uses the same dayOfYear + year stamp as onCreate, so several calls on one
                    // day compare equal.
                    long dayStamp = dayOfYear + year;

                    long kalamburyLastShown = sharedPref.getLong("kalamburyLastShown", 0);

                    // Only the first call on a new stamp increments the count.
                    // onFragmentTransaction calls this method on many navigations, and those later
                    // calls on the same day change nothing.
                    if (kalamburyLastShown != dayStamp) {

                        sharedPref.edit().putInt("kalamburyShownCount", (shownCount + 1)).apply();

                        sharedPref.edit().putLong("kalamburyLastShown", dayStamp).apply();

                    }

                }

            }
        }
    }

    /**
     * Routes a notification or app-link intent to the right screen. The showTab extra takes
     * precedence. Otherwise a "type" extra selects a fragment or activity, marks the server-side
     * notification read, and decrements the locally stored unread counters. A link URI is handled
     * independently afterwards.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getExtras() != null) {

            // When showTab is present, the type extra and the unread bookkeeping are skipped
            // entirely.
            if (intent.hasExtra("showTab") && mBottomBar != null) {
                mBottomBar.selectTabAtPosition(intent.getIntExtra("showTab", 0));
            } else {

                if (intent.hasExtra("type")) {

                    // Ids arrive as strings in the extras and are converted with Integer.valueOf.
                    // A missing id becomes 0, which the cases below treat as "not present".
                    String type = intent.getExtras().getString("type", "");
                    int commentId = Integer.valueOf(intent.getExtras().getString("comment_id", "0"));
                    int postId = Integer.valueOf(intent.getExtras().getString("post_id", "0"));
                    int parentId = Integer.valueOf(intent.getExtras().getString("parent_id", "0"));

                    int authorId = Integer.valueOf(intent.getExtras().getString("author_id", "0"));

                    int notify_id = Integer.valueOf(intent.getExtras().getString("notify_id", "0"));

                    // Each case checks its own required id before navigating. Unknown types skip
                    // navigation but still reach the read-marking and counter code below.
                    switch (type) {

                        case "observe":

                            if (authorId != 0) {
                                pushFragment(UserTabsFragment.newInstance(authorId, ""));
                            }

                            break;

                        // Opens the signed-in user's own profile on tab 3 of UserTabsFragment,
                        // using the cached userData. It does nothing when signed out or when the
                        // name is missing.
                        case "achives":

                            SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                            Gson gson = new Gson();
                            String userJson = sharedPref.getString("userData", null);

                            if (userJson != null) {

                                User user = gson.fromJson(userJson, User.class);

                                if (user.getName() != null) {
                                    pushFragment(UserTabsFragment.newInstance(user.getId(), user.getName(), 3));
                                }

                            }

                            break;

                        case "newquiz":

                            if (postId != 0) {

                                Intent postIntent = new Intent(this, PostActivity.class);
                                postIntent.putExtra("postid", postId);
                                this.startActivity(postIntent);

                            }

                            break;

                        // Both types open the tab at position 3 without checking any ids. They
                        // fall outside the counter mapping below, so only the total is
                        // decremented.
                        case "tournament":
                        case "link":

                            mBottomBar.selectTabAtPosition(3);

                            break;

                        case "reminder":

                            if (postId != 0) {

                                Intent postIntent = new Intent(this, PostActivity.class);
                                postIntent.putExtra("postid", postId);
                                this.startActivity(postIntent);

                            }

                            break;

                        case "comment":
                        case "wpisy":

                            // The thread root is the first non-zero value among parentId,
                            // commentId and postId. For example, parent 7, comment 12, post 3
                            // gives thread 7. The highlighted item is then replaced by commentId
                            // when non-zero, giving 12 here.
                            int threadId;

                            if (parentId != 0) {
                                threadId = parentId;
                            } else if (commentId != 0) {
                                threadId = commentId;
                            } else {
                                threadId = postId;
                            }

                            // Reassigning postId here also changes the value seen by the code
                            // after the switch, but that code does not read postId.
                            if (commentId != 0) {
                                postId = commentId;
                            }

                            if (threadId != 0) {
                                // The third argument is true only for "comment", so WpisyFragment
                                // receives the comment flag only for that type.
                                pushFragment(WpisyFragment.newInstance(threadId, postId, type.equals("comment")));
                            }

                            break;

                        case "likes":

                            // A like on a comment opens its thread, rooted at the parent when
                            // known, otherwise at the comment itself. A like with only a post id
                            // opens PostActivity instead.
                            if (commentId != 0) {
                                pushFragment(WpisyFragment.newInstance(parentId != 0 ? parentId : commentId, commentId));
                            } else if (postId != 0) {

                                Intent postIntent = new Intent(this, PostActivity.class);
                                postIntent.putExtra("postid", postId);
                                this.startActivity(postIntent);

                            }

                            break;

                        // Switches to position 4 first, then stacks the messages web view on top
                        // of that tab's stack, but only when an auth token exists.
                        case "message":

                            mBottomBar.selectTabAtPosition(4);

                            SharedPreferences sharedPref2 = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                            String token = sharedPref2.getString("auth_token", null);

                            if (token != null) {
                                pushFragment(AddFragment.newInstance("https://samequizy.pl/wiadomosci/", "Wiadomości"));
                            }

                            break;

                    }

                    final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                    // A non-zero notify_id is marked read on the server in the background. The
                    // callback ignores both errors and status codes, so the local decrement below
                    // happens whether or not the request succeeds.
                    if (notify_id != 0) {

                        String token = sharedPref.getString("auth_token", null);

                        Ion.with(this).load("POST", "https://appsite.example/wp-json/sq/v1/users/notifies/read").
                                setHeader("Authorization", "Bearer " + token).setBodyParameter("id", String.valueOf(notify_id)).asJsonObject().withResponse()
                                .setCallback(new FutureCallback<Response<JsonObject>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<JsonObject> result) {
                                        if (e != null) {
                                            // error
                                            return;
                                        }

                                        if (result.getHeaders().code() != 400) {
                                            result.getHeaders().code();
                                        }
                                    }
                                });
                    }

                    Gson gson = new Gson();
                    String userJson = sharedPref.getString("userData", null);

                    // Counters are adjusted only for a cached user with unread counts. Without
                    // one, the server call above is the only effect.
                    User user = userJson != null ? gson.fromJson(userJson, User.class) : null;

                    if (user != null && user.getUnreadCounts() != null) {

                        // The total is always decremented by one, and nothing clamps it, so a
                        // stored 0 becomes -1. The per-type counter below follows the same rule.
                        user.getUnreadCounts().setAll(user.getUnreadCounts().getAll() - 1);

                        int index = -1;

                        // Maps the notification type to a counter slot. Types not listed, such as
                        // "tournament", "link", "reminder" and "message", keep -1, and the next
                        // switch then adjusts no per-type counter.
                        switch (type) {

                            case "wpisy":
                                index = 3;
                                break;

                            case "observe":
                                index = 0;
                                break;

                            case "achives":
                                index = 1;
                                break;

                            case "likes":
                                index = 2;
                                break;

                            case "comment":
                                index = 4;
                                break;

                            case "newquiz":
                                index = 5;
                                break;

                        }

                        // Decrements the per-type counter chosen above. For example, "likes" gives
                        // index 2, which lowers polubienia by one.
                        switch (index) {

                            case 3:
                                user.getUnreadCounts().setWpisy(user.getUnreadCounts().getWpisy() - 1);
                                break;

                            case 0:
                                user.getUnreadCounts().setObserwatorzy(user.getUnreadCounts().getObserwatorzy() - 1);
                                break;

                            case 1:
                                user.getUnreadCounts().setOsiagniecia(user.getUnreadCounts().getOsiagniecia() - 1);
                                break;

                            case 2:
                                user.getUnreadCounts().setPolubienia(user.getUnreadCounts().getPolubienia() - 1);
                                break;

                            case 4:
                                user.getUnreadCounts().setKomentarze(user.getUnreadCounts().getKomentarze() - 1);
                                break;

                            case 5:
                                user.getUnreadCounts().setQuizy(user.getUnreadCounts().getQuizy() - 1);
                                break;

                        }

                        // Saving the adjusted user fires the preference listener, so both badges
                        // drop right away without a server round-trip.
                        sharedPref.edit().putString("userData", gson.toJson(user)).apply();

                    }

                }
            }
        }

        // Intent from link

        if (intent.getData() != null) {

            // Runs even after extras were handled, so an intent carrying both extras and data can
            // start two screens.
            Uri appLinkData = intent.getData();

            // A plain substring test on the whole URI selects app links. The post id is read from
            // the post_id query parameter.
            if (appLinkData.toString().contains("appsite.example/app")) {
                int post_id = 0;
                try {

                    // A missing or non-numeric post_id makes parseInt throw. The catch ignores it,
                    // so such links simply open the main screen.
                    post_id = Integer.parseInt(appLinkData.getQueryParameter("post_id"));

                    if (post_id != 0) {

                        Intent postIntent = new Intent(this, PostActivity.class);
                        postIntent.putExtra("postid", post_id);
                        this.startActivity(postIntent);

                    }

                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * The toolbar's up arrow behaves exactly like the system back key, including the unsaved-text
     * prompt.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Converts the bottom bar's index into a FragNav tab switch. Indexes 0 to 4 map to TAB1 to
     * TAB5 in order. Index 6 launches another app's MainActivity, or falls back to its store page.
     */
    private void displayView(int index) {

        switch (index) {

            case 0:
                mNavController.switchTab(FragNavController.TAB1);
                break;

            case 1:
                mNavController.switchTab(FragNavController.TAB2);
                break;

            case 2:
                mNavController.switchTab(FragNavController.TAB3);
                break;

            case 3:
                mNavController.switchTab(FragNavController.TAB4);
                break;

            case 4:
                mNavController.switchTab(FragNavController.TAB5);
                break;

            // If the other app is missing, the code tries a market: URI through a chooser, and if
            // no handler exists, the same page as an https URL.
            case 6:

                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("pl.raldavel.filing", "pl.raldavel.filing.MainActivity"));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("market://details?id=pl.raldavel.filing"));

                    try {
                        startActivity(Intent.createChooser(intent, getResources().getText(R.string.filing)));
                    } catch (ActivityNotFoundException anfe2) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=pl.raldavel.filing"));
                        startActivity(Intent.createChooser(intent, getResources().getText(R.string.filing)));
                    }
                }

                break;

        }

    }

    /**
     * Chooses a menu resource by the type of the current top fragment. Because onTabTransaction
     * calls invalidateOptionsMenu, the menu is rebuilt on every tab switch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (mNavController.getCurrentFrag() instanceof NotificationTabsFragment) {
            getMenuInflater().inflate(R.menu.menu_notifications, menu);
        } else if (mNavController.getCurrentFrag() instanceof PostActivityFragment) {
            getMenuInflater().inflate(R.menu.menu_post, menu);
        } else if (mNavController.getCurrentFrag() instanceof UserTabsFragment) {
            getMenuInflater().inflate(R.menu.menu_user_tabs, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // With a stack deeper than the root, back pops within the current tab. At a tab root it
        // falls through to the default handling.
        if (mNavController.getCurrentStack().size() > 1) {

            if (mNavController.getCurrentFrag() instanceof WpisyFragment || mNavController.getCurrentFrag() instanceof UserTabsFragment) {

                EditText newPostText = findViewById(R.id.nowyWpisText);

                // The confirmation appears only when the new-entry box exists, is visible and
                // contains text. "Tak" pops, and "Nie" keeps the screen.
                if (newPostText != null && newPostText.getText().length() > 0 && newPostText.getVisibility() == View.VISIBLE) {

                    new AlertDialog.Builder(this)
                            .setMessage("Czy chcesz anulować wprowadzanie tekstu?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    mNavController.popFragment();

                                }
                            })
                            .setNegativeButton("Nie", null)
                            .show();

                } else {
                    mNavController.popFragment();
                }

            } else if (mNavController.getCurrentFrag() instanceof PostActivityFragment) {

                // Pops the post view, with slide animations when the icon view exists, and then
                // tells the newly exposed list, which may be nested inside a tab container, which
                // pager item was last shown.
                PostActivityFragment fragment = (PostActivityFragment) mNavController.getCurrentFrag();

                if (fragment != null) {


                    View sharedView = fragment.getView().findViewById(R.id.icon);

                    List<Pair<View, String>> imagePairs = new ArrayList<>();

                    View statusBar = getWindow().getDecorView().findViewById(android.R.id.statusBarBackground);
                    View appBar = findViewById(R.id.appBar);

                    if (sharedView != null) {
                        // The transition name is built from the tab title plus the current pager
                        // index, for example title "x" and item 2 give "postix2".
                        imagePairs.add(Pair.create(sharedView, "posti" + fragment.tabTitle + fragment.mPager.getCurrentItem()));
                    }

                    if (statusBar != null) {
                        imagePairs.add((Pair.create(statusBar, "statusBar")));
                    }

                    if (appBar != null) {
                        imagePairs.add(Pair.create(appBar, "toolbar"));
                    }

                    // Custom slide-in-left and slide-out-right animations are used only when the
                    // shared icon is present. Otherwise the pop uses the defaults.
                    if (sharedView != null) {

                        FragNavTransactionOptions.Builder builder = FragNavTransactionOptions.Companion.newBuilder();

                        builder.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        builder.setEnterAnimation(android.R.anim.slide_in_left);
                        builder.setExitAnimation(android.R.anim.slide_out_right);

                        FragNavTransactionOptions transactionOptions = builder.build();

                        mNavController.popFragment(transactionOptions);

                    } else {
                        mNavController.popFragment();
                    }

                    // These checks run after the pop, so getCurrentFrag now returns the screen
                    // beneath the post. Each matching branch passes the pager position, so the
                    // list can line up with the item last viewed.
                    if (mNavController.getCurrentFrag() instanceof HomePageFragment) {
                        ((HomePageFragment) mNavController.getCurrentFrag()).onFragmentPop(fragment.mPager.getCurrentItem());
                    }

                    if (mNavController.getCurrentFrag() instanceof HomeTabsFragment) {
                        if (((HomeTabsFragment) mNavController.getCurrentFrag()).getCurrentTab() instanceof CategoryPageFragment) {
                            ((CategoryPageFragment) ((HomeTabsFragment) mNavController.getCurrentFrag()).getCurrentTab()).onFragmentPop(fragment.mPager.getCurrentItem());
                        } else if (((HomeTabsFragment) mNavController.getCurrentFrag()).getCurrentTab() instanceof HomePageFragment) {
                            ((HomePageFragment) ((HomeTabsFragment) mNavController.getCurrentFrag()).getCurrentTab()).onFragmentPop(fragment.mPager.getCurrentItem());
                        }
                    }

                    if (mNavController.getCurrentFrag() instanceof CategoryPageFragment) {
                        ((CategoryPageFragment) mNavController.getCurrentFrag()).onFragmentPop(fragment.mPager.getCurrentItem());
                    }

                    if (mNavController.getCurrentFrag() instanceof CategoryTabsFragment) {
                        ((CategoryPageFragment) ((CategoryTabsFragment) mNavController.getCurrentFrag()).getCurrentTab()).onFragmentPop(fragment.mPager.getCurrentItem());
                    }

                    if (mNavController.getCurrentFrag() instanceof PopularTabsFragment) {
                        ((CategoryPageFragment) ((PopularTabsFragment) mNavController.getCurrentFrag()).getCurrentTab()).onFragmentPop(fragment.mPager.getCurrentItem());
                    }

                    if (mNavController.getCurrentFrag() instanceof UserTabsFragment) {
                        if (((UserTabsFragment) mNavController.getCurrentFrag()).getCurrentTab() instanceof CategoryPageFragment) {
                            ((CategoryPageFragment) ((UserTabsFragment) mNavController.getCurrentFrag()).getCurrentTab()).onFragmentPop(fragment.mPager.getCurrentItem());
                        }
                    }

                }

            } else if (mNavController.getCurrentFrag() instanceof AddFragment) {

                // An AddFragment can refuse the back press. When allowBackPress returns false,
                // nothing happens and the fragment stays.
                if (((AddFragment) mNavController.getCurrentFrag()).allowBackPress()) {
                    mNavController.popFragment();
                }

            } else {
                mNavController.popFragment();
            }
        } else {
            // At a tab root, the default back handling runs and leaves the activity.
            super.onBackPressed();
        }
    }

    /**
     * These navigation methods are called by fragments. Each one checks for a null controller, so
     * a call made before onCreate finishes is ignored instead of failing.
     */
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

    /**
     * Unlike the back-key path, this pop is skipped at a tab root, so a fragment cannot empty its
     * own tab.
     */
    @Override
    public void popFragment() {
        if (mNavController != null && !mNavController.isRootFragment()) {
            mNavController.popFragment();
        }
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        if (mNavController != null) {
            mNavController.replaceFragment(fragment);
        }
    }

    /**
     * Returns null when no controller exists yet, so callers must handle null.
     */
    @Override
    public Stack<Fragment> getCurrentStack() {
        if (mNavController != null) {
            return mNavController.getCurrentStack();
        }
        return null;
    }

    /**
     * Supplies a fresh root fragment for each FragNav tab. The index set must match
     * getNumberOfRootFragments, which returns 5, and the bottom-bar mapping in displayView.
     */
    @Override
    public Fragment getRootFragment(int index) {
        switch (index) {
            case FragNavController.TAB1:
                return HomeTabsFragment.newInstance();
            case FragNavController.TAB2:
                return PopularTabsFragment.newInstance();
            case FragNavController.TAB3:
                return CategoryFragment.newInstance("all");
            case FragNavController.TAB4:
                return MoreFragment.newInstance();
            case FragNavController.TAB5:
                return NotificationTabsFragment.newInstance();
        }
        // Any index outside TAB1 to TAB5 is a programming error, so it throws instead of returning
        // null to the controller.
        throw new IllegalStateException("Need to send an index that we know");
    }

    /**
     * Runs after every tab switch. It rebuilds the options menu and sets the up arrow and title
     * from the stack depth, and it hides the banner on the categories root tab. When the shown
     * fragment is a reply WpisyFragment, it also hides the banner.
     */
    @Override
    public void onTabTransaction(@Nullable Fragment fragment, int index) {

        invalidateOptionsMenu();

        // If we have a backstack, show the back button
        if (getSupportActionBar() != null && mNavController != null) {

            // A depth greater than 1 means a pushed screen. The title replaces the logo and search
            // mockup, except over a post view, which keeps the search mockup.
            boolean upButton = mNavController.getCurrentStack().size() > 1;
            boolean hideSearch = mNavController.getCurrentStack().size() > 1 && !(fragment instanceof PostActivityFragment);

            getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
            getSupportActionBar().setDisplayShowTitleEnabled(hideSearch);

            if (mAdView != null) {
                // Index 2 is TAB3, the CategoryFragment root. There the banner is hidden while at
                // the root, and elsewhere it is restored only if an ad has loaded.
                if (index == 2 && !upButton) {
                    mAdView.setVisibility(View.GONE);
                } else if (adLoaded) {
                    mAdView.setVisibility(View.VISIBLE);
                }
            }

            if (toolbar != null && toolbar.findViewById(R.id.logo) != null) {

                if (hideSearch) {
                    toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.search_mockup).setVisibility(View.GONE);
                } else {
                    toolbar.findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    toolbar.findViewById(R.id.search_mockup).setVisibility(View.VISIBLE);
                }

            }

        }

        // Reply screens hide the banner. Any other WpisyFragment forces it visible, even when no
        // ad has loaded.
        if (fragment instanceof WpisyFragment && mAdView != null) {

            if (((WpisyFragment) fragment).isReply()) {
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Runs after every push, pop or replace within a tab. It expands the app bar, updates the up
     * arrow, title and search mockup, decides banner visibility for the new top fragment, and
     * rechecks the floating button.
     */
    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {

        // The app bar snaps open without animation on every transaction, except when popping back
        // to a CategoryTabsFragment, which keeps its collapsed state.
        if (appBarLayout != null && !(fragment instanceof CategoryTabsFragment && transactionType == FragNavController.TransactionType.POP)) {
            appBarLayout.setExpanded(true, false);
        }

        // If we have a backstack, show the back button
        if (getSupportActionBar() != null && mNavController != null) {

            boolean upButton = mNavController.getCurrentStack().size() > 1;
            boolean hideSearch = mNavController.getCurrentStack().size() > 1 && !(fragment instanceof PostActivityFragment);

            getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
            getSupportActionBar().setDisplayShowTitleEnabled(hideSearch);

            // On pushed screens the banner is shown and raised only once an ad has loaded. A null
            // fragment or a return to the root hides it.
            if (fragment != null && upButton) {

                if (mAdView != null && adLoaded) {
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView.bringToFront();
                }

                // A pushed fragment can set the toolbar title through a "title" argument. Without
                // one, the previous title stays.
                if (fragment.getArguments() != null) {

                    String title = fragment.getArguments().getString("title");

                    if (title != null) {
                        getSupportActionBar().setTitle(title);
                    }

                }
            } else {

                if (mAdView != null) {
                    mAdView.setVisibility(View.GONE);
                }

            }

            if (toolbar != null) {

                if (hideSearch) {
                    toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
                    toolbar.findViewById(R.id.search_mockup).setVisibility(View.GONE);
                } else {
                    toolbar.findViewById(R.id.logo).setVisibility(View.VISIBLE);
                    toolbar.findViewById(R.id.search_mockup).setVisibility(View.VISIBLE);
                }

            }

        }

        if (fragment instanceof WpisyFragment && mAdView != null) {

            // The reply check applies only on PUSH, so popping back to a reply thread shows the
            // banner again.
            if (((WpisyFragment) fragment).isReply() && transactionType == FragNavController.TransactionType.PUSH) {
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.setVisibility(View.VISIBLE);
            }

        }

        // Settings, login and register screens always hide the banner, overriding the decisions
        // above.
        if (fragment instanceof SettingFragment || fragment instanceof LoginFragment || fragment instanceof RegisterFragment) {

            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }

        }

        // AddFragment hides the floating button. Any other transaction re-runs checkFabDisplay,
        // which may only show it and may advance the day counter.
        if (fragment instanceof AddFragment) {
            fab.setVisibility(View.GONE);
        } else {
            checkFabDisplay();
        }

    }

    /**
     * The controller's stacks are saved into the same bundle that initialize reads in onCreate, so
     * tabs and pushed screens survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mNavController != null) {
            mNavController.onSaveInstanceState(outState);
        }
    }

    /**
     * Unregisters the preference listener and EventBus before super.onDestroy. Only then is the
     * banner destroyed and removed from its wrapper.
     */
    @Override
    public void onDestroy() {

        final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

        sharedPref.unregisterOnSharedPreferenceChangeListener(listener);

        EventBus.getDefault().unregister(this);

        super.onDestroy();

        IronSource.destroyBanner(mAdView);
        if (mAdViewWrapper != null) {
            mAdViewWrapper.removeView(mAdView);
        }

    }

    /**
     * Forwards shared-element re-entry data to the current fragment, if its type can reposition
     * its list. Other fragment types receive nothing.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {

        if (mNavController.getCurrentFrag() instanceof CategoryPageFragment) {
            ((CategoryPageFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        }

        if (mNavController.getCurrentFrag() instanceof CategoryTabsFragment) {
            ((CategoryTabsFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        }

        if (mNavController.getCurrentFrag() instanceof HomePageFragment) {
            ((HomePageFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        }

        if (mNavController.getCurrentFrag() instanceof HomeTabsFragment) {
            ((HomeTabsFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        }

        if (mNavController.getCurrentFrag() instanceof PopularTabsFragment) {
            ((PopularTabsFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        }

        if (mNavController.getCurrentFrag() instanceof UserTabsFragment) {
            ((UserTabsFragment) mNavController.getCurrentFrag()).onReenter(resultCode, data);
        }

        super.onActivityReenter(resultCode, data);
    }

    /**
     * Registers one default channel plus eight "sq_" channels on Android 8 and later. Several
     * channel ids match the notification type strings handled in onNewIntent, for example
     * "sq_likes" and "likes".
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The default channel's id comes from resources. Its visible name and those of the
            // other channels are fixed Polish strings, all at default importance.
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    "Inne",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);


            NotificationChannel channel2 = new NotificationChannel("sq_newquiz",
                    "Nowe quizy",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel2);


            NotificationChannel channel3 = new NotificationChannel("sq_wpisy",
                    "Nowe wpisy",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel3);

            NotificationChannel channel4 = new NotificationChannel("sq_comment",
                    "Nowe komentarze",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel4);


            NotificationChannel channel5 = new NotificationChannel("sq_observe",
                    "Nowe obserwacje",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel5);


            NotificationChannel channel6 = new NotificationChannel("sq_likes",
                    "Nowe polubienia",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel6);


            NotificationChannel channel7 = new NotificationChannel("sq_achives",
                    "Nowe osiągnięcia",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel7);

            NotificationChannel channel8 = new NotificationChannel("sq_messages",
                    "Nowe wiadomości",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel8);

            NotificationChannel channel9 = new NotificationChannel("sq_promo",
                    "Promowane",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel9);

        }

    }

    /**
     * The ad SDK is told about pause and resume right after the activity's own lifecycle steps.
     */
    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    /**
     * Must equal the number of cases that getRootFragment handles, TAB1 to TAB5.
     */
    @Override
    public int getNumberOfRootFragments() {
        return 5;
    }

}
