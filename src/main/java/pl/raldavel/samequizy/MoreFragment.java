/*
 * Shows a settings-style menu list in one of three modes, chosen by the "title" argument: the help
 * topic list, the privacy list, or the main menu held in seriale. The main menu is changed in
 * place by index when a user logs in or out. Login is applied in two places: in onCreateView from
 * stored preferences, and in a preference listener registered in onCreate that reacts to later
 * "userData" writes. Both paths and the logout click branch depend on the exact row positions of
 * seriale, so adding or moving a row means updating every hard-coded index. Row clicks are mapped
 * by each Category's url string to fragment pushes, external intents or network calls.
 */
package pl.raldavel.samequizy;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.room.util.StringUtil;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class MoreFragment extends BaseFragment {

    /**
     * Minimum gap in milliseconds between two accepted clicks on the main menu; a click 400 ms
     * after the last accepted one is dropped.
     */
    private static final long CLICK_TIME_INTERVAL = 1000L;
    /**
     * Web address of the page; getFacebookPageURL returns it as is, or embeds it in an app deep
     * link.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/examplepage";
    public static String FACEBOOK_PAGE_ID = "examplepage";
    /**
     * The same instance is placed in seriale, so calling setCount on this field updates the
     * visible row without finding it in the list.
     */
    BadgeItem badgeItem = new BadgeItem("Wiadomości", R.drawable.wiadomosci);
    /**
     * Main menu rows, 25 entries in this logged-out form. It is a LinkedList because login and
     * logout insert and remove rows by position. The login code expects the login Category at
     * index 0 and "Oceń aplikację" at index 21 once three rows have been inserted.
     */
    private List<Item> seriale = new LinkedList<>(Arrays.asList(
            new Category("Zaloguj / Zarejestruj", "login", "", R.drawable.zaloguj),
            new Category("Dodaj quiz", "dodaj", "", R.drawable.dodaj),
            new Category("Szkice", "szkice", "", R.drawable.szkice),
            badgeItem,
            new Header("Dodatki"),
            new Category("Historia", "historia", "", R.drawable.ic_historia),
            new Category("Ranking", "ranking", "", R.drawable.ranking),
            new Category("Losowy quiz", "losowy", "", R.drawable.losowy),
            new Header("Konto"),
            new Category("Pomoc", "pomoc", "", R.drawable.pomoc2),
            new Category("Panel kontaktowy", "panel", "", R.drawable.panel),
            new Category("Blog", "blog", "", R.drawable.blog),
            new Category( "Zgłoś problem", "problem", "", R.drawable.zglosproblem),
            new Header("Social Media"),
            new Category("Polub nas na Facebooku", "facebook", "", R.drawable.facebook_png),
            new Category("Zaobserwuj nas na Instagramie", "instagram", "", R.drawable.instagram),
            new Category("Śledź na Snapchacie", "snapchat", "", R.drawable.snapchat),
            new Header("Aplikacja"),
            new Category("Oceń aplikację", "ocen", "", R.drawable.ocen),
            new Category("Kontakt", "sugestia", "", R.drawable.kontakt),
            new Category("Prywatność", "prywatnosc", "", R.drawable.prywatnosc),
            new Category("Ustawienia powiadomień", "powiadomienia", "", R.drawable.ustawienia),
            new Header("Nasze Aplikacje"),
            new Category("Co byś wolał? - sprawdz co wolą inni","cobyswolal","",R.drawable.cobyswolal),
            new Category("Filing - artykuły, emocje, ciekawostki", "filing", "", R.drawable.filing)
    ));
    /**
     * Fixed-size list from Arrays.asList, so it must never be added to or removed from; it is only
     * shown when the title is "Prywatność".
     */
    private List<Item> prywatnosc = Arrays.asList(
            new Header("Prywatność"),
            new Category("Zmień zgody na przetwarzenie", "gdpr_popup", ""),
            new Category("Polityka prywatności", "pp", "")
    );
    /**
     * Filled in the constructor, and shown only when the title is "Pomoc". Each url is passed to
     * HelpFragment as the topic key.
     */
    private List<Item> pomoc = new ArrayList<>();
    /**
     * Starts at construction time, not zero, so clicks in the first second after the fragment is
     * created are ignored as well.
     */
    private long mLastClickTime = System.currentTimeMillis();
    CatListArrayAdapter mAdapter;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Pending random-quiz request; a new one is started only when this is null, done or cancelled,
     * so repeated taps cannot start parallel requests.
     */
    private Future<String> loadingRandom;
    /**
     * Kept in a field because the success callback of requestConsentInfoUpdate reads it again to
     * check whether a form is available.
     */
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    /**
     * Read from the arguments in onCreate and compared with "Pomoc" and "Prywatność" in
     * onCreateView to pick the list mode.
     */
    private String title;
    private GetPolecaneAsync getPolecaneAsync;

    /**
     * Adds the seven help topics on every construction. The list is per instance, so each new
     * fragment starts with exactly these rows.
     */
    public MoreFragment() {
        pomoc.addAll(Arrays.asList(
                new Category( "Częste pytania", "czeste_pytania", "ind"),
                new Category( "Moje konto", "moje_konto", "ind"),
                new Category( "Potwierdzenie adresu e-mail", "potwierdzenie", "ind"),
                new Category( "Powiadomienia", "powiadomienia", "ind"),
                new Category( "Poczekalnia", "poczekalnia", "ind"),
                new Category( "Wpisy i komentarze", "wpisy", "ind"),
                new Category( "Pozostałe pytania", "pozostale", "ind")
        ));
    }

    /**
     * Default factory with title "Więcej". Any title other than "Pomoc" or "Prywatność" produces
     * the main menu.
     */
    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putString("title", "Więcej");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used by the main menu's "pomoc" and "prywatnosc" rows to open this same class in help or
     * privacy mode.
     */
    public static MoreFragment newInstance(String title) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both factories put a "title" into the arguments. A fragment made without one leaves
        // title null, which onCreateView then dereferences.
        if (getArguments() != null) {
            title = getArguments().getString("title");
        }
        // The listener is registered on every instance, including the help and privacy modes, but
        // it only ever edits seriale.
        SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        // The listener is kept in a field as well as registered, because SharedPreferences keeps
        // only weak references to listeners and an anonymous one could otherwise be collected. The
        // same field is what onDestroy unregisters.
        sharedPref.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {
                // Only changes to "userData" matter here; a change to "auth_token" alone leaves
                // the menu as it is.
                if (key.equals("userData")) {
                    // Row 0 shows the login state. View type 0 is treated as a Category and type 2
                    // as a UserItem, so this decides between applying a new login and refreshing
                    // an already logged-in row.
                    if (seriale.get(0).getViewType() == 0) {
                        // The url check makes the login change apply only once: after it, row 0 is
                        // a UserItem and this branch is no longer taken.
                        if (((Category) seriale.get(0)).getUrl().equals("login")) {
                            Gson gson = new Gson();
                            String json = prefs.getString("userData", null);
                            // A null value while row 0 still shows the login entry posts an
                            // "onStart" AppEvent on the EventBus instead of changing the list.
                            if (json != null) {
                                final User user = gson.fromJson(json, User.class);
                                // Rows are only rebuilt when name and avatar URLs are present,
                                // because the UserItem is built from both.
                                if (user != null && user.getName() != null && user.getAvatarUrls() != null) {
                                    // The order of these steps matters because the later indices
                                    // assume the earlier edits. After the two appends and the
                                    // inserts at 4, 5 and 10, "Oceń aplikację" has moved from 18
                                    // to 21, which is the row removed next. The result is the
                                    // 29-row layout that logout undoes.
                                    seriale.set(0, new UserItem(user.getName(), user.getAvatarUrls().get32(), user.getId()));
                                    seriale.add(new Header("Wylogowanie"));
                                    seriale.add(new Category("Wyloguj się", "logout", "", R.drawable.wyloguj));
                                    seriale.add(4, new Category("Poczekalnia", "poczekalnia", "", R.drawable.poczekalnia));
                                    seriale.add(5, new Category("Turniej", "turniej", "", R.drawable.ranking));
                                    seriale.add(10, new Category("Ustawienia konta", "ustawienia", "", R.drawable.ustawienia));
                                    seriale.remove(21);
                                    // The badge is set on the shared badgeItem; if unread counts
                                    // are absent, it keeps its previous count.
                                    if (user.getUnreadCounts() != null) badgeItem.setCount(user.getUnreadCounts().getWiadomosci());
                                    // The adapter is null if the preference changes before
                                    // onCreateView has run; in that case the edited list is picked
                                    // up when the adapter is created there.
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                EventBus.getDefault().post(new AppEvent("onStart"));
                            }
                        }
                    } else if (seriale.get(0).getViewType() == 2) {
                        Gson gson = new Gson();
                        String json = prefs.getString("userData", null);
                        if (json != null) {
                            final User user = gson.fromJson(json, User.class);
                            if (user != null && user.getName() != null && user.getAvatarUrls() != null) {
                                ((UserItem) seriale.get(0)).setImage(user.getAvatarUrls().get32());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Unregisters the listener from onCreate before the fragment goes away. If there is no context
     * by then, it stays registered.
     */
    @Override
    public void onDestroy() {
        if (getContext() != null) {
            getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
        }
        super.onDestroy();
    }

    /**
     * Called only after the consent info update reports that a form is available. Both a dismissal
     * and a load failure are ignored, so the list stays as it was whatever the user picks.
     */
    public void loadForm() {
        // Loads a consent form and shows it once loaded.
        UserMessagingPlatform.loadConsentForm(getActivity(),
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // Keeps the loaded form in a field, although the form is shown straight
                        // away from the local parameter.
                        MoreFragment.this.consentForm = consentForm;
                        consentForm.show(getActivity(), new ConsentForm.OnConsentFormDismissedListener() {
                            @Override
                            public void onConsentFormDismissed(FormError loadAndShowError) {
                            }
                        });
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                    }
                }
        );
    }

    /**
     * Builds the list view for the current mode. The main menu mode also syncs seriale with the
     * stored login before creating its adapter, and may show the e-mail confirmation banner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_more, container, false);
        // Configure the view for this Fragment
        final ListView lvMain = v.findViewById(R.id.category_list_view);
        // Setting the scroll flags to 0 keeps the activity toolbar fixed while this list scrolls;
        // this assumes the toolbar's parent is an AppBarLayout.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
        params.setScrollFlags(0);
        // Sends one screen-view hit per view creation, under the name "CategoryFragment", whatever
        // the mode, and only when the app provides a tracker.
        Tracker tracker = ((MyApp) getActivity().getApplication()).getTracker();
        if (tracker != null) {
            tracker.setScreenName("CategoryFragment");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // The title is compared to exact literals, so a "Pomoc" title from newInstance selects
        // help mode and any other string falls through to the main menu.
        if (title.equals("Pomoc")) {
            mAdapter = new CatListArrayAdapter(getContext(), pomoc);
            lvMain.setAdapter(mAdapter);
            lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                    // The cast assumes every row in pomoc is a Category, which holds for the list
                    // built in the constructor.
                    Category category = (Category) mAdapter.getItem(position);
                    if (category != null) {
                        mFragmentNavigation.pushFragment(HelpFragment.newInstance(category.getUrl(), category.getTitle()));
                    }
                }
            });
        } else if (title.equals("Prywatność")) {
            // Privacy mode. Its first row is a Header, so the click handler below casts every
            // clicked row to Category and relies on headers not producing clicks.
            mAdapter = new CatListArrayAdapter(getContext(), prywatnosc);
            lvMain.setAdapter(mAdapter);
            lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                    Category category = (Category) mAdapter.getItem(position);
                    if (category != null) {
                        // A url without a matching case does nothing.
                        switch (category.getUrl()) {
                            // Requests fresh consent status with default parameters, then opens
                            // the form through loadForm only if the platform reports one
                            // available; a failed update is ignored.
                            case ("gdpr_popup"):
                                ConsentRequestParameters params = new ConsentRequestParameters
                                        .Builder()
                                        .build();
                                consentInformation = UserMessagingPlatform.getConsentInformation(getActivity());
                                consentInformation.requestConsentInfoUpdate(
                                        getActivity(),
                                        params,
                                        new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                            @Override
                                            public void onConsentInfoUpdateSuccess() {
                                                // The consent information state was updated.
                                                // You are now ready to check if a form is available.
                                                if (consentInformation.isConsentFormAvailable()) {
                                                    loadForm();
                                                }
                                            }
                                        },
                                        new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                            @Override
                                            public void onConsentInfoUpdateFailure(FormError formError) {
                                            }
                                        });
                                break;
                            // Opens the privacy policy in a browser; if no app can handle the
                            // link, the exception is swallowed and nothing happens.
                            case ("pp"):
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://quizsite.example/polityka-prywatnosci/"));
                                try {
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                                break;
                        }
                    }
                }
            });
        } else {
            // Main menu mode: login rows are only applied when an auth token is stored, so
            // userData without a token leaves the logged-out layout in place.
            SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            if (sharedPref.getString("auth_token", null) != null) {
                // This is the same row-0 check as in the listener. When the view is recreated, for
                // example after returning from a pushed fragment, seriale is already in the
                // logged-in form and only its name, avatar and badge are refreshed.
                if (seriale.get(0).getViewType() == 0) {
                    if (((Category) seriale.get(0)).getUrl().equals("login")) {
                        Gson gson = new Gson();
                        String json = sharedPref.getString("userData", null);
                        if (json != null) {
                            final User user = gson.fromJson(json, User.class);
                            // Unlike the listener, this does not null-check user, so stored
                            // "userData" must parse to an object.
                            if (user.getName() != null && user.getAvatarUrls() != null) {
                                // Same insert/remove sequence as in the listener, giving the
                                // 29-row layout. No notify is needed because the adapter is
                                // created afterwards from this list.
                                seriale.set(0, new UserItem(user.getName(), user.getAvatarUrls().get32(), user.getId()));
                                seriale.add(new Header("Wylogowanie"));
                                seriale.add(new Category("Wyloguj się", "logout", "", R.drawable.wyloguj));
                                seriale.add(4, new Category("Poczekalnia", "poczekalnia", "", R.drawable.poczekalnia));
                                seriale.add(5, new Category("Turniej", "turniej", "", R.drawable.ranking));
                                seriale.add(10, new Category("Ustawienia konta", "ustawienia", "", R.drawable.ustawienia));
                                if (user.getUnreadCounts() != null) badgeItem.setCount(user.getUnreadCounts().getWiadomosci());
                                seriale.remove(21);
                            }
                        }
                    }
                } else if (seriale.get(0).getViewType() == 2) {
                    // Refreshes row 0's avatar and name and the message badge from the stored
                    // user, so changes saved elsewhere show up when returning to this menu.
                    Gson gson = new Gson();
                    String json = sharedPref.getString("userData", null);
                    if (json != null) {
                        final User user = gson.fromJson(json, User.class);
                        if (user.getName() != null && user.getAvatarUrls() != null) {
                            ((UserItem) seriale.get(0)).setImage(user.getAvatarUrls().get32());
                            ((UserItem) seriale.get(0)).setName(user.getName());
                            if (user.getUnreadCounts() != null) badgeItem.setCount(user.getUnreadCounts().getWiadomosci());
                        }
                    }
                }
                // Parses userData a third time, only to decide whether to show the e-mail
                // confirmation banner.
                Gson gson = new Gson();
                String json = sharedPref.getString("userData", null);
                if (json != null) {
                    final User user = gson.fromJson(json, User.class);
                    // The banner is shown only when unread counts and meta are both present and
                    // meta says the e-mail is not confirmed. Tapping it opens the account
                    // settings.
                    if (user != null && user.getUnreadCounts() != null && user.getMeta() != null && !user.getMeta().isEmailConfirmed()) {
                        TextView confirm = v.findViewById(R.id.confirmAlert);
                        confirm.setVisibility(View.VISIBLE);
                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mFragmentNavigation.pushFragment(SettingFragment.newInstance());
                            }
                        });
                    }
                }
            }
            // All click handling for the main menu reads rows through mAdapter, so positions
            // always match the current contents of seriale.
            mAdapter = new CatListArrayAdapter(getContext(), seriale);
            lvMain.setAdapter(mAdapter);
            lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                    // mis-clicking prevention, using threshold of 1000 ms
                    long currentClickTime = System.currentTimeMillis();
                    // Example: the last accepted click at 10000 ms and a new one at 10600 ms gives
                    // 600 < 1000, so the click is dropped without updating mLastClickTime.
                    if ((currentClickTime - mLastClickTime) < CLICK_TIME_INTERVAL) {
                        return;
                    }
                    mLastClickTime = currentClickTime;

                    // Clicks are ignored when no navigation host is attached, since most branches
                    // push a fragment through it.
                    if (mFragmentNavigation != null) {
                        // Row 0 becomes a UserItem after login; tapping it opens that user's tabs
                        // with the id and name stored on the item.
                        if (mAdapter.getItem(position) instanceof UserItem) {
                            UserItem user = (UserItem) mAdapter.getItem(position);
                            mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(user.getId(), user.getName()));
                        } else {
                            // Every other row is cast to Category, so non-Category rows such as
                            // headers must not reach this point as clicks.
                            Category category = (Category) mAdapter.getItem(position);
                            if (category != null && getContext() != null) {
                                SharedPreferences sharedPref = getActivity().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                                // The token is read once per click and used as the "logged in"
                                // test by the protected entries below.
                                String jwt = sharedPref.getString("auth_token", null);
                                switch (category.getUrl()) {
                                    case ("szkice"):
                                        // Drafts need the stored user id. With no stored user, the
                                        // login/register choice dialog opens instead.
                                        String json = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("userData", null);
                                        if (json != null) {
                                            final User user = new Gson().fromJson(json, User.class);
                                            if (user.getName() != null && user.getAvatarUrls() != null) {
                                                // The first URL lists the author's drafts and the
                                                // second the author's published posts; the three
                                                // strings after them are the screen title and the
                                                // two tab titles.
                                                mFragmentNavigation.pushFragment(CategoryTabsFragment.newInstance(
                                                        "https://quizsite.example/wp-json/sq/v1/users/drafts?author=" + user.getId()
                                                                + "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count",
                                                        "https://quizsite.example/wp-json/wp/v2/posts?per_page=20"
                                                                + "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count"
                                                                + "&categories_exclude=47&categories=3&author=" + user.getId()
                                                                + "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count",
                                                        "Szkice", "Nieopublikowane", "Opublikowane"));
                                            }
                                        } else {
                                            ChoiceFragment.newInstance().show(getChildFragmentManager(), "dialog");
                                        }
                                        break;
                                    case ("login"):
                                        ChoiceFragment.newInstance().show(getChildFragmentManager(), "dialog");
                                        break;
                                    case ("logout"):
                                        // The token was read into jwt before these writes, so the
                                        // revoke request below still has it after the stored copy
                                        // is cleared.
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("userData", null).apply();
                                        editor.putString("auth_token", null).apply();
                                        String deviceId = sharedPref.getString("deviceId", null);
                                        // Asks the server to revoke the token for this device. The
                                        // response is ignored, and the local logout goes ahead
                                        // whether or not the request succeeds.
                                        if (jwt != null) {
                                            // revoke logout
                                            Ion.with(getContext())
                                                    .load("POST", "https://quizsite.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                                    .setHeader("Authorization", "Bearer " + jwt)
                                                    .setBodyParameter("deviceId", deviceId)
                                                    .as(new TypeToken<AuthResponse>() {
                                                    })
                                                    .setCallback(new FutureCallback<AuthResponse>() {
                                                        @Override
                                                        public void onCompleted(Exception e, AuthResponse result) {

                                                        }
                                                    });
                                        }
                                        // Undoes the login additions by position, starting from
                                        // the 29-row logged-in layout. It removes row 0 (the
                                        // UserItem), then Poczekalnia and Turniej (each at 3 once
                                        // the first removal is done), then "Ustawienia konta" (at
                                        // 7 by then), then the last two rows, "Wylogowanie" and
                                        // "Wyloguj się". The login entry then goes back at 0 and
                                        // "Oceń aplikację", dropped at login, back at 18, which
                                        // restores the 25-row layout.
                                        seriale.remove(0);
                                        seriale.remove(3);
                                        seriale.remove(3);
                                        seriale.remove(7);
                                        seriale.remove(seriale.size() - 1);
                                        seriale.remove(seriale.size() - 1);
                                        seriale.add(0, new Category("Zaloguj / Zarejestruj", "login", "", R.drawable.zaloguj));
                                        seriale.add(18, new Category("Oceń aplikację", "ocen", "", R.drawable.ocen));
                                        // Resets the shared badge row so a later login starts with
                                        // no unread count shown.
                                        badgeItem.setCount(0);
                                        mAdapter.notifyDataSetChanged();
                                        if (getActivity() != null) {
                                            // The logout notice is anchored to the activity
                                            // toolbar and is skipped when the fragment is already
                                            // detached.
                                            TSnackbar snackbar = TSnackbar.make(getActivity().findViewById(R.id.toolbar), "Wylogowano", TSnackbar.LENGTH_SHORT);
                                            snackbar.setMaxWidth(3000);
                                            snackbar.show();
                                        }
                                        break;
                                    case ("dodaj"):
                                        // Adding a quiz opens AddActivity on the site's add page
                                        // only with a token. Without one, the choice dialog is
                                        // shown; a failed start is swallowed.
                                        if (jwt != null) {
                                            try {
                                                Intent addIntent = new Intent(getContext(), AddActivity.class);
                                                addIntent.putExtra("url", "https://quizsite.example/dodaj/?fromapp=1");
                                                startActivity(addIntent);
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            ChoiceFragment.newInstance().show(getChildFragmentManager(), "dialog");
                                        }
                                        break;
                                    case ("wiadomosci"):
                                        // Messages, tournament and contact panel are web pages
                                        // shown in AddFragment, and each needs a token; the same
                                        // choice dialog covers the logged-out case.
                                        if (jwt != null) {
                                            mFragmentNavigation.pushFragment(AddFragment.newInstance("https://samequizy.pl/wiadomosci/", "Wiadomości"));
                                        } else {
                                            ChoiceFragment.newInstance().show(getChildFragmentManager(), "dialog");
                                        }
                                        break;
                                    case ("turniej"):
                                        if (jwt != null) {
                                            mFragmentNavigation.pushFragment(AddFragment.newInstance("https://samequizy.pl/turniej/", "Turniej"));
                                        } else {
                                            ChoiceFragment.newInstance().show(getChildFragmentManager(), "dialog");
                                        }
                                        break;
                                    case ("poczekalnia"):
                                        mFragmentNavigation.pushFragment(PoczekalniaFragment.newInstance());
                                        break;
                                    case ("ustawienia"):
                                        mFragmentNavigation.pushFragment(SettingFragment.newInstance());
                                        break;
                                    case ("powiadomienia"):
                                        mFragmentNavigation.pushFragment(PolecaneSettingsFragment.newInstance("Ustawienia powiadomień"));
                                        break;
                                    case ("pomoc"):
                                        mFragmentNavigation.pushFragment(MoreFragment.newInstance("Pomoc"));
                                        break;
                                    case ("panel"):
                                        if (jwt != null) {
                                            mFragmentNavigation.pushFragment(AddFragment.newInstance("https://samequizy.pl/panel-kontaktowy/", "Panel kontaktowy"));
                                        } else {
                                            ChoiceFragment.newInstance().show(getChildFragmentManager(), "dialog");
                                        }
                                        break;
                                    case ("blog"):
                                        mFragmentNavigation.pushFragment(BlogFragment.newInstance());
                                        break;
                                    case ("ranking"):
                                        mFragmentNavigation.pushFragment(RankingTabsFragment.newInstance());
                                        break;
                                    case ("losowy"):
                                        // A tap while the request is still running does nothing,
                                        // so only one random quiz opens per request.
                                        if (loadingRandom == null || loadingRandom.isDone() || loadingRandom.isCancelled()) {
                                            if (getContext() == null) {
                                                return;
                                            }
                                            loadingRandom = Ion.with(getContext())
                                                    .load("https://quizsite.example/wp-json/sq/v1/random")
                                                    .asString();
                                            loadingRandom.setCallback(new FutureCallback<String>() {
                                                @Override
                                                public void onCompleted(Exception e, String result) {
                                                    if (e == null) {
                                                        // Moves the click timestamp to the moment the result
                                                        // arrives, so taps within one second after the quiz
                                                        // opens are ignored too.
                                                        mLastClickTime = System.currentTimeMillis();
                                                        try {
                                                            Intent intent = new Intent(getContext(), PostActivity.class);
                                                            // The response body is used as the numeric post id.
                                                            // A non-numeric body makes Integer.valueOf throw,
                                                            // and that exception is swallowed along with any
                                                            // start failure.
                                                            intent.putExtra("postid", Integer.valueOf(result));
                                                            startActivity(intent);
                                                        } catch (Exception error) {
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    case ("facebook"):
                                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                                        // Chooses between the Facebook app deep link and the plain
                                        // web page, depending on whether the app is installed.
                                        String facebookUrl = getFacebookPageURL(getContext());
                                        facebookIntent.setData(Uri.parse(facebookUrl));
                                        try {
                                            startActivity(facebookIntent);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case ("ocen"):
                                        // Tries the store app link first. If no handler is found,
                                        // the same intent is pointed at the web store page, and
                                        // that second start is not guarded.
                                        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                                        rateIntent.setData(Uri.parse("market://details?id=pl.raldavel.samequizy"));
                                        try {
                                            startActivity(Intent.createChooser(rateIntent, getResources().getText(R.string.rateus)));
                                        } catch (ActivityNotFoundException e) {
                                            rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=pl.raldavel.samequizy"));
                                            startActivity(Intent.createChooser(rateIntent, getResources().getText(R.string.rateus)));
                                        }
                                        break;
                                    case ("sklep"):
                                        Intent shopIntent = new Intent(Intent.ACTION_VIEW);
                                        shopIntent.setData(Uri.parse("http://shop.example"));
                                        try {
                                            startActivity(shopIntent);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case ("sugestia"):
                                        Intent sugestiaIntent = new Intent();
                                        sugestiaIntent.setAction(Intent.ACTION_SENDTO);
                                        // The subject is part of the mailto URI; ACTION_SENDTO
                                        // with a mailto URI limits the chooser to e-mail apps.
                                        sugestiaIntent.setData(Uri.parse("mailto:kontakt@quizsite.example?subject=Sugestia [sameQuizy]"));
                                        try {
                                            startActivity(Intent.createChooser(sugestiaIntent, getResources().getText(R.string.send_to)));
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case ("problem"):
                                        Intent problemIntent = new Intent();
                                        problemIntent.setAction(Intent.ACTION_SENDTO);
                                        // Stays empty if the package lookup fails, so the e-mail
                                        // body then has a blank version line.
                                        String version = "";
                                        try {
                                            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        // Pre-fills the problem report with the app version name
                                        // and Build.VERSION.RELEASE so reports carry the device
                                        // details.
                                        problemIntent.setData(Uri.parse("mailto:bledyaplikacji@quizsite.example?subject=Zgłoszenie problemu [sameQuizy-Android]&body=Opisz poniżej swój problem, jeśli to możliwe dołącz w załączniku screeny. " +
                                                "Im więcej szczegółów tym łatwiej będzie nam rozwiązać Twój problem.\n\nWersja aplikacji: " + version + "\n\nWersja Androida: " + Build.VERSION.RELEASE + "\n\nOpis problemu: "));
                                        try {
                                            startActivity(Intent.createChooser(problemIntent, getResources().getText(R.string.send_to)));
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case ("instagram"):
                                        Uri uri = Uri.parse("http://instagram.com/_u/examplepage");
                                        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);

                                        // Restricting the intent to the Instagram package opens
                                        // the profile in the app. When the app is missing this
                                        // throws ActivityNotFoundException, which leads to the web
                                        // fallback.
                                        instagramIntent.setPackage("com.instagram.android");

                                        try {
                                            startActivity(instagramIntent);
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://instagram.com/examplepage")));
                                        }
                                        break;
                                    case ("snapchat"):
                                        Intent snapchatIntent = new Intent(Intent.ACTION_VIEW);
                                        snapchatIntent.setData(Uri.parse("http://www.snapchat.com/add/examplepage"));
                                        try {
                                            startActivity(snapchatIntent);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case ("cobyswolal"):
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_MAIN);
                                            // Launches the other app's main activity by explicit
                                            // component. If it is not installed, the store web
                                            // page with tracking parameters opens instead, and a
                                            // failure there is ignored.
                                            intent.setComponent(new ComponentName("pl.raldavel.cobyswolal",
                                                    "pl.raldavel.cobyswolal.MainActivity"));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                                            websiteIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=pl.raldavel.cobyswolal&referrer=utm_source%3Dsq_app%26utm_medium%3Dzakladka%26utm_campaign%3Dcbw"));
                                            try {
                                                startActivity(websiteIntent);
                                            } catch (ActivityNotFoundException i) {
                                            }
                                        }
                                        break;
                                    case ("filing"):
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_MAIN);
                                            intent.setComponent(new ComponentName("pl.raldavel.filing",
                                                    "pl.raldavel.filing.MainActivity"));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                                            // Falls back first to the store app link, then to the
                                            // web store page through a chooser. The last start is
                                            // not guarded.
                                            websiteIntent.setData(Uri.parse("market://details?id=pl.raldavel.filing"));
                                            try {
                                                startActivity(websiteIntent);
                                            } catch (ActivityNotFoundException i) {
                                                websiteIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=pl.raldavel.filing"));
                                                startActivity(Intent.createChooser(websiteIntent, getResources().getText(R.string.filing)));
                                            }
                                        }
                                        break;
                                    case ("historia"):
                                        mFragmentNavigation.pushFragment(HistoryFragment.newInstance("Historia"));
                                        break;
                                    case ("prywatnosc"):
                                        mFragmentNavigation.pushFragment(MoreFragment.newInstance("Prywatność"));
                                        break;
                                }
                            }
                        }
                    }
                }
            });
        }
        // Adds 48 dp of blank space after the last row in every mode. Passing false as
        // isSelectable stops the space from producing item clicks.
        Space space = new Space(getContext());
        space.setMinimumHeight(Utils.convertDpToPixel(getContext(), 48));
        lvMain.addFooterView(space, null, false);
        return v;
    }

    /**
     * Background task that builds a recommendations query URL from local history and tag
     * statistics, then pushes a "Polecane" list with it on the main thread. It is static and gets
     * its DAOs and navigation through the constructor, so it holds no reference to the fragment.
     */
    private static class GetPolecaneAsync extends AsyncTask<Void, Void, String> {

        HHistoryDao historyDao;
        TagsDao tagsDao;
        BaseFragment.FragmentNavigation fragmentNavigation;
        public GetPolecaneAsync(HHistoryDao historyDao,
                                TagsDao tagsDao,
                                BaseFragment.FragmentNavigation fragmentNavigation){
            this.historyDao = historyDao;
            this.tagsDao = tagsDao;
            this.fragmentNavigation = fragmentNavigation;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Every post in the stored history goes into the exclude parameter, so already viewed
            // posts are left out of the results.
            List<HHistoryEntry> history = historyDao.getHistory();

            List<Integer> ids = new ArrayList<>();
            for (HHistoryEntry entry : history)
                ids.add(entry.post_id);

            // Room's StringUtil joins the ids with commas, producing the comma-separated form the
            // query parameters expect.
            String join = StringUtil.joinIntoString(ids);
            String joinTags = StringUtil.joinIntoString(tagsDao.getMostCommonTags());
            // The story count decides whether one more category is appended to the excluded list.
            Integer storyCount = tagsDao.getStoryCount();

            String categoriesExclude = "3,28,31,46,29702";
            String storyExclude = "";
            // With two or fewer stories counted, ",32429" is appended, and the leading comma
            // continues the list in categoriesExclude.
            if (storyCount <= 2) {
                storyExclude = ",32429";
            }
            String tagString = categoriesExclude + storyExclude;
            String url = "https://quizsite.example/wp-json/wp/v2/posts?per_page=20&categories_exclude=" + tagString;
            // only posts published before the last 7 days
            Calendar cal = Calendar.getInstance();
            // Moves back seven days and sets Calendar.HOUR, which is the 12-hour field, to 0;
            // minutes, seconds and the AM/PM half are kept. Example: at 15:20:05 the cutoff
            // becomes 12:20:05 seven days earlier.
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, -7);
            cal.set(Calendar.HOUR, 0);
            // The cutoff is written as yyyy-MM-dd'T'HH:mm:ss in the default time zone;
            // Locale.ENGLISH keeps the digits ASCII whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // Adds the most common tags, the excluded post ids, the field list and the date
            // cutoff, so results must match those tags and come from before that point.
            url += "&tags=" + joinTags + "&exclude=" + join
                    + "&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count"
                    + "&before=" + format.format(cal.getTime());
            return url;
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground and pushes the list screen with the
            // built URL through the navigation passed in at construction.
            fragmentNavigation.pushFragment(CategoryPageFragment.newInstance(result, "Polecane"));
        }
    }

    /**
     * Picks a link for the page: a facewebmodal deep link for newer Facebook app versions, a
     * page-id deep link for older ones, and the web URL when the app is not installed or the
     * lookup throws.
     */
    public String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // The installed app's versionCode is compared with a fixed threshold to choose between
            // the two deep link forms.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException means the Facebook app is not installed, so the caller opens
            // the plain web page in a browser.
            return FACEBOOK_URL; //normal web url
        }  catch (Exception e) {
            return FACEBOOK_URL;
        }
    }

}
