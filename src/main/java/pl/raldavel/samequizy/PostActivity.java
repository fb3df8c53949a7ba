/*
 * Shows one quiz post, or a swipeable list of posts cached in a shared singleton under a list URL,
 * and runs the bottom bar for liking, favouriting, following the author, comments, editing and
 * deleting. Every handler works in one of two modes. A nonzero post id from the intent gives a
 * single page whose counts are read back from the bar's own text. An id of 0 makes each pager
 * position index the cached post list, which is updated along with the view. Handlers change the
 * UI and flags first, then post to the server, and roll back or drop the stored login on some
 * error codes. Fragments fill the bar for the page now shown through setBarFlags, setBarCounts and
 * the follow-author toggles, and the pager adapter fetches more list pages as the user nears the
 * end.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.makeramen.roundedimageview.RoundedImageView;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * The liked, faved and following flags, the in-flight request futures and the glowna flag all
 * describe whichever page is primary right now. Fragments overwrite them through the public
 * setters each time they report in.
 */
public class PostActivity extends BaseActivity {

    /**
     * Intent extra holding a single post id. When it is absent or 0, the screen switches to list
     * mode over the cached posts stored under the "url" extra.
     */
    public static final String  EXTRA_POST = "postid";
    /**
     * Result extra keys. onBackPressed writes the same literal strings instead of these constants,
     * so renaming a constant alone would not change what is sent back.
     */
    public static final String  PAGER_PAGE = "pager_page";
    public static final String  PAGER_POSITION = "pager_position";
    /**
     * Intent extra that, when true, hides the whole bottom bar in onCreate.
     */
    public static final String  PREVIEW = "preview";
    NonSwipeableViewPager mPager;
    AdManagerAdView mAdView;
    BannerListener bannerListener;
    IronSourceBannerLayout banner;
    Singleton singleton;
    /**
     * Key into the singleton cache for list mode. It is also the base of the next-page request
     * built in load.
     */
    boolean preview = false;
    String url;
    private PostPagerAdapter mAdapter;
    private InterstitialAd mInterstitialAd;
    /**
     * Starting pager page, taken from the "post" extra. It is -1 when that extra is absent, and
     * the pager then stays on page 0.
     */
    private int extraCurrentItem = 0;
    /**
     * Action-bar state for the page shown. Click handlers flip these flags before the server
     * replies, and failure callbacks may set them back.
     */
    boolean liked = false;
    boolean faved = false;
    boolean following = false;
    /**
     * Nonzero means single-post mode. Throughout the class, 0 is the test for list mode.
     */
    int postid = 0;
    public static final int REQUEST_CODE = 400;
    /**
     * Each handler keeps its pending request here. While the future is neither done nor cancelled,
     * another tap returns early and sends nothing.
     */
    private Future<com.koushikdutta.ion.Response<JsonObject>> deleteLoading;
    private Future<com.koushikdutta.ion.Response<JsonObject>> likeLoading;
    private Future<com.koushikdutta.ion.Response<JsonObject>> favLoading;
    private Future<com.koushikdutta.ion.Response<JsonObject>> followLoading;
    /**
     * Set by hideFollowAuthor. When true, the edit and delete handlers show a refusal toast and
     * make no request.
     */
    boolean glowna;
    RoundedImageView fab;
    /**
     * Number of page selections so far. It is sent as the "count" parameter of an analytics event.
     */
    private int pagesSwiped = 0;
    /**
     * Becomes true once a page request returns no posts. load then stops asking for further pages
     * for the rest of this activity's life.
     */
    private boolean alldone = false;

    @Override
    public void onActivityResult(int requestCode,  int resultCode,  Intent data) {
        // Only passes the result up to the base class. Nothing here reacts to REQUEST_CODE.
        super.onActivityResult(requestCode,resultCode,data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the window's enter transition until startPostponedEnterTransition is called on
        // this activity.
        ActivityCompat.postponeEnterTransition(this);

        setContentView(R.layout.post_pager);
        Intent intent = getIntent();
        // postid and url pick the mode for the rest of the screen. With neither a post id nor a
        // cached list, the check below closes the activity.
        postid = intent.getIntExtra(EXTRA_POST, 0);
        preview = intent.getBooleanExtra(PREVIEW, false);
        // The same string is the cache key in the singleton and the base of paged requests in
        // load.
        url = intent.getStringExtra("url");
        singleton = Singleton.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        AppBarLayout appBar = findViewById(R.id.appBar);

        if  (toolbar != null) {
            setSupportActionBar(toolbar);
            // Names the app bar "toolbar" for shared-element transitions, so a matching name in
            // the calling screen can animate into it.
            appBar.setTransitionName("toolbar");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Nothing to display: there is no cached list for this URL and no single post id, so a
        // toast is shown and the activity is finished.
        if (singleton.get(url) == null && postid == 0) {
            Toast.makeText(getApplicationContext(), "Coś poszło nie tak.", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Single mode gives the pager exactly one page. List mode starts at the cached list's
        // size, and getCount adjusts that later as load appends posts. Any exception here, such as
        // a missing cache entry, ends in a toast and finish.
        try {
            if (postid != 0) {
                mAdapter = new PostPagerAdapter(fragmentManager, 1);
            } else {
                mAdapter = new PostPagerAdapter(fragmentManager, singleton.get(url).posts.size());
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Nie udało się załadować quizu.", Toast.LENGTH_SHORT).show();
            finish();
        }

        // The "sameQuizy" preferences hold the interstitial timestamp, the promo counters, the
        // auth token, user data and the intro step used below.
        final SharedPreferences sharedPreferences = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

        // Five-minute throttle: 1000 * 60 * 5 = 300000 ms. On first use the stored value is 0, so
        // the difference is huge and a load always starts. The timestamp is written before
        // loading, so a load that fails still waits the full five minutes before the next try.
        if (System.currentTimeMillis() - sharedPreferences.getLong("lastInterstital", 0) > 1000 * 60 * 5) {
            sharedPreferences.edit().putLong("lastInterstital", System.currentTimeMillis()).apply();
            IronSource.loadInterstitial();
        }

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // Keeps one neighbour page on each side alive. getItem therefore runs for the next page
        // before the user swipes to it, and that is where the list prefetch in getItem is
        // triggered.
        mPager.setOffscreenPageLimit(1);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The counter is logged before it is incremented, so the first selection sends "0"
                // and the second sends "1". Any exception from analytics is swallowed, so a page
                // change never fails because of it.
                try {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PostActivity.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("count", String.valueOf(pagesSwiped));
                    mFirebaseAnalytics.logEvent("pages_swiped", bundle);
                    pagesSwiped++;
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Jumps to the requested starting page. It is only applied when the caller passed a "post"
        // extra.
        extraCurrentItem = getIntent().getIntExtra("post", -1);
        if (extraCurrentItem != -1)
            mPager.setCurrentItem(extraCurrentItem);

        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.menu_post);
            toolbar.showContextMenu();
        }

        mAdView = findViewById(R.id.adView);

        // Requests the banner once per activity. The listener below decides whether it is shown
        // and how much bottom padding the pager gets.
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.bringToFront();

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (mAdapter != null && !mAdapter.getCurrentFragment().hbRecorder.isBusyRecording()) {
                    // The banner is only revealed while the current fragment is not recording the
                    // screen. Bottom padding becomes the adspace dimension plus 48dp, so pager
                    // content clears both the banner and the bar.
                    mAdView.setVisibility(View.VISIBLE);
                    mPager.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.adspace) + (int) Utils.convertDpToPixel(PostActivity.this, 48));
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Without an ad the banner is removed and only 48dp of padding is kept, which is
                // room for the bottom bar alone.
                mAdView.setVisibility(View.GONE);
                mPager.setPadding(0, 0, 0, (int) Utils.convertDpToPixel(PostActivity.this, 48));
            }
        });

        Calendar calendar = Calendar.getInstance();
        // Day of year plus year number is used only as a marker compared for inequality. Within
        // one year it grows by one each day, so it changes once per day.
        long todayInDays = calendar.get(Calendar.DAY_OF_YEAR) + calendar.get(Calendar.YEAR);

        fab = findViewById(R.id.fab);

        // If one particular other app is already installed, the promo button is switched off
        // permanently. The button is then never made visible, since it only becomes visible in the
        // else branch.
        if (Utils.isAppInstalled(this, "pl.kalambury")) {
            sharedPreferences.edit().putBoolean("kalamburyNeverShow", true).apply();
        } else if (!sharedPreferences.getBoolean("kalamburyNeverShow", false)) {
            // The counter only grows once per day marker. Day one has shown=0 and is raised to 1,
            // and so on, until the fifteenth day has shown=14 and is raised to 15. The next new
            // launch sees 15 > 14 and sets never-show. The button therefore appears on at most 15
            // distinct days, plus any repeat opens on those days.
            int shown = sharedPreferences.getInt("kalamburyShownCount", 0);
            if (shown > 14) {
                sharedPreferences.edit().putBoolean("kalamburyNeverShow", true).apply();
            } else {
                fab.setVisibility(View.VISIBLE);
                // Both keys are written only when the day marker differs. Reopening the screen on
                // the same day shows the button again without counting it.
                if (sharedPreferences.getLong("kalamburyLastShown", 0) != todayInDays) {
                    sharedPreferences.edit().putInt("kalamburyShownCount", shown + 1).apply();
                    sharedPreferences.edit().putLong("kalamburyLastShown", todayInDays).apply();
                }
            }
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current time in milliseconds is appended as a query string, so the URL is
                // different on every click.
                AdPopup adPopup = new AdPopup(PostActivity.this, "https://portal" +
                        ".example/kalambury-inter.json?" + System.currentTimeMillis(), R.layout.interstital_layout, true);
                adPopup.check();
            }
        });

        // Preview mode hides the entire action bar. None of the like, fav, follow, edit or delete
        // handlers can be reached from the UI.
        if (preview)
            findViewById(R.id.bottomBar).setVisibility(View.GONE);

        LinearLayout likeBtn = findViewById(R.id.like_btn);
        LinearLayout commentBtn = findViewById(R.id.comment_btn);
        LinearLayout favBtn = findViewById(R.id.fav_btn);
        LinearLayout obsBtn = findViewById(R.id.obs_btn);
        LinearLayout editBtn = findViewById(R.id.edit_btn);
        LinearLayout deleteBtn = findViewById(R.id.delete_btn);
        SparkButton likeImage = findViewById(R.id.like_img);

        likeImage.setEventListener(new SparkEventListener() {

            @Override
            public void onEvent(ImageView button, boolean buttonState) {
                // The page index is captured at tap time. The network callback then updates the
                // same cached post even if the user swipes away before the reply arrives.
                final int pos = mPager.getCurrentItem();

                // A like or unlike is already in flight. The tap is ignored, leaving the UI and
                // the flags as they are.
                if (likeLoading != null && !likeLoading.isDone() && !likeLoading.isCancelled()) {
                    return;
                }

                Vibrator vibr = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibr != null) {
                    vibr.vibrate(10);
                }

                final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                final String token = sharedPref.getString("auth_token", null);

                String action = "like";
                final String finalAction;

                // Only a stored token allows the request. Without one, the else branch resets the
                // button and opens the login chooser.
                if (token != null) {
                    final SparkButton likeButton = findViewById(R.id.like_img);
                    TextView likeBarCount = findViewById(R.id.like_bar_count);

                    // Intro step 2 moves to 3 on the first logged-in like tap. An event is posted
                    // on the EventBus and a persistent snackbar offers to open MainActivity on tab
                    // 3.
                    if (sharedPref.getInt("intro", 0) == 2) {
                        sharedPref.edit().putInt("intro", 3).apply();
                        EventBus.getDefault().post(new NotifyEvent("osiagniecia"));

                        TSnackbar.make(findViewById(R.id.pager), "Dobrze Ci idzie! Przejdźmy dalej", TSnackbar.LENGTH_INDEFINITE).setAction("Dalej", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent mainActivity = new Intent(PostActivity.this, MainActivity.class);
                                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                mainActivity.putExtra("showTab", 3);
                                startActivity(mainActivity);

                            }
                        }).setMaxWidth(3000).show();
                    }

                    // Optimistic like. List mode adds one to the cached post's likes and stores
                    // the result. Single mode parses the bar text instead, so a bar showing "12"
                    // becomes 13. The new count is written to both the bar and the optional
                    // like_count view.
                    if (!liked) {
                        likeButton.setChecked(true);
                        action = "like";
                        int likeInt;

                        if (postid == 0) {
                            likeInt = singleton.get(url).posts.get(pos).getLikes() + 1;
                            singleton.get(url).posts.get(pos).setLikes(likeInt);
                        } else {
                            likeInt = Integer.parseInt(likeBarCount.getText().toString()) + 1;
                        }

                        likeBarCount.setText(String.valueOf(likeInt));

                        // The like_count view is not always present in the current layout, so it
                        // is only updated when found.
                        TextView likeCount = findViewById(R.id.like_count);

                        if (likeCount != null)
                            likeCount.setText(String.valueOf(likeInt));

                        liked = true;
                        if (postid == 0) {
                            singleton.get(url).posts.get(pos).setLiked(true);

                            // On a like in list mode, each tag id of the post is inserted into the
                            // local tags table. The inserts run through AsyncTask.execute so the
                            // database is not touched on the main thread.
                            if (singleton.get(url).posts.get(pos) != null && singleton.get(url).posts.get(pos).getTags().size() > 0) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The cached post and its tags are read again inside the
                                        // background task, because the list can change between
                                        // scheduling and running.
                                        if (singleton.get(url).posts.get(pos) != null && singleton.get(url).posts.get(pos).getTags().size() > 0) {
                                            for (int tag :
                                                    singleton.get(url).posts.get(pos).getTags()) {
                                                ((MyApp) getApplication()).getDb().tagsDao().insert(new TagsEntry(tag));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Unlike mirrors the like branch. The count goes down by one, from "13" to
                        // 12 for example, and the cached post's liked flag is cleared in list
                        // mode.
                        likeButton.setChecked(false);
                        action = "unlike";
                        int likeInt;
                        if (postid == 0) {
                            likeInt = singleton.get(url).posts.get(pos).getLikes() - 1;
                            singleton.get(url).posts.get(pos).setLikes(likeInt);
                        } else {
                            likeInt = Integer.parseInt(likeBarCount.getText().toString()) - 1;
                        }
                        likeBarCount.setText(String.valueOf(likeInt));

                        TextView likeCount = findViewById(R.id.like_count);

                        if (likeCount != null)
                            likeCount.setText(String.valueOf(likeInt));

                        if (postid == 0) {
                            singleton.get(url).posts.get(pos).setLiked(false);
                        }
                        liked = false;
                    }

                    // The author id is only known in list mode, from the cached post. Single mode
                    // sends author_id 0 along with the intent's post id.
                    int postId;
                    int authorId = 0;
                    if (postid == 0) {
                        postId = singleton.get(url).posts.get(pos).getId();
                        authorId = singleton.get(url).posts.get(pos).getAuthor();
                    } else {
                        postId = postid;
                    }

                    // The lambda-free anonymous callback needs an effectively final copy of the
                    // chosen action.
                    finalAction = action;

                    // The endpoint path ends in the action word, "like" or "unlike". Post and
                    // author ids go in the form body and the token goes in the bearer header.
                    likeLoading = Ion.with(PostActivity.this)
                            .load("POST", "https://portal.example/wp-json/sq/v1/post/" + action)
                            .setHeader("Authorization", "Bearer " + token)
                            .setBodyParameter("post_id", String.valueOf(postId))
                            .setBodyParameter("author_id", String.valueOf(authorId))
                            .asJsonObject()
                            .withResponse();

                    likeLoading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                            // On a network or parse error the optimistic UI state stays as it is,
                            // and nothing is retried.
                            if (e != null) {
                                return;
                            }

                            // A 400 whose message contains "Duplicate" means the server already
                            // holds that state, so nothing changes. Any other 400 toasts the
                            // server message and undoes a like only: the button is unchecked and
                            // the flags are cleared. The count text keeps its optimistic value.
                            if (result.getHeaders().code() == 400) {
                                if (result.getResult().get("message").getAsString().contains("Duplicate")) {
                                    return;
                                } else {
                                    Toast.makeText(getApplicationContext(), result.getResult().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                    if (finalAction.equals("like")) {
                                        likeButton.setChecked(false);
                                        if (postid == 0) {
                                            singleton.get(url).posts.get(pos).setLiked(false);
                                        }
                                        liked = false;
                                    }
                                }
                            } else if (result.getHeaders().code() == 403) {

                                // A 403 asks the server to revoke the token for this deviceId and
                                // ignores that reply. It then clears the stored userData and
                                // auth_token, so the next action leads to the login chooser.
                                SharedPreferences.Editor editor = sharedPref.edit();
                                String deviceId = sharedPref.getString("deviceId", null);

                                Ion.with(PostActivity.this)
                                        .load("POST", "https://portal.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                        .setHeader("Authorization", "Bearer " + token)
                                        .setBodyParameter("deviceId", deviceId)
                                        .as(new TypeToken<AuthResponse>() {
                                        })
                                        .setCallback(new FutureCallback<AuthResponse>() {
                                            @Override
                                            public void onCompleted(Exception e, AuthResponse result) {
                                            }
                                        });

                                editor.putString("userData", null).apply();
                                editor.putString("auth_token", null).apply();

                            }
                        }
                    });
                } else {

                    // Not logged in: the spark button's checked state is reset, and the
                    // login/registration chooser opens as a bottom sheet.
                    likeImage.setChecked(false);
                    ChoiceFragment bsFragment = ChoiceFragment.newInstance();
                    bsFragment.show(getSupportFragmentManager(), "dialog");

                    return;
                }
            }

            @Override
            public void onEventAnimationEnd(ImageView button, boolean buttonState) {

            }

            @Override
            public void onEventAnimationStart(ImageView button, boolean buttonState) {

            }
        });

        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the whole row forwards to the spark button. Both paths then go through
                // the same event listener and its in-flight guard.
                likeImage.performClick();
            }
        });

        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments are handled by the fragment on screen. getCurrentFragment is null until
                // the adapter has set a primary item, so taps before that do nothing.
                if (mAdapter.getCurrentFragment() != null) {
                    mAdapter.getCurrentFragment().onShowComments(v);
                }
            }
        });

        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the like handler: the page is captured, a pending fav request is
                // guarded against, there is a short vibration, and a token is required.
                final int pos = mPager.getCurrentItem();

                if (favLoading != null && !favLoading.isDone() && !favLoading.isCancelled()) {
                    return;
                }

                Vibrator vibr = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibr != null) {
                    vibr.vibrate(10);
                }

                final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                final String token = sharedPref.getString("auth_token", null);

                String action = "fav";
                final String finalAction;

                if (token != null) {
                    final ImageView favImage = findViewById(R.id.faved_image);

                    // Intro step 3 moves to 4 on the first logged-in fav tap. This continues the
                    // chain where liking moved it from 2 to 3.
                    if (sharedPref.getInt("intro", 0) == 3) {
                        sharedPref.edit().putInt("intro", 4).apply();
                        EventBus.getDefault().post(new NotifyEvent("osiagniecia"));

                        TSnackbar.make(findViewById(R.id.pager), "Ok! Sprawdź następny krok", TSnackbar.LENGTH_INDEFINITE).setAction("Pokaż", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent mainActivity = new Intent(PostActivity.this, MainActivity.class);
                                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                mainActivity.putExtra("showTab", 3);
                                startActivity(mainActivity);

                            }
                        }).setMaxWidth(3000).show();
                    }

                    // Optimistic toggle of the star icon, the faved flag and, in list mode, the
                    // cached post's faved value. Favourites have no visible count.
                    if (!faved) {
                        favImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_solid));
                        action = "fav";
                        faved = true;
                        if (postid == 0) {
                            singleton.get(url).posts.get(pos).setFaved(true);
                        }
                    } else {
                        favImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
                        action = "unfav";
                        if (postid == 0) {
                            singleton.get(url).posts.get(pos).setFaved(false);
                        }
                        faved = false;
                    }
                    int postId;
                    if (postid == 0) {
                        postId = singleton.get(url).posts.get(pos).getId();
                    } else {
                        postId = postid;
                    }

                    finalAction = action;

                    // The endpoint path ends in "fav" or "unfav", and only the post id is sent.
                    favLoading = Ion.with(PostActivity.this)
                            .load("POST", "https://portal.example/wp-json/sq/v1/post/" + action)
                            .setHeader("Authorization", "Bearer " + token)
                            .setBodyParameter("post_id", String.valueOf(postId))
                            .asJsonObject()
                            .withResponse();

                    favLoading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                            if (e != null) {
                                return;
                            }

                            if (result.getHeaders().code() == 400) {
                                if (result.getResult().get("message").getAsString().contains("Duplicate")) {
                                    return;
                                } else {
                                    // A non-duplicate 400 undoes only a fav: the outline star
                                    // returns and the flags are cleared. Unlike the like handler,
                                    // no toast is shown.
                                    if (finalAction.equals("fav")) {
                                        favImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
                                        if (postid == 0) {
                                            singleton.get(url).posts.get(pos).setFaved(false);
                                        }
                                        faved = false;
                                    }
                                }
                            } else if (result.getHeaders().code() == 403) {
                                // A 403 here clears the stored login but sends no revoke request.
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("userData", null).apply();
                                editor.putString("auth_token", null).apply();
                            }
                        }
                    });
                } else {
                    ChoiceFragment bsFragment = ChoiceFragment.newInstance();
                    bsFragment.show(getSupportFragmentManager(), "dialog");

                    return;
                }
            }
        });

        obsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Only unfollowing asks for confirmation. Following goes straight to
                // onAuthorFollow.
                if (following) {
                    new AlertDialog.Builder(PostActivity.this)
                            .setMessage("Czy na pewno chcesz przestać obserwować tego użytkownika?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onAuthorFollow(v);
                                }
                            })
                            .setNegativeButton("Nie", null)
                            .show();
                } else {
                    onAuthorFollow(v);
                }
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While glowna is set, editing is refused with a long toast and AddActivity is not
                // started.
                if (glowna) {
                    Toast.makeText(getApplicationContext(), "Edycja niedostępna. Quiz opublikowany na " +
                            "stronie głównej lub przekazany do sprawdzenia.", Toast.LENGTH_LONG).show();
                } else {
                    // AddActivity is opened on the edit page for the current post id. Any
                    // exception, for example a missing cached list in list mode, is swallowed and
                    // nothing opens.
                    try {
                        Intent intent = new Intent(getBaseContext(), AddActivity.class);
                        int pos = mPager.getCurrentItem();
                        int postId;
                        if (postid == 0) {
                            postId = singleton.get(url).posts.get(pos).getId();
                        } else {
                            postId = postid;
                        }
                        intent.putExtra("url", "https://portal.example/edytuj-quiz?post=" + postId);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation comes first. The glowna refusal is only checked after the user says
                // yes.
                new AlertDialog.Builder(PostActivity.this)
                        .setMessage("Czy na pewno chcesz usunąć ten quiz?")
                        .setCancelable(false)
                        .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (glowna) {
                                    Toast.makeText(getApplicationContext(), "Usunięcie niemożliwe. Quiz opublikowany na " +
                                            "stronie głównej lub przekazany do sprawdzenia.", Toast.LENGTH_LONG).show();
                                } else {
                                    try {
                                        final int pos = mPager.getCurrentItem();
                                        int postId;
                                        if (postid == 0) {
                                            postId = singleton.get(url).posts.get(pos).getId();
                                        } else {
                                            postId = postid;
                                        }

                                        final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                                        String token = sharedPref.getString("auth_token", null);

                                        // Without a stored token the delete silently does nothing:
                                        // no request and no chooser.
                                        if (token != null) {

                                            deleteLoading = Ion.with(PostActivity.this)
                                                    .load("POST", "https://portal.example/wp-json/sq/v1/post/delete")
                                                    .setHeader("Authorization", "Bearer " + token)
                                                    .setBodyParameter("post_id", String.valueOf(postId))
                                                    .asJsonObject()
                                                    .withResponse();

                                            deleteLoading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                                                @Override
                                                public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                                                    if (e != null) {
                                                        return;
                                                    }

                                                    // The activity finishes first, then the post is
                                                    // removed from the cached list, if it was opened from
                                                    // one. Later items in the calling list shift down by one.
                                                    if (result.getHeaders().code() == 200) {
                                                        finish();
                                                        if (postid == 0) singleton.get(url).posts.remove(pos);
                                                    } else if (result.getHeaders().code() == 403) {
                                                        // A 403 means the server refuses this user's delete,
                                                        // and only a toast is shown. A 401 clears the stored
                                                        // login.
                                                        Toast.makeText(getApplicationContext(), "Nie możesz usunąć tego quizu.", Toast.LENGTH_LONG).show();
                                                    } else if (result.getHeaders().code() == 401) {
                                                        SharedPreferences.Editor editor = sharedPref.edit();
                                                        editor.putString("userData", null).apply();
                                                        editor.putString("auth_token", null).apply();
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        })
                        .setNegativeButton("Nie", null)
                        .show();
            }
        });

        // Receives the rewarded-video callbacks. Only onRewardedVideoAdRewarded changes anything;
        // the other callbacks are empty or just log.
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean b) {
                Log.d("IRon aval:", String.valueOf(b));
            }

            @Override
            public void onRewardedVideoAdStarted() {
            }

            @Override
            public void onRewardedVideoAdEnded() {
            }

            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {

                // The reward goes to the question adapter of the page on screen when the reward
                // arrives.
                mAdapter.getCurrentFragment().questionsAdapter.videoRewarded();

            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                Log.d("IRon:", ironSourceError.getErrorMessage());
            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
            }
        });
    }

    /**
     * Locks or unlocks swiping. Locking also hides the banner and the promo button and keeps 48dp
     * of padding for the bar. Unlocking shows the banner and restores adspace plus 48dp, but
     * leaves the promo button hidden. It does nothing until the pager exists.
     */
    public void setPagerEnabled(boolean enabled) {
        if (mPager != null) {
            mPager.setPagingEnabled(enabled);
            if (!enabled) {
                mAdView.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);
                mPager.setPadding(0, 0, 0, (int) Utils.convertDpToPixel(this, 48));
            } else {
                mAdView.setVisibility(View.VISIBLE);
                mPager.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.adspace) + (int) Utils.convertDpToPixel(this, 48));
            }
        }
    }

    /**
     * Toggles following the current page's author. The UI and flags change first, the users
     * endpoint is called next, and the intro step is advanced when the reply arrives. It is
     * reached from the obs button and may also be reached from other views, which is why the
     * follow_btn and unfollow_btn views are null-checked.
     */
    public void onAuthorFollow(View v) {
        final int pos = mPager.getCurrentItem();

        // A pending follow or unfollow request blocks another until it finishes or is cancelled.
        if (followLoading != null && !followLoading.isDone() && !followLoading.isCancelled()) {
            return;
        }

        Vibrator vibr = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibr != null) {
            vibr.vibrate(10);
        }

        final SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        final String token = sharedPref.getString("auth_token", null);

        String action = "follow";
        final String finalAction;

        if (token != null) {
            TextView obsText = findViewById(R.id.obs_text);
            ImageView obsImage = findViewById(R.id.obs_image);
            Button followBtn = findViewById(R.id.follow_btn);
            Button unfollowBtn = findViewById(R.id.unfollow_btn);

            // Optimistic follow: the label and check icon change, the follow/unfollow button pair
            // swaps when both exist, and the cached post's flag is set in list mode.
            if (!following) {
                obsText.setText(R.string.obserwujesz);
                obsImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));

                action = "follow";
                following = true;
                if (postid == 0) {
                    singleton.get(url).posts.get(pos).setFollowing(true);
                }
                if (followBtn != null && unfollowBtn != null) {
                    followBtn.setVisibility(View.GONE);
                    unfollowBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // Optimistic unfollow restores the add icon and label, and shows the follow button
                // again.
                obsText.setText(R.string.obserwuj_autora);
                obsImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));

                action = "unfollow";
                if (postid == 0) {
                    singleton.get(url).posts.get(pos).setFollowing(false);
                }
                if (followBtn != null && unfollowBtn != null) {
                    followBtn.setVisibility(View.VISIBLE);
                    unfollowBtn.setVisibility(View.GONE);
                }
                following = false;
            }
            // List mode sends the cached author as user_id and post_id "0", because postid is 0
            // there. Single mode sends user_id "0" and the real post id. The server has to work
            // from whichever one is nonzero.
            int authorId = 0;

            if (postid == 0) {
                authorId = singleton.get(url).posts.get(pos).getAuthor();
            }

            finalAction = action;

            followLoading = Ion.with(PostActivity.this)
                    .load("POST", "https://portal.example/wp-json/sq/v1/users/" + action)
                    .setHeader("Authorization", "Bearer " + token)
                    .setBodyParameter("user_id", String.valueOf(authorId))
                    .setBodyParameter("post_id", String.valueOf(postid))
                    .asJsonObject()
                    .withResponse();

            followLoading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                    if (e != null) {
                        return;
                    }

                    // A "Duplicate" 400 is ignored. Any other 400 toasts the message if there is
                    // one and undoes only a follow, restoring the unfollowed label, icon, buttons
                    // and flags.
                    if (result.getHeaders().code() == 400) {
                        if (result.getResult().get("message").getAsString().contains("Duplicate")) {
                            return;
                        } else {
                            if (result.getResult().get("message") != null) {
                                Toast.makeText(getApplicationContext(), result.getResult().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                            }

                            if (finalAction.equals("follow")) {
                                obsText.setText(R.string.obserwuj_autora);
                                obsImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));

                                if (postid == 0) {
                                    singleton.get(url).posts.get(pos).setFollowing(false);
                                }
                                if (followBtn != null && unfollowBtn != null) {
                                    followBtn.setVisibility(View.VISIBLE);
                                    unfollowBtn.setVisibility(View.GONE);
                                }
                                following = false;
                            }
                        }
                    } else if (result.getHeaders().code() == 403) {

                        // A 403 sends a revoke request for this device's token, ignores its reply,
                        // then clears the stored userData and auth_token.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        String deviceId = sharedPref.getString("deviceId", null);

                        Ion.with(PostActivity.this)
                                .load("POST", "https://portal.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                .setHeader("Authorization", "Bearer " + token)
                                .setBodyParameter("deviceId", deviceId)
                                .as(new TypeToken<AuthResponse>() {
                                })
                                .setCallback(new FutureCallback<AuthResponse>() {
                                    @Override
                                    public void onCompleted(Exception e, AuthResponse result) {
                                    }
                                });

                        editor.putString("userData", null).apply();
                        editor.putString("auth_token", null).apply();
                    }

                    // Intro step 1 moves to 2 here. This runs after any reply except a network
                    // error or a duplicate 400, so a 403 reply can still advance it.
                    if (sharedPref.getInt("intro", 0) == 1) {
                        sharedPref.edit().putInt("intro", 2).apply();
                        EventBus.getDefault().post(new NotifyEvent("osiagniecia"));

                        TSnackbar.make(findViewById(R.id.pager), "Super! Zobacz następny krok", TSnackbar.LENGTH_INDEFINITE).setAction("Pokaż", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent mainActivity = new Intent(PostActivity.this, MainActivity.class);
                                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                mainActivity.putExtra("showTab", 3);
                                startActivity(mainActivity);

                            }
                        }).setMaxWidth(3000).show();
                    }
                }
            });
        } else {
            ChoiceFragment bsFragment = ChoiceFragment.newInstance();
            bsFragment.show(getSupportFragmentManager(), "dialog");

            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the post menu into the action bar's options menu.
        getMenuInflater().inflate(R.menu.menu_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow goes through onBackPressed, so list mode still returns the pager position
        // and page counter to the caller.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows an interstitial only if one finished loading. Loading is started by the five-minute
     * throttle in onCreate and setBarCounts.
     */
    public void showInterstital() {
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        }
    }

    /**
     * Called with the server's view of the page now shown. It sets the three flags and redraws the
     * like, star and follow controls to match.
     */
    public void setBarFlags(boolean like, boolean fav, boolean obs) {
        liked = like;
        faved = fav;
        following = obs;

        SparkButton likeImage = findViewById(R.id.like_img);

        if (liked) {
            likeImage.setChecked(true);
            TextView likeText = findViewById(R.id.like_bar_count);
            // If the post is reported as liked but the bar text compares equal to "0", the count
            // is raised by one, so the display reads 1. In list mode the cached likes value is
            // raised as well.
            if (likeText.getText().equals("0")) {
                int likeInt;
                if (postid == 0) {
                    int pos = mPager.getCurrentItem();
                    likeInt = singleton.get(url).posts.get(pos).getLikes() + 1;
                    singleton.get(url).posts.get(pos).setLikes(likeInt);
                } else {
                    likeInt = Integer.parseInt(likeText.getText().toString()) + 1;
                }
                likeText.setText(String.valueOf(likeInt));
            }
        } else {
            likeImage.setChecked(false);
        }

        ImageView favoriteImage = findViewById(R.id.faved_image);

        if (faved) {
            favoriteImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_solid));
        } else {
            favoriteImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
        }

        TextView obsText = findViewById(R.id.obs_text);
        ImageView obsImage = findViewById(R.id.obs_image);
        Button followBtn = findViewById(R.id.follow_btn);
        Button unfollowBtn = findViewById(R.id.unfollow_btn);

        // edit_btn is only visible in owner mode, set by hideFollowAuthor. The follow controls are
        // redrawn only when it is gone, which means the author is someone else.
        if (findViewById(R.id.edit_btn).getVisibility() == View.GONE) {
            if (following) {
                obsText.setText(R.string.obserwujesz);
                obsImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));

                if (followBtn != null && unfollowBtn != null) {
                    followBtn.setVisibility(View.GONE);
                    unfollowBtn.setVisibility(View.VISIBLE);
                }
            } else {
                obsText.setText(R.string.obserwuj_autora);
                obsImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));

                if (followBtn != null && unfollowBtn != null) {
                    followBtn.setVisibility(View.VISIBLE);
                    unfollowBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Writes like and comment counts to the bar and, when present, to the duplicate count views in
     * the page.
     */
    public void setBarCounts(int likes, int comments) {
        TextView likeText = findViewById(R.id.like_bar_count);
        likeText.setText(String.valueOf(likes));

        TextView likeCountText = findViewById(R.id.like_count);

        if (likeCountText != null)
            likeCountText.setText(String.valueOf(likes));

        TextView commentText = findViewById(R.id.comment_bar_count);
        commentText.setText(String.valueOf(comments));

        TextView commentCountText = findViewById(R.id.comment_count);

        if (commentCountText != null)
            commentCountText.setText(String.valueOf(comments));

        AppCompatImageView commentIcon = findViewById(R.id.bar_comment_icon);

        // Strictly above 70 comments, the icon and count turn the "hot" colour: 71 is hot, 70
        // stays dark gray.
        if (comments > 70) {
            commentIcon.setColorFilter(ContextCompat.getColor(this, R.color.hot), PorterDuff.Mode.SRC_IN);
            commentText.setTextColor(getResources().getColor(R.color.hot));
        } else {
            commentIcon.setColorFilter(ContextCompat.getColor(this, R.color.darkerGray), PorterDuff.Mode.SRC_IN);
            commentText.setTextColor(getResources().getColor(R.color.darkerGray));
        }

        SharedPreferences sharedPreferences = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

        // The same five-minute throttle as in onCreate. Each page that reports its counts can
        // start a new interstitial load once the window has passed.
        if (System.currentTimeMillis() - sharedPreferences.getLong("lastInterstital", 0) > 1000 * 60 * 5) {
            sharedPreferences.edit().putLong("lastInterstital", System.currentTimeMillis()).apply();
            IronSource.loadInterstitial();
        }
    }

    /**
     * Owner mode. Follow and fav are hidden and edit and delete are shown. glowna is stored for
     * those two handlers.
     */
    public void hideFollowAuthor(boolean glowna, Post2 post) {
        this.glowna = glowna;

        // A draft gets its comment button made INVISIBLE rather than GONE, so the bar layout keeps
        // its slot.
        if (Objects.equals(post.getStatus(), "draft")) {
            findViewById(R.id.comment_btn).setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.obs_btn).setVisibility(View.GONE);
        findViewById(R.id.fav_btn).setVisibility(View.GONE);
        findViewById(R.id.edit_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
        Button followBtn = findViewById(R.id.follow_btn);
        Button unfollowBtn = findViewById(R.id.unfollow_btn);

        if (followBtn != null && unfollowBtn != null) {
            unfollowBtn.setVisibility(View.GONE);
            followBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Viewer mode, the inverse of hideFollowAuthor. glowna is left as it was.
     */
    public void showFollowAuthor(Post2 post) {
        // For a draft the comment button's visibility is not touched, so a draft hidden earlier
        // stays hidden.
        if (!Objects.equals(post.getStatus(), "draft")) {
            findViewById(R.id.comment_btn).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.obs_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.fav_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.edit_btn).setVisibility(View.GONE);
        findViewById(R.id.delete_btn).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        // A result is only set when the adapter has more than one page, which only happens in list
        // mode. It returns the current position and the list's page counter so the caller can line
        // up with what was browsed.
        if (mAdapter != null && mAdapter.mSize > 1) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("pager_position", mPager.getCurrentItem());
            returnIntent.putExtra("pager_page", singleton.get(url).paged);
            setResult(RESULT_OK, returnIntent);
        }

        // While the current page is recording, leaving needs confirmation. Choosing "Nie" keeps
        // the activity open.
        if (mAdapter != null && mAdapter.getCurrentFragment().hbRecorder.isBusyRecording()) {
            new AlertDialog.Builder(this)
                    .setMessage("Czy na pewno chcesz zakończyć nagrywanie?")
                    .setCancelable(false)
                    .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any exception from the normal back handling falls back to a plain
                            // finish.
                            try {
                                PostActivity.super.onBackPressed();
                            } catch (Exception e) {
                                finish();
                            }
                        }
                    })
                    .setNegativeButton("Nie", null)
                    .show();
        } else {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                finish();
            }
        }
    }

    /**
     * Fetches the next page of posts for url and appends it to the shared cache. The pager picks
     * them up through getCount.
     */
    private void load(final Context context) {
        // The pending future lives on the shared cache entry, not on this activity, so every
        // screen using the same url shares one in-flight guard.
        if (singleton.get(url).loading != null && !singleton.get(url).loading.isDone() && !singleton.get(url).loading.isCancelled()) {
            return;
        }

        // No more pages after an empty reply, and none for URLs containing "nopaging".
        if(alldone || url.contains("nopaging")) {
            return;
        }

        String loadUrl = url;

        // The page number is only added once some posts are cached, using "&", so url must already
        // carry a query string. With paged at 3, the request ends in "&page=3".
        if (singleton.get(url) != null && singleton.get(url).posts.size() > 0) {
            loadUrl += "&page=" + singleton.get(url).paged;
        }

        singleton.get(url).loading = Ion.with(context).load(loadUrl)
                .as(new TypeToken<List<Post2>>() {
                })
                .withResponse();

        singleton.get(url).loading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<List<Post2>>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<List<Post2>> result) {
                if (e != null) {
                    return;
                }

                // On HTTP 200 a non-empty list is appended and an empty or null one sets alldone.
                // paged is incremented in both cases. Other status codes and errors leave
                // everything as it was, so the next getItem can try again.
                if (result.getHeaders().code() == 200) {
                    if (result.getResult() != null && result.getResult().size() > 0) {
                        singleton.get(url).posts.addAll(result.getResult());
                    } else {
                        alldone = true;
                    }

                    singleton.get(url).paged++;
                }
            }
        });
    }

    /**
     * Builds one PostFragment per position and tracks which one is on screen. Its count follows
     * the cached list in list mode.
     */
    private class PostPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Also read by onBackPressed to tell list mode from a single page.
         */
        private int mSize;
        private PostFragment postFragment;


        public PostPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        /**
         * Null until the pager first calls setPrimaryItem, which is why callers check for null or
         * rely on a page already being shown.
         */
        public PostFragment getCurrentFragment() {
            return postFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this for the page now in front. Storing it here is what routes bar
            // actions, rewards and recording checks to the right fragment.
            postFragment = ((PostFragment) object);
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // In list mode, a change in the cached list size, usually from load appending a page,
            // updates mSize and notifies the pager, so new posts become swipeable.
            if (postid == 0 && mSize != singleton.get(url).posts.size()) {
                mSize = singleton.get(url).posts.size();
                notifyDataSetChanged();
            }

            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            if (postid != 0) {
                // Single mode always builds the one post from its id, whatever the position.
                return PostFragment.newSinglePost(postid);
            } else {

                // Fetch the next page when nearing the end of the loaded posts
                if (position >= singleton.get(url).posts.size() - 4) {
                    // With 20 cached posts, positions 16 and up trigger load. Because one page is
                    // kept offscreen, this fires as soon as page 15 is on screen.
                    load(getBaseContext());
                }

                // List mode passes only the position and the cache key. The fragment reads its
                // post from the shared list itself.
                return PostFragment.newInstance(position, url, "");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity's resume and pause to the ad SDK, paired with onPause below.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Only delegates; this activity has no extra teardown.
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates; no extra state is saved or restored beyond the default view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }
}
