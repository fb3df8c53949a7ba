/*
 * Feeds a RecyclerView with a mixed list of rows: header rows at the top (a recommended-posts
 * strip, an author profile or a plain text line), then posts interleaved with an optional promo
 * row at position 3, an optional nearby-posts strip at position 4 and a native ad at every
 * position above zero divisible by five, and a closing footer. getItemCount and getItemViewType
 * lay out these slots by adapter position. getRealPosition turns an adapter position, minus the
 * header count, back into an index into posts, and post binding, post clicks and getItemId all go
 * through that mapping. Native ads are requested when the adapter is built and are rotated through
 * as ad rows bind. The author header also sends follow and favourite requests and updates its
 * buttons and the shared author object from the replies. Every user-facing action leaves through
 * the ItemClickListener the host sets.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL;

/**
 * Implements the strip adapter's click listener so the horizontal strips built in the header
 * binders report taps back here, and they are forwarded to the host.
 */
public class PostsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SmallPostsRecyclerViewAdapter.ItemClickListener {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; the author constructor stores the marker 2 in headers rather than
     * TYPE_AUTHOR_HEADER, and getItemViewType maps that marker to the author type.
     */
    public final static int TYPE_HEADER = 111;
    public final static int TYPE_AUTHOR_HEADER = 112;
    public final static int TYPE_TEXT_HEADER = 113;
    public final static int TYPE_FOOTER = 222;
    public final static int TYPE_ITEM = 333;
    public final static int TYPE_AD = 444;
    public final static int TYPE_ADITEM = 555;
    public final static int TYPE_WPOBLIZU = 666;
    /**
     * Pending follow or favourite request; onAuthorFollow starts a new one only when this is null,
     * done or cancelled, so taps made while a request is running are dropped.
     */
    private Future<Response<JsonObject>> followLoading;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Most recently bound footer holder, kept so noQuizVisibility can change its messages after
     * binding.
     */
    private FooterViewHolder footer;
    private List<Post2> posts;
    private User author;
    private List<Similar> polecane;
    private List<Similar> wPoblizu;
    /**
     * Ad period: any adapter position above zero that divides by this is an ad row, and
     * getItemCount adds ad rows at the same rate.
     */
    public final static int AD_PLACE = 5;
    private Context mContext;
    private String tab = "";
    private String url;
    private String headerText;
    /**
     * Filled asynchronously by loadNativeAds with up to three ads; ad rows pick from it by
     * position.
     */
    private List<NativeAd> nativeAds = new ArrayList<>();
    /**
     * Its size is the number of header rows at the top of the list, and its first entry alone
     * decides which header type those rows render as.
     */
    private List<Integer> headers = new ArrayList<>();
    /**
     * Adapter position of the promo row, or 0 when the promo is off; only the recommended-strip
     * constructors set it to 3.
     */
    private int aditem = 0;
    /**
     * Adapter position of the nearby strip, or 0 when there is none.
     */
    private int wPoblizuItem = 0;
    /**
     * Cached footer message visibility, so a footer bound after noQuizVisibility was called still
     * gets the latest value.
     */
    private int noquiz_visibility = GONE;

    public PostsRecyclerViewAdapter(Context context, String url, List<Post2> posts) {
        this(context, url, posts, "");
    }

    /**
     * A text header is added only when the url contains dlaciebie, and it takes its text from a
     * string resource.
     */
    public PostsRecyclerViewAdapter(Context context, String url, List<Post2> posts, String tab) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.url = url;
        this.posts = posts;
        this.tab = tab;
        if (url.contains("dlaciebie")) {
            headerText = mContext.getString(R.string.dlaciebie_header);
            headers.add(TYPE_TEXT_HEADER);
        }
        loadNativeAds();
    }

    /**
     * Appends a text header entry after the delegated constructor, which may already have added
     * one for a dlaciebie url; the headerText given here replaces the resource text.
     */
    public PostsRecyclerViewAdapter(Context context, String url, List<Post2> posts, String tab, String headerText) {
        this(context, url, posts, tab);
        this.headerText = headerText;
        headers.add(TYPE_TEXT_HEADER);
    }

    public PostsRecyclerViewAdapter(Context context, String url, List<Post2> posts, User author) {
        this(context, url, posts, author, "");
    }

    /**
     * Author profile variant: the marker 2 makes the single header row render as the author
     * header; author may be null until addHeader(User) supplies it.
     */
    public PostsRecyclerViewAdapter(Context context, String url, List<Post2> posts, User author, String tab) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.url = url;
        this.posts = posts;
        this.author = author;
        this.tab = tab;
        headers.add(2);
        loadNativeAds();
    }

    /**
     * Recommended-strip variant: the promo row is turned on only when the kalamburyClicked
     * preference is false and Utils.isAppInstalled reports the checked package as absent.
     */
    public PostsRecyclerViewAdapter(Context context, String url, List<Post2> posts, List<Similar> polecane) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.url = url;
        this.posts = posts;
        this.polecane = polecane;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if(!sharedPref.getBoolean("kalamburyClicked", false) && !Utils.isAppInstalled(context, "pl.kalambury")) {
            this.aditem = 3;
        }
        headers.add(TYPE_HEADER);
        loadNativeAds();
    }

    /**
     * Same as the previous constructor, plus the nearby strip; with both extra rows, every post
     * after them moves down two slots in addition to the ad rows.
     */
    public PostsRecyclerViewAdapter(Context context, String url, List<Post2> posts, List<Similar> polecane, List<Similar> wPoblizu) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.url = url;
        this.posts = posts;
        this.polecane = polecane;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if(!sharedPref.getBoolean("kalamburyClicked", false) && !Utils.isAppInstalled(context, "pl.kalambury")) {
            this.aditem = 3;
        }
        this.wPoblizu = wPoblizu;
        // The wPoblizu row goes at adapter position 4, before the first ad row at 5.
        this.wPoblizuItem = 4;
        headers.add(TYPE_HEADER);
        loadNativeAds();
    }

    // inner class to hold a reference to each item of RecyclerView
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RecyclerView polecaneView;
        public TextView sectionTitle;
        public ConstraintLayout registerBanner;
        public Button registerBtn;
        public Button loginBtn;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            polecaneView = itemView.findViewById(R.id.polecane_view);
            sectionTitle = itemView.findViewById(R.id.sectionTitle);
            registerBanner = itemView.findViewById(R.id.registerBanner);
            registerBtn = itemView.findViewById(R.id.registerBtn);
            loginBtn = itemView.findViewById(R.id.loginBtn);
            registerBtn.setOnClickListener(this);
            loginBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == registerBtn) {
                Intent intent = new Intent(mContext, FragNavActivity.class);
                intent.putExtra("type", "register");
                mContext.startActivity(intent);
            } else if (v == loginBtn) {
                Intent intent = new Intent(mContext, FragNavActivity.class);
                intent.putExtra("type", "login");
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Requests three native ads. Each ad arrives on its own callback and is appended. The first
     * one triggers a rebind of positions 4 and 5, so an ad row already on screen (position 5 with
     * one header) gets filled in.
     */
    private void loadNativeAds() {
        AdLoader adLoader = new AdLoader.Builder(mContext, mContext.getString(R.string.native_ad_unit))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        nativeAds.add(unifiedNativeAd);
                         if(nativeAds.size() == 1) {
                            notifyItemRangeChanged(4, 2);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failure is only logged; ad rows are populated only while nativeAds
                        // holds at least one ad.
                        Log.e("MainActivity", "The previous native ad failed to load. Attempting to"
                                + " load another.");
                    }
                })
                .build();
        adLoader.loadAds(new AdRequest.Builder().build(), 3);
    }

    // inner class to hold a reference to each item of RecyclerView
    public class TextHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public TextHeaderViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }
    }

    // inner class to hold a reference to each item of RecyclerView
    public class AuthorHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView avatar;
        TextView username;
        TextView followersCount;
        TextView followingCount;
        LinearLayout followers;
        LinearLayout following;
        ImageView cover;
        Button followBtn;
        Button unfollowBtn;
        ImageButton favBtn;
        ImageButton unfavBtn;
        Button settingsBtn;
        TextView rankPos;
        TextView bannedInfo;
        TextView deletingInfo;

        public AuthorHeaderViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            username = itemView.findViewById(R.id.username);
            followersCount = itemView.findViewById(R.id.followersCount);
            followingCount = itemView.findViewById(R.id.followingCount);
            followers = itemView.findViewById(R.id.followers);
            following = itemView.findViewById(R.id.following);
            followers.setOnClickListener(this);
            following.setOnClickListener(this);
            cover = itemView.findViewById(R.id.coverPhoto);
            followBtn = itemView.findViewById(R.id.follow_btn);
            unfollowBtn = itemView.findViewById(R.id.unfollow_btn);
            followBtn.setOnClickListener(this);
            unfollowBtn.setOnClickListener(this);
            favBtn = itemView.findViewById(R.id.fav_btn);
            unfavBtn = itemView.findViewById(R.id.unfav_btn);
            favBtn.setOnClickListener(this);
            unfavBtn.setOnClickListener(this);
            settingsBtn = itemView.findViewById(R.id.settings_btn);
            settingsBtn.setOnClickListener(this);
            rankPos = itemView.findViewById(R.id.rankPos);
            bannedInfo = itemView.findViewById(R.id.bannedInfo);
            deletingInfo = itemView.findViewById(R.id.deletingInfo);

        }

        @Override
        public void onClick(View view) {
            // Follow and favourite taps also need the listener here, because their replies report
            // back through it.
            if (mClickListener != null) {
                if (view.getId() == R.id.settings_btn) {
                    mClickListener.onSettingsClick();
                } else if (view.getId() == R.id.follow_btn) {
                    onAuthorFollow(this, author.getId(), "follow");
                } else if (view.getId() == R.id.unfollow_btn) {
                    // Unfollowing asks for confirmation first; only the positive button sends the
                    // request, and setCancelable(false) stops back or outside taps from dismissing
                    // the dialog.
                    new AlertDialog.Builder(mContext)
                            .setMessage("Czy na pewno chcesz przestać obserwować tego użytkownika?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    onAuthorFollow(AuthorHeaderViewHolder.this, author.getId(), "unfollow");
                                }
                            })
                            .setNegativeButton("Nie", null)
                            .show();
                } else if (view.getId() == R.id.fav_btn) {
                    onAuthorFollow(this, author.getId(), "fav");
                } else if (view.getId() == R.id.unfav_btn) {
                    onAuthorFollow(this, author.getId(), "unfav");
                } else if (view.getId() == R.id.followers) {
                    // The string tells the host which list to open: followers here, or follows for
                    // the followed users below.
                    mClickListener.onFollowersClick(view, "followers");

                } else if (view.getId() == R.id.following) {
                    mClickListener.onFollowersClick(view, "follows");
                }
            }
        }
    }

    // inner class to hold a reference to each item of RecyclerView
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView icon;
        public ImageView authorAvatar;
        public TextView title;
        public TextView authorUsername;
        public TextView description;
        public LinearLayout authorContainer;
        public TextView partsCount;
        public TextView likeCount;
        public TextView commentCount;
        public FrameLayout authorFrame;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            authorAvatar = itemView.findViewById(R.id.author_avatar);
            title = itemView.findViewById(R.id.firstLine);
            authorUsername = itemView.findViewById(R.id.author_username);
            description = itemView.findViewById(R.id.description);
            authorContainer = itemView.findViewById(R.id.author_container);
            partsCount = itemView.findViewById(R.id.parts_count);
            likeCount = itemView.findViewById(R.id.like_count);
            commentCount = itemView.findViewById(R.id.comment_count);
            authorFrame = itemView.findViewById(R.id.author_frame);
            itemView.setOnClickListener(this);
            authorContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                if (v.getId() == R.id.author_container) {
                    // Strips the header rows, then the promo, nearby and ad rows before this slot,
                    // to reach the same posts index that prepareItem bound.
                    Post2 post = posts.get(getRealPosition(getAdapterPosition() - headers.size()));
                    mClickListener.onAuthorClick(v, post.getAuthor(), post.getAuthorUsername());
                } else {
                    // The host receives the posts index, not the adapter position.
                    mClickListener.onItemClick(v, getRealPosition(getAdapterPosition() - headers.size()));
                }
            }
        }
    }

    /**
     * Promo row holder; it shows no post, and a tap goes to onAdItemClick.
     */
    public class ItemAdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView icon;
        public TextView title;
        public TextView description;

        public ItemAdViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.firstLine);
            description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                mClickListener.onAdItemClick(v);
            }
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Casts the row's root view, so that view must be an AdManagerAdView; the banner load
         * starts as soon as the holder is created.
         */
        AdViewHolder(View view) {
            super(view);
            AdManagerAdView adView = (AdManagerAdView) view;
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Registers each asset view with the NativeAdView once per holder, so populateNativeAdView can
     * read them back through the ad view's getters on every rebind.
     */
    public static class UnifiedNativeAdViewHolder extends RecyclerView.ViewHolder {
        private NativeAdView adView;

        public NativeAdView getAdView() {
            return adView;
        }

        UnifiedNativeAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.native_ad_view);

            // The MediaView will display a video asset if one is present in the ad, and the
            // first image asset otherwise.
            adView.setMediaView(adView.findViewById(R.id.media_view));

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.primary));
            adView.setBodyView(adView.findViewById(R.id.body));
            adView.setCallToActionView(adView.findViewById(R.id.cta));
            adView.setIconView(adView.findViewById(R.id.icon));
            adView.setStarRatingView(adView.findViewById(R.id.rating_bar));
            adView.setAdvertiserView(adView.findViewById(R.id.secondary));
        }
    }

    // inner class to hold a reference to each item of RecyclerView
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Empty-list message for non-search urls; on search urls noquizsearch and noquizsearch2
         * are toggled instead.
         */
        public TextView noquiz;
        public TextView noquizsearch;
        public TextView noquizsearch2;

        public FooterViewHolder(View itemView) {
            super(itemView);
            noquiz = itemView.findViewById(R.id.noquizalert);
            noquizsearch = itemView.findViewById(R.id.search_noquizalert);
            noquizsearch2 = itemView.findViewById(R.id.search_noquizalert2);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The promo item takes a row at position 3 once the posts reach it, so it counts like a post;
        // so does the wPoblizu row at position 4 once the rows before it reach it.
        int items = posts.size() + (aditem > 0 && posts.size() >= aditem ? 1 : 0);
        items += wPoblizuItem > 0 && items >= wPoblizuItem ? 1 : 0;
        // Ad rows added to the count: one per AD_PLACE rows, plus one more when the ads and the
        // leftover rows together fill another block of five. Example: 23 rows give 23 / 5 = 4,
        // then (4 + 23 % 5) / 5 = 1, so 5 ad rows. Fewer than five rows give none.
        int post_adds = 0;
        if (items > 0 && items >= AD_PLACE) {
            post_adds = items / AD_PLACE;
            int reszta = (post_adds + items % AD_PLACE) / AD_PLACE;
            if (reszta > 0) {
                post_adds += reszta;
            }

        }
        // Adds the header rows and one footer row. Example: 10 posts with the promo and the nearby
        // strip make 12 rows, then 12 / 5 = 2 ad rows, plus 1 header and the footer, 16 in all.
        return items + post_adds + headers.size() + 1;
    }

    /**
     * Returns the post id for post rows and the position for every other row; any exception while
     * mapping, such as an index past the end of posts, also falls back to the position.
     */
    public long getItemId(int position) {
        try {
            if (position >= headers.size() && !posts.isEmpty() && getItemViewType(position) == TYPE_ITEM) {
                if (posts.get(getRealPosition(position - headers.size())) != null)
                    return posts.get(getRealPosition(position - headers.size())).getId();
            }
        } catch (Exception e) {
        }
        return position;
    }

    /**
     * Subtracts the promo row once pos is past 2, the nearby row once pos reaches wPoblizuItem,
     * and one row per five for ads. Example with one header, the promo and the strip: adapter
     * position 6 gives pos 5, then 4, then 3, minus 5 / 5 = 1, so posts index 2. With one header
     * these thresholds line up with the slots 3, 4 and 5 used by getItemViewType.
     */
    private int getRealPosition(int pos) {

        int pos_aditem = pos;

        if (pos > 2 && aditem > 0) {
            pos_aditem--;
        }

        if (pos >= wPoblizuItem && wPoblizuItem > 0) {
            pos_aditem--;
        }
        //jesli reklam
        int ile_reklam = pos / 5;

        return pos_aditem - ile_reklam;
    }

    /**
     * Moves pos forward past the promo row and the nearby row, then adds one for every four rows
     * beyond the first. Example with both extra rows: pos 5 becomes 6, then 7, and (7 - 1) / 4 = 1
     * more gives 8.
     */
    public int getPositionForScroll(int pos) {

        int pos_aditem = pos;

        if (pos > 2 && aditem > 0) {
            pos_aditem++;
        }

        if (pos_aditem >= wPoblizuItem && wPoblizuItem > 0) {
            pos_aditem++;
        }
        //jesli reklam
        int ile_reklam = (pos_aditem - 1) / 4;

        return pos_aditem + ile_reklam;
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = mInflater.inflate(R.layout.polecane, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_WPOBLIZU) {
            view = mInflater.inflate(R.layout.polecane, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_AUTHOR_HEADER) {
            view = mInflater.inflate(R.layout.header_author, parent, false);
            return new AuthorHeaderViewHolder(view);
        } else if (viewType == TYPE_TEXT_HEADER) {
            view = mInflater.inflate(R.layout.header_text, parent, false);
            return new TextHeaderViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            view = mInflater.inflate(R.layout.list_footer, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = mInflater.inflate(R.layout.listgriditem, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == TYPE_ADITEM) {
            view = mInflater.inflate(R.layout.listgriditem, parent, false);
            return new ItemAdViewHolder(view);
        } else if (viewType == TYPE_AD) {
            view = mInflater.inflate(R.layout.ad_unified, parent, false);
            return new UnifiedNativeAdViewHolder(view);
        }
        // getItemViewType only produces the types handled above, so that path never reaches this
        // null.
        return null;

    }

    // binds the data to the view of each row type
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_HEADER:
                prepareHeader((HeaderViewHolder) holder, position);
                break;
            case TYPE_WPOBLIZU:
                preparewPoblizu((HeaderViewHolder) holder, position);
                break;
            case TYPE_AUTHOR_HEADER:
                prepareHeader((AuthorHeaderViewHolder) holder, position);
                break;
            case TYPE_TEXT_HEADER:
                prepareHeader((TextHeaderViewHolder) holder, position);
                break;
            case TYPE_FOOTER:
                prepareFooter((FooterViewHolder) holder, position);
                break;
            case TYPE_ADITEM:
                prepareAdItem((ItemAdViewHolder) holder, getRealPosition(position - headers.size()));
                break;
            case TYPE_ITEM:
                // Post rows bind the entry at getRealPosition(position minus header count), the
                // same mapping the row's click handler uses.
                prepareItem((ItemViewHolder) holder, getRealPosition(position - headers.size()));
                break;
            case TYPE_AD:
                // While no ad has loaded, the row stays as inflated; the first loaded ad triggers
                // a rebind of positions 4 and 5.
                if (nativeAds.size() > 0) {
                    // Picks an ad by position. Example with three ads: position 5 gives 5 / 3 = 1
                    // and 1 % 3 = 1, so ad 1; position 10 gives 3 % 3 = 0, so ad 0. With one ad,
                    // every row shows it.
                    NativeAd ad = nativeAds.get((position / nativeAds.size()) % nativeAds.size());
                    populateNativeAdView(ad, ((UnifiedNativeAdViewHolder) holder).getAdView());
                }
                break;
        }
    }

    // binds the data to the item view in each row
    private void prepareItem(final ItemViewHolder holder, final int position) {
        // position is already a posts index here; a null entry leaves the recycled holder showing
        // whatever it last displayed.
        Post2 post = posts.get(position);
        if (post != null) {
            // Gives each post row a distinct transition name, keyed by posts index, for
            // shared-element transitions.
            holder.authorFrame.setTransitionName("posti" + position);
            if (url == null || !url.equals(post.getFeaturedImageUrl())) {
                // Thumbnails are sized to 520x303 and shown without animation. The listener
                // reports to the host on success and on failure, and returning false lets Glide
                // still apply the image or its error handling. These callbacks call mClickListener
                // with no null check, so a listener must be set before thumbnails finish.
                GlideApp.with(mContext)
                        .load(post.getFeaturedImageUrl())
                        .override(520, 303)
                        .dontAnimate()
                        .fitCenter()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                mClickListener.onThumbLoaded();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                mClickListener.onThumbLoaded();
                                return false;
                            }
                        })
                        .placeholder(R.drawable.placeholder)
                        .into(holder.icon);
            }
            GlideApp.with(mContext)
                    .load(post.getAuthorAvatar().get32())
                    .override(32, 32)
                    .into(holder.authorAvatar);

            holder.title.setText(Html.fromHtml(post.getTitle().getRendered()));
            holder.authorUsername.setText(post.getAuthorUsername());
            // Turns the excerpt HTML into plain text, then removes line breaks and surrounding
            // whitespace.
            holder.description.setText(Html.fromHtml(post.getExcerpt().getRendered()).toString().replaceAll("\n", "").trim());
            holder.likeCount.setText(String.valueOf(post.getLikes()));
            holder.commentCount.setText(String.valueOf(post.getCommentsCount()));
            // Visibility is set in both branches because holders are recycled, so a row without
            // parts must hide a counter shown earlier.
            if (post.getPartsCount() > 0) {
                holder.partsCount.setText(String.valueOf(post.getPartsCount()));
                holder.partsCount.setVisibility(View.VISIBLE);
            } else holder.partsCount.setVisibility(View.GONE);

            // More than 70 comments marks the post as hot with a coloured count and icon; both
            // branches set the colour and the icon, so a recycled holder never keeps the other
            // style.
            if (post.getCommentsCount() > 70) {
                holder.commentCount.setTextColor(mContext.getResources().getColor(R.color.hot));
                Drawable icon = mContext.getResources().getDrawable(R.drawable.ic_comments_hot);
                holder.commentCount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                holder.commentCount.setTextColor(Color.WHITE);
                Drawable icon = mContext.getResources().getDrawable(R.drawable.ic_comments_white);
                holder.commentCount.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

        }

    }

    /**
     * Binds fixed promo text and one of two images chosen at random on each bind, so the image can
     * change whenever the row is rebound.
     */
    private void prepareAdItem(final ItemAdViewHolder holder, final int position) {

        List<String> list = Arrays.asList(new String[]{"https://quizhub.example/wp-content/uploads/2021/01/images_865e26c180ea.jpeg", "https://quizhub.example/wp-content/uploads/2021/01/images_ca6326c34f01.jpeg"});
        GlideApp.with(mContext)
                .load(list.get(new Random().nextInt(list.size())))
                .override(520, 303)
                .placeholder(R.drawable.placeholder)
                .into(holder.icon);

        holder.title.setText("Tylko 5% osób potrafi rozpoznać te RYSUNKI! Uda Ci się?");
        holder.description.setText("Odgadnij rysunki w naszej nowej grze Kalambury!");

    }

    /**
     * Fills the registered asset views from the ad. Missing optional assets are set INVISIBLE,
     * which keeps their space in the layout. The advertiser line falls back to the store name when
     * there is no advertiser.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setVisibility(View.VISIBLE);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            if (nativeAd.getStore() != null) {
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getStore());
            } else {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            }
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);

    }

    // binds the data to the header polecane view in each row
    private void prepareHeader(final HeaderViewHolder holder, final int position) {
        // Nothing is bound until polecane is set, either by the constructor or later by addHeader,
        // which rebinds position 0.
        if (polecane != null) {
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(mContext, HORIZONTAL, false);

            // A new layout manager and strip adapter are built on every bind; taps in the strip
            // come back through this adapter's onTagsPostItemClick.
            holder.polecaneView.setLayoutManager(layoutManager);
            holder.polecaneView.setHasFixedSize(true);

            holder.polecaneView.setItemViewCacheSize(5);
            holder.polecaneView.setDrawingCacheEnabled(true);
            holder.polecaneView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // adapter
            SmallPostsRecyclerViewAdapter polecane_adapter = new SmallPostsRecyclerViewAdapter(mContext, polecane);
            polecane_adapter.hasStableIds();
            polecane_adapter.setClickListener(this);
            holder.polecaneView.setAdapter(polecane_adapter);

            // banery
            SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            String auth_token = sharedPref.getString("auth_token", null);
            // The register and login banner is shown only while no auth token is stored in the
            // sameQuizy preferences.
            if (auth_token == null) {
                holder.registerBanner.setVisibility(VISIBLE);
            } else {
                holder.registerBanner.setVisibility(GONE);
            }
        }
    }

    // binds the data to the text header
    private void prepareHeader(final TextHeaderViewHolder holder, final int position) {
        holder.textView.setText(headerText);
        // Visibility is decided at bind time, so the header appears only after this row is rebound
        // with posts present.
        if (posts.size() > 0) holder.textView.setVisibility(VISIBLE);
        else holder.textView.setVisibility(GONE);
    }

    // binds the data to the header view of profile in each row
    private void prepareHeader(final AuthorHeaderViewHolder holder, final int position) {
        // author is null until the constructor or addHeader(User) provides it, and until then the
        // row keeps its layout defaults.
        if (author != null) {
            GlideApp.with(mContext)
                    .load(author.getAvatarUrls().get114())
                    .placeholder(R.drawable.pixel)
                    .into(holder.avatar);
            GlideApp.with(mContext)
                    .load(author.getMeta().getUserBackground())
                    .error(R.drawable.cover)
                    .placeholder(R.drawable.cover_placeholder)
                    .into(holder.cover);

            holder.username.setText(author.getName());
            // The counts are turned into text with toString, so the author's follower and
            // following values must not be null.
            holder.followersCount.setText(author.getFollowers().toString());
            holder.followingCount.setText(author.getFollowing().toString());

            SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            if (author.getRankPos() != null) {
                // The rank badge is shown only for ranks 1 to 500.
                if (author.getRankPos() <= 500 && author.getRankPos() > 0) {
                    holder.rankPos.setText(author.getRankPos().toString());
                    holder.rankPos.setVisibility(VISIBLE);
                }
            }

            // set buttons if current user is not the author
            int userId = 0;
            String banReason = null;
            // The viewer's id and ban reason come from the userData JSON saved in preferences;
            // with no saved user the id stays 0.
            String userDataJson = sharedPref.getString("userData", null);
            if (userDataJson != null) {
                User user = gson.fromJson(userDataJson, User.class);
                userId = user.getId();
                if (user != null && user.getMeta() != null && user.getBanReason() != null)
                    banReason = user.getBanReason();
            }
            // On another user's profile, follow or unfollow is chosen by the followed flag; the
            // favourite button is offered only to followers, and an author already favourited
            // shows unfavourite.
            if (userId != author.getId()) {
                if (author.isFollowed()) {
                    holder.unfollowBtn.setVisibility(VISIBLE);
                    holder.followBtn.setVisibility(GONE);
                } else {
                    holder.followBtn.setVisibility(VISIBLE);
                    holder.unfollowBtn.setVisibility(GONE);
                }
                if (author.isFaved()) {
                    holder.unfavBtn.setVisibility(VISIBLE);
                    holder.favBtn.setVisibility(GONE);
                } else {
                    if (author.isFollowed()) {
                        holder.favBtn.setVisibility(VISIBLE);
                        holder.unfavBtn.setVisibility(GONE);
                    }
                }
            } else {
                // On the viewer's own profile only the settings button is shown.
                holder.settingsBtn.setVisibility(VISIBLE);
                holder.favBtn.setVisibility(GONE);
                holder.unfavBtn.setVisibility(GONE);
                holder.followBtn.setVisibility(GONE);
                holder.unfollowBtn.setVisibility(GONE);
            }

            if (author.isBanned()) {
                holder.bannedInfo.setVisibility(VISIBLE);
                // The stored ban reason replaces the banner text only when the viewer is the
                // banned author; other viewers see the layout's own text.
                if (userId == author.getId() && banReason != null) {
                    holder.bannedInfo.setText(banReason);
                }
            } else {
                holder.bannedInfo.setVisibility(GONE);
            }

            if (author.isDeleting()) {
                holder.deletingInfo.setVisibility(VISIBLE);
            } else {
                holder.deletingInfo.setVisibility(GONE);
            }
        }

    }

    // binds the data to the header wpoblizu view in each row
    private void preparewPoblizu(final HeaderViewHolder holder, final int position) {
        // Mirrors the recommended-header binder with a smaller view cache, stable ids and a
        // visible section title, and passes true to the strip adapter.
        if (wPoblizu != null) {
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(mContext, HORIZONTAL, false);

            holder.polecaneView.setLayoutManager(layoutManager);
            holder.polecaneView.setHasFixedSize(true);

            holder.polecaneView.setItemViewCacheSize(3);
            holder.polecaneView.setDrawingCacheEnabled(true);
            holder.polecaneView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // adapter
            SmallPostsRecyclerViewAdapter polecane_adapter = new SmallPostsRecyclerViewAdapter(mContext, wPoblizu, true);
            polecane_adapter.setHasStableIds(true);
            polecane_adapter.setClickListener(this);
            holder.polecaneView.setAdapter(polecane_adapter);

            holder.sectionTitle.setVisibility(VISIBLE);
            holder.sectionTitle.setText(mContext.getString(R.string.popularne_w_okolicy));
        }
    }

    // binds the data to the footer view
    private void prepareFooter(final FooterViewHolder footer, final int position) {
        // Keeps this holder so noQuizVisibility can change it later. Message texts are picked by
        // url substrings; a url containing both fav_posts and dlaciebie ends with the dlaciebie
        // text because it is set last.
        this.footer = footer;
        if (url.contains("fav_posts")) {
            footer.noquiz.setText(mContext.getString(R.string.brak_ulubionych_quizow));
        }
        if (url.contains("dlaciebie")) {
            footer.noquiz.setText(mContext.getString(R.string.brak_quizow_dlaciebie));
        }
        // Search urls use the two search message views, and every other url uses noquiz.
        if (url.contains("?search")) {
            footer.noquizsearch.setVisibility(noquiz_visibility);
            footer.noquizsearch2.setVisibility(noquiz_visibility);
        } else {
            footer.noquiz.setVisibility(noquiz_visibility);
        }
    }

    /**
     * Stores the visibility for footers bound later and applies it at once to the current footer,
     * choosing views by the same url rule as prepareFooter.
     */
    public void noQuizVisibility(int visibility) {
        noquiz_visibility = visibility;
        if (footer != null) {
            if (url.contains("?search")) {
                footer.noquizsearch.setVisibility(visibility);
                footer.noquizsearch2.setVisibility(visibility);
            } else {
                footer.noquiz.setVisibility(visibility);
            }
        }
    }

    /**
     * Only position 0, the header row, is refreshed; no rows are added or removed.
     */
    void addHeader(List<Similar> polecane) {
        this.polecane = polecane;
        notifyItemChanged(0);
    }

    void addHeader(User author_data) {
        this.author = author_data;
        notifyItemChanged(0);
    }

    /**
     * Turns on the nearby strip at position 4; a full refresh is needed because the count grows
     * and every later post moves down one slot.
     */
    void addwPoblizu(List<Similar> wPoblizu) {
        this.wPoblizu = wPoblizu;
        this.wPoblizuItem = 4;
        notifyDataSetChanged();
    }

    // allows clicks events to be caught
    public void setClickListener(PostsRecyclerViewAdapter.ItemClickListener itemClickListener) {
        // Most holder clicks check for a listener, but thumbnail callbacks, strip forwarding and
        // follow replies call it directly.
        this.mClickListener = itemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in order: headers, then ad slots, then the promo and nearby slots, then the
        // footer; since 3 and 4 are not multiples of five, the promo and nearby rows never clash
        // with an ad slot.
        if (position < headers.size()) {
            if (headers.get(0) == TYPE_TEXT_HEADER) return TYPE_TEXT_HEADER;
            else if (headers.get(0) == 2) return TYPE_AUTHOR_HEADER;
            else {
                return TYPE_HEADER;
            }
        } else if (((position % AD_PLACE == 0)) && position > 0) {
            return TYPE_AD;
        } else if (aditem > 0 && position == aditem) {
            return TYPE_ADITEM;
        } else if (wPoblizuItem > 0 && position == wPoblizuItem) {
            return TYPE_WPOBLIZU;
        } else if (position >= getItemCount() - 1) {
            return TYPE_FOOTER;
        } else {
            if (posts.size() > 0) {
                return TYPE_ITEM;
            }
            return TYPE_AD;
        }
    }

    /**
     * Forwards taps from the horizontal strips to the host listener unchanged.
     */
    @Override
    public void onTagsPostItemClick(View view, int position) {
        mClickListener.onTagsPostItemClick(view, position);
    }

    /**
     * Sends follow, unfollow, fav or unfav for user_id. Follow and unfollow change the buttons and
     * the author flags before the request; fav and unfav change them only on a 200 reply. Without
     * a stored token it opens login instead.
     */
    private void onAuthorFollow(final AuthorHeaderViewHolder holder, int user_id, String action) {
        if (followLoading == null || (followLoading.isDone() || followLoading.isCancelled())) {
            // A 10 ms vibration gives tap feedback before the request starts.
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null)
                v.vibrate(10);
            SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            final String auth_token = sharedPref.getString("auth_token", null);
            if (auth_token != null) {

                if (action.equals("follow")) {
                    holder.followBtn.setVisibility(GONE);
                    holder.unfollowBtn.setVisibility(VISIBLE);
                    holder.favBtn.setVisibility(VISIBLE);
                    author.setFollowed(true);
                } else if (action.equals("unfollow")) {
                    holder.unfollowBtn.setVisibility(GONE);
                    holder.followBtn.setVisibility(VISIBLE);
                    holder.favBtn.setVisibility(GONE);
                    holder.unfavBtn.setVisibility(GONE);
                    author.setFollowed(false);
                }

                // POSTs to the users endpoint named by the action, with the bearer token in a
                // header and the user id as a form field.
                followLoading = Ion.with(mContext)
                        .load("POST", "https://quizhub.example/wp-json/sq/v1/users/" + action)
                        .setHeader("Authorization", "Bearer " + auth_token)
                        .setBodyParameter("user_id", String.valueOf(user_id))
                        .asJsonObject()
                        .withResponse();
                followLoading.setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // A transport error returns silently, keeping any button state already
                        // changed.
                        if (e != null) {
                            return;
                        }
                        // On a 400 reply, a Duplicate message is treated as already done and ends
                        // the handler; any other message is shown in a toast, and only a follow is
                        // rolled back.
                        if(result.getHeaders().code() == 400) {
                            if (result.getResult().get("message") != null && result.getResult().get("message").getAsString().contains("Duplicate")) {
                                return;
                            }
                            if (result.getResult().get("message") != null) {
                                Toast.makeText(mContext.getApplicationContext(), result.getResult().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                            if (action.equals("follow")) {
                                holder.unfollowBtn.setVisibility(GONE);
                                holder.followBtn.setVisibility(VISIBLE);
                                author.setFollowed(false);
                            }
                        } else if(result.getHeaders().code() == 403) {
                            // A 403 reply means the token was refused. The handler sends a revoke
                            // request for this device and ignores its reply, clears the stored
                            // user and token, and asks the host to open login.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            String deviceId = sharedPref.getString("deviceId", null);
                            if(mContext != null){
                                Ion.with(mContext)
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
                            editor.putString("userData", null).apply();
                            editor.putString("auth_token", null).apply();
                            mClickListener.openLogin();
                        } else if (result.getHeaders().code() == 200) {
                            // A 200 reply confirms fav or unfav; follow and unfollow were already
                            // applied before the request.
                            if(action.equals("fav")) {
                                holder.favBtn.setVisibility(GONE);
                                holder.unfavBtn.setVisibility(VISIBLE);
                                author.setFaved(true);
                                mClickListener.showSnackbar("Użytkownik dodany do Ulubionych");
                            } else if(action.equals("unfav")) {
                                holder.unfavBtn.setVisibility(GONE);
                                holder.favBtn.setVisibility(VISIBLE);
                                author.setFaved(false);
                                mClickListener.showSnackbar("Użytkownik usunięty z Ulubionych");
                            }
                        }

                        // Runs after every reply that gets this far, including 400 and 403. If the
                        // intro preference is 1, it moves it to 2, posts a NotifyEvent on the
                        // default EventBus and asks the host to show its snackbar.
                        if (sharedPref.getInt("intro", 0) == 1) {
                            sharedPref.edit().putInt("intro", 2).apply();
                            EventBus.getDefault().post(new NotifyEvent("osiagniecia"));
                            mClickListener.openNotifySnackbar();
                        }

                    }
                });
            } else {
                // go to login activity
                mClickListener.openLogin();
            }
        }
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        /**
         * position is a posts index, already adjusted for the header, promo, nearby and ad rows.
         */
        void onItemClick(View view, int position);

        /**
         * Receives the tapped post's author id and author username.
         */
        void onAuthorClick(View view, int author_id, String username);

        /**
         * Called when the promo row is tapped.
         */
        void onAdItemClick(View view);

        /**
         * profile is followers or follows, matching the tapped counter.
         */
        void onFollowersClick(View view, String profile);

        void onSettingsClick();

        /**
         * Called after a follow or favourite reply moves the intro preference from 1 to 2.
         */
        void openNotifySnackbar();

        /**
         * Called with a confirmation message after a successful fav or unfav.
         */
        void showSnackbar(String str);

        /**
         * Called when no token is stored or when the server answers 403.
         */
        void openLogin();

        /**
         * Receives taps forwarded from the horizontal strips.
         */
        void onTagsPostItemClick(View view, int position);

        /**
         * Called once per thumbnail load, whether it succeeds or fails.
         */
        void onThumbLoaded();
    }

}
