/*
 * Shows either a feed of top-level comments for one post id or a single comment thread, and posts
 * new comments with an optional resized image to the REST comments endpoint. The newInstance
 * factories put the mode into arguments; onCreate turns them into the reply, single and id fields;
 * onCreateView builds the composer and adapter and starts whichever first load the mode needs.
 * Each loader first checks its Ion future, so a trigger that arrives while that request is in
 * flight is dropped. Results are appended to the comments list that the adapter renders, and in
 * reply mode the thread parent sits at index 0. Adapter events come back through the listener
 * methods, which push screens through mFragmentNavigation or start activities, and editor results
 * return through onActivityResult with request code 54.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import pl.raldavel.samequizy.utils.ImageResizer;

/**
 * Acts as the adapter's click listener, so item, reply, author, post, subpage, edit, login and
 * parent-deletion events from the list all come back into this fragment.
 */
public class WpisyFragment extends BaseFragment implements WpisyRecyclerViewAdapter.ItemClickListener {

    /**
     * Bundle keys shared by the factories and onCreate. Each factory sets only some of them, and
     * onCreate falls back to 0, null or false for any key that is absent.
     */
    private static final String ARG_WPISYID = "wpisy_id";
    private static final String ARG_COMMENT = "comment";
    private static final String ARG_TAGGED = "tagged";
    private static final String ARG_ISQUIZCOMMENTS = "isQuizComments";
    private static final String ARG_ISREPLY = "reply";
    private static final String ARG_COMMENT_ID = "comment_id";
    private static final String ARG_HIGHLIGHTED_ID = "highlighted_id";

    /**
     * Base feed query. The parent=0 filter asks for top-level comments only, and loadComments
     * appends the post id, then "&page=" with the page number, then Comment.fields, in that order.
     * The loaders' "nopaging" checks read this string; as set here it lacks that word, so paging
     * is not capped.
     */
    private String url = "https://portal.example/wp-json/wp/v2/comments/?parent=0&post=";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WpisyRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ProgressBar spinner;
    private ProgressBar addingProgress;
    private EditText nowyWpisText;
    private ImageButton dodajWpis;
    private TextView noquiz;
    private LinearLayout replyContainer;

    /**
     * Working list for the adapter. It is changed in place by the loaders, the post callback and
     * the refreshes, and each change is followed by an adapter notification. In reply mode index 0
     * is the parent comment.
     */
    private List<Comment> comments;
    /**
     * Post whose comments are listed. The code treats the initial value 1405083 as "no real post
     * yet": onLoadMore and setUserVisibleHint skip loading for it, authorLoaded falls back to it,
     * and a successful post replaces it with the post id the server returned.
     */
    private int wpisy_id = 1405083;
    private User author;
    /**
     * Next page to request. It starts at 1, goes up by one after each non-empty page, and is reset
     * to 1 together with alldone on every full refresh.
     */
    private int page = 1;
    /**
     * Futures of the running requests. A loader starts only when its future is null, done or
     * cancelled, so repeated scroll, refresh or visibility triggers do not stack requests.
     * loadComment and refreshParent share loadingComment, so one blocks the other while it runs.
     */
    private Future<com.koushikdutta.ion.Response<List<Comment>>> loadingComments;
    private Future<com.koushikdutta.ion.Response<Comment>> loadingComment;
    private Future<com.koushikdutta.ion.Response<Comment>> addingComment;
    /**
     * When reply is set, the screen is a thread: the composer posts under comment_id and
     * comments[0] is the parent. When single is set as well, that parent still has to be fetched
     * by comment_id_to_load.
     */
    private boolean reply = false;
    private boolean single = false;
    private int comment_id;
    /**
     * Set by setUserVisibleHint; authorLoaded reloads only while this is true.
     */
    private boolean isVisibleToUser = false;
    /**
     * Stays true until the first feed load is started, so setUserVisibleHint loads at most once
     * per instance.
     */
    private boolean reload = true;
    private boolean isQuizComments = false;
    private String user_tagged;
    /**
     * Set when a page comes back empty. From then on all three loaders return without a request
     * until a refresh clears it.
     */
    private boolean alldone = false;
    private int comment_id_to_load;
    private int highlighted_id;

    public WpisyFragment() {
        // Required empty public constructor
    }

    /**
     * Plain post feed, not quiz comments.
     */
    public static WpisyFragment newInstance(int wpisy_id) {
        return newInstance(wpisy_id, false);
    }
    public static WpisyFragment newInstance(Comment comment, String user_tagged) {
        return newInstance(comment, user_tagged, false);
    }
    /**
     * Stores the comment itself together with its post id, so the thread opens with the parent
     * already in the list and no fetch is needed. onCreate also sets reply whenever a comment is
     * present.
     */
    public static WpisyFragment newInstance(Comment comment, String user_tagged, boolean isQuizComments) {
        WpisyFragment fragment = new WpisyFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_COMMENT, comment);
        args.putInt(ARG_WPISYID, comment.getPost());
        args.putString(ARG_TAGGED, user_tagged);
        args.putBoolean(ARG_ISQUIZCOMMENTS, isQuizComments);
        args.putBoolean(ARG_ISREPLY, true);
        fragment.setArguments(args);
        return fragment;
    }
    public static WpisyFragment newInstance(int comment_id, int highlighted_id) {
        return newInstance(comment_id, highlighted_id, false);
    }
    /**
     * Opens a thread known only by its id. No comment and no post id are stored, so onCreate
     * switches to single mode and onCreateView fetches the parent through loadComment, which also
     * fills in wpisy_id.
     */
    public static WpisyFragment newInstance(int comment_id, int highlighted_id, boolean isQuizComments) {
        WpisyFragment fragment = new WpisyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COMMENT_ID, comment_id);
        args.putInt(ARG_HIGHLIGHTED_ID, highlighted_id);
        args.putBoolean(ARG_ISQUIZCOMMENTS, isQuizComments);
        args.putBoolean(ARG_ISREPLY, true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Feed factory. ARG_ISREPLY is not set, so reply stays false.
     */
    public static WpisyFragment newInstance(int wpisy_id, boolean isQuizComments) {
        WpisyFragment fragment = new WpisyFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_WPISYID, wpisy_id);
        args.putBoolean(ARG_ISQUIZCOMMENTS, isQuizComments);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing list is kept, so a second onCreate on the same instance does not drop
        // comments that were already loaded.
        if(comments == null) {
            comments = new ArrayList<>();
        }

        if (getArguments() != null) {
            // getInt returns 0 when the key is absent. The comment-id factory sets no ARG_WPISYID,
            // so wpisy_id is 0 there until loadComment fills it in. An id from an earlier
            // authorLoaded is kept.
            if (author == null) wpisy_id = getArguments().getInt(ARG_WPISYID);
            Comment receivedComment = getArguments().getParcelable(ARG_COMMENT);
            user_tagged = getArguments().getString(ARG_TAGGED, null);
            isQuizComments = getArguments().getBoolean(ARG_ISQUIZCOMMENTS, false);
            reply = getArguments().getBoolean(ARG_ISREPLY, false);

            // A passed comment becomes the first list element, and its id becomes the parent id
            // that onDodajWpis sends.
            if(receivedComment != null) {
                reply = true;
                comment_id = receivedComment.getId();
                comments.add(receivedComment);
            }

            // getInt gives 0 for an absent key, so 0 means the thread was not opened by id. Any
            // other value switches on both reply and single mode.
            comment_id_to_load = getArguments().getInt(ARG_COMMENT_ID);
            highlighted_id = getArguments().getInt(ARG_HIGHLIGHTED_ID);
            if(comment_id_to_load != 0){
                reply = true;
                single = true;
                comment_id = comment_id_to_load;
            }
        }

        // Registered in onCreate because activity-result launchers must be registered before the
        // fragment starts; pickFromGallery launches it later.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            if (uri != null) {
                try {
                    // The file from ImageResizer replaces any earlier pick and is what onDodajWpis
                    // uploads. The preview shows that resized file, not the picked URI.
                    compressedImage = ImageResizer.createResizedImage(getContext(), uri, 1060, 5000, Bitmap.CompressFormat.JPEG, 90, 0, null);
                    wpisImage.setImageURI(Uri.fromFile(compressedImage));
                    imageFrame.setVisibility(View.VISIBLE);

                    int h = FileUtil.getHeight(compressedImage);
                    int w = FileUtil.getWidth(compressedImage);

                    // wpisImageHeight is the image height after scaling to a width of 400, and it
                    // is sent as image-height. For example, 1060×795 gives round(400/1060×795) =
                    // 300, while a narrower 300×500 image keeps its height of 500.
                    if (w > 400) {
                        wpisImageHeight = (int) Math.round((400.0 / w) * h);
                    } else {
                        wpisImageHeight = h;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(MyApp.getAppContext(), "Nie udało się pobrać obrazu", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MyApp.getAppContext(), "Nie wybrano obrazu", Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wpisy, container, false);

        spinner = view.findViewById(R.id.progressBar);

        // With a tab bar the toolbar scrolls away with the list. Without one it is pinned and the
        // title is corrected. The cast assumes the toolbar sits in an AppBarLayout.
        if(getActivity() != null){
            final TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if(tabLayout != null) {
                AppBarLayout.LayoutParams params =
                        (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            } else {
                AppBarLayout.LayoutParams params =
                        (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                params.setScrollFlags(0);
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null && actionBar.getTitle() != null) {
                    // The title is rewritten only if it lacks the mode's word. For a feed titled
                    // "Wpisy" it stays, a feed titled "Quiz" becomes "Wpis", and quiz comments
                    // titled "Komentarze" stay.
                    if (!(actionBar.getTitle().toString().contains("Wpis") && !isQuizComments)
                            && !(actionBar.getTitle().toString().contains("Koment") && isQuizComments)) {
                        actionBar.setTitle(isQuizComments ? "Komentarz" : "Wpis");
                    }
                }
            }
        }


        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.comments_recycler_view);
        replyContainer = view.findViewById(R.id.reply_container);
        wpisImage = view.findViewById(R.id.nowyWpisImage);
        addingProgress = view.findViewById(R.id.addingProgress);

        nowyWpisText = view.findViewById(R.id.nowyWpisText);
        imageFrame = view.findViewById(R.id.imageFrame);
        uploadingProgress = view.findViewById(R.id.uploadingProgress);
        imageRemoveBtn = view.findViewById(R.id.imageRemoveBtn);
        imageRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both the file and the height means the next post sends neither the file
                // part nor image-height.
                compressedImage = null;
                wpisImageHeight = 0;
                imageFrame.setVisibility(View.GONE);
                wpisImage.setImageDrawable(null);
            }
        });

        ImageButton addImageBtn = view.findViewById(R.id.addImageBtn);

        addImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getContext());
                pickFromGallery(REQUEST_MODE_IMAGE_UPLOAD);
            }
        });

        // Attaching images is offered only outside quiz comments and only to a stored user with at
        // least 100 followers. Otherwise the button keeps its layout visibility.
        if(!isQuizComments) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

            Gson gson = new Gson();

            String json = sharedPref.getString("userData", null);
            if(json != null) {
                User user = gson.fromJson(json, User.class);
                if (user != null && user.getFollowers() >= 100) {
                    addImageBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        nowyWpisText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Looks for U+FFFC, the object replacement character used for embedded objects
                // such as images. If any is found, every occurrence becomes '\0' and the cursor
                // moves to the end. The setText call re-enters this watcher, but the second pass
                // finds no U+FFFC and does nothing.
                char[] chars = s.toString().toCharArray();
                char found = '\0';

                for (char c : chars) {
                    if (c == '\uFFFC') {
                        found = c;
                    }
                }

                if (found != '\0') {
                    nowyWpisText.setText(s.toString().replace(found, '\0'));
                    nowyWpisText.setSelection(nowyWpisText.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Loop through the Editable text
                for (Object span : s.getSpans(0, s.length(), Object.class)) {
                    if (span instanceof ImageSpan) {
                        // Remove the matching spans that may contain emojis
                        s.removeSpan(span);
                    } else if (span instanceof MetricAffectingSpan) {
                        s.removeSpan(span);
                    }
                }
            }
        });


        if(isQuizComments) {
            nowyWpisText.setHint(R.string.dodaj_komentarz);
        }

        // The mention is added after any text already present. For example, empty text and the
        // name "name" give "@name ".
        if(user_tagged != null && !user_tagged.isEmpty()) {
            nowyWpisText.setText(String.format("%s@%s ", nowyWpisText.getText(), user_tagged));
        }

        dodajWpis = view.findViewById(R.id.dodajWpis);
        dodajWpis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDodajWpis(view, nowyWpisText);
            }
        });


        // Reply screens keep an existing adapter across view recreation. The feed branch below
        // always builds a new one. Only a quiz-comment thread hosted in MainActivity passes 1 as
        // the third constructor argument.
        if(reply) {
            replyContainer.setVisibility(View.VISIBLE);

            // A thread opened with a Comment already has its parent, so the spinner hides at once.
            // In single mode it stays until loadComment answers.
            if(!single) {
                spinner.setVisibility(View.GONE);

                if(user_tagged != null) {
                    // Focus and keyboard follow a non-null tag, which includes "" from
                    // onItemClick; null from "show more" opens the thread without the keyboard.
                    nowyWpisText.requestFocus();
                    Utils.showKeyboard(getContext());
                }
            }

            if(adapter == null){
                if((getActivity() instanceof MainActivity && isQuizComments)){
                    adapter = new WpisyRecyclerViewAdapter(getContext(), comments, 1, true, isQuizComments);
                } else {
                    adapter = new WpisyRecyclerViewAdapter(getContext(), comments, 0, true, isQuizComments);
                }
            }
        } else {
            // Outside reply mode only quiz comments make the composer visible. The feed drops
            // focus and hides the keyboard.
            if(isQuizComments) {
                replyContainer.setVisibility(View.VISIBLE);
                adapter = new WpisyRecyclerViewAdapter(getContext(), comments, 0, false, isQuizComments);
            } else{
                adapter = new WpisyRecyclerViewAdapter(getContext(), comments, 1, isQuizComments);
            }
            nowyWpisText.clearFocus();
            Utils.hideKeyboard(getContext());
        }

        adapter.setClickListener(this);
        // Called before setAdapter, because RecyclerView rejects a change of stable-id mode once
        // the adapter has observers. A reused adapter already has the flag set, so the guard skips
        // the call.
        if (!adapter.hasStableIds()) {
            adapter.setHasStableIds(true);
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(10);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        recyclerView.setAdapter(adapter);


        // Quiz comments load right away rather than waiting for setUserVisibleHint. reload = false
        // keeps that hint from loading them a second time. A reply screen loads no feed.
        if(isQuizComments && !reply && comments.isEmpty()) {
            loadComments();
            reload = false;
        }
        if(single && comments.isEmpty()) {
            loadComment();
        }

        // The callback's page parameter hides the field but is not used; loadComments reads the
        // field instead.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                if(reply) {
                    adapter.loadMoreChildren();
                } else if(wpisy_id != 1405083 && !comments.isEmpty()) {
                    loadComments();
                }
            }
        };

        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // In a thread the parent's content and its replies are refreshed
                        // separately. The list itself is not cleared.
                        if(reply) {
                            refreshParent(0);
                            adapter.refreshChildren();
                        } else {
                            // Feed order: clear the list, rewind page and alldone, start page 1,
                            // then notify so the list empties at once. The rows come back later
                            // through the callback.
                            comments.clear();
                            page = 1;
                            alldone = false;
                            loadComments();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        );

        return view;
    }

    /**
     * Zero whenever no image is attached.
     */
    int wpisImageHeight;
    /**
     * Request code shared by the permission callback and the legacy image result path in
     * onActivityResult.
     */
    private static final int REQUEST_MODE_IMAGE_UPLOAD = 431;
    FrameLayout imageFrame;
    ImageButton imageRemoveBtn;
    ImageView wpisImage;
    ProgressBar uploadingProgress;
    File compressedImage;
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    private void pickFromGallery(int requestCode) {
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();

        // The system photo picker is used, which needs no storage permission. requestCode does
        // not affect the launch.
        pickMedia.launch(request);
    }

    /**
     * Only the image request code is handled here. A granted first result reopens the picker, and
     * other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestMode, String[] permissions, int[] grantResults) {
        //check the permission for request code
        switch (requestMode) {
            case REQUEST_MODE_IMAGE_UPLOAD:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery(requestMode);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestMode, permissions, grantResults);
                break;
        }
    }

    /**
     * Used by pager hosts. The first visible call with a real post id, neither 0 nor 1405083,
     * loads the feed and clears reload.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        this.isVisibleToUser = isVisibleToUser;

        if (isVisibleToUser) {
            if(wpisy_id != 1405083 && reload && wpisy_id != 0) {
                loadComments();
                reload = false;
            }
        }
    }

    /**
     * Acts only when the author's wpisy id differs from the current one, and only then is the
     * author stored. An author id of 0 falls back to 1405083. The running feed request is
     * cancelled first, because otherwise loadComments would see a live future and do nothing.
     */
    public void authorLoaded(User author) {
        if(wpisy_id != author.getMeta().getWpisyId()) {
            int newWpisyId = author.getMeta().getWpisyId();
            this.author = author;
            this.wpisy_id = 1405083;
            if(newWpisyId != 0) {
                this.wpisy_id = newWpisyId;
            }
            if(isVisibleToUser) {
                if(loadingComments != null) {
                    loadingComments.cancel();
                }

                loadComments();

            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Requests the current page with the stored bearer token when there is one, otherwise
     * anonymously. For example, with post 77 on page 2 the URL ends in "77&page=2" followed by
     * Comment.fields.
     */
    private void loadComments() {
        if(loadingComments == null || loadingComments.isDone() || loadingComments.isCancelled()) {
            if(!alldone && (!url.contains("nopaging") || page <= 1) && getContext() != null) {
                spinner.setVisibility(View.VISIBLE);

                SharedPreferences sharedPref =
                        getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                String auth_token = sharedPref.getString("auth_token", null);

                if(auth_token != null) {
                    loadingComments = Ion.with(getContext())
                            .load(url + wpisy_id + "&page=" + page + Comment.fields)
                            .setHeader("Authorization","Bearer " + auth_token)
                            .as(new TypeToken<List<Comment>>(){})
                            .withResponse();
                } else {
                    loadingComments = Ion.with(getContext())
                            .load(url + wpisy_id + "&page=" + page + Comment.fields)
                            .as(new TypeToken<List<Comment>>(){})
                            .withResponse();
                }

                loadingComments.setCallback(new FutureCallback<com.koushikdutta.ion.Response<List<Comment>>>() {
                    @Override
                    public void onCompleted(Exception error, com.koushikdutta.ion.Response<List<Comment>> response) {
                        // On status 200 an empty page marks the end; otherwise the page is
                        // appended and the counter advanced. On an error or any other status only
                        // the indicators stop, so page and alldone are unchanged and the next
                        // trigger retries the same page.
                        if(error == null && response.getHeaders().code() == 200) {
                            spinner.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);

                            if(response.getResult().isEmpty()) {
                                alldone = true;
                            } else {
                                page++;
                                comments.addAll(response.getResult());
                                adapter.notifyDataSetChanged(); //better to use notifyItemInserted
                            }
                        } else {
                            spinner.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the thread parent by comment_id_to_load for single mode. It uses the same guards as
     * loadComments, but through the future it shares with refreshParent.
     */
    private void loadComment(){
        if(loadingComment == null || loadingComment.isDone() || loadingComment.isCancelled()) {
            if(!alldone && (!url.contains("nopaging") || page <= 1) && getContext() != null) {
                spinner.setVisibility(View.VISIBLE);

                SharedPreferences sharedPref =
                        getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                String auth_token = sharedPref.getString("auth_token", null);

                if(auth_token != null) {
                    loadingComment = Ion.with(getContext())
                            .load("https://portal.example/wp-json/wp/v2/comments/" + comment_id_to_load + "?x" + Comment.fields)
                            .setHeader("Authorization","Bearer " + auth_token)
                            .as(new TypeToken<Comment>(){})
                            .withResponse();
                } else {
                    loadingComment = Ion.with(getContext())
                            .load("https://portal.example/wp-json/wp/v2/comments/" + comment_id_to_load + "?x" + Comment.fields)
                            .as(new TypeToken<Comment>(){})
                            .withResponse();
                }

                loadingComment.setCallback(new FutureCallback<com.koushikdutta.ion.Response<Comment>>() {
                    @Override
                    public void onCompleted(Exception error, com.koushikdutta.ion.Response<Comment> response) {
                        // Without its parent the thread cannot be shown, so a transport error
                        // shows the message, when there is one, and closes this screen.
                        if(error != null) {
                            if(getActivity() != null && error.getMessage() != null) {
                                try {
                                    Toast.makeText(MyApp.getAppContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                } catch (Exception ignored) {
                                }
                            }
                            if(mFragmentNavigation != null) {
                                mFragmentNavigation.popFragment();
                            }
                        } else {
                            spinner.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            // Every status except 404 and 401 goes on to the result check. For
                            // example, 200 or 500 reach it, while 404 closes the screen with the
                            // "deleted" toast.
                            if(response.getHeaders().code() == 200 || !(response.getHeaders().code() == 404 || response.getHeaders().code() == 401)) {
                                // A result with an id becomes comments[0]. Its post id becomes
                                // wpisy_id, which onDodajWpis sends as post. A result without an
                                // id is treated as a deleted entry.
                                if (response.getResult() != null && response.getResult().getId() != null){
                                    page++;
                                    comments.add(response.getResult());
                                    wpisy_id = response.getResult().getPost();
                                    adapter.notifyDataSetChanged(); //better to use notifyItemInserted
                                } else {
                                    if(getActivity() != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), "Wpis został usunięty", Toast.LENGTH_LONG).show();
                                    }
                                    mFragmentNavigation.popFragment();
                                }
                            } else {
                                if(getActivity() != null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Wpis został usunięty", Toast.LENGTH_SHORT).show();
                                }
                                mFragmentNavigation.popFragment();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Re-fetches the comment at position (callers pass 0, the parent). The size check comes before
     * get, so an empty list never indexes. Blog-typed items are skipped.
     */
    private void refreshParent(final int position) {
        if(loadingComment == null || loadingComment.isDone() || loadingComment.isCancelled()) {
            if(!alldone && (!url.contains("nopaging") || page <= 1) && getContext() != null && !(comments.size() > 0 && comments.get(position).getType().equals("blog"))
            && comments.size()!= 0) {
                spinner.setVisibility(View.VISIBLE);

                SharedPreferences sharedPref =
                        getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                String auth_token = sharedPref.getString("auth_token", null);

                if(auth_token != null) {
                    loadingComment = Ion.with(getContext())
                            .load("https://portal.example/wp-json/wp/v2/comments/" + comments.get(position).getId() + "?x" + Comment.fields)
                            .setHeader("Authorization","Bearer " + auth_token)
                            .as(new TypeToken<Comment>(){})
                            .withResponse();
                } else {
                    loadingComment = Ion.with(getContext())
                            .load("https://portal.example/wp-json/wp/v2/comments/" + comments.get(position).getId() + "?x" + Comment.fields)
                            .as(new TypeToken<Comment>(){})
                            .withResponse();
                }

                loadingComment.setCallback(new FutureCallback<com.koushikdutta.ion.Response<Comment>>() {
                    @Override
                    public void onCompleted(Exception error, com.koushikdutta.ion.Response<Comment> response) {
                        if(error != null) {
                            Toast.makeText(MyApp.getAppContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                            mFragmentNavigation.popFragment();
                        } else {
                            spinner.setVisibility(View.GONE);
                            mSwipeRefreshLayout.setRefreshing(false);
                            if(response.getHeaders().code() == 200 || !(response.getHeaders().code() == 404 || response.getHeaders().code() == 401)) {
                                if (response.getResult().getId() == null) {
                                    Toast.makeText(MyApp.getAppContext(), "Wpis został usunięty", Toast.LENGTH_LONG).show();
                                    mFragmentNavigation.popFragment();
                                } else {
                                    // Only the content is copied into the existing object. Its
                                    // other fields stay as they are, including replies added
                                    // locally after posting.
                                    comments.get(position).setContent(response.getResult().getContent());
                                    adapter.notifyItemChanged(position); //better to use notifyItemInserted
                                }
                            } else {
                                Toast.makeText(MyApp.getAppContext(), "Wpis został usunięty", Toast.LENGTH_SHORT).show();
                                mFragmentNavigation.popFragment();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The "show more" button opens the thread with a null tag, so the keyboard stays closed.
        // Any other tap passes "", which focuses the composer.
        if(view.getId() == R.id.showMore) {
            WpisyFragment fragment = WpisyFragment.newInstance(comments.get(position), null, isQuizComments);
            mFragmentNavigation.pushFragment(fragment);
        } else {
            WpisyFragment fragment = WpisyFragment.newInstance(comments.get(position), "", isQuizComments);
            mFragmentNavigation.pushFragment(fragment);
        }
    }

    @Override
    public void onReplyClick(View view, int position, String user_tagged) {
        // In a feed this opens the thread with the mention. Inside a thread it appends the mention
        // to the composer instead of opening another nested screen.
        if(!reply) {
            WpisyFragment fragment = WpisyFragment.newInstance(comments.get(position), user_tagged, isQuizComments);
            mFragmentNavigation.pushFragment(fragment);
        } else {
            nowyWpisText.setText(String.format("%s@%s ", nowyWpisText.getText(), user_tagged));
            nowyWpisText.setSelection(nowyWpisText.length());
            nowyWpisText.requestFocus();
            Utils.showKeyboard(getContext());
        }
    }

    @Override
    public void onDodajWpis(final View view, final EditText nowyWpisText) {
        // One post at a time. Nothing is sent while a post is running, when the context is gone,
        // or when there is neither text nor image. Without a token the login dialog opens instead.
        if(addingComment == null || addingComment.isDone() || addingComment.isCancelled()) {
            if(getContext() == null) {
                return;
            }

            final SharedPreferences sharedPref =
                    getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

            final String auth_token = sharedPref.getString("auth_token", null);
            if(nowyWpisText.getText().toString().isEmpty() && compressedImage == null) {
                return;
            }

            if(auth_token != null) {
                Map<String, List<String>> postData = new HashMap<>();
                String postComment = nowyWpisText.getText().toString();
                // An image-only post sends "</br>" as its content. For example, "" with an image
                // sends "</br>", while "hi" with an image sends "hi".
                postData.put("content", Collections.singletonList(postComment.length() < 1 && compressedImage != null ? "</br>" : postComment));
                postData.put("post", Collections.singletonList(String.valueOf(wpisy_id)));
                if (author != null) {
                    postData.put("page_author_id", Collections.singletonList(String.valueOf(author.getId())));
                }
                // The parent is sent only in reply mode with a known id. A blog-typed first item
                // removes it again, so a reply under a blog entry is posted at top level.
                if(reply && comment_id != 0) {
                    postData.put("parent", Collections.singletonList(String.valueOf(comment_id)));
                }

                if(!comments.isEmpty() && comments.get(0).getType().equals("blog")) {
                    postData.remove("parent");
                }

                List<Part> fileToUpload = new ArrayList<>();

                if(compressedImage != null) {
                    fileToUpload.add(new FilePart("filedata", compressedImage));
                    postData.put("image-height", Collections.singletonList(String.valueOf(wpisImageHeight)));
                }

                // Tutorial step: when the stored "intro" counter is 4, it moves to 5, a
                // NotifyEvent is posted and a snackbar is shown. The snackbar's action reopens
                // MainActivity on tab 3 and clears the activities above it. All of this happens
                // before the request, whatever its result.
                if(sharedPref.getInt("intro", 0) == 4) {
                    sharedPref.edit().putInt("intro", 5).apply();
                    EventBus.getDefault().post(new NotifyEvent("osiagniecia"));
                    TSnackbar snackbar = TSnackbar.make(getActivity().findViewById(R.id.content_frame), "Dobrze! Zobacz ostatni krok", TSnackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Pokaż", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("showTab", 3);
                            startActivity(intent);
                        }
                    });
                    snackbar.setMaxWidth(3000);
                    snackbar.show();
                }

                // The tapped button is hidden and the progress bar in the same parent is shown.
                // The callback reverses both after every outcome.
                view.setVisibility(View.GONE);
                ((View) view.getParent()).findViewById(R.id.addingProgress).setVisibility(View.VISIBLE);

                // Multipart POST: the text fields go as parameters and the image as the "filedata"
                // part. The part list is empty when no image is attached.
                addingComment = Ion.with(getContext())
                        .load("POST", "https://portal.example/wp-json/wp/v2/comments")
                        .setHeader("Authorization","Bearer " + auth_token)
                        .setMultipartParameters(postData)
                        .addMultipartParts(fileToUpload)
                        .as(new TypeToken<Comment>(){})
                        .withResponse();

                addingComment.setCallback(new FutureCallback<com.koushikdutta.ion.Response<Comment>>() {
                    @Override
                    public void onCompleted(Exception error, com.koushikdutta.ion.Response<Comment> response) {
                        if(error != null) {
                            Toast.makeText(MyApp.getAppContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            // Status 201 is the only success code checked. In reply mode
                            // comments[0] is taken as the parent and must exist: the new comment
                            // joins its children, or gets parent -1 under a blog entry, and is
                            // appended to the list in both cases. The feed inserts the new comment
                            // at the top.
                            if(response.getHeaders().code() == 201) {
                                if(reply) {
                                    if(comments.get(0).getChildren() == null) {
                                        comments.get(0).setChildren(new ArrayList<>());
                                    }
                                    if(comments.get(0).getType().equals("blog")) {
                                        response.getResult().setParent(-1);
                                    }else {
                                        comments.get(0).getChildren().add(response.getResult());
                                    }
                                    comments.add(response.getResult());
                                } else {
                                    comments.add(0, response.getResult());
                                }
                                adapter.notifyDataSetChanged();
                                // On success the composer is reset: image file, height, preview
                                // and text are cleared and the keyboard is hidden.
                                compressedImage = null;
                                wpisImageHeight = 0;
                                imageFrame.setVisibility(View.GONE);
                                wpisImage.setImageDrawable(null);
                                nowyWpisText.setText("");
                                nowyWpisText.clearFocus();
                                Utils.hideKeyboard(getContext());

                                // The first post made while the id is still 1405083 adopts the
                                // post id the server returned, so later loads and posts use that
                                // id.
                                if(wpisy_id == 1405083) {
                                    wpisy_id = response.getResult().getPost();
                                }

                                if(getActivity() != null && getActivity() instanceof CommentActivity) {
                                    ((CommentActivity) getActivity()).onCommentAdded();
                                }
                            } else if(response.getHeaders().code() == 403) {
                                // The 403 codes are told apart: a deleted post, a trashed quiz,
                                // and jwt_auth token errors. A token error clears the stored user
                                // and token and opens the login dialog. Any other 403 shows the
                                // server's message.
                                if(response.getResult().getCode() != null && response.getResult().getCode().equals("rest_comment_invalid_post_id")) {
                                    Toast.makeText(MyApp.getAppContext(), "Nie można dodać komentarza. Wpis został usunięty.", Toast.LENGTH_LONG).show();
                                } else if(response.getResult().getCode() != null && response.getResult().getCode().equals("rest_comment_trash_post")) {
                                    Toast.makeText(MyApp.getAppContext(), "Nie można dodać komentarza. Quiz został usunięty.", Toast.LENGTH_LONG).show();
                                }else if(response.getResult().getCode() != null && response.getResult().getCode().contains("jwt_auth")){
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("userData", null).apply();
                                    editor.putString("auth_token", null).apply();

                                    ChoiceFragment dialogFragment = ChoiceFragment.newInstance();
                                    dialogFragment.show(getChildFragmentManager(), "dialog");
                                } else {
                                    Toast.makeText(MyApp.getAppContext(), response.getResult().getMessage(), Toast.LENGTH_LONG).show();
                                }
                            } else if(response.getHeaders().code() == 500) {
                                Toast.makeText(MyApp.getAppContext(), "Nie można dodać komentarza. Wpis został usunięty.", Toast.LENGTH_SHORT).show();
                            } else {
                                if(response.getResult().getMessage() != null) {
                                    Toast.makeText(MyApp.getAppContext(), response.getResult().getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        ((View) view.getParent()).findViewById(R.id.addingProgress).setVisibility(View.GONE);
                        view.setVisibility(View.VISIBLE);


                    }
                });
            } else {
                ChoiceFragment dialogFragment = ChoiceFragment.newInstance();
                dialogFragment.show(getChildFragmentManager(), "dialog");
            }
        }
    }

    @Override
    public void onAuthorClick(View view, int userid, String username) {
        // Inside CommentActivity a profile opens in a separate FragNavActivity, and only for
        // non-zero ids. Elsewhere it is pushed onto the current stack.
        if(getActivity() instanceof CommentActivity) {
            if(userid != 0) {
                Intent intent = new Intent(getContext(), FragNavActivity.class);
                intent.putExtra("user_id", userid);
                intent.putExtra("username", username);
                intent.putExtra("type", "author");
                startActivity(intent);
            }
        } else {
            mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(userid, username));
        }

    }

    @Override
    public void onPostClick(View view, int id) {
        // Opens the post with the given id in its own activity.
        Intent intent = new Intent(getContext(), PostActivity.class);
        intent.putExtra("postid", id);
        startActivity(intent);
    }

    @Override
    public void onSubpageClick(View view, String slug) {
        // Maps each slug to a screen, and an unknown slug does nothing. The category screens share
        // one field list and differ only in their category and tag filters.
        switch (slug) {
            case "ulubione":
                // Opens the stored user's own profile, passing 4 as the third argument, and only
                // when that user has a name.
                if(getContext() != null) {
                    SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                    Gson gson = new Gson();

                    String json = sharedPref.getString("userData", null);
                    if(json != null) {
                        User user = gson.fromJson(json, User.class);
                        if (user.getName() != null) {
                            mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(user.getId(), user.getName(), 4));
                        }
                    }
                }
                break;
            case "ranking":
                mFragmentNavigation.pushFragment(RankingTabsFragment.newInstance());
                break;
            case "ustawienia":
                mFragmentNavigation.pushFragment(SettingFragment.newInstance());
                break;
            case "co-wolisz":
                mFragmentNavigation.pushFragment(PollFragment.newInstance());
                break;
            case "quiz":
                mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance("http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46,29702,48,32429,32430,42285,117816,146186", "Quizy osobowości"));
                break;
            case "test":
                mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance("http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46,29702&" +
                        "categories=42285", "Testy"));
                break;
            case "zgadywanka":
                mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance("http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46,29702&" +
                        "categories=32430", "Zgadywanki"));
                break;
            case "przetrwanie":
                mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance("http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46&" +
                        "categories=117816", "Przetrwania"));
                break;
            case "youtube":
                mFragmentNavigation.pushFragment(CategoryTabsFragment.newInstance("http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46,29702,32429&" +
                        "tags=187",
                        "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46,29702&" +
                        "categories=32429&" +
                        "tags=187", "YouTube"));
                break;
            case "test-na-czas":
                mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance("http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46&" +
                        "categories=146186", "Testy na czas"));
                break;
            case "glosowanie":
                mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance("http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46,29702&" +
                        "categories=48", "Głosowania"));
                break;
            case "blog":
                mFragmentNavigation.pushFragment(BlogFragment.newInstance());
                break;
            case "facequiz":
                mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance("http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                        "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&" +
                        "categories_exclude=3,28,31,46,29702&" +
                        "categories=5959", "Facequizy"));
                break;
            case "popularne":
                mFragmentNavigation.pushFragment(PopularTabsFragment.newInstance());
                break;
            case "powiadomienia":
                mFragmentNavigation.pushFragment(NotificationTabsFragment.newInstance());
                break;
            case "pomoc":
                mFragmentNavigation.pushFragment(MoreFragment.newInstance("Pomoc"));
                break;
            case "poczekalnia":
                mFragmentNavigation.pushFragment(PoczekalniaFragment.newInstance());
                break;
        }
    }

    @Override
    public void onFinishedLoading() {
        // Called when the adapter finishes its own loading. The null check covers calls that come
        // before onCreateView has set the layout.
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void openFullEdit() {
        // Needs the author that authorLoaded stores; without it nothing opens. The result comes
        // back with request code 54.
        if(author == null) {
            return;
        }
        Intent intent = new Intent(getContext(), NowyWpisActivity.class);
        intent.putExtra("wpisy_id", wpisy_id);
        intent.putExtra("author_id", author.getId());
        intent.putExtra("author_avatar", author.getAvatarUrls().get114());
        intent.putExtra("author_name", author.getName());
        startActivityForResult(intent, 54);
    }

    @Override
    public void openFullEdit(Comment comment) {
        Intent intent = new Intent(getContext(), NowyWpisActivity.class);
        intent.putExtra("comment_id", comment.getId());
        intent.putExtra("comment_content", comment.getContent().getRendered());
        // The editor gets is_comment for any comment that has a parent, and for every quiz
        // comment. Top-level feed entries are edited without it.
        if(comment.getParent() != 0 || isQuizComments) {
            intent.putExtra("is_comment", true);
        }
        startActivityForResult(intent, 54);
    }

    @Override
    public void openLogin() {
        ChoiceFragment dialogFragment = ChoiceFragment.newInstance();
        dialogFragment.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onParentDeleted() {
        spinner.setVisibility(View.GONE);

        // If the screen below is a feed or a profile, it is refreshed so the deleted parent
        // disappears there too. The size check comes before the size-2 lookup, and then this
        // screen is closed.
        if(mFragmentNavigation.getCurrentStack().size() >= 2 && mFragmentNavigation.getCurrentStack().get(mFragmentNavigation.getCurrentStack().size() - 2) instanceof WpisyFragment) {
            ((WpisyFragment) mFragmentNavigation.getCurrentStack().get(mFragmentNavigation.getCurrentStack().size() - 2)).refreshContent();
        }

        if(mFragmentNavigation.getCurrentStack().size() >= 2 && mFragmentNavigation.getCurrentStack().get(mFragmentNavigation.getCurrentStack().size() - 2) instanceof UserTabsFragment) {
            ((UserTabsFragment) mFragmentNavigation.getCurrentStack().get(mFragmentNavigation.getCurrentStack().size() - 2)).refreshWpisy();
        }

        mFragmentNavigation.popFragment();

    }

    @Override
    public void hideReplyContainer() {
        // Hides the composer and shows the spinner.
        spinner.setVisibility(View.VISIBLE);
        replyContainer.setVisibility(View.GONE);
    }

    /**
     * Same reset as pull-to-refresh; in reply mode the parent and its replies are reloaded.
     */
    public void refreshContent() {
        // Called by a thread above this fragment when its parent was deleted.
        if(reply) {
            refreshParent(0);
            adapter.refreshChildren();
            return;
        }
        comments.clear();
        page = 1;
        alldone = false;
        loadComments();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled editors change nothing.
        if(resultCode == Activity.RESULT_OK) {
            // Code 54 comes from the full editor. A thread refreshes its replies and parent. A
            // feed takes new_wpisy_id only when it is a real id (neither 0 nor 1405083) and then
            // reloads from page 1.
            if(requestCode == 54) {
                if(reply) {
                    adapter.refreshChildren();
                    refreshParent(0);
                } else {

                    int new_wpisy_id = data.getIntExtra("new_wpisy_id", 0);
                    if(new_wpisy_id != 0 && new_wpisy_id != 1405083) {
                        wpisy_id = new_wpisy_id;
                    }

                    comments.clear();
                    page = 1;
                    alldone = false;
                    loadComments();
                    adapter.notifyDataSetChanged();
                }
            }
            // Legacy image result. It does the same resize and height calculation as the picker
            // callback, and a missing URI gives the failure toast.
            if(requestCode == REQUEST_MODE_IMAGE_UPLOAD) {
                Uri wpisImageUri = data.getData();

                if(wpisImageUri != null) {
                    try {
                        compressedImage  = ImageResizer.createResizedImage(getContext(), wpisImageUri, 1060,5000, Bitmap.CompressFormat.JPEG, 90, 0, null);
                        wpisImage.setImageURI(Uri.fromFile(compressedImage));
                        imageFrame.setVisibility(View.VISIBLE);

                        int h = FileUtil.getHeight(compressedImage);
                        int w = FileUtil.getWidth(compressedImage);

                        if(w > 400) {
                            wpisImageHeight = (int) Math.round((400d/w)*h);
                        } else {
                            wpisImageHeight = h;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(MyApp.getAppContext(), "Nie udało się pobrać obrazu", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MyApp.getAppContext(), "Nie udało się pobrać obrazu", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * onCreateView reads this flag when it builds the composer and adapter, so it must be set
     * before that for the layout to follow. Later calls still change the live checks in scrolling,
     * refreshing, posting and result handling.
     */
    public void setReply() {
        reply = true;
    }

    public boolean isReply() {
        return reply;
    }
}
