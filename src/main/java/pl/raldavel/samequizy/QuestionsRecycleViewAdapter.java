/*
 * Shows a quiz post as one RecyclerView list: a header row, then one row per question or scratch
 * card with ad rows at every third adapter position, then a footer row. getItemViewType sorts
 * positions into these kinds, and getRealPosition and getRealPositionForScroll convert between
 * adapter positions and question indexes around the ad rows. Shared flags (timetestStarted,
 * recording, result) and the remembered footer holder decide what each bind method hides or shows.
 * The bind methods read each other's results through those flags, so a state change is followed by
 * a notify call that rebinds the rows involved. Letters quizzes change Question, Word and Letter
 * objects in place through the tile callbacks. Clicks go to the fragment's ItemClickListener, and
 * Ion requests load more posts, the banner flag and follow changes.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexLine;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import pl.raldavel.samequizy.scratchcardlayout.listener.ScratchListener;
import pl.raldavel.samequizy.scratchcardlayout.ui.ScratchCardLayout;

/**
 * Implements the click interfaces of the nested answer, tag, small-post, letter and word adapters
 * so those child lists call back into this adapter. The tag, post and answer callbacks are passed
 * on to the fragment listener, and the letter and word callbacks change the letters game state
 * here.
 */
public class QuestionsRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AnswersRecyclerViewAdapter.ItemClickListener, TagsListRecyclerViewAdapter.ItemClickListener, SmallPostsRecyclerViewAdapter.ItemClickListener, LetterAdapter.ItemClickListener, WordAdapter.ItemClickListener {

    /**
     * Holder for the single footer row. It finds its views and attaches listeners once at
     * creation, and prepareFooter sets visibility and content on every bind.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout footerWrapper;
        public TextView nextQuestionButton;
        public TextView nextPart;
        public TextView nextPart2;
        public WebView webView;
        public AdManagerAdView adView;
        public RecyclerView similiarView;
        public RecyclerView adsRecyclerView;
        public RecyclerView authorsPostsView;
        public TextView authorsPostsViewHeader;
        public TextView adsViewHeader;
        public RecyclerView tagsList;

        ImageButton facebookShare;
        ImageButton facebookMessage;
        ImageButton tweet;
        ImageButton whatsapp;
        LinearLayout shares;
        FrameLayout cowolisz;
        ImageButton baner_cw;
        ImageButton baner_cw_close;
        public TextView bioUsername;
        ImageView bioAvatar;
        ImageView nextPrev;
        Button followBtn;
        Button unfollowBtn;
        Button stopRecording;
        ImageView marchewka;

        public FooterViewHolder(View view) {
            super(view);

            footerWrapper = view.findViewById(R.id.footerWrapper);
            nextQuestionButton = view.findViewById(R.id.next_question);
            // The missing-answers button is kept in the adapter's missingButton field, not in the
            // holder, so prepareFooter can reach it. Each new footer holder overwrites that field.
            missingButton = view.findViewById(R.id.missing_button);
            nextPart = view.findViewById(R.id.next_part);
            nextPart2 = view.findViewById(R.id.next_part2);

            bioUsername = view.findViewById(R.id.bioUsername);
            bioAvatar = view.findViewById(R.id.bioAvatar);

            facebookShare = view.findViewById(R.id.facebook_share);
            facebookMessage = view.findViewById(R.id.facebook_message);
            tweet = view.findViewById(R.id.tweet);
            whatsapp = view.findViewById(R.id.whatsapp);

            shares = view.findViewById(R.id.shares);
            cowolisz = view.findViewById(R.id.baner_wrapper);
            baner_cw = view.findViewById(R.id.baner_cowolisz);
            baner_cw_close = view.findViewById(R.id.close_baner_cowolisz);

            nextQuestionButton.setOnClickListener(this);
            missingButton.setOnClickListener(this);
            facebookShare.setOnClickListener(this);
            facebookMessage.setOnClickListener(this);
            tweet.setOnClickListener(this);
            whatsapp.setOnClickListener(this);
            baner_cw.setOnClickListener(this);
            baner_cw_close.setOnClickListener(this);

            bioUsername.setOnClickListener(this);
            bioAvatar.setOnClickListener(this);

            // child is read when the holder is created. The next-part links only get listeners if
            // the post had child parts at that moment; prepareFooter later decides whether
            // nextPart2 is shown.
            if (child > 0) {
                nextPart.setVisibility(View.VISIBLE);
                nextPart.setOnClickListener(this);
                nextPart2.setOnClickListener(this);
            }

            webView = view.findViewById(R.id.web_view);

            adView = view.findViewById(R.id.footerAd);
            similiarView = view.findViewById(R.id.similarView);
            adsRecyclerView = view.findViewById(R.id.adsRecyclerView);
            authorsPostsView = view.findViewById(R.id.authorsPostsView);
            authorsPostsViewHeader = view.findViewById(R.id.authorsPostsViewHeader);
            adsViewHeader = view.findViewById(R.id.adsViewHeader);
            tagsList = view.findViewById(R.id.tagsList);

            // The footer banner ad is requested once per holder creation, so rebinding the footer
            // with prepareFooter or setResult does not request another ad.
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            adView.loadAd(adRequest);

            nextPrev = view.findViewById(R.id.nextprev);
            marchewka = view.findViewById(R.id.marchewka);
            marchewka.setOnClickListener(this);
            followBtn = view.findViewById(R.id.follow_btn);
            unfollowBtn = view.findViewById(R.id.unfollow_btn);
            followBtn.setOnClickListener(this);
            unfollowBtn.setOnClickListener(this);
            stopRecording = view.findViewById(R.id.stop_recording);
            stopRecording.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Every footer click is dropped while no listener is set, including the marchewka
            // request below.
            if (listener != null) {
                if(view == marchewka) {
                    // Without a stored auth token the tap does nothing. The request goes out only
                    // for a signed-in user and sends the post id with a Bearer header.
                    SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                    String token = sharedPref.getString("auth_token", null);
                    if(token != null) {
                        if(mContext != null) {
                            Ion.with(mContext)
                                    .load("POST", "https://quizhub.example/wp-json/sq/v1/event/carrot")
                                    .setHeader("Authorization", "Bearer " + token)
                                    .setBodyParameter("post_id", post.getId().toString())
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        @Override
                                        public void onCompleted(Exception e, String result) {
                                            // On a failed request the view stays visible and can
                                            // be tapped again; only a completed request hides it.
                                            if (e != null) {
                                                return;
                                            }
                                            marchewka.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    }
                } else if (view == nextQuestionButton) {
                    listener.onNextQuestionClick(view);
                } else if (view == missingButton) {
                    listener.onMissingClick();
                }else if (view == stopRecording) {
                    listener.stopRecording(view);
                    stopRecording.setVisibility(View.GONE);
                }else if(view == followBtn) {
                    listener.onAuthorFollow(view);
                } else if(view == unfollowBtn) {
                    listener.onAuthorFollow(view);
                } else if(view == facebookShare) {
                    listener.onFacebookShare(view);
                } else if(view == facebookMessage) {
                    listener.onFacebookMessage(view);
                } else if(view == tweet) {
                    listener.onTweet(view);
                } else if(view == whatsapp) {
                    listener.onWhatsApp(view);
                } else if(view == baner_cw) {
                    listener.onBanerCw(view);
                } else if(view == baner_cw_close) {
                    listener.onBanerCwClose(view);
                } else if(view == bioAvatar || view == bioUsername) {
                    listener.onAuthorClick(view, post.getAuthor(), post.getAuthorUsername());
                } else {
                    listener.onNextPart(view);
                }
            }
        }
    }

    /**
     * Holder for the single header row: title, description, thumbnail, author, counters, and the
     * start panel used by timed tests, letters quizzes and recording.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView textView;
        public TextView desc;
        public ImageView imageView;
        public ImageView authorAvatar;
        public TextView authorUsername;
        public TextView partsCount;
        public TextView likeCount;
        public TextView commentCount;
        public FrameLayout authorFrame;
        public LinearLayout authorContainer;
        public LinearLayout timetestStarter;
        public TextView startTestBtn;
        public FrameLayout startTestBtnWrapper;
        public TextView starterText;
        public TextView lettersInfo;
        public TextView timeToAnswer;
        public View timeTestMargin;
        public LinearLayout recordingControls;
        public LinearLayout recordTTBtnWrapper;
        public ImageButton soundBtn;
        public ImageButton cameraBtn;

        public HeaderViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
            desc = view.findViewById(R.id.description);
            imageView = view.findViewById(R.id.icon);
            authorAvatar = view.findViewById(R.id.author_avatar);
            authorUsername = view.findViewById(R.id.author_username);
            partsCount = view.findViewById(R.id.parts_count);

            likeCount = view.findViewById(R.id.like_count);
            commentCount = view.findViewById(R.id.comment_count);

            authorFrame = view.findViewById(R.id.author_frame);

            authorContainer = view.findViewById(R.id.author_container);
            authorContainer.setOnClickListener(this);
            // The transition name includes postid, so a shared-element transition can pair this
            // frame with a view that has the same name.
            authorFrame.setTransitionName("posti"+postid);

            timetestStarter = view.findViewById(R.id.timetestStarter);
            startTestBtn = view.findViewById(R.id.startTestBtn);
            startTestBtnWrapper = view.findViewById(R.id.startTestBtnWrapper);
            starterText = view.findViewById(R.id.starterText);
            lettersInfo = view.findViewById(R.id.lettersInfo);
            timeToAnswer = view.findViewById(R.id.timeToAnswer);
            timeTestMargin = view.findViewById(R.id.timeTestMargin);
            recordingControls = view.findViewById(R.id.recordingControls);
            recordTTBtnWrapper = view.findViewById(R.id.recordTTBtnWrapper);
            // The recording and camera taps call the fragment listener directly, without the null
            // check that onClick below makes.
            recordTTBtnWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startRecording();
                }
            });
            cameraBtn = view.findViewById(R.id.cameraBtn);
            cameraBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.toggleCamera(view);
                }
            });

            // The start tap stores startTime, which prepareFooter subtracts to show the time of a
            // timed test. It also sets timetestStarted, which collapses the header and turns on
            // the one-row-at-a-time rule in onBindViewHolder.
            startTestBtnWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timetestStarted = true;
                    startTime = System.currentTimeMillis();
                    // Marks the first question visible for prepareItem's recording branch. A
                    // missing or empty question list throws here, and the exception is swallowed
                    // so the start still goes ahead.
                    try {
                        mData.getQuestions().get(0).setVisible(true);
                    } catch(Exception e) {

                    }
                    // Rebinds positions 0 and 1, the header and, with the single header, the first
                    // question row. The header then collapses and the first row passes the
                    // visibility check in onBindViewHolder.
                    notifyItemRangeChanged(0, 2);
                    listener.timeTestStarted();
                }
            });
        }

        /**
         * Only the author container is registered with this listener, so the id check is the
         * single case.
         */
        @Override
        public void onClick(View view) {
            if (listener != null) {
                if(view.getId() == R.id.author_container) {
                    listener.onAuthorClick(view, post.getAuthor(), post.getAuthorUsername());
                }
            }
        }
    }

    /**
     * Holder for a standard question row: question text and image, the answers grid, and the
     * explanation block.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public TextView exp_textView;
        public ImageView imageView;
        public ImageView exp_imageView;
        public RecyclerView answers;
        public LinearLayout exp;

        public ItemViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text_view);
            // The story styling is set when the holder is created, not on bind. It therefore
            // depends on the quiz type staying the same for the adapter's whole life.
            if(mData.getType().equals("story")) {
                textView.setTextSize(16);
                textView.setGravity(Gravity.NO_GRAVITY);
            }
            exp_textView = view.findViewById(R.id.exp_text);
            imageView = view.findViewById(R.id.image_view);
            exp_imageView = view.findViewById(R.id.exp_image);
            answers = view.findViewById(R.id.grid_view);
            exp = view.findViewById(R.id.explanation);
        }
    }

    /**
     * Holder for a scratch-card row. prepareScratch fills the results grid under the card and the
     * final result shown after scratching.
     */
    public class ScratchViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        ImageView imageView;
        ScratchCardLayout scratchCard;
        RecyclerView results;
        ViewGroup finalResult;
        ImageView resultImage;
        TextView resultTitle;
        TextView resultDesc;

        public ScratchViewHolder(View view) {
            super(view);

            textView = view.findViewById(R.id.text_view);
            imageView = view.findViewById(R.id.image_view);
            scratchCard = view.findViewById(R.id.scratchCard);
            results = view.findViewById(R.id.grid_view);
            finalResult = view.findViewById(R.id.scratchFinalResult);
            resultImage = view.findViewById(R.id.scratchResultImage);
            resultTitle = view.findViewById(R.id.scratchResultTitle);
            resultDesc = view.findViewById(R.id.scratchResultDesc);
        }
    }

    /**
     * Holder for a letters-quiz row: the grid of guess slots, the grid of letter tiles, and the
     * tip button with its counter.
     */
    public class LettersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        public ImageView imageView;
        public RecyclerView guessGrid;
        public RecyclerView lettersGrid;
        public ImageView tipView;
        public TextView tipsCount;

        public LettersViewHolder(View view) {
            super(view);

            textView = view.findViewById(R.id.text_view);
            imageView = view.findViewById(R.id.image_view);
            guessGrid = view.findViewById(R.id.guessGrid);
            lettersGrid = view.findViewById(R.id.lettersGrid);
            tipView = view.findViewById(R.id.tip);
            tipView.setOnClickListener(this);
            tipsCount = view.findViewById(R.id.tipCount);
        }

        @Override
        public void onClick(View view) {
            // Drops the header and the ad rows to turn the adapter position into a question index.
            // With one header and ads present, adapter position 4 gives 4 - 1 = 3, and
            // getRealPosition(3) = 3 - 1 = 2, which is the third question.
            Question q = mData.getQuestions().get(getRealPosition(getAdapterPosition()-headers.size()));
            if(!q.isAnswerLocked()) {
                // A tip only counts for an unlocked question. The listener is given the adapter
                // position, not the question index.
                listener.onTipClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Holder for an inline ad row. The inflated root view is cast to AdView, so the rectangle
     * layout's root has to be an AdView. One ad request is made per holder creation.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        AdViewHolder(View view) {
            super(view);
            AdView adView = (AdView) view;
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Used only to build the header frame's transition name.
     */
    private int postid;
    /**
     * The quiz whose questions or scratches fill the middle rows. The letters callbacks change its
     * Question, Word and Letter objects in place.
     */
    private Quiz mData;
    private List<Similar> similar;
    private List<Tag> tags;
    private LayoutInflater mInflater;
    private String thumb;
    private String title;
    private String descritption;
    private String link;
    /**
     * Number of child parts of the post. A value above zero turns on the next-part links in the
     * footer.
     */
    private int child;
    private ItemClickListener listener;
    /**
     * True from the header start tap until prepareFooter builds a timetest result. It collapses
     * the header, limits staged quizzes to one visible row, and makes the letters guess grid fit
     * its height.
     */
    private boolean timetestStarted = false;
    /**
     * The most recently bound footer holder. setResult, loadSimilar and prepareItem update it
     * directly, and it stays null until the footer is first bound.
     */
    private FooterViewHolder footer;
    /**
     * In-flight requests for more posts, the banner flag and follow changes. A new request of each
     * kind starts only after the previous one is done or cancelled.
     */
    private Future<com.koushikdutta.ion.Response<JsonObject>> moreLoading;
    private Future<String> loading;
    private Future<com.koushikdutta.ion.Response<JsonObject>> followLoading;
    private String tabTitle;
    private boolean issingle;
    private Context mContext;
    private Post2 post;
    public TextView missingButton;
    /**
     * Set by startedRecording and cleared by stoppedRecording. Header, item and footer binding all
     * change their layout while it is true.
     */
    private boolean recording = false;
    /**
     * Wall-clock milliseconds at the time-test start tap, read when the timetest result is shown.
     */
    private long startTime;
    /**
     * Each list holds a single entry. Their sizes are the position offsets used throughout, and
     * the footer entry's value becomes the id passed to prepareFooter.
     */
    private List<Integer> headers = new ArrayList<>();
    private List<Integer> footers = new ArrayList<>();
    /**
     * Adapter positions of the inline ad rows. They are filled in the constructor and emptied by
     * startedRecording.
     */
    private List<Integer> ads = new ArrayList<>();
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private Handler handler;
    /**
     * Makes sure a solved scratch card stores the post's tags only once per adapter.
     */
    private boolean solved = false;
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_FOOTER = 222;
    public static final int TYPE_ITEM = 333;
    public static final int TYPE_AD = 444;
    /**
     * Null until setResult is called. Once set, the header hides its start panel and the footer
     * shows the result page.
     */
    private Result result;
    /**
     * The answers adapter created by the latest prepareItem call; each bind replaces it.
     */
    AnswersRecyclerViewAdapter adapter;

    /**
     * The fragment is stored as the ItemClickListener, so PostFragment has to implement that
     * interface. Post data is copied into fields here, while quiz state stays in the Quiz object.
     */
    public QuestionsRecycleViewAdapter(Context context, Post2 post, PostFragment fragment, int postid, boolean issingle, String tabTitle) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.post = post;
        mData = post.getQuiz();
        this.thumb = post.getFeaturedImageUrl();
        this.title = post.getTitle().getRendered();
        this.similar = post.getSimilar();
        this.tags = post.getTagsList();
        this.descritption = post.getExcerpt().getRendered();
        this.child = post.getChild();
        this.link = post.getLink();
        this.postid = postid;
        this.listener = fragment;
        // One header and one footer. Their list sizes serve as offsets in every position
        // calculation.
        headers.add(1);
        footers.add(1);
        this.tabTitle = tabTitle;
        this.issingle = issingle;

        // every third slot holds an ad
        if(mData.getQuestions() != null && !(mData.getType().equals("timetest") || mData.getType().equals("letters"))) {
            // The bound grows as ads are added, because each ad row pushes the questions down one
            // position. With 5 questions: 3 < 5 adds 3, then 6 < 6 fails, giving [3]. With 7
            // questions: 3 < 7 and 6 < 8 add both, then 9 < 9 fails, giving [3, 6]. Positions 1,
            // 2, 4, 5, 7, 8, 9 then hold the questions.
            for (int i = 3; i < (mData.getQuestions().size() + ads.size()); i+=3) {
                ads.add(i);
            }
        } else if(mData.getScratches() != null && !(mData.getType().equals("scratch"))) {
            for (int i = 3; i < (mData.getScratches().size() + ads.size()); i+=3) {
                ads.add(i);
            }
        }

        // Letters quizzes build their tile and word state once per adapter, before any row is
        // bound.
        if(mData.getType().equals("letters") && mData.getQuestions() != null) {
            for (int i = 0; i < mData.getQuestions().size(); i++) {
                mData.getQuestions().get(i).setupLetters();
            }
        }
    }

    /**
     * Passed straight on to the fragment listener.
     */
    public void onTagItemClick(View view, int position) {
        listener.onTagItemClick(view, position);
    }

    /**
     * Passed straight on to the fragment listener.
     */
    public void onTagsPostItemClick(View view, int position) {
        listener.onTagsPostItemClick(view, position);
    }

    /**
     * A tile tap fills the first empty slot, scanning words and then their letters in order. Slot
     * and tile record each other's place so the move can be undone, and the method returns after
     * one fill. If every slot is already filled, or the question is locked, nothing happens.
     */
    public void onLetterClick(View view, int letter, int question, int word) {
        if(!mData.getQuestions().get(question).isAnswerLocked()) {
            Letter letterItem = mData.getQuestions().get(question).getLetters().get(letter);
            List<Word> words = mData.getQuestions().get(question).getWords();
            for (int i = 0; i < words.size(); i++) {
                for (int j = 0; j < words.get(i).letters.size(); j++) {
                    if(words.get(i).letters.get(j).displayed == ' ') {
                        words.get(i).letters.get(j).displayed = letterItem.displayed;
                        words.get(i).letters.get(j).position = letter;
                        letterItem.hidden = true;
                        letterItem.pInGuessWord = i;
                        letterItem.pInGuessLetter = j;
                        // Turns question index plus header into an adapter position. With ads,
                        // question 2 gives 3, and 3 + (3 - 1) / 2 = 4.
                        notifyItemChanged(getRealPositionForScroll(headers.size() + question));
                        checkGuess(question);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the guess from the slots and compares it with the phrase. A match locks the
     * question and later moves on to the next one; a full but wrong guess is flagged incorrect.
     */
    public void checkGuess(int question) {
        List<Word> words = mData.getQuestions().get(question).getWords();
        // Reset on every check so an incorrect flag from an earlier full guess does not outlast a
        // later change.
        mData.getQuestions().get(question).setIncorrect(false);
        StringBuilder builder = new StringBuilder();
        // Slots are joined with no separator between words, and unfilled slots add their space
        // character.
        for (int i = 0; i < words.size(); i++) {
            for (int j = 0; j < words.get(i).letters.size(); j++) {
                builder.append(words.get(i).letters.get(j).displayed);
            }
        }
        // Locks at once so further taps are ignored, and redraws the row so its guess grid gets
        // the correct background.
        if(builder.toString().equals(mData.getQuestions().get(question).getPhraseToGuess())) {
            mData.getQuestions().get(question).setAnswerLocked(true);
            notifyItemChanged(getRealPositionForScroll(headers.size() + question));

            // The next steps wait one second, so the locked row stays on screen before the list
            // moves on.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Setting selectedAnswer counts the question as answered in onBindViewHolder's
                    // count, which moves the visible row forward. It also lets isSolved see it.
                    mData.getQuestions().get(question).setSelectedAnswer(1);
                    Result r = mData.isSolved();
                    if (r != null) {
                        listener.lettersSolved();
                        setResult(r);
                    }
                    // The listener receives question index plus two; question 0 is reported as 2.
                    listener.lettersGuessed(question + 2);
                    // A range of two rebinds the solved row and the adapter position after it, so
                    // the next question or ad row can become visible.
                    notifyItemRangeChanged(getRealPositionForScroll(question + headers.size()), 2);
                }
            }, 1000);
        } else {
            // Whitespace is removed so unfilled slots do not count. Only when the letters placed
            // equal the phrase length is the wrong guess marked incorrect; with one slot still
            // empty the length is one short and nothing is flagged.
            int length = builder.toString().replaceAll("\\s+","").length();
            if(length == mData.getQuestions().get(question).getPhraseToGuess().length()) {
                mData.getQuestions().get(question).setIncorrect(true);
            }
        }
    }

    /**
     * Tapping a slot returns its letter to the tile pool, unless the question is locked.
     */
    public void onLetterWordClick(View view, int letter, int question, int word) {
        if(!mData.getQuestions().get(question).isAnswerLocked()) {
            mData.getQuestions().get(question).setIncorrect(false);
            Letter letterItem = mData.getQuestions().get(question).getWords().get(word).letters.get(letter);
            // Only letters placed from a tile can be removed. A slot filled by a tip has uncovered
            // set and stays fixed.
            if(letterItem.position != null && !letterItem.uncovered) {
                Letter l = mData.getQuestions().get(question).getLetters().get(letterItem.position);
                l.hidden = false;
                l.pInGuessLetter = null;
                l.pInGuessWord = null;
                letterItem.position = null;
                letterItem.displayed = ' ';
            }
            // The row is redrawn even when the slot was empty, which also clears a shown incorrect
            // state.
            notifyItemChanged(getRealPositionForScroll(question + headers.size()));
        }
    }

    /**
     * A rewarded video adds three tips. The loop redraws rows so their tip counters show the new
     * total.
     */
    public void videoRewarded() {
        mData.setTipsAvailable(mData.getTipsAvailable() + 3);
        // Answered questions are skipped, and the loop stops at the first locked question that is
        // not yet answered, so only the open rows before it are redrawn.
        for (Question q : mData.getQuestions()) {
            if(q.getSelectedAnswer() != null) {
              continue;
            }
            if(q.isAnswerLocked()) {
                break;
            }
            int i = mData.getQuestions().indexOf(q);
            notifyItemChanged(getRealPositionForScroll(i + headers.size()));
        }
    }

    /**
     * Clearing the ads renumbers every row. With no ads, getRealPosition and
     * getRealPositionForScroll return their input unchanged, so a full refresh is needed.
     */
    public void startedRecording() {
        ads.clear();
        recording = true;
        notifyDataSetChanged();
    }

    public void stoppedRecording() {
        recording = false;
        notifyDataSetChanged();
    }

    /**
     * A tip acts only on the first question without a selected answer. If that question is locked,
     * the loop breaks and nothing changes.
     */
    public void tipUsed() {
        for (Question q : mData.getQuestions()) {
            if(q.getSelectedAnswer() != null) {
                continue;
            }
            if(!q.isAnswerLocked()) {
                // The used count grows even when no tips are left, and the available count never
                // goes below zero.
                mData.addTipsUsed();
                if(mData.getTipsAvailable() > 0) {
                    mData.setTipsAvailable(mData.getTipsAvailable() - 1);
                }
                List<Word> words = q.getWords();

                // Candidate slots are stored as "word-letter" index keys; a blank in word 1,
                // letter 3 becomes "1-3".
                List<String> indexes = new ArrayList<>();
                for (int i = 0; i < words.size(); i++) {
                    for (int j = 0; j < words.get(i).letters.size(); j++) {
                        if(words.get(i).letters.get(j).displayed == ' ') {
                            indexes.add(i + "-" + j);
                        }
                    }
                }
                // When every slot is filled, the candidates become the slots whose letter differs
                // from the correct one.
                if(indexes.size() == 0) {
                    for (int i = 0; i < words.size(); i++) {
                        for (int j = 0; j < words.get(i).letters.size(); j++) {
                            if(words.get(i).letters.get(j).displayed != words.get(i).letters.get(j).correct) {
                                indexes.add(i + "-" + j);
                            }
                        }
                    }
                }
                // One candidate slot is picked at random to reveal.
                int pos = new Random().nextInt(indexes.size());
                String key = indexes.get(pos);
                String[] keyArray = key.split("-");
                int wordIndex = Integer.parseInt(keyArray[0]);
                int letterIndex = Integer.parseInt(keyArray[1]);
                Letter l = words.get(wordIndex).letters.get(letterIndex);
                // A wrong letter in the chosen slot sends its tile back to the pool before the
                // correct letter is written.
                if(l.displayed != l.correct) {
                    if(l.position != null) {
                        q.getLetters().get(l.position).hidden = false;
                    }
                    l.position = null;
                }
                l.displayed = l.correct;

                // Looks for a tile with the revealed character to mark as used. A tile that is not
                // placed is taken directly. A placed tile is taken only if its slot is neither
                // tip-fixed nor correct, and that slot is cleared first. Otherwise the search
                // moves to the next tile.
                for (int i = 0; i < q.getLetters().size(); i++) {
                    Letter letter = q.getLetters().get(i);
                    if(letter.displayed == l.displayed) {
                        if(letter.pInGuessWord != null && letter.pInGuessLetter != null) {
                            if(words.get(letter.pInGuessWord).letters.get(letter.pInGuessLetter).uncovered == false) {
                                if(words.get(letter.pInGuessWord).letters.get(letter.pInGuessLetter).displayed != words.get(letter.pInGuessWord).letters.get(letter.pInGuessLetter).correct) {
                                    words.get(letter.pInGuessWord).letters.get(letter.pInGuessLetter).displayed = ' ';
                                    words.get(letter.pInGuessWord).letters.get(letter.pInGuessLetter).position = null;
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        // The chosen tile is hidden and linked to the revealed slot, so the pool
                        // no longer offers it.
                        letter.hidden = true;
                        letter.pInGuessWord = wordIndex;
                        letter.pInGuessLetter = letterIndex;
                        break;
                    }
                }
                // Marks the slot as tip-revealed, so onLetterWordClick will not clear it and a
                // later tip will not take its tile.
                l.uncovered = true;

                notifyItemChanged(getRealPositionForScroll(mData.getQuestions().indexOf(q) + headers.size()));
                // The reveal can complete the phrase, so the guess is checked just as after a
                // manual tile tap.
                checkGuess(mData.getQuestions().indexOf(q));
                break;
            }
            break;
        }
    }

    /**
     * Passed on to the fragment with the answer and question indexes.
     */
    public void onItemClick(View view, int position, int question) {
        listener.onItemClick(view, position, question);
    }

    /**
     * Any view type other than footer, header or item becomes an ad row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType == TYPE_FOOTER) {
            View view = mInflater.inflate(R.layout.result, parent, false);
            return new FooterViewHolder(view);
        }

        if(viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.header, parent, false);
            return new HeaderViewHolder(view);
        }

        if(viewType == TYPE_ITEM) {
            View view;
            // The quiz type chooses the item layout and holder. onBindViewHolder casts to the same
            // holder type, so the two checks have to stay matched.
            if(mData.getType().equals("scratch")) {
                view = mInflater.inflate(R.layout.scratch, parent, false);
                return new ScratchViewHolder(view);
            } else if(mData.getType().equals("letters")) {
                view = mInflater.inflate(R.layout.letters, parent, false);
                return new LettersViewHolder(view);
            } else {
                view = mInflater.inflate(R.layout.questions, parent, false);
                return new ItemViewHolder(view);
            }
        }

        else {
            View view = mInflater.inflate(R.layout.rectangle, parent, false);
            return new AdViewHolder(view);
        }
    }

    /**
     * With ads, every third position is taken off. Position 6 gives 6 - 2 = 4. Without ads the
     * position is returned as it is.
     */
    public int getRealPosition(int pos) {
        int count = 0;
        if(ads.size() > 0) {
            count = (int)Math.floor(pos / 3.0);
        }
        return pos - count;
    }

    /**
     * Works the other way from getRealPosition for one header: given question index plus one, it
     * adds the ad rows before it. Position 5 gives 5 + 2 = 7.
     */
    public int getRealPositionForScroll(int pos) {
        int count = 0;
        if(ads.size() > 0) {
            count = (pos - 1) / 2;
        }
        return pos + count;
    }

    /**
     * Staged quiz types first set each item and ad row's visibility, then the holder is filled
     * according to its view type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // Staged types are survive, timetest and letters. Only their question and ad rows take
        // part in the stepwise reveal.
        if(mData.getType() != null && (mData.getType().equals("survive") || mData.getType().equals("timetest") || mData.getType().equals("letters"))
                && (viewType == TYPE_ITEM || viewType == TYPE_AD)) {
            // The number of answered questions decides the current step.
            int count = 0;
            for (Question q : mData.getQuestions()) {
                if(q.getSelectedAnswer() != null) {
                    ++count;
                }
            }
            // pos is the adapter position of the first unanswered question. With ads, 2 answered
            // gives getRealPositionForScroll(3) = 3 + 1 = 4.
            int pos = getRealPositionForScroll(count + 1);
            // For ad rows the target is one further. With 1 answered, pos becomes 2 and then 3, so
            // the ad at position 3 shows while the user is on the question at 2.
            if(viewType == TYPE_AD) {
                ++pos;
            }
            // Timetest and letters, and survive while recording, show only the current row and
            // only after the start tap. Other rows collapse to zero size so they take no space.
            if(!mData.getType().equals("survive") || recording == true) {
                if(position == pos && timetestStarted) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = params.bottomMargin = (int) (10 * mContext.getResources().getDisplayMetrics().density);
                    holder.itemView.setLayoutParams(params);
                } else {
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            } else if(position > pos) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = params.bottomMargin = (int) (10 * mContext.getResources().getDisplayMetrics().density);
                holder.itemView.setLayoutParams(params);
            }
        }

        switch (viewType) {
            case TYPE_ITEM:
                            if(mData.getType() != null && mData.getType().equals("scratch")) {
                                prepareScratch((ScratchViewHolder) holder, getRealPosition(position - headers.size()));
                            } else if(mData.getType() != null && mData.getType().equals("letters")) {
                                prepareLetters((LettersViewHolder) holder, getRealPosition(position - headers.size()));
                            } else {
                                prepareItem((ItemViewHolder) holder, getRealPosition(position - headers.size()));
                            }
                            break;
            case TYPE_HEADER:
                            prepareHeader((HeaderViewHolder) holder, position);
                            break;
            case TYPE_FOOTER:
                            // The footer's index into footers is its position minus questions,
                            // header and ads. With 7 questions and ads [3, 6], position 10 gives
                            // 10 - 7 - 1 - 2 = 0.
                            int questionsLength = 0;
                            if(mData.getQuestions() != null) {
                                questionsLength = mData.getQuestions().size();
                            } else if(mData.getScratches() != null) {
                                questionsLength = mData.getScratches().size();
                            }
                            Integer id = footers.get(position-questionsLength-headers.size()-ads.size());
                            prepareFooter((FooterViewHolder) holder, id);
                            break;
        }
    }

    /**
     * Fills the header from the post and the quiz, then applies the start, recording and result
     * states, in that order, so later checks override earlier ones.
     */
    private void prepareHeader(HeaderViewHolder holder, int position) {
        GlideApp.with(mContext).load(post.getAuthorAvatar().get32()).override(32, 32).into(holder.authorAvatar);
        holder.authorUsername.setText(post.getAuthorUsername());
        holder.likeCount.setText(String.valueOf(post.getLikes()));
        holder.commentCount.setText(String.valueOf(post.getCommentsCount()));
        // More than 70 comments switches the counter to the highlighted color and icon.
        if(post.getCommentsCount() > 70) {
            holder.commentCount.setTextColor(mContext.getResources().getColor(R.color.hot));
            Drawable comments = mContext.getResources().getDrawable(R.drawable.ic_comments_hot);
            holder.commentCount.setCompoundDrawablesWithIntrinsicBounds(comments, null, null, null);
        }
        if(post.getPartsCount() > 0) {
            holder.partsCount.setText(String.valueOf(post.getPartsCount()));
            holder.partsCount.setVisibility(View.VISIBLE);
        } else {
            holder.partsCount.setVisibility(View.GONE);
        }

        if (title != null && title.length() != 0) {
            holder.textView.setText(Html.fromHtml(title));
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        if (descritption != null && descritption.length() != 0) {
            // The HTML excerpt becomes plain text with its line breaks removed.
            String desc = Html.fromHtml(descritption).toString();
            desc = desc.replaceAll("\n", "").trim();
            holder.desc.setText(desc);
        } else {
            holder.desc.setVisibility(View.GONE);
        }

        // Recording controls are hidden for scratch quizzes and for draft posts.
        if(mData.getType().equals("scratch") || post.getStatus().equals("draft")) {
            holder.recordingControls.setVisibility(View.GONE);
        }

        // A timetest without a result shows the start panel with the seconds allowed per answer.
        if(mData.getType().equals("timetest") && result == null) {
            holder.timetestStarter.setVisibility(View.VISIBLE);
            holder.timeToAnswer.setText(String.format(mContext.getString(R.string.x_sekund), mData.getTimetoanswer()));
        } else if(result == null) {
            holder.startTestBtn.setText(R.string.rozpocznij_quiz);
            holder.starterText.setText(R.string.liczba_pytan);
            if(mData.getQuestions() != null) {
                holder.timeToAnswer.setText(String.valueOf(mData.getQuestions().size()));
            } else if(mData.getScratches() != null) {
                holder.timeToAnswer.setText(String.valueOf(mData.getScratches().size()));
            }
            if(mData.getType().equals("letters")) {
                holder.lettersInfo.setVisibility(View.VISIBLE);
                holder.timetestStarter.setVisibility(View.VISIBLE);
            }
        }

        // After the start tap the whole header collapses, leaving room for the active question.
        if(timetestStarted) {
            holder.timetestStarter.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.desc.setVisibility(View.GONE);
            holder.textView.setVisibility(View.GONE);
            holder.authorFrame.setVisibility(View.GONE);
            holder.recordingControls.setVisibility(View.GONE);
        }
        // Recording before the start tap shows the start panel, except for stories, and hides the
        // recording controls that began the recording.
        if(recording && !timetestStarted) {
            if(!mData.getType().equals("story")) {
                holder.timetestStarter.setVisibility(View.VISIBLE);
                holder.desc.setVisibility(View.GONE);
            }
            holder.recordingControls.setVisibility(View.GONE);
        }

        // When not recording, only timetest and letters keep the start panel.
        if(!recording && !mData.getType().equals("timetest") && !mData.getType().equals("letters")) {
            holder.timetestStarter.setVisibility(View.GONE);
        }

        // Glide is told to continue in both callbacks because they return false. onThumbLoaded is
        // called directly on failure and deferred on success.
        if (thumb != null && thumb.length() != 0) {
            GlideApp.with(mContext).load(thumb).override(520, 303).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    listener.onThumbLoaded();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                    // Posting delays the callback until after Glide, which continues because false
                    // is returned, has put the drawable into the view.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onThumbLoaded();
                        }
                    }, 1);

                    return false;
                }
            }).placeholder(R.drawable.placeholder).into(holder.imageView);
        } else {
            // Without a thumbnail, the image and the author frame drawn over it are both hidden.
            holder.imageView.setVisibility(View.GONE);
            holder.authorFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a scratch card: the question text or image, a shuffled grid of results under the
     * scratch layer, and the winning result revealed after scratching.
     */
    private void prepareScratch(final ScratchViewHolder holder, int position) {
        // A position past the end of the scratch list ends the bind, leaving the holder as it was.
        try {
            mData.getScratches().get(position);
        } catch (Exception e) {
            return;
        }
        final Scratch scratch = mData.getScratches().get(position);
        if (scratch.getImage() != null && scratch.getImage().length() != 0) {
            holder.imageView.setVisibility(View.VISIBLE);

            GlideApp.with(mContext).load(scratch.getImage()).placeholder(R.drawable.placeholder).thumbnail(0.1f).dontAnimate().fitCenter().into(holder.imageView);
            holder.textView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.GONE);
            if (scratch.getText() != null && scratch.getText().length() != 0) {
                // Backslashes are removed and left/right alignment becomes start/end, so alignment
                // follows the layout direction.
                String text = scratch.getText().replace("\\", "");
                text = text.replace("text-align:right", "text-align:end");
                text = text.replace("text-align:left", "text-align:start");
                holder.textView.setText(Html.fromHtml(text));
                holder.textView.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setVisibility(View.GONE);
            }

        }

        // The grid is only built when the scratch card has results.
        if (!scratch.getResults().isEmpty()) {
            for (ScratchResult r : scratch.getResults()) {
                // Selection flags on the shared result objects are cleared first, since a rebind
                // draws a new winner.
                r.setSelected(false);
            }
            final List<ScratchResult> results = new ArrayList<>(scratch.getResults());

            // rows is passed to GridLayoutManager as the span count, so it sets the number of
            // columns.
            int maxLength, rows;
            if(results.size() > 5) {
                maxLength = 5;
                rows = 4;
            } else {
                maxLength = 3;
                rows = 3;
            }

            // the winning result appears three times, the others twice
            int pos = new Random().nextInt(results.size());
            ScratchResult result = results.get(pos);
            result.setSelected(true);
            final List<ScratchResult> grid = new ArrayList<>();
            grid.add(result);
            grid.add(result);
            grid.add(result);
            results.remove(pos);

            for(int i = 0; i < maxLength; i++) {
                if(results.size() > 0) {
                    pos = new Random().nextInt(results.size());
                    grid.add(results.get(pos));
                    // The fifth pick, which happens only in the larger grid, adds one copy instead
                    // of two.
                    if(i != 4) {
                        grid.add(results.get(pos));
                    }
                    results.remove(pos);
                }
            }

            // The shuffle spreads the winner's three copies at random across the grid.
            Collections.shuffle(grid);

            holder.results.setLayoutManager(new GridLayoutManager(mContext, rows));
            holder.results.setHasFixedSize(true);
            holder.results.setItemViewCacheSize(6);
            ((SimpleItemAnimator) holder.results.getItemAnimator()).setSupportsChangeAnimations(false);

            holder.scratchCard.setScratchListener(new ScratchListener() {
                @Override
                public void onScratchStarted() {
                }

                @Override
                public void onScratchProgress(@NonNull ScratchCardLayout scratchCardLayout, int progressPercent) {

                }

                // When scratching finishes, the winning cells flash, and two seconds later the
                // card is replaced by the final result.
                @Override
                public void onScratchComplete() {
                    for (int i = 0; i < grid.size(); i++) {
                        if(grid.get(i).isSelected()) {
                            // A cell with no attached holder, such as one not laid out, is skipped
                            // and does not flash.
                            if(holder.results.findViewHolderForAdapterPosition(i) != null) {
                                holder.results.findViewHolderForAdapterPosition(i).itemView.setBackgroundResource(R.drawable.flash_background);
                                AnimationDrawable frameAnimation = (AnimationDrawable) holder.results.findViewHolderForAdapterPosition(i).itemView.getBackground();
                                frameAnimation.start();
                            }
                        }
                    }
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.textView.setVisibility(View.GONE);
                            holder.scratchCard.setVisibility(View.GONE);
                            Animation bounceIn = AnimationUtils.loadAnimation(mContext, R.anim.bounce_in);
                            // The visibility check keeps the bounce animation from playing again
                            // if the card completes twice.
                            if(holder.finalResult.getVisibility() == View.GONE) {
                                holder.finalResult.setVisibility(View.VISIBLE);
                                holder.finalResult.startAnimation(bounceIn);
                            }
                        }
                    }, 2000);

                    // The post's tags are saved to the local database once per adapter, on a
                    // background thread, because Room-style DAOs are not run on the main thread.
                    if(!solved) {
                        solved = true;
                        if (post != null && post.getTags().size() > 0) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    for (int tag : post.getTags()) {
                                        MyApp app = ((MyApp) mContext.getApplicationContext());
                                        app.getDb().tagsDao().insert(new TagsEntry(tag));
                                    }
                                }
                            });
                        }
                    }
                }
            });

            // Stable ids and turned-off change animations keep the result cells steady while the
            // card sits over them.
            ScratchResultsRecyclerViewAdapter adapter = new ScratchResultsRecyclerViewAdapter(mContext, grid);
            adapter.setHasStableIds(true);
            holder.results.setAdapter(adapter);
            // The final result shows the winner drawn in this bind, with backslashes removed.
            holder.resultTitle.setText(Html.fromHtml(result.getTitle().replace("\\", "")));
            holder.resultDesc.setText(Html.fromHtml(result.getDescription().replace("\\", "")));

            GlideApp.with(mContext)
                    .load(result.getImage())
                    .placeholder(R.drawable.pixel)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .dontAnimate()
                    .into(holder.resultImage);
        }
    }

    /**
     * Fills a standard question row: visibility for recording, text and image, the explanation
     * after answering, and a new answers grid.
     */
    private void prepareItem(ItemViewHolder holder, int position) {
        try {
            mData.getQuestions().get(position);
        } catch (Exception e) {
            return;
        }
        Question question = mData.getQuestions().get(position);

        // During recording, except for timetest and story, a row shows only if its question has
        // been made visible.
        if(recording && (!mData.getType().equals("timetest") && !mData.getType().equals("story"))) {
            if(!question.isVisible()) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = params.bottomMargin = (int) (10 * mContext.getResources().getDisplayMetrics().density);
                holder.itemView.setLayoutParams(params);
                // In a recorded poll, an answered question shows the next button. After the last
                // question is answered it shows the stop-recording button instead.
                if(mData.getType().equals("poll")) {
                    if(footer != null) {
                        if (footer.nextQuestionButton != null) {
                            if(question.getSelectedAnswer() != null && position < mData.getQuestions().size() - 1) {
                                footer.nextQuestionButton.setVisibility(View.VISIBLE);
                            } else if((question.getSelectedAnswer() != null && position >= mData.getQuestions().size() - 1)) {
                                footer.stopRecording.setVisibility(View.VISIBLE);
                                footer.nextQuestionButton.setVisibility(View.GONE);
                            } else {
                                footer.nextQuestionButton.setVisibility(View.GONE);
                            }

                        }
                    }
                }
            }
        } else {
            // Survive and timetest rows keep the visibility onBindViewHolder just set.
            if(mData.getType().equals("survive") || mData.getType().equals("timetest")) {

            } else if(holder.itemView.getVisibility() == View.GONE) {
                holder.itemView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = params.bottomMargin = (int) (10 * mContext.getResources().getDisplayMetrics().density);
               holder.itemView.setLayoutParams(params);
            }
        }

        if (question.getImage() != null && question.getImage().length() != 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            GlideApp.with(mContext).load(question.getImage()).placeholder(R.drawable.placeholder).thumbnail(0.1f).dontAnimate().fitCenter().into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        if (question.getText() != null && question.getText().length() != 0) {
            // Posts in this category align the question text to the start edge.
            if(post.inCategory(32429)) {
                holder.textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }
            String text = question.getText().replace("\\", "");
            text = text.replace("text-align:right", "text-align:end");
            text = text.replace("text-align:left", "text-align:start");
            holder.textView.setText(Html.fromHtml(text));
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        boolean exp = false;

        // A result image takes a weight of 4 beside the explanation text, and without one the text
        // fills the full width.
        if (question.getResultImage() != null && question.getResultImage().length() != 0) {
            exp = true;
            holder.exp_imageView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 4);
            holder.exp_textView.setLayoutParams(params);
            GlideApp.with(mContext).load(question.getResultImage()).placeholder(R.drawable.placeholder).thumbnail(0.1f).dontAnimate().fitCenter().into(holder.exp_imageView);
        } else {
            holder.exp_imageView.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            holder.exp_textView.setLayoutParams(params);
        }

        if (question.getResultText() != null && question.getResultText().length() != 0) {
            exp = true;
            holder.exp_textView.setVisibility(View.VISIBLE);
            String text = question.getResultText().replace("\\", "");
            holder.exp_textView.setText(Html.fromHtml(text));
        } else {
            holder.exp_textView.setVisibility(View.GONE);
        }

        // The explanation block appears only once an answer is selected and there is an image or
        // text to show.
        if (question.getSelectedAnswer() != null && exp) {
            holder.exp.setVisibility(View.VISIBLE);
        } else {
            holder.exp.setVisibility(View.GONE);
        }


        if (!question.getAnswers().isEmpty()) {
            int spanCount = 2;
            // A poll switches to one column after answering, and every other case uses two.
            if(mData.getType().equals("poll")) {
                if(question.getSelectedAnswer() != null) {
                    spanCount = 1;
                }
            }
            holder.answers.setLayoutManager(new GridLayoutManager(mContext, spanCount));
            holder.answers.setHasFixedSize(true);
            holder.answers.setItemViewCacheSize(6);
            ((SimpleItemAnimator) holder.answers.getItemAnimator()).setSupportsChangeAnimations(false);
            // A new answers adapter is created on every bind with the question's index, and click
            // events come back through onItemClick.
            adapter = new AnswersRecyclerViewAdapter(mContext, question, position, mData.getType());
            adapter.setHasStableIds(true);
            adapter.setClickListener(this);
            holder.answers.setAdapter(adapter);
        }

    }

    /**
     * Fills a letters row: question text and image, guess slots colored by state, the tile grid,
     * and the tip counter.
     */
    private void prepareLetters(LettersViewHolder holder, int position) {
        try {
            mData.getQuestions().get(position);
        } catch (Exception e) {
            return;
        }
        final Question question = mData.getQuestions().get(position);

        if (question.getImage() != null && question.getImage().length() != 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            GlideApp.with(mContext).load(question.getImage()).placeholder(R.drawable.placeholder).thumbnail(0.1f).dontAnimate().fitCenter().into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        if (question.getText() != null && question.getText().length() != 0) {
            String text = question.getText().replace("\\", "");
            text = text.replace("text-align:right", "text-align:end");
            text = text.replace("text-align:left", "text-align:start");
            holder.textView.setText(Html.fromHtml(text));
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        if(question.getWords() != null) {

            // Locked shows the correct background, a full wrong guess shows the incorrect one, and
            // every other state shows the neutral one.
            if(question.isAnswerLocked()) {
                holder.guessGrid.setBackground(mContext.getResources().getDrawable(R.drawable.words_bg_correct));
            } else if(question.isIncorrect()) {
                holder.guessGrid.setBackground(mContext.getResources().getDrawable(R.drawable.words_bg_incorrect));
            } else {
                holder.guessGrid.setBackground(mContext.getResources().getDrawable(R.drawable.words_bg));
            }

            // Once a timed run has started, the guess grid's height is set to the total of its
            // flex line heights plus 5 dp, so the wrapped rows fit without extra space.
            FlexboxLayoutManager lm = new FlexboxLayoutManager(mContext) {
                @Override
                public void onLayoutCompleted(RecyclerView.State state) {
                    super.onLayoutCompleted(state);
                    if(timetestStarted) {
                        int boxHeight = 0;
                        for (int i = 0; i < getFlexLines().size(); i++) {
                            FlexLine line = getFlexLines().get(i);
                            if (line != null) {
                                boxHeight += line.getCrossSize();
                            }
                        }
                        ViewGroup.LayoutParams params = holder.guessGrid.getLayoutParams();
                        params.height = boxHeight + Utils.convertDpToPixel(mContext, 5);
                        if (params.height != getHeight()) {
                            // The new layout params are posted instead of set here, so the layout
                            // request is not made inside the layout pass that is finishing, and
                            // they are only applied when the height differs.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.guessGrid.setLayoutParams(params);
                                }
                            }, 1);
                        }
                    }
                }
            };
            lm.setFlexDirection(FlexDirection.ROW);
            lm.setJustifyContent(JustifyContent.CENTER);
            lm.setFlexWrap(FlexWrap.WRAP);
            holder.guessGrid.setLayoutManager(lm);


            // The word and letter adapters get the question index, and their clicks return to
            // onLetterWordClick and onLetterClick with that index.
            WordAdapter wordAdapter = new WordAdapter(mContext, question.getWords(), position, question.isAnswerLocked());
            holder.guessGrid.setAdapter(wordAdapter);
            wordAdapter.setClickListener(this);


            holder.lettersGrid.setLayoutManager(new GridLayoutManager(mContext, 8));

            // Top margin for the tip button from screen width. At 1080 px and density 3: (1080 -
            // 291) / 16 = 49, minus 24 gives 25 px.
            int margin = ((Resources.getSystem().getDisplayMetrics().widthPixels - Utils.convertDpToPixel(mContext, 97)) / 16) - Utils.convertDpToPixel(mContext, 8);
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder.tipView.getLayoutParams();
            marginParams.topMargin = margin;
            holder.tipView.setLayoutParams(marginParams);

            LetterAdapter adapter = new LetterAdapter(mContext, question.getLetters(), false, position);
            holder.lettersGrid.setAdapter(adapter);
            adapter.setClickListener(this);

            holder.tipsCount.setText(Integer.toString(mData.getTipsAvailable()));
        }
    }

    /**
     * Fills the footer row and stores it as footer. With a result it shows the result page in the
     * WebView; without one it shows the missing-answers or survive prompt. Then it sets up the
     * author bio, follow buttons and the related-post lists.
     */
    private void prepareFooter(FooterViewHolder holder, Integer id) {
        footer = holder;
        if (result != null) {
            holder.webView.getSettings().setJavaScriptEnabled(true);
            holder.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Links with a host open in an external app and are reported as handled. URLs
                    // without a host stay in the WebView.
                    if(Uri.parse(url).getHost() != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // WebView content debugging is turned on only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            footer.webView.getSettings().setLoadWithOverviewMode(true);

            footer.webView.getSettings().setDatabaseEnabled(true);
            footer.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            String titleTwojWynik = "";
            // Trivia puts the correct count over the question count at the start of the heading.
            if(mData.getType().equals("trivia")) {
                titleTwojWynik = "<span>Twój wynik: <b>"+result.getCorrect()+ "/" + mData.getQuestions().size() + "</b></span>";
            }
            String motyw = "";
            String script = "";
            // Letters shows a score line ending in a percent sign and loads an asset script, with
            // the WebView's top margin removed.
            if(mData.getType().equals("letters")) {
                motyw = "<div class='score'>Twój wynik: <b><span>" + result.getCorrect() + "</span>%</b></div>";
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) footer.webView.getLayoutParams();
                params.topMargin = 0;
                footer.webView.setLayoutParams(params);
                script = "<script src='file:///android_asset/litery.js'></script>";
            }
            String retakeText = "";
            // Timetest ends the run here and adds the elapsed time as mm:ss. 125000 ms gives 125
            // s, shown as 02:05.
            if(mData.getType().equals("timetest")) {
                timetestStarted = false;
                titleTwojWynik = "<span>Twój wynik: <b>"+result.getCorrect()+ "/" + mData.getQuestions().size() + "</b></span>";
                long elapsed = System.currentTimeMillis() - startTime;
                long secs = elapsed / 1000;
                titleTwojWynik += "<span class='time'>Twój czas: <b>"+String.format("%02d:%02d", secs / 60, secs % 60)+"</b></span><br/>";
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) footer.webView.getLayoutParams();
                params.topMargin = 0;
                footer.webView.setLayoutParams(params);
            }
            // Survive with no correct answers binds a JavaScript interface to the listener and
            // replaces the heading with retry links handled by the asset script.
            if(mData.getType().equals("survive") && result.getCorrect() == 0) {
                PrzetrwanieInterface przetrwanieInterface = new PrzetrwanieInterface(listener);
                holder.webView.addJavascriptInterface(przetrwanieInterface, "Przetrwanie");
                titleTwojWynik = "<a href=\"#quiz\" class=\"reload\"><i class=\"fa fa-refresh\"></i> Spróbuj ponownie</a> ";
                retakeText = "<a href=\"#quiz\" class=\"reload\"> Spróbuj ponownie</a> ";
                script = "<script src='file:///android_asset/przetrwanie.js'></script>";
            }

            // Title and description are decoded from HTML to plain text, then HTML-encoded again,
            // so any markup in them shows as text. Backslash-escaped quotes are removed first.
            String resultHtml = "<!doctype html>"+
                    "<head><title>"+TextUtils.htmlEncode(String.valueOf(mData.getTitle()))+"</title>" +
                    "<link rel=\"icon\" type=\"image/png\" href=\"data:image/png;base64,iVBORw0KGgo=\">" +
                    "<meta name=\"description\" content=\""+ TextUtils.htmlEncode(Html.fromHtml(mData.getDescription()).toString())+"\">" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><link rel=stylesheet href='file:///android_asset/style.css'>" +

                    "</head><body style='margin:0;'>"+
                    "<div id=\"result\" class=\"result-container "+mData.getType()+"\" >"+
                    "<div class=\"result-title\">" +
                    motyw +
                    "<h2>"+
                    titleTwojWynik +
                    TextUtils.htmlEncode(Html.fromHtml(result.getTitle().replace("\\\"", "\"")).toString()) +
                    "</h2></div>"+
                    "<div class=\"result-inner\">" +
                    "<div class=\"result-content\">" +
                    TextUtils.htmlEncode(Html.fromHtml(result.getDescription().replace("\\\"", "\"")).toString()) + retakeText + "</div></div></div>"+
                    script +
                    "</body></html>";

            // The asset folder is the base URL, so the stylesheet and scripts referenced by asset
            // paths load.
            footer.webView.loadDataWithBaseURL("file:///android_asset", resultHtml, "text/html", "UTF-8", null);
            footer.webView.setVisibility(View.VISIBLE);

            // With a result, the missing-answers button and first next-part link are hidden, the
            // second link shows when there are child parts, and the share buttons appear.
            missingButton.setVisibility(View.GONE);
            footer.nextPart.setVisibility(View.GONE);
            if (child > 0) {
                footer.nextPart2.setVisibility(View.VISIBLE);
            }
            footer.shares.setVisibility(View.VISIBLE);

            if(recording) {
                footer.stopRecording.setVisibility(View.VISIBLE);
            }
        } else {
            // For scored quiz types outside recording, the button shows how many questions with
            // answers are still open. With 10 questions, one without answers, and 6 answered, it
            // shows 9 - 6 = 3.
            if(missingButton != null && !recording &&
                    !(mData.getType().equals("story") || mData.getType().equals("survive") || mData.getType().equals("timetest") || mData.getType().equals("letters") || mData.getType().equals("poll")) && mData.getQuestions() != null) {
                int max = 0;
                int answered = 0;
                for (Question q : mData.getQuestions()) {
                    if (q.getAnswers() != null && q.getAnswers().size() > 0) {
                        max++;
                    }
                    if (q.getSelectedAnswer() != null) {
                        answered++;
                    }
                }
                missingButton.setVisibility(View.VISIBLE);
                missingButton.setText(String.format(mContext.getString(R.string.missing_answers), max - answered));
            } else if(mData.getType().equals("survive")) {
                if(missingButton != null) {
                    missingButton.setVisibility(View.VISIBLE);
                    missingButton.setText(R.string.mark_correct);
                }

                footer.webView.setVisibility(View.GONE);
                footer.shares.setVisibility(View.GONE);
            }
        }


        // Recording hides the whole footer body, so only what prepareItem turns on shows.
        if(recording) {
            missingButton.setVisibility(View.GONE);
            footer.footerWrapper.setVisibility(View.GONE);
            footer.nextPart.setVisibility(View.GONE);
        } else {
            footer.footerWrapper.setVisibility(View.VISIBLE);
            // Outside recording a poll hides its next button.
            if(mData.getType().equals("poll")) {
                holder.nextQuestionButton.setVisibility(View.GONE);
            }
        }

        if (Utils.isValidContextForGlide(mContext)) {
            GlideApp
                    .with(mContext)
                    .load(post.getAuthorAvatar().get114())
                    .into(holder.bioAvatar);
        }
        holder.bioUsername.setText(post.getAuthorUsername());

        // A null following value is treated as not following.
        if(post.getFollowing() != null && post.getFollowing()) {
            holder.unfollowBtn.setVisibility(View.VISIBLE);
            holder.followBtn.setVisibility(View.GONE);
        } else {
            holder.unfollowBtn.setVisibility(View.GONE);
            holder.followBtn.setVisibility(View.VISIBLE);
        }

        SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String jsonUser = sharedPref.getString("userData", null);
        if(jsonUser != null) {
            User user = new Gson().fromJson(jsonUser, User.class);
            // On the signed-in user's own post, both follow buttons are hidden.
            if (user != null && user.getId() != null && user.getId().equals(post.getAuthor())) {
                holder.unfollowBtn.setVisibility(View.GONE);
                holder.followBtn.setVisibility(View.GONE);
            }
        }

        LinearLayoutManager horizontalLayoutManager  = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        holder.similiarView.setLayoutManager(horizontalLayoutManager );
        holder.similiarView.setHasFixedSize(true);
        holder.similiarView.setItemViewCacheSize(5);
        holder.similiarView.setDrawingCacheEnabled(true);
        holder.similiarView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Both small-post lists call back through onTagsPostItemClick and related methods on this
        // adapter.
        SmallPostsRecyclerViewAdapter similiarAdapter = new SmallPostsRecyclerViewAdapter(mContext, post.getSimilar());
        similiarAdapter.setHasStableIds(true);
        similiarAdapter.setClickListener(this);
        holder.similiarView.setAdapter(similiarAdapter);

        // Tags are only set up when the post has a tag list.
        if(tags != null) {
            LinearLayoutManager horizontalLayoutManager2 = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.tagsList.setLayoutManager(horizontalLayoutManager2);
            holder.tagsList.setHasFixedSize(true);
            holder.tagsList.setDrawingCacheEnabled(true);
            holder.tagsList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            TagsListRecyclerViewAdapter tagsListRecyclerViewAdapter = new TagsListRecyclerViewAdapter(mContext, tags);
            tagsListRecyclerViewAdapter.setHasStableIds(true);
            tagsListRecyclerViewAdapter.setClickListener(this);
            holder.tagsList.setAdapter(tagsListRecyclerViewAdapter);
        }

        LinearLayoutManager authorsLayoutManager  = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        holder.authorsPostsView.setLayoutManager(authorsLayoutManager);
        holder.authorsPostsView.setHasFixedSize(true);
        holder.authorsPostsView.setItemViewCacheSize(5);
        holder.authorsPostsView.setDrawingCacheEnabled(true);
        holder.authorsPostsView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        SmallPostsRecyclerViewAdapter authorsAdapter = new SmallPostsRecyclerViewAdapter(mContext, post.getAuthorsPosts());
        authorsAdapter.setHasStableIds(true);
        authorsAdapter.setClickListener(this);
        holder.authorsPostsView.setAdapter(authorsAdapter);

        // The author's posts section shows only when there are posts, and loadSimilar can reveal
        // it later.
        if(post.getAuthorsPosts() != null && !post.getAuthorsPosts().isEmpty()) {
            holder.authorsPostsView.setVisibility(View.VISIBLE);
            holder.authorsPostsViewHeader.setVisibility(View.VISIBLE);
        } else {
            holder.authorsPostsView.setVisibility(View.GONE);
            holder.authorsPostsViewHeader.setVisibility(View.GONE);
        }

        if(post.getAds() != null && !post.getAds().isEmpty()) {
            LinearLayoutManager adsLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            holder.adsRecyclerView.setLayoutManager(adsLayoutManager);
            holder.adsRecyclerView.setHasFixedSize(true);
            holder.adsRecyclerView.setItemViewCacheSize(5);
            holder.adsRecyclerView.setDrawingCacheEnabled(true);
            holder.adsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            AdsRecyclerViewAdapter adsAdapter = new AdsRecyclerViewAdapter(mContext, post.getAds());
            adsAdapter.setHasStableIds(true);
            holder.adsRecyclerView.setAdapter(adsAdapter);
        } else {
            holder.adsRecyclerView.setVisibility(View.GONE);
            holder.adsViewHeader.setVisibility(View.GONE);
        }

        // Single-post mode hides the next/previous control.
        if(issingle) {
            holder.nextPrev.setVisibility(View.GONE);
        }

        // The banner check runs only when the app with the checked package name is not installed.
        if(!Utils.isAppInstalled(mContext, "pl.kalambury")) {
            // day of year plus year, changes daily
            Calendar calendar = Calendar.getInstance();
            long day = calendar.get(Calendar.DAY_OF_YEAR) + calendar.get(Calendar.YEAR);
            show_banner(mContext, "https://quizhub.example/show_baner.json?" + day, holder.cowolisz);
        }
        // Started on every footer bind, but it does nothing once more posts are loaded or while a
        // request is in flight.
        loadSimilar();
    }

    /**
     * Fetches more similar and author posts once per post and appends them to the post's lists.
     * The footer's adapters are then told to refresh.
     */
    private void loadSimilar() {
        if(!post.isMoreLoaded()) {
            if (moreLoading == null || moreLoading.isDone() || moreLoading.isCancelled()) {
                moreLoading = Ion.with(mContext)
                        .load("https://quizhub.example/wp-json/sq/v1/post/get_more?post_id=" + post.getId() + "&author="+post.getAuthor())
                        .asJsonObject()
                        .withResponse();
                moreLoading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                                if (e != null) {
                                    return;
                                }
                                if (result == null || result.getResult() == null) {
                                    return;
                                }
                                // Marked as loaded only after a non-null response, so a failed
                                // request can be retried on the next footer bind.
                                post.setMoreLoaded(true);
                                Gson gson = new Gson();
                                if(result.getResult().get("similar") != null) {
                                    post.getSimilar().addAll(gson.fromJson(result.getResult().get("similar"), new TypeToken<List<Similar>>() {}.getType()));
                                    if(!post.getSimilar().isEmpty()) {
                                        if(footer != null) {
                                            if (footer.similiarView.getAdapter() != null) {
                                                footer.similiarView.getAdapter().notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                                if(result.getResult().get("authors") != null) {
                                    post.getAuthorsPosts().addAll(gson.fromJson(result.getResult().get("authors"), new TypeToken<List<Similar>>() {}.getType()));
                                    if(!post.getAuthorsPosts().isEmpty()) {
                                        if(footer != null) {
                                            if (footer.authorsPostsView.getAdapter() != null) {
                                                footer.authorsPostsView.getAdapter().notifyDataSetChanged();
                                                footer.authorsPostsView.setVisibility(View.VISIBLE);
                                                footer.authorsPostsViewHeader.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Stores the result and rebuilds an already bound footer with id 0. If the footer is not bound
     * yet, the result is used when it is.
     */
    public void setResult(Result r) {
        result = r;
        if(footer != null) {
            prepareFooter(footer, 0);
        }
    }

    /**
     * Questions, or else scratches, plus one header, the ad rows and one footer. With 7 questions
     * and two ads, that is 7 + 1 + 2 + 1 = 11.
     */
    @Override
    public int getItemCount() {
        int questionsLength = 0;
        int footersLength = 0;
        if(mData.getQuestions() == null) {
            if(mData.getScratches() != null) {
                questionsLength = mData.getScratches().size() + headers.size() + ads.size();
                footersLength = footers.size();
            } else {
                questionsLength = headers.size() + ads.size();
                footersLength = footers.size();
            }
        } else {
            questionsLength = mData.getQuestions().size() + headers.size() + ads.size();
            footersLength = footers.size();
        }
        return questionsLength + footersLength;
    }

    /**
     * Each row's id is its position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Checks run in this order: header, footer, ad, item. Any position after questions and ads is
     * a footer, and ad positions are matched exactly against ads.
     */
    @Override
    public int getItemViewType(int position) {
        int count = 0;
        if (mData.getQuestions() != null) {
            count = mData.getQuestions().size();
        } else if (mData.getScratches() != null) {
            count = mData.getScratches().size();
        }
        if (position < headers.size())
            return TYPE_HEADER;
        if (position >= headers.size() + count + ads.size())
            return TYPE_FOOTER;
        if (ads.contains(position)) {
            return TYPE_AD;
        }
        return TYPE_ITEM;
    }

    /**
     * Requests the banner flag once at a time and shows the banner only when the body is exactly
     * "1", the user has not closed it, and the device is not a tablet. Any error, including a null
     * body, is swallowed.
     */
    private void show_banner(final Context context, String url, final FrameLayout cowolisz) {
        if(loading == null || loading.isDone() || loading.isCancelled()) {
            loading = Ion.with(context).load(url).asString();
            loading.setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    try {
                        if(e != null) {
                            return;
                        }
                        if(result.equals("1")) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean closed = preferences.getBoolean("cw_closed", false);
                            boolean isTablet = mContext.getResources().getBoolean(R.bool.isTablet);
                            if (!closed && !isTablet) {
                                cowolisz.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e1) {

                    }
                }
            });
        }
    }

    /**
     * Sends a follow or unfollow request and updates the buttons first. A request already in
     * flight blocks a new one, and a missing token opens login.
     */
    private void onAuthorFollow(final FooterViewHolder holder, int user_id, final String action) {
        if(followLoading != null && !followLoading.isDone() && !followLoading.isCancelled()) {
            return;
        }

        final SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        final String token = sharedPref.getString("auth_token", null);
        if(token != null) {
            // update the buttons right away, revert on failure
            if(action.equals("follow")) {
                holder.followBtn.setVisibility(View.GONE);
                holder.unfollowBtn.setVisibility(View.VISIBLE);
                post.setFollowing(true);
            } else {
                holder.unfollowBtn.setVisibility(View.GONE);
                holder.followBtn.setVisibility(View.VISIBLE);
                post.setFollowing(false);
            }
            followLoading = Ion.with(mContext)
                    .load("POST", "https://quizhub.example/wp-json/sq/v1/users/"+action)
                    .setHeader("Authorization", "Bearer " + token)
                    .setBodyParameter("user_id", String.valueOf(user_id))
                    .asJsonObject()
                    .withResponse();
            followLoading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                            if (e != null) {
                                return;
                            }
                            // A 400 whose message mentions a duplicate keeps the new state and
                            // returns. Any other 400 shows the message and undoes only a follow.
                            if(result.getHeaders().code() == 400) {
                                if (result.getResult().get("message") != null && result.getResult().get("message").getAsString().contains("Duplicate")) {
                                    return;
                                }
                                if (result.getResult().get("message") != null) {
                                    Toast.makeText(mContext.getApplicationContext(), result.getResult().get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                }
                                if(action.equals("follow")) {
                                    holder.unfollowBtn.setVisibility(View.GONE);
                                    holder.followBtn.setVisibility(View.VISIBLE);
                                    post.setFollowing(false);
                                }
                            } else if(result.getHeaders().code() == 403) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                String deviceId = sharedPref.getString("deviceId", null);
                                if(mContext != null) {
                                    Ion.with(mContext)
                                            .load("POST", "https://quizhub.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                            .setHeader("Authorization", "Bearer " + token)
                                            .setBodyParameter("deviceId", deviceId)
                                            .as(new TypeToken<AuthResponse>() {})
                                            .setCallback(new FutureCallback<AuthResponse>() {
                                                @Override
                                                public void onCompleted(Exception e, AuthResponse revoke) {

                                                }
                                            });
                                }
                                editor.putString("userData", null).apply();
                                editor.putString("auth_token", null).apply();
                                listener.openLogin();
                            }
                            // After any completed response that gets this far, an intro stage of 1
                            // moves to 2 and the achievements notice is posted once.
                            if(sharedPref.getInt("intro", 0) == 1) {
                                sharedPref.edit().putInt("intro", 2).apply();
                                EventBus.getDefault().post(new NotifyEvent("osiagniecia"));
                                listener.showNotifySnackbar();
                            }
                        }
                    });
        } else {
            listener.openLogin();
        }
    }

    /**
     * Callbacks the adapter sends to the hosting fragment for navigation, sharing, recording,
     * tips, letters progress and login.
     */
    public interface ItemClickListener {
        void onNextQuestionClick(View view);
        void onMissingClick();
        void onShowComments(View view);
        void onNextPart(View view);
        void onItemClick(View view, int answer, int question);
        void toggleCamera(View view);
        void toggleSound(View view);
        void startRecording();
        void timeTestStarted();
        void onAuthorFollow(View view);
        void onFacebookShare(View view);
        void onFacebookMessage(View view);
        void onTweet(View view);
        void onWhatsApp(View view);
        void onTipClick(View view, int position);
        void lettersGuessed(int question);
        void lettersSolved();
        void onBanerCw(View view);
        void onBanerCwClose(View view);
        void openLogin();
        void onTagItemClick(View view, int position);
        void onTagsPostItemClick(View view, int position);
        void stopRecording(View view);
        void onThumbLoaded();
        void reloadQuiz();
        void showNotifySnackbar();
        void onAuthorClick(View view, int authorId, String username);
    }
}
