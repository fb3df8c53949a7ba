/*
 * Shows one tab of the signed-in user's notifications, fetched page by page from a REST endpoint
 * with a bearer token and listed in a RecyclerView that has endless scrolling and pull-to-refresh.
 * The type argument picks the endpoint path, so each tab is its own instance. The "all" tab can
 * also show a local intro card whose text follows the "intro" step saved in shared preferences.
 * Tapping a row opens a screen chosen by its group, then marks the row read on the server and in
 * the cached user JSON's unread counters. Read state travels between tab instances as sticky
 * EventBus events, which onNewNotify handles between registration in onCreate and unregistration
 * in onDestroy.
 */
package pl.raldavel.samequizy;

import static android.content.Context.MODE_PRIVATE;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the adapter's click callbacks, so a tap on a row's text or its author comes back here
 * with the row's adapter position, which is also its index in notifications.
 */
public class NotificationsFragment extends BaseFragment implements NotificationsRecyclerViewAdapter.ItemClickListener {
    private RecyclerView recyclerView;
    private ProgressBar spinner;
    private EndlessRecyclerViewScrollListener scrollListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Backs the adapter. It is allocated only when null, so rows survive a view rebuild on the
     * same instance. load clears it when it fetches page 1.
     */
    private List<Notification> notifications;
    private NotificationsRecyclerViewAdapter adapter;
    private int user_id;
    /**
     * Tab key appended to the URL path. "all" enables the intro card and the likes handling in
     * onNewNotify. Other values are compared with the values of groupTabTypes.
     */
    private String type;
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_TYPE = "type";
    /**
     * load appends the type and the page. For example, type "komentarze" on page 3 requests
     * ".../notifies/komentarze?page=3".
     */
    private String url = "https://quizsite.example/wp-json/sq/v1/users/notifies/";
    /**
     * Next page to request. It starts at 1, advances after each 200 response that has a body, and
     * goes back to 1 on refresh.
     */
    private int page = 1;
    /**
     * The request in flight. load checks it so that no second request starts while this one is
     * pending.
     */
    private Future<Response<NotificationsResponse>> loadingNotifys;
    /**
     * Set by forceRefresh(). It makes onCreateView call load even when rows are cached. load
     * clears it once the request is being built.
     */
    private boolean forceRefresh = false;
    /**
     * Mirrors setUserVisibleHint, which onStart and onStop set.
     */
    private boolean fragVisible = false;
    /**
     * Last counters the server returned. Each successful page copies them into the cached userData
     * JSON.
     */
    private UnreadCounts unreadCounts;
    /**
     * Maps server group names to tab type names. It routes read events out of "all" and matches
     * readall events inside "all".
     */
    Map<String,String> groupTabTypes = new HashMap<>();
    /**
     * Set when a 200 response has no body. After that, load does nothing until a refresh resets
     * it.
     */
    private boolean alldone = false;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the id and the type in the arguments bundle so they survive the fragment being
     * recreated. onCreate reads them back.
     */
    public static NotificationsFragment newInstance(int id, String type) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, id);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, type stays null. load, onStart and onNotifyTextClick call
        // type.equals, so the fragment has to be created through newInstance.
        if (getArguments() != null) {
            user_id = getArguments().getInt(ARG_USER_ID);
            type = getArguments().getString(ARG_TYPE);
        }

        if (notifications == null) {
            notifications = new ArrayList<>();
        }

        // Filled once per instance. Keys are the group values sent by the server, and values are
        // the tab types used in events.
        if (groupTabTypes.isEmpty()) {
            groupTabTypes.put("newquiz", "quizy");
            groupTabTypes.put("wpisy", "wpisy");
            groupTabTypes.put("comment", "komentarze");
            groupTabTypes.put("observe", "obserwatorzy");
            groupTabTypes.put("likes", "polubienia");
            groupTabTypes.put("achives", "osiagniecia");
        }
        // When the fragment registers, EventBus hands it any sticky NotifyEvent it still holds.
        // The list is empty at this point, so the loops in onNewNotify find nothing to mark.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        spinner = view.findViewById(R.id.progressBar);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        Notification notification;
        // A rebuilt view reuses the cached intro card, so its text is reset to the step stored
        // now. For example, stored step 3 gives intro_3. Values outside 1 to 6 leave the old text.
        if (!notifications.isEmpty() && notifications.get(0).getGroup().equals("intro")) {
            notification = notifications.get(0);
            SharedPreferences prefs = getActivity().getSharedPreferences("sameQuizy",
                    MODE_PRIVATE);

            int intro = prefs.getInt("intro", 0);

            if (intro == 1) {
                notification.setContent(getString(R.string.intro_1));
            }

            else if (intro == 2) {
                notification.setContent(getString(R.string.intro_2));
            }

            else if (intro == 3) {
                notification.setContent(getString(R.string.intro_3));
            }

            else if (intro == 4) {
                notification.setContent(getString(R.string.intro_4));
            }

            else if (intro == 5) {
                notification.setContent(getString(R.string.intro_5));
            }

            else if (intro == 6) {
                notification.setContent(getString(R.string.intro_6));
            }
        }

        // A new adapter is built over the same list on every view creation, so rows loaded earlier
        // show again without a request.
        adapter = new NotificationsRecyclerViewAdapter(getContext(), notifications, this);
        // Stable ids let RecyclerView match row views to items across the notifyDataSetChanged
        // calls used below.
        adapter.setHasStableIds(true);

        // A request goes out only on the first view, when the list is empty, or when a forced
        // refresh is waiting. Otherwise the cached rows are shown as they are.
        if (notifications.isEmpty() || forceRefresh) {
            load();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        recyclerView.setAdapter(adapter);

        // The page number that the listener passes in is ignored. load pages with its own page
        // field and stops through alldone.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                load();
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Resetting page and alldone makes load clear the list and fetch page 1
                        // again, so a refresh replaces the rows instead of adding to them.
                        page = 1;
                        alldone = false;
                        load();
                    }
                }
        );

        // The email banner appears only when cached userData parses, has unread counts and has
        // meta saying the email is unconfirmed. Tapping it opens the settings screen.
        SharedPreferences pref = getActivity().getSharedPreferences("sameQuizy", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString("userData", null);
        if (json != null) {
            User user = gson.fromJson(json, User.class);
            if (user != null && user.getUnreadCounts() != null) {
                if (user.getMeta() != null && !user.getMeta().isEmailConfirmed()) {
                    TextView textView = view.findViewById(R.id.confirmAlert);
                    textView.setVisibility(View.VISIBLE);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mFragmentNavigation.pushFragment(SettingFragment.newInstance());
                        }
                    });
                }
            }
        }

        // The POST_NOTIFICATIONS runtime permission exists from Android 13. If it is not granted,
        // a banner opens this app's notification settings, and any exception from startActivity is
        // swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                TextView textView = view.findViewById(R.id.notificationAlert);
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", requireActivity().getPackageName());
                            startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }

        // Posts a plain, non-sticky AppEvent each time the view is built, so only subscribers
        // registered at that moment receive it.
        EventBus.getDefault().post(new AppEvent("requestNotifications"));

        return view;
    }

    /**
     * Resets paging and loads at once when visible. When not visible, only the flag is left for
     * the next onCreateView to act on.
     */
    public void forceRefresh() {
        forceRefresh = true;
        page = 1;
        alldone = false;
        if (fragVisible) {
            load();
        }
    }

    /**
     * Fetches the next page and appends it. On page 1 it first clears the list and, in the "all"
     * tab, puts the intro card on top.
     */
    private void load() {
        // A pending request that is neither done nor cancelled makes this call a no-op. This
        // covers repeated scroll events that fire before the response arrives.
        if(loadingNotifys != null && !loadingNotifys.isDone() && !loadingNotifys.isCancelled() && getActivity()!=null) return;
        // && binds tighter than ||, so this reads alldone || (url has "nopaging" && page > 1).
        if (alldone || url.contains("nopaging") && page > 1) {
            return;
        }
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("sameQuizy", MODE_PRIVATE);
        String auth_token = sharedPref.getString("auth_token", null);
        // Without a token nothing is requested and the spinner is not shown.
        if (auth_token == null) return;

        // Clearing here, before the intro card is added, keeps the card first and drops rows from
        // the previous load.
        if (page == 1 && !notifications.isEmpty()) {
            notifications.clear();
            adapter.notifyDataSetChanged();
        }

        int intro = sharedPref.getInt("intro", 0);

        // The card is built only in the "all" tab, with a step saved, and when the list is empty
        // at this point, meaning a first or page-1 load. A step outside 1 to 6 still adds a card,
        // just with no content set.
        if (intro != 0 && type.equals("all") && notifications.isEmpty()) {

            Notification notification = new Notification();

            if (intro == 1) {
                notification.setContent(getString(R.string.intro_1));
            }

            else if (intro == 2) {
                notification.setContent(getString(R.string.intro_2));
            }

            else if (intro == 3) {
                notification.setContent(getString(R.string.intro_3));
            }

            else if (intro == 4) {
                notification.setContent(getString(R.string.intro_4));
            }

            else if (intro == 5) {
                notification.setContent(getString(R.string.intro_5));
            }

            else if (intro == 6) {
                notification.setContent(getString(R.string.intro_6));
            }

            notification.setGroup("intro");
            // The fixed id "0_1" and the group "intro" are how onCreateView, onStart and
            // onNotifyTextClick recognise this local card. It is created unread.
            notification.setId("0_1");
            notification.setIsRead("0");
            // The time is stored in seconds. For example, 5,250 ms becomes 5.
            notification.setCreatedAt(System.currentTimeMillis() / 1000L);

            notifications.add(0, notification);

            if (adapter != null) {
                adapter.notifyItemInserted(0);
            }
        }

        // Cleared before the request finishes, so a later view rebuild does not reload again, even
        // if this request fails.
        forceRefresh = false;

        // spinner is null until onCreateView has run, for example when forceRefresh() loads early.
        // The exception that follows is ignored.
        try {
            spinner.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }

        // withResponse exposes the HTTP status code next to the parsed NotificationsResponse.
        loadingNotifys = Ion.with(getActivity())
                .load(url+type+"?page="+page)
                .setHeader("Authorization", "Bearer " + auth_token)
                .as(new TypeToken<NotificationsResponse>() {
                }).withResponse();
        // The spinner and the refresh indicator are hidden on every completion, errors included.
        // On error, page is unchanged, so the next scroll asks for the same page again.
        loadingNotifys.setCallback(new FutureCallback<Response<NotificationsResponse>>() {
                    @Override
                    public void onCompleted(Exception e, Response<NotificationsResponse> result) {
                        spinner.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (e != null) return;

                        // Only status 200 changes state. Any other code leaves the list, the page
                        // and alldone as they were.
                        if (result.getHeaders().code() == 200) {
                            if(result.getResult() == null) {
                                alldone = true;
                            } else {
                                page++;
                                // Rows are appended after whatever is already listed, including
                                // the intro card when present.
                                notifications.addAll(result.getResult().getNotifications());
                                unreadCounts = result.getResult().getUnreadCounts();

                                // The cached user JSON is read, given the new counters and written
                                // back whole, so other readers of userData see the server's
                                // counts.
                                String json = sharedPref.getString("userData", null);
                                if (json != null) {
                                    Gson gson = new Gson();
                                    User user = gson.fromJson(json, User.class);
                                    user.setUnreadCounts(unreadCounts);
                                    String jsonUser = gson.toJson(user);
                                    sharedPref.edit().putString("userData", jsonUser).apply();
                                }

                                // A full refresh covers the appended range and any earlier clear.
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                });
    }

    /**
     * Routes the tapped row by its group, then marks it read. link is the URL taken from the
     * tapped text and can be null, as it is when onAuthorClick falls back here.
     */
    @Override
    public void onNotifyTextClick(View view, int position, String link) {
        if (position >= notifications.size() || position < 0) return;
        Notification notification = notifications.get(position);

        switch (notification.getGroup()) {
            case "wpisy":
                // A post row whose content holds the blog link opens the blog list instead of a
                // single post.
                if (notification.getContent().contains("<a href='/blog'>")) {
                    mFragmentNavigation.pushFragment(BlogFragment.newInstance());
                } else {
                    // The post to open is the parent if set, else the comment, else the post. The
                    // scroll target is the comment if set, else the post. For example, parent 10,
                    // comment 25, post 3 opens 10 and scrolls to 25. Parent 0, comment 0, post 7
                    // gives 7 for both.
                    int id = 0;
                    int scrollId = 0;
                    if (notification.getParentId() != 0) {
                        id = notification.getParentId();
                    } else if (notification.getCommentId() != 0) {
                        id = notification.getCommentId();
                    } else {
                        id = notification.getPostId();
                    }
                    if (notification.getCommentId() != 0) {
                        scrollId = notification.getCommentId();
                    } else {
                        scrollId = notification.getPostId();
                    }

                    if (getActivity() != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Wpis");
                    }
                    mFragmentNavigation.pushFragment(WpisyFragment.newInstance(id, scrollId,false));
                }
                break;

            // Opens the URL in whatever app handles ACTION_VIEW. A null link does nothing, but the
            // row is still marked read below.
            case "link":
                if (link != null) {
                    Intent openURL = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(link));
                    startActivity(openURL);
                }
                break;

            case "tournament":
                if (link != null) {
                    mFragmentNavigation.pushFragment(AddFragment.newInstance(link, "Turniej"));
                }
                break;

            // Quiz notifications open PostActivity, passing the post id under the "postid" extra.
            case "newquiz":
                Intent i = new Intent(getContext(), PostActivity.class);
                i.putExtra("postid", notification.getPostId());
                startActivity(i);
                break;

            // Opens the profile of the user who started following.
            case "observe":
                mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(notification.getAuthorId(), ""));
                break;

            // Achievement rows open the signed-in user's own profile tabs at index 3, using cached
            // userData. Nothing happens when there is no cached user or its name is null.
            case "achives":
                if (getContext() != null) {
                    final SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", MODE_PRIVATE);
                    Gson gson = new Gson();
                    String json = sharedPref.getString("userData", null);
                    if (json != null) {
                        User user = gson.fromJson(json, User.class);
                        if (user.getName() != null) {
                            mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(user.getId(), user.getName(), 3));
                        }
                    }
                }
                break;

            case "likes":
                boolean isGroup = false;
                // In "all", likes are shown as one grouped row whose id is "likes". Tapping that
                // row switches the parent tab to index 5, but only when the parent is
                // NotificationTabsFragment.
                if (notification.getId().equals("likes")) {
                    isGroup = true;
                }
                if (isGroup) {
                    if (getParentFragment() instanceof NotificationTabsFragment) {
                        ((NotificationTabsFragment) getParentFragment()).changeTab(5);
                    }
                } else {
                    int id = 0;
                    int scrollId = 0;

                    if (notification.getParentId() != 0) {
                        id = notification.getParentId();
                    } else if (notification.getCommentId() != 0) {
                        id = notification.getCommentId();
                    } else {
                        id = notification.getPostId();
                    }

                    if (notification.getCommentId() != 0) {
                        scrollId = notification.getCommentId();
                    } else {
                        scrollId = notification.getPostId();
                    }
                    if (getActivity() != null) {
                        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle("");
                        }
                    }
                    // A like on a comment opens the thread at that comment. A like on a post opens
                    // PostActivity for that post.
                    if (notification.getCommentId() != 0) {
                        mFragmentNavigation.pushFragment(WpisyFragment.newInstance(id, scrollId, true));
                    } else {
                        Intent intent = new Intent(getContext(), PostActivity.class);
                        intent.putExtra("postid", notification.getPostId());
                        startActivity(intent);
                    }
                }
                break;

            case "comment":
                int id = 0;
                int scrollId = 0;

                if (notification.getParentId() != 0) {
                    id = notification.getParentId();
                } else if (notification.getCommentId() != 0) {
                    id = notification.getCommentId();
                } else {
                    id = notification.getPostId();
                }

                if (notification.getCommentId() != 0) {
                    scrollId = notification.getCommentId();
                } else {
                    scrollId = notification.getPostId();
                }
                if (getActivity() != null) {
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setTitle("Komentarz");
                    }
                }
                mFragmentNavigation.pushFragment(WpisyFragment.newInstance(id, scrollId,true));
                break;

            // Intro steps 1 to 5 do nothing here. At step 6 with a token, the server is told the
            // intro is finished, the step is cleared, and a tooltip points at the eraser view.
            case "intro":
                if (getContext() != null) {
                    final SharedPreferences prefs = getContext().getSharedPreferences("sameQuizy", MODE_PRIVATE);
                    int intro = prefs.getInt("intro", 0);
                    final String auth_token = prefs.getString("auth_token", null);
                    if (intro == 6 && auth_token != null) {
                        Ion.with(getContext())
                                .load("POST", "https://quizsite.example/wp-json/sq/v1/users/finished-intro")
                                .setHeader("Authorization", "Bearer " + auth_token)
                                .asJsonObject()
                                .withResponse()
                                .setCallback(new FutureCallback<Response<JsonObject>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<JsonObject> result) {
                                        if (e != null) return;

                                        if (result.getHeaders().code() == 400) {
                                        } else {
                                            if (result.getHeaders().code() == 401) {
                                            }
                                        }
                                    }
                                });

                        // The key is removed right after the request is sent, without waiting for
                        // its result, so the next page-1 load no longer builds the card.
                        prefs.edit().remove("intro").apply();

                        // The tooltip is anchored to a view looked up in the host activity. Its
                        // width and padding are converted from 250 dp and 10 dp to pixels.
                        new SimpleTooltip.Builder(getContext())
                                .anchorView(getActivity().findViewById(R.id.eraser))
                                .text("Kliknij tutaj, aby oznaczyć wszystkie powiadomienia jako przeczytane.")
                                .gravity(Gravity.BOTTOM)
                                .animated(false)
                                .arrowColor(Color.parseColor("#47cab3"))
                                .maxWidth(Utils.convertDpToPixel(getContext(),250) * 1f)
                                .transparentOverlay(false)
                                .padding(Utils.convertDpToPixel(getContext(),10) * 1f)
                                .contentView(R.layout.tooltip_accent_view, R.id.tooltip_text)
                                .build()
                                .show();
                    }
                }
                break;

        }

        // Marking as read runs after the navigation above, for every group but the local intro
        // card. Without an auth token nothing is marked.
        if (getContext() != null) {
            final SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", MODE_PRIVATE);
            String auth_token = sharedPref.getString("auth_token", null);

            if (auth_token == null) return;

            // This is an optimistic update. The read flag and the cached counters change before
            // the server answers, and they are not reverted if the request fails. The local intro
            // card is not a server notification.
            if (!notification.isRead() && !notification.getGroup().equals("intro")) {
                // Sends the row id as a form field so the server marks this single notification
                // read.
                Ion.with(getContext())
                        .load("POST", "https://quizsite.example/wp-json/sq/v1/users/notifies/read")
                        .setHeader("Authorization", "Bearer " + auth_token)
                        .setBodyParameter("id", String.valueOf(notification.getId()))
                        .asJsonObject()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonObject> result) {
                                if (e != null) return;

                                if (result.getHeaders().code() == 400) {
                                } else {
                                    if (result.getHeaders().code() == 401) {
                                    }
                                }
                            }
                        });

                notification.setIsRead("1");
                adapter.notifyItemChanged(position);

                Gson gson = new Gson();
                String json = sharedPref.getString("userData", null);
                if (json != null) {
                    User user = gson.fromJson(json, User.class);
                    // The overall counter always drops by one. The switch also lowers the counter
                    // of the row's own group. For example, all 5 and komentarze 2 become 4 and 1
                    // after reading a comment. Groups such as "link" change only the overall
                    // counter.
                    user.getUnreadCounts().setAll(user.getUnreadCounts().getAll() - 1);
                    switch (notification.getGroup()) {
                        case "observe":
                            user.getUnreadCounts().setObserwatorzy(user.getUnreadCounts().getObserwatorzy() - 1);
                            break;

                        case "achives":
                            user.getUnreadCounts().setOsiagniecia(user.getUnreadCounts().getOsiagniecia() - 1);
                            break;

                        case "wpisy":
                            user.getUnreadCounts().setWpisy(user.getUnreadCounts().getWpisy() - 1);
                            break;

                        case "comment":
                            user.getUnreadCounts().setKomentarze(user.getUnreadCounts().getKomentarze() - 1);
                            break;

                        case "newquiz":
                            user.getUnreadCounts().setQuizy(user.getUnreadCounts().getQuizy() - 1);
                            break;

                        case "likes":
                            user.getUnreadCounts().setPolubienia(user.getUnreadCounts().getPolubienia() - 1);
                            break;
                    }
                    String jsonUser = gson.toJson(user);
                    sharedPref.edit().putString("userData", jsonUser).apply();
                }
                // The read state is shared across tabs through sticky events, so tabs that
                // register later still receive it. They follow the saved counters, which the
                // likes entry in "all" reads. From "all", the event names the tab that
                // groupTabTypes maps this group to. From "polubienia", the id "likes" targets the
                // grouped likes entry in "all". From any other tab, the event targets "all".
                if (type.equals("all")) {
                    // A "comment" row read in "all" produces an event for "komentarze" with that
                    // row's id. A group with no mapping gives a null tab, which matches no
                    // instance's type.
                    EventBus.getDefault().postSticky(new NotifyEvent("read", notification.getId(), groupTabTypes.get(notification.getGroup())));
                } else if (type.equals("polubienia")) {
                    EventBus.getDefault().postSticky(new NotifyEvent("read", "likes", "all"));
                } else {
                    EventBus.getDefault().postSticky(new NotifyEvent("read", notification.getId(), "all"));
                }
            }
        }
    }

    /**
     * An author tap opens that user's profile. The exceptions are rows with no author id, link and
     * tournament rows, and blog-link rows, which are handled as a text tap with no link. Those are
     * still marked read.
     */
    @Override
    public void onAuthorClick(View view, int position) {
        if (position >= 0) {
            Notification notification = notifications.get(position);
            if (notification.getAuthorId() != 0 && !notification.getGroup().equals("link") &&
                    !notification.getGroup().equals("tournament") && !notification.getContent().contains("<a href='/blog'>")) {
                mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(notification.getAuthorId(), ""));
            } else {
                onNotifyTextClick(view, position, null);
            }
        }
    }

    /**
     * Marks every row of this tab read, both on the server and locally. It zeroes this tab's
     * counter and takes it off the overall count, then tells the other tabs. The local change is
     * made without waiting for the server's answer.
     */
    public void onReadAllClick() {
        if (getContext() != null) {
            final SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", MODE_PRIVATE);
            String auth_token = sharedPref.getString("auth_token", null);

            if (auth_token == null) return;

            Ion.with(getContext())
                    .load("POST", "https://quizsite.example/wp-json/sq/v1/users/notifies/readall")
                    .setHeader("Authorization", "Bearer " + auth_token)
                    .setBodyParameter("type", type)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (e != null) return;

                            if (result.getHeaders().code() == 400) {
                            } else {
                                if (result.getHeaders().code() == 401) {
                                }
                            }
                        }
                    });

            // Only rows loaded so far are flagged. Rows on pages not yet fetched come back as the
            // server reports them.
            for (Notification notification : notifications) {
                notification.setIsRead("1");
            }

            adapter.notifyDataSetChanged();
            Gson gson = new Gson();
            String json = sharedPref.getString("userData", null);
            if (json != null) {
                User user = gson.fromJson(json, User.class);
                // Example for tab "wpisy": all 9 and wpisy 4 become all 5 and wpisy 0.
                switch (type) {
                    // There is no break here, so "all" goes on into the "quizy" case. Both
                    // counters are already zero at that point, so all stays at 0.
                    case "all":
                        user.getUnreadCounts().setAll(0);
                        user.getUnreadCounts().setQuizy(0);
                        user.getUnreadCounts().setWpisy(0);
                        user.getUnreadCounts().setKomentarze(0);
                        user.getUnreadCounts().setObserwatorzy(0);
                        user.getUnreadCounts().setPolubienia(0);
                        user.getUnreadCounts().setOsiagniecia(0);
                    case "quizy":
                        user.getUnreadCounts().setAll(user.getUnreadCounts().getAll() - user.getUnreadCounts().getQuizy());
                        user.getUnreadCounts().setQuizy(0);
                        break;

                    case "obserwatorzy":
                        user.getUnreadCounts().setAll(user.getUnreadCounts().getAll() - user.getUnreadCounts().getObserwatorzy());
                        user.getUnreadCounts().setObserwatorzy(0);
                        break;

                    case "osiagniecia":
                        user.getUnreadCounts().setAll(user.getUnreadCounts().getAll() - user.getUnreadCounts().getOsiagniecia());
                        user.getUnreadCounts().setOsiagniecia(0);
                        break;

                    case "komentarze":
                        user.getUnreadCounts().setAll(user.getUnreadCounts().getAll() - user.getUnreadCounts().getKomentarze());
                        user.getUnreadCounts().setKomentarze(0);
                        break;

                    case "wpisy":
                        user.getUnreadCounts().setAll(user.getUnreadCounts().getAll() - user.getUnreadCounts().getWpisy());
                        user.getUnreadCounts().setWpisy(0);
                        break;

                    case "polubienia":
                        user.getUnreadCounts().setAll(user.getUnreadCounts().getAll() - user.getUnreadCounts().getPolubienia());
                        user.getUnreadCounts().setPolubienia(0);
                        break;
                }

                // In "all", a readall event for a single tab flags that tab's rows. An event for
                // "all" flags every row in whichever instance handles it.
                EventBus.getDefault().postSticky(new NotifyEvent("readall", null, type));
                String jsonUser = gson.toJson(user);
                sharedPref.edit().putString("userData", jsonUser).apply();
            }
        }
    }

    /**
     * Every registered tab receives each event. A tab ignores events whose target does not match
     * it, and an unmatched sticky event stays available for tabs created later.
     */
    @Subscribe(sticky = true)
    public void onNewNotify(NotifyEvent event) {
        if (event.type.equals("read")) {
            // Only the tab named in the event looks for the row with that id. Once the row is
            // marked, the sticky event is removed so it is not delivered again.
            if (type.equals(event.notify_type)) {
                for (Notification notification : notifications) {
                    if (notification.getId().equals(event.id)) {
                        notification.setIsRead("1");

                        adapter.notifyItemChanged(notifications.indexOf(notification));

                        EventBus.getDefault().removeStickyEvent(event);
                        break;
                    }
                }
            }

            // The id "likes" comes from a read in the "polubienia" tab. The grouped likes row in
            // "all" is rebuilt from the saved polubienia counter: at zero the row is removed,
            // otherwise it shows the plural text for that count, for example 3 likes.
            if (type.equals("all") && event.id.equals("likes")) {
                for (Notification notification : notifications) {
                    if (notification.getGroup().equals("likes")) {

                        if (getContext() != null) {
                            Gson gson = new Gson();
                            String usersJson = getContext().getSharedPreferences("sameQuizy", MODE_PRIVATE).getString("userData", null);
                            if (usersJson != null) {
                                User user = gson.fromJson(usersJson, User.class);
                                int count = user.getUnreadCounts().getPolubienia();

                                if (count == 0) {
                                    int index = notifications.indexOf(notification);
                                    notifications.remove(notification);
                                    adapter.notifyItemRemoved(index);
                                } else {
                                    notification.setContent(getResources().getQuantityString(R.plurals.iloscPolubien, count, count));
                                    adapter.notifyItemChanged(notifications.indexOf(notification));
                                }

                                EventBus.getDefault().removeStickyEvent(event);
                            }
                        }

                        break;
                    }
                }
            }
        } else if (event.type.equals("readall")) {
            // The first instance that handles a readall for "all" removes the sticky event, so
            // tabs registering afterwards do not receive it.
            if (event.notify_type.equals("all")) {
                for (Notification notification : notifications) {
                    notification.setIsRead("1");
                    adapter.notifyDataSetChanged();
                }
                EventBus.getDefault().removeStickyEvent(event);
            } else if (type.equals("all")) {
                Iterator<Notification> iterator = notifications.iterator();
                while (iterator.hasNext()) {
                    Notification notification = iterator.next();
                    if (event.notify_type.equals(groupTabTypes.get(notification.getGroup()))) {
                        notification.setIsRead("1");
                        if (event.notify_type.equals("polubienia")) {
                            iterator.remove();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                EventBus.getDefault().removeStickyEvent(event);
            }
        }
    }

    /**
     * Feeds fragVisible through setUserVisibleHint, so forceRefresh() only waits for the next view
     * build while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        setUserVisibleHint(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        setUserVisibleHint(true);

        // The stored intro step can change while this fragment is stopped, so the card text is
        // re-read on every start.
        if (type.equals("all")) {
            if (notifications != null && !notifications.isEmpty() && notifications.get(0).getGroup().equals("intro")) {
                Notification notification = notifications.get(0);
                SharedPreferences prefs = getActivity().getSharedPreferences("sameQuizy",
                        MODE_PRIVATE);

                int intro = prefs.getInt("intro", 0);

                if (intro == 1) {
                    notification.setContent(getString(R.string.intro_1));
                }

                else if (intro == 2) {
                    notification.setContent(getString(R.string.intro_2));
                }

                else if (intro == 3) {
                    notification.setContent(getString(R.string.intro_3));
                }

                else if (intro == 4) {
                    notification.setContent(getString(R.string.intro_4));
                }

                else if (intro == 5) {
                    notification.setContent(getString(R.string.intro_5));
                }

                else if (intro == 6) {
                    notification.setContent(getString(R.string.intro_6));
                }

                // Only row 0 is redrawn, because the card is always inserted at index 0.
                adapter.notifyItemChanged(0);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        fragVisible = isVisibleToUser;
    }

    /**
     * Pairs with register in onCreate. Without it EventBus would keep a reference to this fragment
     * and keep calling onNewNotify after it is destroyed.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
