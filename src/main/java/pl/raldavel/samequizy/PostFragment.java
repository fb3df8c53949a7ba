/*
 * Shows one quiz post inside a fragment and runs the quiz, its sharing and its screen recording.
 * The Post2 comes either from a blocking server fetch (single-post mode) or from the shared
 * Singleton cache by listing url and index; onCreateView then builds one of two screens. Posts in
 * category 5959 or 32430 are rendered as generated HTML in WebViews with JavaScript bridges, and
 * all other posts are rendered natively by QuestionsRecycleViewAdapter, which reports taps back
 * through onItemClick and the other listener methods. Answer handling branches on the quiz type
 * string and ends in checkResult, which records a solved quiz in analytics, the local database and
 * the server. Recording follows a fixed order: startRecording steps through storage, camera and
 * microphone permissions, re-entered from onRequestPermissionsResult, then asks for screen-capture
 * consent, whose answer onActivityResult passes to HBRecorder.
 */
package pl.raldavel.samequizy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.androidadvance.topsnackbar.TSnackbar;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hbisoft.hbrecorder.HBRecorder;
import com.hbisoft.hbrecorder.HBRecorderCodecInfo;
import com.hbisoft.hbrecorder.HBRecorderListener;
import com.ironsource.mediationsdk.IronSource;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.raldavel.samequizy.library.ui.StickyScrollView;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;

/**
 * One instance serves one post. The question, tag and small-post adapters get this fragment as
 * their click listener, and HBRecorder reports to it through HBRecorderListener, so answer taps,
 * navigation, tips and recorder events all come back here as callbacks.
 */
public class PostFragment extends Fragment implements QuestionsRecycleViewAdapter.ItemClickListener, TagsListRecyclerViewAdapter.ItemClickListener, SmallPostsRecyclerViewAdapter.ItemClickListener, HBRecorderListener {
    RecyclerView recyclerView;
    QuestionsRecycleViewAdapter questionsAdapter;
    /**
     * resolver, contentValues and mUri are filled by setOutputPath on Android Q and above. mUri is
     * the MediaStore row the video is written to, and HBRecorderOnComplete later attaches it to
     * the share intent. Below Q nothing sets it, so it stays null.
     */
    ContentResolver resolver;
    ContentValues contentValues;
    Uri mUri;

    /**
     * Argument key for the listing url that newInstance stores. onCreate reads it into url, and
     * onCreateView uses that as the Singleton key in the non-single path.
     */
    private static final String ARG_URL = "url";


    private String url;
    private static final String ARG_TABTITLE = "tabtitle";
    /**
     * ARG_PARAM1 holds an int that means different things per factory. newInstance stores an index
     * into the cached listing, while newSinglePost stores a server post id. Both end up in postid,
     * and issingle tells onCreateView which meaning applies.
     */
    private static final String ARG_PARAM1 = "post";
    private int postid;
    private CallbackManager callbackManager;
    private String tabTitle;

    /**
     * Loaded in onCreateView and null before that. If loading fails it stays null or has no id,
     * and onCreateView then returns a null view. Most callbacks below dereference it without
     * checking, so they rely on the view having been built.
     */
    private Post2 post;
    /**
     * Captured in onCreate so that Glide loads and the popup WebView in MyCustomChromeClient have
     * a context available.
     */
    private FragmentActivity activity;
    private WebView webView;
    /**
     * Popup WebView created by onCreateWindow when page script opens a new window.
     * shouldOverrideUrlLoading tears it down again before it sends a link outside the app.
     */
    private WebView mWebviewPop;
    private ProgressBar spinner;
    private ViewGroup mContainer;
    private View rootView;
    Singleton singleton;
    private ListView partsList;
    private ArrayAdapter<String> partsAdapter;
    private Menu menu;
    /**
     * Pending banner request. show_banner ignores new calls while this future is neither done nor
     * cancelled, so at most one request is in flight.
     */
    private Future<String> loading;
    /**
     * Pending web-ad request, guarded in show_webAd the same way as loading.
     */
    private Future<JsonObject> loadingWebAd;

    /**
     * Created only in setView2 for "timetest" quizzes, so it stays null for other types and for
     * the web layout. onPause and onResume null-check it, but the timetest paths call it directly.
     */
    private CountDownTimer mCountDownTimer;
    private ProgressBar timer;
    private ConstraintLayout timerWrapper;
    /**
     * True when the fragment was made by newSinglePost. It selects the network fetch in
     * onCreateView, hides the next/previous image in setView, and is passed on to the question
     * adapter.
     */
    private boolean issingle;
    /**
     * Created in onCreate with this fragment as listener, so every HBRecorderOnStart,
     * HBRecorderOnComplete and HBRecorderOnError call arrives here. Many answer paths use
     * isBusyRecording to switch to a one-question-at-a-time flow.
     */
    HBRecorder hbRecorder;


    /**
     * Builds a fragment for a post that already sits in a cached listing. param1 is the index into
     * Singleton.get(param2).posts, and title is handed to QuestionsRecycleViewAdapter as the tab
     * title.
     */
    public static PostFragment newInstance(int param1, String param2, String title) {
        PostFragment fragment = new PostFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putString(ARG_URL, param2);
        args.putString(ARG_TABTITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment for a post known only by its server id. No url is stored, so onCreateView
     * fetches the post synchronously instead of reading the cache.
     */
    public static PostFragment newSinglePost(int postid) {
        PostFragment fragment = new PostFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, postid);
        args.putBoolean("issingle", true);

        fragment.setArguments(args);
        return fragment;
    }


    public PostFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments, postid stays 0, url and tabTitle stay null and issingle stays false,
        // so onCreateView would look up index 0 under a null key.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            postid = getArguments().getInt(ARG_PARAM1);
            url = getArguments().getString(ARG_URL);
            issingle = getArguments().getBoolean("issingle", false);
            tabTitle = getArguments().getString(ARG_TABTITLE);
        }

        activity = this.getActivity();

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called. They control
        // the parts, report, stop-record and switch-camera items.
        setHasOptionsMenu(true);

        // Must exist before any Facebook share or login result comes in, because onActivityResult
        // forwards every result to it and MyCustomWebViewClient registers the login callback on
        // it.
        callbackManager = CallbackManager.Factory.create();

        // Paired with unregister in onDestroy. While registered, onMessageEvent receives AppEvent
        // posts such as the login event.
        EventBus.getDefault().register(this);

        //init HBRecorder
        hbRecorder = new HBRecorder(requireContext(), this);

        // Switches HBRecorder to custom settings, so that the encoder, frame rate and bitrate set
        // below are used.
        hbRecorder.enableCustomSettings();
        hbRecorder.setNotificationSmallIconVector(R.drawable.ic_ikona);
        hbRecorder.setNotificationTitle("Nagrywanie w toku");
        hbRecorder.setNotificationDescription("Przesuń w dół, aby zakończyć nagrywanie");
        hbRecorder.setNotificationButtonText("Zakończ nagrywanie");

        // H264 video at 30 frames per second and 2,000,000 bits per second, which is 2 Mbit/s.
        // HBRecorderOnError checks support for the matching "video/avc" type at 30 fps when
        // something fails.
        hbRecorder.setVideoEncoder("H264");
        hbRecorder.setVideoFrameRate(30);
        hbRecorder.setVideoBitrate(2000000);

    }

    /**
     * Camera and recording
     */
    private boolean fragmentVisible = false;

    /**
     * Starts the CameraX preview. The provider future completes asynchronously, and the listener
     * runs on the main executor, where it binds the front lens. If fetching the provider fails,
     * the exception is dropped and nothing is bound, so the preview area stays visible but empty.
     * It does not read cameraSelector; it binds the front lens on each call.
     */
    public void runCamera() {
        // Returns early when the fragment is detached, before previewView or the provider are
        // touched.
        if (getContext() == null) return;
        previewView.setVisibility(View.VISIBLE);
        cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());

        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider, CameraSelector.DEFAULT_FRONT_CAMERA);
            } catch (ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(requireContext()));

    }

    /**
     * Reverses runCamera. Every step checks its own null, so it can be called repeatedly and from
     * any recording outcome. Unbinding happens only when cameraX shows a camera was bound, and the
     * switch-camera item is hidden again.
     */
    public void stopCamera() {
        if (previewView != null) {
            previewView.setVisibility(View.GONE);
        }

        if (cameraX != null && cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraX = null;
        }

        if (menu != null) {
            menu.findItem(R.id.switchCamera).setVisible(false);
        }

    }

    /**
     * Set by bindPreview and cleared on unbind. stopCamera and switchCamera use it as the "camera
     * is bound" flag.
     */
    private Camera cameraX;


    /**
     * Probes which lenses exist before binding. An unavailable-info exception counts as "no such
     * lens". The switch-camera item is shown only when both lenses exist. The requested selector
     * must be present; otherwise stopCamera undoes the preview and nothing is bound.
     */
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider, CameraSelector _cameraSelector) {
        Preview preview = new Preview.Builder()
                .build();


        boolean hasBacCamera = false;
        boolean hasFrontCamera = false;

        try {
            hasFrontCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
        } catch (CameraInfoUnavailableException e) {

        }

        try {
            hasBacCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (CameraInfoUnavailableException e) {

        }

        if (hasBacCamera && hasFrontCamera) {
            if (menu != null)
                menu.findItem(R.id.switchCamera).setVisible(true);
        }

        // Example: on a device with only a back lens, a request for DEFAULT_FRONT_CAMERA matches
        // the third clause, so the preview is hidden instead of failing in bindToLifecycle.
        if ((!hasBacCamera && !hasFrontCamera)
                || (!hasBacCamera && _cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA)
                || (!hasFrontCamera && _cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA)) {
            stopCamera();
            return;
        }

        // The surface provider must be attached before binding, or the bound Preview has nowhere
        // to draw.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());


        // Bound to the activity's lifecycle, so CameraX also releases the camera when the activity
        // stops, without a call to stopCamera.
        cameraX = cameraProvider.bindToLifecycle(requireActivity(), _cameraSelector, preview);


    }

    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;


    /**
     * Flips the remembered lens and rebinds only when a camera is bound now. cameraSelector starts
     * null, and runCamera binds the front lens without setting it, so the first call takes the
     * else branch, chooses the back lens and actually switches from front to back.
     */
    public void switchCamera() {

        if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA)
            cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
        else cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        if (cameraX != null && cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraX = null;
            bindPreview(cameraProvider, cameraSelector);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 37 is the comments screen started by onShowComments. It reports how many
        // comments were added in "added_comments", and a positive count is added to the local
        // total shown in the activity bar.
        if (requestCode == 37 && resultCode == RESULT_OK) {
            int cnt = data.getIntExtra("added_comments", 0);
            if (cnt > 0 && post != null) {
                post.setCommentsCount(post.getCommentsCount() + cnt);
                if (getActivity() instanceof PostActivity) {
                    ((PostActivity) getActivity()).setBarCounts(post.getLikes(), post.getCommentsCount());
                }

                // Adding comments counts as interest in the post, so its tags are stored in the
                // local tags table. Room inserts run on AsyncTask's background executor, and the
                // post and activity are checked again there because they can change before the
                // task runs.
                if (post.getTags().size() > 0 && getActivity() != null) {
                    AsyncTask.execute(() -> {
                        if (post != null && post.getTags().size() > 0 && getActivity() != null)
                            for (int tag : post.getTags()) {
                                ((MyApp) getActivity().getApplication()).getDb().tagsDao().insert(new TagsEntry(tag));
                            }
                    });
                }
            }
        }

        // Every result is forwarded to the Facebook callback manager, so share and login dialogs
        // started from this fragment or its WebView finish their flow.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Result of the screen-capture consent intent from startRecording. With RESULT_OK, the
        // output location has to be set before startScreenRecording, and the consent data must be
        // passed to it unchanged.
        if (requestCode == SCREEN_RECORD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                //Start screen recording
                setOutputPath();
                // Applies the sound flag as it is at this moment, after permission results and any
                // toggleSound taps.
                hbRecorder.isAudioEnabled(sound);
                hbRecorder.startScreenRecording(data, resultCode);

            } else {
                stopCamera();
                if (getActivity() instanceof PostActivity) {
                    ((PostActivity) getActivity()).setPagerEnabled(true);
                }

                if (questionsAdapter != null)
                    questionsAdapter.stoppedRecording();
            }
        }
    }

    /**
     * Chooses where HBRecorder writes the video. On Q and above, a MediaStore video row is
     * inserted under Movies/SQrecordings and its Uri is handed over, and the same generated name
     * goes into the row and into the recorder. Below Q, a plain directory path under the public
     * Movies folder is used, created first by createFolder.
     */
    private void setOutputPath() {
        String filename = generateFileName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver = requireActivity().getContentResolver();
            contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, "Movies/" + "SQrecordings");
            contentValues.put(MediaStore.Video.Media.TITLE, filename);
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

            // insert can return null if the provider refuses the row. mUri would then be null,
            // both for the recorder and for the share intent after recording.
            mUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            // FILE NAME SHOULD BE THE SAME
            hbRecorder.setFileName(filename);
            hbRecorder.setOutputUri(mUri);
        } else {
            createFolder();
            hbRecorder.setOutputPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + "SQrecordings");
        }
    }

    //Create the recordings folder, used below Android Q
    private void createFolder() {
        File f1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SQrecordings");
        // mkdirs creates missing parent folders as well. A failure is not reported; only success
        // is logged.
        if (!f1.exists()) {
            if (f1.mkdirs()) {
                Log.i("Folder ", "created");
            }
        }
    }

    //Generate a timestamp to be used as a file name
    private String generateFileName() {
        // Pattern yyyy-MM-dd-HH-mm-ss, so a recording started at 14:05:09 gets a name ending in
        // -14-05-09. The pattern has no spaces, and the replace only removes ones a locale might
        // insert.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate).replace(" ", "");
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it starts the asynchronous
     * system request and returns false, and the answer arrives later in onRequestPermissionsResult
     * under the given requestCode. Callers treat false as "wait for the callback".
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ActivityCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * General
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the screen in four steps: log a screen view, obtain the post, inflate the layout
        // for the post's category, then start the parts, rating and interstitial side tasks. A
        // null return means the post could not be obtained; the host PostActivity is finished in
        // that case.
        Tracker mTracker = ((MyApp) requireActivity().getApplication()).getTracker();
        if (mTracker != null) {
            mTracker.setScreenName("PostFragment");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // In single mode the post is fetched by id with a blocking get() on the calling thread.
        // With a saved auth token the request adds a bearer header and also asks for draft status,
        // so the author can open unpublished quizzes.
        if (issingle) {
            try {
                String token = getActivity().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("auth_token", null);
                if (token != null) {
                    post = Ion.with(getActivity())
                            .load("https://portal.example/wp-json/wp/v2/posts/" + postid
                                    + "?context=view&status=publish,draft&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count")
                            .setHeader("Authorization", "Bearer " + token)
                            .as(new TypeToken<Post2>() {
                            })
                            .get();
                } else {
                    post = Ion.with(getActivity())
                            .load("https://portal.example/wp-json/wp/v2/posts/" + postid
                                    + "?context=view&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count")
                            .as(new TypeToken<Post2>() {
                            })
                            .get();
                }

            } catch (Exception e) {
                // Any fetch or parse failure shows a toast, closes a PostActivity host and returns
                // no view, so nothing below runs with a missing post.
                Toast.makeText(getActivity().getApplicationContext(),
                        "Nie udało się załadować quizu.", Toast.LENGTH_SHORT
                ).show();

                if (getActivity() instanceof PostActivity) {
                    getActivity().finish();
                }

                e.printStackTrace();
                return null;
            }
        } else {
            // Cached path: the post is read by index from the listing stored under url. clearQuiz
            // resets answers left over from an earlier visit to the same cached object.
            singleton = Singleton.getInstance();
            try {
                post = singleton.get(url).posts.get(postid);

                post.clearQuiz();
            } catch (Exception e) {
                Toast.makeText(MyApp.getAppContext(), "Nie udało się załadować quizu.", Toast.LENGTH_SHORT).show();
                if (getActivity() instanceof PostActivity) {
                    getActivity().finish();
                }
            }
        }

        // Also rejects a post object that deserialized without an id.
        if (post == null || post.getId() == null) {
            Toast.makeText(MyApp.getAppContext(), "Nie udało się załadować quizu.", Toast.LENGTH_SHORT).show();
            if (getActivity() instanceof PostActivity) {
                getActivity().finish();
            }
            return null;
        }


        Window window = getActivity().getWindow();
        // Gives the system status bar background the transition name "statusBar", so it can take
        // part in the shared-element transition into the post.
        View statusBarBackgroundView = window.getDecorView().findViewById(android.R.id.statusBarBackground);

        if (statusBarBackgroundView != null) {
            statusBarBackgroundView.setTransitionName("statusBar");
        }


        // Category 5959 or 32430 selects the WebView layout built by setView. Every other post
        // gets the native question list from setView2, together with its previous/next controls
        // and timer bar.
        if (post.inCategory(5959) || post.inCategory(32430)) {
            rootView = inflater.inflate(R.layout.fragment_post, container, false);

            spinner = rootView.findViewById(R.id.progressBar);
            mContainer = rootView.findViewById(R.id.post_layout);


            setView(post, false, this);


        } else {
            rootView = inflater.inflate(R.layout.fragment_post2, container, false);

            spinner = rootView.findViewById(R.id.progressBar);
            timer = rootView.findViewById(R.id.timeTestProgressBar);
            timerWrapper = rootView.findViewById(R.id.questionControlsWrapper);


            ImageButton prev = rootView.findViewById(R.id.prevQ);
            ImageButton next = rootView.findViewById(R.id.nextQ);

            // Backward navigation is offered only for "person" and "test" quizzes. Other types do
            // not show the button.
            if (post.getQuiz().getType().equals("person") || post.getQuiz().getType().equals("test")) {
                prev.setVisibility(View.VISIBLE);
            }

            // Goes one question back from the first visible one. For the first question, get(-1)
            // throws; the catch continues with later visible questions, and the loop ends without
            // a change if none can move. After a move, the counter is set to the old index, and
            // three items starting one before it are redrawn. For example, going back from index 3
            // shows index 2, sets the counter to 3 and redraws from index 2.
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (Question question : post.getQuiz().getQuestions()) {
                        if (!question.isVisible()) continue;
                        try {
                            post.getQuiz().getQuestions().get(post.getQuiz().getQuestions().indexOf(question) - 1).setVisible(true);
                            question.setVisible(false);
                            lettersGuessed(post.getQuiz().getQuestions().indexOf(question));
                            questionsAdapter.notifyItemRangeChanged(Math.max((post.getQuiz().getQuestions().indexOf(question) - 1), 0), 3);
                        } catch (Exception e) {
                            continue;
                        }
                        break;
                    }

                }
            });
            // Forward navigation shares its logic with the adapter's own next-question callback.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextQuestionClick(v);
                }
            });


            setView2(post, false, this);
        }

        // Looked up in both layouts, because runCamera, stopCamera and the zgadywanka layout
        // listener all use previewView.
        previewView = rootView.findViewById(R.id.previewView);

        partsList = rootView.findViewById(R.id.partslist);
        // Single choice so that the current part can be shown checked once the parts list arrives.
        partsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Starts empty. The getparts callback below fills it, and its positions line up with
        // post.getParts().
        partsAdapter = new ArrayAdapter<>(requireContext(), R.layout.simple_list_item);
        this.partsList.setAdapter(partsAdapter);

        partsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match post.getParts() because the callback below adds exactly one
                // entry per result item, including skipped ones. Tapping the part that is already
                // open does nothing; any other part opens in a new PostActivity.
                Similar p = post.getParts().get(position);
                if (p.getId().equals(post.getId())) return;

                Intent postIntent = new Intent(getContext(), PostActivity.class);
                postIntent.putExtra("postid", p.getId());
                startActivity(postIntent);
            }
        });


        // && binds tighter than ||, so this reads: a non-zero child, or a non-zero parent. Only
        // posts that are part of a series fetch their part list.
        if (post.getChild() != null && post.getChild() != 0 || post.getParent() != null && post.getParent() != 0) {
            Ion.with(getContext())
                    .load("http://portal.example/wp-json/sq/v1/getparts/" + post.getId())
                    .as(new TypeToken<List<Similar>>() {
                    })
                    .setCallback(new FutureCallback<List<Similar>>() {
                        @Override
                        public void onCompleted(Exception e, List<Similar> result) {
                            if (e != null) {
                                return;
                            }
                            if (result != null) {
                                // The full list is stored on the post so that onCreateOptionsMenu
                                // and the item click can use it.
                                post.setParts(result);
                                // The array has the same length as the result. Entries without a
                                // title or id stay null rather than being removed, so index i
                                // still means result item i. savePos remains 0 if the current post
                                // is not found.
                                String[] ary = new String[result.size()];
                                int savePos = 0;
                                for (int i = 0; i < result.size(); i++) {
                                    if (result.get(i).getTitle() == null || result.get(i).getId() == null) continue;
                                    ary[i] = result.get(i).getTitle();

                                    if (result.get(i).getId().equals(post.getId()))
                                        savePos = i;
                                }
                                if (partsAdapter != null)
                                    partsAdapter.addAll(ary);

                                partsList.setItemChecked(savePos, true);


                                // The menu may not exist yet. In that case onCreateOptionsMenu
                                // shows the item itself, because by then post.getParts() is set.
                                if (menu != null)
                                    menu.findItem(R.id.storyparts).setVisible(true);
                            }
                        }
                    });
        }

        // Called again with the current hint. When the pager made this page visible before the
        // view existed, the visible-page work (ad script, counters, follow flags, history) now
        // runs with post and webView available.
        setUserVisibleHint(getUserVisibleHint());

        // Read after the setUserVisibleHint call above, which increments the counter for a visible
        // PostActivity page. The rating dialog is shown at exactly 8 and the interstitial at
        // exactly 5.
        int ratecounter = ((MyApp) getActivity().getApplication()).getRatecounter();

        EasyRatingDialog dialog = new EasyRatingDialog(getContext());


        if (ratecounter == 8 && getUserVisibleHint()) {
            dialog.showIfNeeded();
        }



        SharedPreferences pref = getActivity().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        boolean neverShow = pref.getBoolean("kalamburyNeverShow", false);
        boolean clicked = pref.getBoolean("kalamburyClicked", false);
        int shownCount = pref.getInt("kalamburyInterShownCount", 0);

        Calendar cal = Calendar.getInstance();

        // The sum of day-of-year and year. It changes from one day to the next and serves as the
        // daily key for the interstitial limit. It is also appended to the popup URL, which keeps
        // responses from being cached.
        long actualDay = cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.YEAR);

        long prevDay = pref.getLong("kalamburyInterLastShown", 0);


        // The interstitial popup is shown when the counter is at 5, the user has not opted out or
        // clicked it before, it has been shown fewer than 7 times, and it has not been shown under
        // today's key. The count and the key are written right after check() is called.
        if (ratecounter == 5 && !neverShow && !clicked && shownCount < 7 && prevDay != actualDay) {

            new AdPopup(getActivity(), "http://portal.example/kalambury-inter.json?" + actualDay, R.layout.interstital_layout, true).check();

            pref.edit().putInt("kalamburyInterShownCount", shownCount + 1).apply();
            pref.edit().putLong("kalamburyInterLastShown", actualDay).apply();
        }


        return rootView;
    }

    /**
     * Builds the native quiz screen around QuestionsRecycleViewAdapter. It also restores saved
     * poll votes with live totals and, for "timetest", prepares the per-question countdown. reload
     * and fragment are not read here.
     */
    public void setView2(final Post2 post, final boolean reload, final PostFragment fragment) {
        this.post = post;

        if (this.post == null) {
            Toast.makeText(requireActivity().getApplicationContext(),
                    "Brak quizu", Toast.LENGTH_LONG
            ).show();

            return;
        }

        // The same preferences file holds saved poll answers under "poll" plus the question id,
        // and the auth token used when a solved quiz is reported.
        SharedPreferences prefs = requireContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);


        recyclerView = rootView.findViewById(R.id.list_view);

        // Prefetching and a ten-view cache keep up to ten question rows built ahead, so scrolling
        // does not inflate them while the quiz is running.
        PreCachingLayoutManager mLayoutManager = new PreCachingLayoutManager(getContext());

        mLayoutManager.setItemPrefetchEnabled(true);

        mLayoutManager.setInitialPrefetchItemCount(10);

        recyclerView.setHasFixedSize(true);
        // Nested scrolling is off so that the list scrolls inside the layout's own scroll
        // container and does not fight it.
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemViewCacheSize(10);

        // Change animations are off, so the frequent notifyItemRangeChanged calls rebind rows in
        // place with no cross-fade.
        if (recyclerView.getItemAnimator() != null)
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        questionsAdapter = new QuestionsRecycleViewAdapter(getContext(), post, this, postid, issingle, tabTitle);
        questionsAdapter.setHasStableIds(true);
        recyclerView.setAdapter(questionsAdapter);

        // The spinner belongs to the layout and is hidden once the adapter is attached. This path
        // has no page load to wait for.
        spinner.setVisibility(View.GONE);

        // For polls, each question that has a saved choice gets its answer index and selection
        // restored from preferences. The ids of those questions are then sent in one request to
        // fetch current vote totals.
        if (post.getQuiz().getType().equals("poll")) {
            List<String> _ids = new ArrayList<>();
            for (Question q : post.getQuiz().getQuestions()) {
                String prevselans = prefs.getString("poll" + q.getId(), null);
                if (prevselans != null) {
                    // The stored value is the answer index written by onItemClick with
                    // String.valueOf, so it parses back to the same position.
                    q.setSelectedAnswer(Integer.parseInt(prevselans));
                    q.getAnswers().get(Integer.parseInt(prevselans)).setSelected(true);

                    _ids.add(q.getId());
                }
            }
            if (_ids.size() > 0) {

                Ion.with(getContext())
                        .load("GET", "https://portal.example/wp-content/poll-handler.php")
                        .addQuery("action", "get-results")
                        .addQuery("poll_ids", TextUtils.join(",", _ids))
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // Expects an object keyed by question id, each holding counts
                                // keyed by answer id. Example: {"12":{"a":3,"b":5}} gives the
                                // answers of question 12 vote counts 3 and 5 and a sum of 8.
                                // Questions missing from the response get a sum of 0. Any parse
                                // error drops the rest of the update silently.
                                if (e != null || result == null) return;
                                try {
                                    for (Question q1 : post.getQuiz().getQuestions()) {

                                        int sum = 0;
                                        if (result.has(q1.getId())) {
                                            for (Answer a : q1.getAnswers()) {
                                                a.setVoteCount(result.getAsJsonObject(q1.getId()).get(a.getId()).getAsInt());
                                                sum += result.getAsJsonObject(q1.getId()).get(a.getId()).getAsInt();
                                            }
                                        }
                                        q1.setVoteCountSum(sum);
                                    }

                                    questionsAdapter.notifyDataSetChanged();
                                } catch (Exception ex) {
                                }
                            }
                        });
            }
        }

        // countdown for time tests
        if (post.getQuiz().getType() != null && post.getQuiz().getType().equals("timetest")) {

            TextView timeLeft = rootView.findViewById(R.id.timeLeft);

            // The time per question in seconds is turned into milliseconds. Example: 15 seconds
            // gives 15000 ms, and with a 10 ms tick the bar maximum is 1500.
            int millisInFuture = post.getQuiz().getTimetoanswer() * 1000;
            int tick = 10;

            int progress = millisInFuture / tick;
            timer.setProgress(progress);

            timer.setMax(progress);

            // When the view is rebuilt, any earlier timer is cancelled first, so two countdowns
            // cannot drive the same bar.
            if (mCountDownTimer != null) mCountDownTimer.cancel();

            mCountDownTimer = new CountDownTimer(millisInFuture, tick) {

                public void onTick(long millisUntilFinished) {
                    // Example: 7340 ms left gives a bar value of 734 and shows "7", because the
                    // seconds text is integer-divided.
                    int progress = (int) millisUntilFinished / tick;
                    timeLeft.setText(String.valueOf(millisUntilFinished / 1000));
                    timer.setProgress(progress);
                }

                // On expiry, only the first unanswered question is handled, because of the break
                // at the end of the loop. position is incremented before the check, so it holds
                // the 1-based number of that question, which is also the 0-based index of the
                // question after it.
                public void onFinish() {
                    timer.setProgress(0);
                    Quiz quiz = post.getQuiz();

                    int position = 0;

                    for (Question question : post.getQuiz().getQuestions()) {

                        position++;

                        if (question.getSelectedAnswer() != null) continue;

                        // Locking stops further taps through the timetest branch of onItemClick,
                        // and the no-answer flag lets the adapter show the expired state.
                        question.setAnswerLocked(true);
                        question.setNoAnswerSelected(true);

                        questionsAdapter.notifyItemChanged(questionsAdapter.getRealPositionForScroll(position));

                        final int finalPosition = position;
                        // After a one-second pause, the first answer whose correct flag is "0" is
                        // recorded as the choice; pos counts the answers skipped to reach it. If
                        // no answer has that flag, nothing is recorded and the timer is not
                        // restarted.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                int pos = 0;
                                for (Answer answer : question.getAnswers()) {
                                    if (!answer.getCorrect().equals("0")) {
                                        pos++;
                                        continue;
                                    }

                                    answer.setSelected(true);
                                    question.setSelectedAnswer(pos);

                                    // The forced answer may finish the quiz. The solved steps here
                                    // repeat those of checkResult: stop the timer, show the
                                    // result, log analytics, store tags and report to the server.
                                    Result result = quiz.isSolved();
                                    if (result != null) {

                                        if (quiz.getType().equals("timetest")) {
                                            questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(finalPosition), 2);

                                            mCountDownTimer.cancel();

                                            timerWrapper.setVisibility(View.GONE);
                                        }

                                        questionsAdapter.setResult(result);
                                        recyclerView.smoothScrollToPosition(questionsAdapter.getItemCount() - 1);

                                        if (getActivity() != null && getActivity().getApplication() != null) {
                                            Tracker tracker = ((MyApp) getActivity().getApplication()).getTracker();
                                            if (tracker != null) {
                                                tracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("Quiz")
                                                        .setAction("solved")
                                                        .setLabel(post.getLink())
                                                        .build());
                                            }


                                            if (post.getTags().size() > 0) {
                                                AsyncTask.execute(() -> {
                                                    if (post.getTags().size() > 0 && getActivity() != null)
                                                        for (int tag : post.getTags())
                                                            ((MyApp) getActivity().getApplication()).getDb().tagsDao().insert(new TagsEntry(tag));

                                                });
                                            }


                                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

                                            Bundle bundle = new Bundle();
                                            bundle.putString("url", post.getLink());
                                            mFirebaseAnalytics.logEvent("quiz_solved", bundle);


                                            String token = prefs.getString("auth_token", null);

                                            if (token != null && getContext() != null) {
                                                Ion.with(getContext())
                                                        .load("POST", "https://portal.example/wp-json/sq/v1/solved/add")
                                                        .setHeader("Authorization", "Bearer " + token)
                                                        .setBodyParameter("post_id", post.getId().toString())
                                                        .asString()
                                                        .setCallback(new FutureCallback<String>() {
                                                            @Override
                                                            public void onCompleted(Exception e, String result) {

                                                            }
                                                        });
                                            }


                                        }

                                    }
                                    // Moves on by hiding this question and showing the one at
                                    // finalPosition. For the last question that index is out of
                                    // range, and only the hide takes effect.
                                    try {
                                        question.setVisible(false);
                                        quiz.getQuestions().get(finalPosition).setVisible(true);
                                    } catch (IndexOutOfBoundsException e) {
                                    }

                                    questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(finalPosition), 2);
                                    recyclerView.scrollToPosition(0);

                                    // start() runs the countdown again from its full duration for
                                    // the next question.
                                    mCountDownTimer.start();
                                    break;
                                }
                            }
                        }, 1000);
                        break;
                    }
                }
            };
        }
    }


    /**
     * Converts a millisecond difference to whole days by integer division by 86,400,000. Example:
     * 36 hours (129,600,000 ms) gives 1. A negative result means two is earlier than one.
     */
    long daysBetween(long one, long two) {
        long difference = (two - one);

        return (difference / (1000*60*60*24));
    }


    /**
     * Builds the WebView quiz screen. The quiz HTML is wrapped in a page with the asset template,
     * stylesheet and script, and the JavaScript bridges are attached. The header, author, counts,
     * recording buttons, similar/tag/author/ad lists, follow buttons, share buttons and banners
     * are set up around it. A post in category 32430 also gets a second WebView running the
     * zgadywanka script.
     */
    public void setView(final Post2 post, final boolean reload, final PostFragment fragment) {


        // If the asset cannot be read, buffer keeps its zero length, and the page is built without
        // the template.
        byte[] buffer = new byte[0];

        try {
            InputStream is = getActivity().getAssets().open("quizTemp.html");

            // The whole asset is read in one call, with available() used as its size.
            buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String quizTemp = new String(buffer);


        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);


        webView = rootView.findViewById(R.id.webView);

        WebView webView2 = rootView.findViewById(R.id.webView2);
        TextView titleView = rootView.findViewById(R.id.textView);
        TextView desc = rootView.findViewById(R.id.description);
        ImageView iconImage = rootView.findViewById(R.id.icon);
        LinearLayout header = rootView.findViewById(R.id.header);

        FrameLayout authorFrame = rootView.findViewById(R.id.author_frame);
        ImageView authorAvatar = rootView.findViewById(R.id.author_avatar);
        TextView authorUsername = rootView.findViewById(R.id.author_username);
        TextView partsCount = rootView.findViewById(R.id.parts_count);
        TextView likeCount = rootView.findViewById(R.id.like_count);
        TextView commentCount = rootView.findViewById(R.id.comment_count);
        LinearLayout recordingControls = rootView.findViewById(R.id.recordingControls);

        LinearLayout recordTTBtnWrapper = rootView.findViewById(R.id.recordTTBtnWrapper);

        FrameLayout startTestBtnWrapper = rootView.findViewById(R.id.startTestBtnWrapper);


        // Draft posts cannot be recorded, so the recording controls are hidden.
        if (post.getStatus().equals("draft")) {
            recordingControls.setVisibility(View.GONE);
        }


        // startRecording only begins the permission and consent chain. The layout switches to
        // recording mode at once, hiding the description, both WebViews, the controls and the
        // footer and showing a start button. The quiz appears when that button is pressed.
        recordTTBtnWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();

                desc.setVisibility(View.GONE);
                recordingControls.setVisibility(View.GONE);
                webView2.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);

                startTestBtnWrapper.setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.footerWrapper).setVisibility(View.GONE);


            }
        });

        // Reveals the quiz pages and hides the header, so the header is not part of the recorded
        // frames.
        startTestBtnWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView2.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
            }
        });




        ImageButton switchCameraBtn = rootView.findViewById(R.id.cameraBtn);
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleCamera(v);
            }
        });

        // Kept in a field because zgadywankaFinished shows it while a recording is running.
        // Tapping it stops HBRecorder and brings the footer back, and HBRecorderOnComplete then
        // handles sharing.
        stopRecordingBtn = rootView.findViewById(R.id.stop_recording);
        stopRecordingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hbRecorder.stopScreenRecording();

                stopRecordingBtn.setVisibility(View.GONE);
                rootView.findViewById(R.id.footerWrapper).setVisibility(View.VISIBLE);

            }
        });


        // The 32-pixel avatar variant, loaded at that exact size. Tapping the avatar or the name
        // opens the author's profile.
        GlideApp.with(activity)
                .load(post.getAuthorAvatar().get32())
                .override(32, 32)
                .into(authorAvatar);
        authorUsername.setText(post.getAuthorUsername());

        authorAvatar.setOnClickListener(v -> onAuthorClick(v, post.getAuthor(), post.getAuthorUsername()));
        authorUsername.setOnClickListener(v -> onAuthorClick(v, post.getAuthor(), post.getAuthorUsername()));

        if (post.getPartsCount() > 0) {
            partsCount.setText(String.valueOf(post.getPartsCount()));
            partsCount.setVisibility(View.VISIBLE);
        } else {
            partsCount.setVisibility(View.GONE);
        }
        // Shown only for posts that have a following part. The link opens it through onNextPart.
        if (post.getChild() > 0) {
            TextView next_part = rootView.findViewById(R.id.next_part2);
            next_part.setVisibility(View.VISIBLE);
            next_part.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextPart(v);
                }
            });
        }

        likeCount.setText(String.valueOf(post.getLikes()));

        commentCount.setText(String.valueOf(post.getCommentsCount()));

        // More than 70 comments switches the counter to the "hot" color and icon; a count of
        // exactly 70 keeps the normal style.
        if (post.getCommentsCount() > 70) {
            commentCount.setTextColor(getResources().getColor(R.color.hot));
            commentCount.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_comments_hot), null, null, null);
        }

        ImageView nextPrev = rootView.findViewById(R.id.nextprev);


        if (issingle) nextPrev.setVisibility(View.GONE);

        if (post == null) {
            Toast.makeText(getActivity().getApplicationContext(),
                    "Nie udało się załadować quizu.", Toast.LENGTH_SHORT
            ).show();
            Intent intent = new Intent(getContext(), MainActivity.class);
            startActivity(intent);
        }


        // The title and excerpt come as rendered HTML. Html.fromHtml turns entities and tags into
        // text, and the excerpt loses its newlines so that it fits one block.
        titleView.setText(Html.fromHtml(post.getTitle().getRendered()));


        String description = Html.fromHtml(post.getExcerpt().getRendered()).toString();
        description = description.replaceAll("\n", "").trim();
        desc.setText(description);
        // The transition name is built from postid so that it matches the list item the user
        // tapped, which completes the shared-element animation.
        authorFrame.setTransitionName("posti" + postid);


        // Both listener paths resume the activity's postponed enter transition, so a failed image
        // load does not leave the transition waiting. On success the call is posted 1 ms later,
        // after Glide has set the image. Returning false lets Glide handle the target as usual.
        if (post.getFeaturedImageUrl() != null) {
            GlideApp.with(activity)
                    .load(post.getFeaturedImageUrl())
                    .override(520, 303)
                    .placeholder(R.drawable.placeholder)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            try {
                                if (getActivity() != null)
                                    ActivityCompat.startPostponedEnterTransition(getActivity());
                            } catch (Exception e1) {
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null)
                                            ActivityCompat.startPostponedEnterTransition(getActivity());
                                    }
                                }, 1);
                            } catch (Exception e1) {
                            }
                            return false;
                        }
                    })
                    .into(iconImage);
        }

        // When the same fragment is re-filled, the page starts again at the top.
        if (reload) webView.scrollTo(0, 0);


        LinearLayout shares = rootView.findViewById(R.id.shares);

        webView.setWebChromeClient(new MyCustomChromeClient());
        // The "Android" bridge exposes JSInterface to page script. It gets the share row and the
        // callback manager, so page buttons can share and log in.
        webView.addJavascriptInterface(new JSInterface(this, webView, callbackManager, postid, fragment, shares), "Android");


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String databasePath = activity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();


        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Remote WebView inspection is enabled only in debuggable builds, decided by the app's own
        // FLAG_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Together with multiple-window support, script calls that open a window reach
        // onCreateWindow in MyCustomChromeClient instead of being dropped.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        // WebSQL data is stored in the app-private "database" directory, and
        // onExceededDatabaseQuota grows the quota on demand.
        webView.getSettings().setDatabasePath(databasePath);
        webView.setWebViewClient(new MyCustomWebViewClient());

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);


        String extras = "";
        // Category 5959 adds a remote script tag carrying the post id, which is appended to the
        // main page. The WebView requests focus so that typed answers go to the page.
        if (post.inCategory(5959)) {


            extras = "<script src='https://portal.example/facequizv2.js?id=" + post.getId() + "'></script>";

            webView.requestFocus(View.FOCUS_DOWN);
            ((ConstraintLayout) rootView).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }
        if (post.inCategory(32430)) {

            StickyScrollView stickyScrollView = rootView.findViewById(R.id.scrollView);

            // Category 32430: ZgadywankaInterface gets the second WebView and the scroll view. Its
            // hh value is updated on every layout change to the visible header height plus the
            // visible camera preview height. Example: a 300 px header and a hidden preview give hh
            // = 300.
            ZgadywankaInterface zgadywankaInterface = new ZgadywankaInterface(this, webView2, stickyScrollView, 0, shares);

            stickyScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    int h1 = header.getHeight();
                    if (header.getVisibility() == View.GONE) h1 = 0;

                    int h2 = previewView.getHeight();
                    if (previewView.getVisibility() == View.GONE) h2 = 0;

                    zgadywankaInterface.hh = h1 + h2;
                }
            });


            // The bridge is registered on the main webView under "Zgadywanka", while webView2
            // loads the zgadywanka script.
            webView.addJavascriptInterface(zgadywankaInterface, "Zgadywanka");

            WebSettings zgadywankaSettings = webView2.getSettings();
            zgadywankaSettings.setJavaScriptEnabled(true);

            zgadywankaSettings.setUseWideViewPort(true);
            zgadywankaSettings.setLoadWithOverviewMode(true);


            // Both pages share one skeleton. The quiz HTML and the template are followed by hidden
            // inputs holding the post link and id, which the scripts read, then the page script
            // and any extras.
            String resultHtml = "<!doctype html><head><title>" + post.getTitle().getRendered() + "</title>" +
                    "<link rel=\"icon\" type=\"image/png\" href=\"data:image/png;base64,iVBORw0KGgo=\">" +
                    "<meta name=\"description\" content=\"" + Html.fromHtml(post.getExcerpt().getRendered()).toString() + "\">" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                    "<link rel=stylesheet href='file:///android_asset/style.css'>" +
                    "</head><body>" +
                    post.getQuiz().getHtml() +
                    quizTemp +
                    "<div class='nextprevbtn'></div>" +
                    "<input type='hidden' id='url' value='" + post.getLink() + "'>" +
                    "<input type='hidden' id='postid' value='" + post.getId() + "'>" +
                    "<script src='file:///android_asset/zgadywanka.js'>" +
                    "</script>" +
                    extras +
                    "</body></html>";

            // The post link is the base URL, so relative links and cookies resolve against the
            // post's own site rather than about:blank.
            webView2.loadDataWithBaseURL(post.getLink(), resultHtml, "text/html", "UTF-8", null);
        } else {
            webView2.setVisibility(View.GONE);
        }


        String resultHtml = "<!doctype html><head><title>" + post.getTitle().getRendered() + "</title>" +
                "<link rel=\"icon\" type=\"image/png\" href=\"data:image/png;base64,iVBORw0KGgo=\">" +
                "<meta name=\"description\" content=\"" + Html.fromHtml(post.getExcerpt().getRendered()).toString() + "\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                "<link rel=stylesheet href='file:///android_asset/style.css'>" +
                "</head><body>" +
                post.getQuiz().getHtml() +
                quizTemp +
                "<div class='nextprevbtn'></div>" +
                "<input type='hidden' id='url' value='" + post.getLink() + "'>" +
                "<input type='hidden' id='postid' value='" + post.getId() + "'>" +
                "<script src='file:///android_asset/script.js'>" +
                "</script>" +
                extras +
                "</body></html>";

        // The same skeleton with script.js, loaded into the main WebView for both web categories.
        webView.loadDataWithBaseURL(post.getLink(), resultHtml, "text/html", "UTF-8", null);


        if (post.getSimilar() == null || post.getSimilar().isEmpty()) {

        }


        RecyclerView similar = rootView.findViewById(R.id.similarView);


        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        similar.requestDisallowInterceptTouchEvent(true);

        similar.setLayoutManager(layoutManager);
        similar.setHasFixedSize(true);
        similar.setItemViewCacheSize(5);
        // The adapter gets the post's own similar list. The get_more callback appends to that same
        // list and calls notifyDataSetChanged, so no new adapter is needed.
        SmallPostsRecyclerViewAdapter sadapter = new SmallPostsRecyclerViewAdapter(getContext(), post.getSimilar());
        sadapter.setHasStableIds(true);
        sadapter.setClickListener(this);
        similar.setAdapter(sadapter);


        List<Tag> tagsList = post.getTagsList();
        // The tag row is set up only when the post includes a tags list. Otherwise it keeps no
        // adapter.
        if (tagsList != null) {
            RecyclerView tagList = rootView.findViewById(R.id.tagsList);

            LinearLayoutManager tagLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            tagList.setLayoutManager(tagLayoutManager);
            tagList.setHasFixedSize(true);
            TagsListRecyclerViewAdapter tagAdapter = new TagsListRecyclerViewAdapter(getContext(), tagsList);
            tagAdapter.setHasStableIds(true);
            tagAdapter.setClickListener(this);

            tagList.setAdapter(tagAdapter);
        }

        RecyclerView authorPosts = rootView.findViewById(R.id.authorsPostsView);

        RecyclerView.LayoutManager authorPostslayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);


        authorPosts.setLayoutManager(authorPostslayoutManager);

        authorPosts.setHasFixedSize(true);

        authorPosts.setItemViewCacheSize(5);

        SmallPostsRecyclerViewAdapter apadapter = new SmallPostsRecyclerViewAdapter(getContext(), post.getAuthorsPosts());
        apadapter.setHasStableIds(true);
        apadapter.setClickListener(this);
        authorPosts.setAdapter(apadapter);

        // An empty author list hides the header and the row. They reappear when get_more returns
        // author posts.
        if (post.getAuthorsPosts() == null || post.getAuthorsPosts().isEmpty()) {
            rootView.findViewById(R.id.authorsPostsViewHeader).setVisibility(View.GONE);
            rootView.findViewById(R.id.authorsPostsView).setVisibility(View.GONE);
        }


        // Extra similar and author posts are fetched once per post object, because setMoreLoaded
        // marks it, and not while an earlier request is still pending. Fetch errors leave the flag
        // unset, so a later setView tries again.
        if (!post.isMoreLoaded() && (moreLoading == null || moreLoading.isDone() || moreLoading.isCancelled())) {
            moreLoading = Ion.with(getContext())
                    .load("https://portal.example/wp-json/sq/v1/post/get_more?post_id=" + post.getId() + "&author=" + post.getAuthor())
                    .asJsonObject()
                    .withResponse();

            moreLoading.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                    if (e != null) {
                        return;
                    }
                    if (result != null && result.getResult() != null) {
                        post.setMoreLoaded(true);

                        Gson gson = new Gson();

                        // "similar" and "authors" are optional arrays in the response, each parsed
                        // as a Similar list and appended. An adapter is refreshed only when its
                        // list ends up non-empty.
                        if (result.getResult().get("similar") != null) {
                            post.getSimilar().addAll(gson.fromJson(result.getResult().get("similar"), new TypeToken<List<Similar>>() {
                            }.getType()));


                            if (!post.getSimilar().isEmpty() && sadapter != null) {
                                sadapter.notifyDataSetChanged();
                            }
                        }

                        if (result.getResult().get("authors") != null) {
                            post.getAuthorsPosts().addAll(gson.fromJson(result.getResult().get("authors"), new TypeToken<List<Similar>>() {
                            }.getType()));


                            if (!post.getAuthorsPosts().isEmpty() && apadapter != null) {
                                apadapter.notifyDataSetChanged();
                                authorPosts.setVisibility(View.VISIBLE);

                                rootView.findViewById(R.id.authorsPostsViewHeader).setVisibility(View.VISIBLE);
                            }
                        }


                    }

                }
            });
        }


        RecyclerView adsRecyclerView = rootView.findViewById(R.id.adsRecyclerView);

        // The ad row and its header exist only when the post includes ads. Otherwise no adapter is
        // attached.
        if (post.getAds() == null || post.getAds().isEmpty()) {
            adsRecyclerView.setVisibility(View.GONE);
            rootView.findViewById(R.id.adsViewHeader).setVisibility(View.GONE);
        } else {
            RecyclerView.LayoutManager adsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

            adsRecyclerView.setLayoutManager(adsLayoutManager);

            adsRecyclerView.setHasFixedSize(true);

            adsRecyclerView.setItemViewCacheSize(5);

            AdsRecyclerViewAdapter adsAdapter = new AdsRecyclerViewAdapter(getContext(), post.getAds());
            adsAdapter.setHasStableIds(true);
            adsRecyclerView.setAdapter(adsAdapter);
        }


        ImageView bioAvatar = rootView.findViewById(R.id.bioAvatar);
        TextView bioUsername = rootView.findViewById(R.id.bioUsername);
        // The larger 114-pixel avatar for the author bio block, with the same profile click as the
        // header avatar.
        GlideApp.with(getContext())
                .load(post.getAuthorAvatar().get114())
                .into(bioAvatar);
        bioUsername.setText(post.getAuthorUsername());


        bioAvatar.setOnClickListener(v -> onAuthorClick(v, post.getAuthor(), post.getAuthorUsername()));
        bioUsername.setOnClickListener(v -> onAuthorClick(v, post.getAuthor(), post.getAuthorUsername()));


        Button btnFollow = rootView.findViewById(R.id.follow_btn);
        Button btnFollowing = rootView.findViewById(R.id.unfollow_btn);

        // getFollowing is a Boolean that is null until flags are loaded, and null is shown as not
        // following. setUserVisibleHint and onMessageEvent recompute these buttons after the flags
        // arrive or after login.
        if (post.getFollowing() != null && post.getFollowing()) {
            btnFollowing.setVisibility(View.VISIBLE);
            btnFollow.setVisibility(View.GONE);
        } else {
            btnFollowing.setVisibility(View.GONE);
            btnFollow.setVisibility(View.VISIBLE);
        }

        // no follow buttons on your own quiz
        String json = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("userData", null);
        if (json != null) {
            Gson gson = new Gson();

            User user = gson.fromJson(json, User.class);

            if (user != null) {
                if (user.getId().equals(post.getAuthor())) {
                    btnFollowing.setVisibility(View.GONE);
                    btnFollow.setVisibility(View.GONE);
                }
            }
        }


        // Follow requires a PostActivity host, because the activity performs the change. Without a
        // token the login chooser opens. When already following, a confirmation dialog has to be
        // accepted first.
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getContext() == null) return;


                if (!(getActivity() instanceof PostActivity)) return;


                String token = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("auth_token", null);

                if (token == null) {
                    ChoiceFragment.newInstance().show(getChildFragmentManager(), "dialog");

                    return;
                }


                if (post.getFollowing() != null && post.getFollowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Czy na pewno chcesz przestać obserwować tego użytkownika?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((PostActivity) getActivity()).onAuthorFollow(v);

                                }
                            })
                            .setNegativeButton("Nie", null)
                            .show();
                } else {
                    ((PostActivity) getActivity()).onAuthorFollow(v);
                }


            }
        });


        // Same flow as the follow button, without the context and token checks. This button is
        // shown only when following is already true.
        btnFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!(getActivity() instanceof PostActivity)) return;


                if (post.getFollowing() != null && post.getFollowing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Czy na pewno chcesz przestać obserwować tego użytkownika?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    ((PostActivity) getActivity()).onAuthorFollow(v);

                                }
                            })
                            .setNegativeButton("Nie", null)
                            .show();
                } else {

                    ((PostActivity) getActivity()).onAuthorFollow(v);

                }


            }
        });


        ImageButton shareFacebook = rootView.findViewById(R.id.facebook_share);
        ImageButton messengerShare = rootView.findViewById(R.id.facebook_message);
        ImageButton tweet = rootView.findViewById(R.id.tweet);
        ImageButton whatsapp = rootView.findViewById(R.id.whatsapp);

        // Category 48 shows the share row at once, with 10 dp padding. Example: density 2.75 gives
        // ceil(27.5) = 28 px on every side.
        if (post.inCategory(48)) {
            int px = (int) Math.ceil(10 * getResources().getDisplayMetrics().density);
            shares.setPadding(px, px, px, px);
            shares.setVisibility(View.VISIBLE);
        }

        shareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebookShare(v);
            }
        });
        messengerShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebookMessage(v);
            }
        });
        tweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTweet(v);
            }
        });
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWhatsApp(v);
            }
        });

        // The footer ad request has no targeting; the ad unit comes from the layout.
        AdManagerAdView footerAd = rootView.findViewById(R.id.footerAd);
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder()
                .build();

        footerAd.loadAd(adRequest);


        FrameLayout cowolisz = rootView.findViewById(R.id.baner_wrapper);
        ImageButton cowoliszBtn = rootView.findViewById(R.id.baner_cowolisz);
        ImageButton cowoliszBtnClose = rootView.findViewById(R.id.close_baner_cowolisz);
        cowoliszBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBanerCw(v);
            }
        });
        cowoliszBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBanerCwClose(v);
            }
        });


        Calendar calendar = Calendar.getInstance();
        long time = calendar.getTimeInMillis();
        // Adds calendar fields to the current epoch milliseconds, so the key changes on every
        // call. It is used as a query string that defeats caching of the two ad JSON files.
        long key = calendar.get(Calendar.DAY_OF_YEAR) + calendar.get(Calendar.YEAR) + calendar.get(Calendar.HOUR_OF_DAY) + time;


        // The web ad appears only in category 48 and only when the given package is not installed.
        // The banner check below depends only on its own package not being installed.
        if (!Utils.isAppInstalled(getContext(), "pl.raldavel.cobyswolal") && post.inCategory(48)) {
            show_webAd("https://portal.example/adweb.json?" + key, rootView.findViewById(R.id.webAd));
        }

        if (!Utils.isAppInstalled(getContext(), "pl.kalambury")) {
            show_banner("http://portal.example/show_baner.json?" + key, cowolisz);
        }

    }

    /**
     * Reveals the stop button in the web layout. stopRecordingBtn is set only in setView, so this
     * relies on the web layout having been built.
     */
    public void zgadywankaFinished() {
        if (hbRecorder != null && hbRecorder.isBusyRecording()) {
            stopRecordingBtn.setVisibility(View.VISIBLE);
        }
    }

    private class MyCustomChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated need each time the quota is exceeded. Example: an
            // estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // The popup WebView is never added to a layout here. It only receives the new window's
            // content through the transport message; returning true tells the WebView a window was
            // supplied.
            mWebviewPop = new WebView(activity);
            mWebviewPop.setWebViewClient(new MyCustomWebViewClient());

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {

            // Hides the spinner once progress passes 90 percent, without waiting for
            // onPageFinished.
            if (progress > 90) {
                spinner.setVisibility(View.GONE);
            }
        }


    }

    private class MyCustomWebViewClient extends WebViewClient {
        // Facebook login dialogs go through the SDK, other links open outside the app
        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            Uri urlNet;
            String host;
            urlNet = Uri.parse(url);
            host = urlNet.getHost();
            // URLs without a host, such as javascript: or data: URIs, are left to the WebView.
            if (host == null) {
                return false;
            } else if (host.equals("m.facebook.com") || (host.equals("www.facebook.com") && url.contains("dialog"))) {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
                LoginManager.getInstance().registerCallback(callbackManager, callback);
                LoginManager.getInstance().logInWithReadPermissions(activity, null);
                return false;
            } else {
                // Before any other link is sent outside the app, the popup WebView is detached and
                // dropped. mContainer is the web layout's root, the only layout that uses this
                // client.
                if (mWebviewPop != null) {
                    mWebviewPop.clearFocus();
                    mWebviewPop.requestFocus(View.FOCUS_UP);
                    mWebviewPop.setVisibility(View.GONE);
                    mContainer.removeView(mWebviewPop);
                    mWebviewPop = null;
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // onPageStarted and onPageFinished show and hide the spinner for every navigation,
            // along with onProgressChanged above.
            spinner.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            spinner.setVisibility(View.GONE);

        }


    }

    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // After login succeeds, the page re-parses its Facebook markup so that embedded
            // widgets render in the logged-in state.
            webView.loadUrl("javascript:FB.XFBML.parse();");
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored so that later code can show or hide items after the menu exists: the parts
        // callback, the camera code and the recorder callbacks.
        this.menu = menu;


        // The stop-record item uses an action view, so its click is wired to the view directly;
        // onOptionsItemSelected would not get those taps.
        MenuItem btnHB = menu.findItem(R.id.stop_record);
        if (btnHB != null)
            btnHB.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hbRecorder != null) {
                        hbRecorder.stopScreenRecording();
                    }

                }
            });

        if (post != null) {
            // Parts already loaded before the menu was created are shown here. Otherwise the
            // getparts callback makes the item visible later.
            if ((post.getParts() != null && post.getParts().size() > 0))
                menu.findItem(R.id.storyparts).setVisible(true);

            // The report item appears only in category 3 and not on the user's own post, judged by
            // the cached userData id.
            boolean showReportBtn = true;

            if (getContext() != null) {
                String json = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("userData", null);
                if (json != null) {
                    Gson gson = new Gson();
                    User user = gson.fromJson(json, User.class);
                    if (user != null && user.getId() != null && user.getId().equals(post.getAuthor())) {
                        showReportBtn = false;
                    }
                }
            }

            if (post.inCategory(3) && showReportBtn)
                menu.findItem(R.id.zglos).setVisible(true);

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, post.getLink());
            sendIntent.setType("text/plain");
            // Shares the post link as plain text through the system chooser.
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
            return true;
        }

        if (id == R.id.storyparts) {
            // Toggles the parts list and swaps the icon between "parts" and "close" to match.
            if (partsList.getVisibility() == View.VISIBLE) {
                partsList.setVisibility(View.GONE);
                item.setIcon(R.drawable.ic_story_parts);
            } else {
                partsList.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.ic_close);
            }
            return true;
        }

        if (id == R.id.zglos) {
            reportPost();
        }

        if (id == R.id.stop_record) {
            hbRecorder.stopScreenRecording();
        }

        if (id == R.id.switchCamera) {
            switchCamera();
        }


        // Returns false for report, stop-record and switch-camera after handling them, so the host
        // activity also gets those selections.
        return false;
    }

    private Future<com.koushikdutta.ion.Response<JsonObject>> reportingPost;
    private Future<com.koushikdutta.ion.Response<JsonObject>> moreLoading;

    /**
     * A report that is still pending blocks a second one. Only the post link is sent. A
     * confirmation snackbar appears whenever the request finishes without an exception, whatever
     * the body says; errors are silent.
     */
    private void reportPost() {
        if (reportingPost != null && !reportingPost.isDone() && !reportingPost.isCancelled()) {
            return;
        }

        reportingPost = Ion.with(this)
                .load("POST", "https://portal.example/wp-json/sq/v1/comments/remove")
                .setBodyParameter("post_link", post.getLink())
                .asJsonObject()
                .withResponse();

        reportingPost.setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                if (e != null) {
                    return;
                }
                if (getActivity() != null) {
                    TSnackbar.make(getActivity().findViewById(R.id.toolbar), "Zgłoszenie zostało wysłane.", TSnackbar.LENGTH_SHORT).setMaxWidth(3000).show();
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        // A running recording is stopped before teardown, so the recorder does not keep capturing
        // after the fragment is gone.
        if (hbRecorder.isBusyRecording()) hbRecorder.stopScreenRecording();
        super.onDestroy();


        // Balances the register in onCreate, so the bus holds no reference to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);


    }

    //logowanie w innym fragmencie itd
    @Subscribe
    public void onMessageEvent(AppEvent event) {
        // Only "onLogin" is handled. The last visibility state is re-applied so that
        // setUserVisibleHint runs the token-dependent work, such as flags and server history. The
        // adapter's last item and the follow buttons are refreshed for the new user.
        if (event.type.equals("onLogin")) {
            setUserVisibleHint(fragmentVisible);

            if (questionsAdapter != null) {
                questionsAdapter.notifyItemChanged(questionsAdapter.getItemCount() - 1);
            }
            if (post != null && getContext() != null
                    && rootView.findViewById(R.id.follow_btn) != null) {
                Button btnFollow = rootView.findViewById(R.id.follow_btn);
                Button btnFollowing = rootView.findViewById(R.id.unfollow_btn);

                if (post.getFollowing() != null && post.getFollowing()) {
                    btnFollowing.setVisibility(View.VISIBLE);
                    btnFollow.setVisibility(View.GONE);
                } else {
                    btnFollowing.setVisibility(View.GONE);
                    btnFollow.setVisibility(View.VISIBLE);
                }

                // no follow buttons on your own quiz
                String json = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("userData", null);
                if (json != null) {
                    Gson gson = new Gson();

                    User user = gson.fromJson(json, User.class);
                    if (user != null && user.getId().equals(post.getAuthor())) {
                        btnFollowing.setVisibility(View.GONE);
                        btnFollow.setVisibility(View.GONE);
                        // The parent is asked to lay out again because both buttons disappear
                        // together.
                        btnFollow.getParent().requestLayout();
                    }

                }
            }
        }

    }

    /**
     * Set after the first "loadAds" script call, so page ads load once per fragment even if it
     * becomes visible many times.
     */
    private boolean adsLoaded = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Runs the work for a page that has become visible. Besides the pager, onCreateView and
        // onMessageEvent call it directly. Each visible call with a PostActivity host increments
        // the app's ratecounter, which onCreateView compares with 5 and 8.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            String logEvent = "Quiz";
            // In the web layout, the first visible call starts the page's ads and marks the
            // analytics event as "WebQuiz" instead of "Quiz".
            if (webView != null && !adsLoaded) {
                webView.loadUrl("javascript:loadAds();");
                adsLoaded = true;
                logEvent = "WebQuiz";
            }

            fragmentVisible = true;

            if (getActivity() instanceof PostActivity) {
                int ratecounter = ((MyApp) getActivity().getApplication()).getRatecounter();
                ((MyApp) getActivity().getApplication()).setRatecounter(ratecounter + 1);



                ((PostActivity) getActivity()).setBarCounts(post.getLikes(), post.getCommentsCount());

                SharedPreferences prefs = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);

                String json = prefs.getString("userData", null);
                if (json != null) {
                    Gson gson = new Gson();

                    User user = gson.fromJson(json, User.class);
                    // On the user's own post, the activity hides the follow control. The flag
                    // passed is true unless the post is in category 3 without also being in 47.
                    if (user.getId() != null) {
                        if (user.getId().equals(post.getAuthor())) {
                            ((PostActivity) getActivity()).hideFollowAuthor(!post.inCategory(3) || post.inCategory(47), post);
                        } else {
                            ((PostActivity) getActivity()).showFollowAuthor(post);
                        }

                    }
                }


                String token = prefs.getString("auth_token", null);
                boolean noHistory = prefs.getBoolean("history_disabled", false);

                // If all three flags are already known, they are shown directly; after logout they
                // are cleared so that stale values are not shown. If they are unknown and a token
                // exists, they are fetched from the server.
                if (post.getLiked() != null && post.getFaved() != null && post.getFollowing() != null) {
                    if (token == null) {
                        post.setLiked(null);
                        post.setFaved(null);
                        post.setFollowing(null);
                    } else {
                        ((PostActivity) getActivity()).setBarFlags(post.getLiked(), post.getFaved(), post.getFollowing());
                    }

                } else if (token != null) {
                    Ion.with(this)
                            .load(String.format(Locale.ENGLISH,
                                    "https://portal.example/wp-json/sq/v1/users/get_quiz_flags?post_id=%d&author_id=%d",
                                    post.getId(), post.getAuthor()))
                            .setHeader("Authorization", "Bearer " + token)
                            .asJsonObject()
                            .withResponse()
                            .setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                                @Override
                                public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                                    if (result != null && result.getResult() != null) {
                                        // The response must carry "liked", "faved" and "following"
                                        // booleans. "like_count" is optional, and when it is
                                        // present "comment_count" is read with it and both update
                                        // the bar.
                                        boolean liked = result.getResult().get("liked").getAsBoolean();
                                        boolean faved = result.getResult().get("faved").getAsBoolean();
                                        boolean following = result.getResult().get("following").getAsBoolean();

                                        post.setLiked(liked);
                                        post.setFaved(faved);
                                        post.setFollowing(following);

                                        if (result.getResult().get("like_count") != null) {
                                            int likeCount = result.getResult().get("like_count").getAsInt();
                                            int commentCount = result.getResult().get("comment_count").getAsInt();

                                            post.setLikes(likeCount);
                                            post.setCommentsCount(commentCount);

                                            if (getActivity() != null)
                                                ((PostActivity) getActivity()).setBarCounts(post.getLikes(), post.getCommentsCount());
                                        }


                                        if (getActivity() != null) {
                                            ((PostActivity) getActivity()).setBarFlags(liked, faved, following);
                                        }
                                    }
                                }
                            });
                }


                // The server-side history is written on each visible call unless the user turned
                // history off. The response is ignored.
                if (token != null && !noHistory) {
                    Ion.with(getContext())
                            .load("POST", "https://portal.example/wp-json/sq/v1/history/add")
                            .setHeader("Authorization", "Bearer " + token)
                            .setBodyParameter("post_id", post.getId().toString())
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {

                                }
                            });
                }

            }

            // Analytics and local history are wrapped in a catch-all, so a failure here cannot
            // break page display.
            try {
                if (getActivity() != null) {
                    Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
                    if (mTracker != null) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(logEvent)
                                .setAction("pageView")
                                .setLabel(post.getLink())
                                .build());
                    }

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("url", post.getLink());
                    mFirebaseAnalytics.logEvent("quiz_viewed", bundle);

                    boolean noHistory = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getBoolean("history_disabled", false);
                    if (!noHistory)
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {

                                if (getActivity() != null) {
                                    HistoryEntry h = new HistoryEntry();
                                    h.post_id = post.getId();
                                    // Local history stores the timestamp in seconds, not
                                    // milliseconds.
                                    h.timestamp = System.currentTimeMillis() / 1000;

                                    ((MyApp) getActivity().getApplication()).getDb().historyDao().insert(h);
                                }

                            }
                        });


                    // This second table gets the post id on each visible call, whatever the
                    // history_disabled preference says.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                HHistoryEntry hh = new HHistoryEntry(post.getId());

                                ((MyApp) getActivity().getApplication()).getDb().hHistoryDao().insert(hh);
                            }

                        }
                    });


                }
            } catch (Exception e) {
            }
        } else {
            fragmentVisible = false;
        }

    }




    @Override
    public void onItemClick(View view, final int ans_pos, final int question_pos) {

        // Handles an answer tap, where question_pos and ans_pos are list indexes into the quiz.
        // Behavior depends on the quiz type: "poll" votes once, "survive" ends on a wrong answer,
        // "trivia" and "timetest" lock and advance after a delay, and other types allow
        // re-selection. Most branches then reach checkResult. Recording mode adds the
        // one-visible-question flow.
        final Quiz quiz = post.getQuiz();
        final Question question;
        final Answer answer;

        // Indexes that no longer match the quiz, for example after a reload, are ignored.
        try {
            question = quiz.getQuestions().get(question_pos);
            answer = question.getAnswers().get(ans_pos);
        } catch (IndexOutOfBoundsException e) {
            return;
        }


        // A poll question accepts one vote, and a restored vote counts. The first vote in this
        // fragment also stores the post's tags as interests. The choice is saved in preferences
        // before the request, so it survives a failed vote.
        if (quiz.getType().equals("poll")) {
            if (question.getSelectedAnswer() != null) {
                return;
            }

            if (!solved) {
                solved = true;
                if (getActivity() != null && post != null && post.getTags().size() > 0) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                for (int tag : post.getTags())
                                    ((MyApp) getActivity().getApplication()).getDb().tagsDao().insert(new TagsEntry(tag));
                        }
                    });
                }
            }

            question.setSelectedAnswer(ans_pos);
            answer.setSelected(true);

            getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit().putString("poll" + question.getId(), String.valueOf(ans_pos)).apply();

            Ion.with(getContext())
                    .load("GET", "https://portal.example/wp-content/poll-handler.php")
                    .addQuery("action", "vote-poll")
                    .addQuery("poll_id", question.getId())
                    .addQuery("poll_answer", answer.getId())
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The vote response is a flat object of counts keyed by answer id.
                            // Example: {"a":4,"b":6} sets counts 4 and 6 and a sum of 10. The row
                            // is redrawn even when the request failed, to show the selection.
                            if (e == null && result != null) {
                                try {
                                    int sum = 0;
                                    for (Answer a : question.getAnswers()) {

                                        a.setVoteCount(result.get(a.getId()).getAsInt());
                                        sum += result.get(a.getId()).getAsInt();
                                    }

                                    question.setVoteCountSum(sum);
                                } catch (Exception ex) {
                                }
                            }

                            questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(question_pos + 1), 1);

                            if (hbRecorder.isBusyRecording()) {
                                recyclerView.smoothScrollToPosition(questionsAdapter.getItemCount() - 1);
                            }

                        }
                    });


            return;
        } else if (quiz.getType().equals("survive")) {
            if (question.getSelectedAnswer() != null) {
                return;
            }

            question.setSelectedAnswer(ans_pos);
            answer.setSelected(true);

            if (hbRecorder.isBusyRecording()) {
                try {
                    question.setVisible(false);
                } catch (IndexOutOfBoundsException e) {
                }
            }

            if (!answer.getCorrect().equals("1")) {

                Result _result = quiz.getResults().get(0);
                if (!answer.getResult().isEmpty()) {
                    for (Result r : quiz.getResults()) {
                        if (r.getId().equals(answer.getResult())) {
                            _result = r;

                        }
                    }
                }

                questionsAdapter.setResult(_result);
                recyclerView.smoothScrollToPosition(questionsAdapter.getItemCount() - 1);

                if (hbRecorder.isBusyRecording()) {
                    questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(question_pos + 1), 2);
                    recyclerView.scrollToPosition(0);
                }

                return;
            }

            // A correct answer while recording shows the next question. The counter gets the
            // adapter position plus one, and checkResult at the end decides whether the quiz is
            // finished.
            if (hbRecorder.isBusyRecording()) {

                try {
                    quiz.getQuestions().get(question_pos + 1).setVisible(true);
                } catch (IndexOutOfBoundsException e) {
                }

                lettersGuessed(questionsAdapter.getRealPositionForScroll(question_pos + 1) + 1);
            }
        } else if (quiz.getType().equals("trivia")) {
            // While recording, "trivia" locks the question and highlights the tap at once, but
            // commits the answer, moves on and checks the result after one second. The immediate
            // checkResult at the end of this method therefore still sees the question unanswered.
            if (hbRecorder.isBusyRecording()) {
                if (question.isAnswerLocked()) {
                    return;
                }
                question.setAnswerLocked(true);

                answer.setSelected(true);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        if (question.getSelectedAnswer() != null) {
                            return;
                        }
                        question.setSelectedAnswer(ans_pos);


                        try {
                            question.setVisible(false);
                            quiz.getQuestions().get(question_pos + 1).setVisible(true);
                        } catch (IndexOutOfBoundsException e) {
                        }

                        recyclerView.scrollToPosition(0);

                        lettersGuessed(questionsAdapter.getRealPositionForScroll(question_pos + 1) + 1);


                        questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(question_pos + 1), 2);

                        checkResult(question_pos);
                    }
                }, 1000);//with delay
            } else {
                // Without recording, the first answer counts and later taps are ignored.
                if (question.getSelectedAnswer() != null) {
                    return;
                }
                question.setSelectedAnswer(ans_pos);
                answer.setSelected(true);
            }
        } else if (quiz.getType().equals("timetest")) {
            // "timetest": the tapped answer is highlighted and the question locked while the timer
            // pauses. A second later the answer is committed, the countdown starts again from full
            // for the next question, and the view moves on.
            if (question.isAnswerLocked()) {
                return;
            }
            question.setAnswerLocked(true);

            answer.setSelected(true);

            mCountDownTimer.cancel();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    if (question.getSelectedAnswer() != null) {
                        return;
                    }
                    question.setSelectedAnswer(ans_pos);

                    recyclerView.scrollToPosition(0);


                    mCountDownTimer.start();


                    try {
                        question.setVisible(false);
                        quiz.getQuestions().get(question_pos + 1).setVisible(true);
                    } catch (IndexOutOfBoundsException e) {
                    }

                    questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(question_pos + 1), 2);

                    checkResult(question_pos);
                }
            }, 1000);//with delay
        } else {
            // Other types allow changing an answer. The old selection is cleared with null, and
            // the new index and selection replace it.
            if (question.getSelectedAnswer() != null) {
                question.getAnswers().get(question.getSelectedAnswer()).setSelected(null);
            }
            question.setSelectedAnswer(ans_pos);
            answer.setSelected(true);

            // While recording, the next question appears after half a second, and the counter and
            // rows are updated.
            if (hbRecorder.isBusyRecording()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            question.setVisible(false);
                            quiz.getQuestions().get(question_pos + 1).setVisible(true);
                        } catch (IndexOutOfBoundsException e) {
                        }

                        lettersGuessed(questionsAdapter.getRealPositionForScroll(question_pos + 1) + 1);


                        questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(question_pos + 1), 2);
                    }
                }, 500);//with delay
            }


        }


        // When the question has an explanation image or text, the explanation area in the tapped
        // row's holder is shown. A tap from a row no longer attached finds no holder and is
        // skipped.
        if ((question.getResultImage() != null && question.getResultImage().length() != 0)
                || (question.getResultText() != null && question.getResultText().length() != 0)) {
            QuestionsRecycleViewAdapter.ItemViewHolder v = (QuestionsRecycleViewAdapter.ItemViewHolder) recyclerView.findContainingViewHolder(view);

            if (v != null)
                v.exp.setVisibility(View.VISIBLE);
        }
        // Evaluated after every branch that does not return early, so finishing or still-missing
        // answers are shown right away.
        checkResult(question_pos);


    }


    /**
     * Lets a poll store the post's tags on the first vote in this fragment only.
     */
    private boolean solved = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each handler records its result, marks its step done and calls startRecording again,
        // which picks up the next step of the chain. The done flags stop a late duplicate result
        // from re-entering the chain.
        if (requestCode == REQUEST_MIC && !audioPermDone) {
            if (grantResults.length == 0) {
                sound = false;
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                sound = false;
            } else {
                sound = true;
            }

            audioPermDone = true;

            startRecording();
        }
        if (requestCode == REQUEST_CAMERA && !cameraPermDone) {


            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runCamera();
            } else {
                // Without camera permission, recording goes on screen-only, because camera is
                // false.
                camera = false;
                stopCamera();
            }
            cameraPermDone = true;


            startRecording();
        }
        // Code 1111 asks for camera and microphone together, in that order, so index 0 is camera
        // and index 1 is audio. An empty result means the request was interrupted, so nothing is
        // marked done and recording does not start.
        if (requestCode == 1111 && (!cameraPermDone || !audioPermDone)) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runCamera();
            } else {
                camera = false;
                stopCamera();
            }


            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                sound = true;
            } else {
                sound = false;
            }

            if (grantResults.length > 0) {
                cameraPermDone = true;
                audioPermDone = true;

                startRecording();
            }
        }
        // Storage permission. From Q on, MediaStore output needs no permission, so the chain
        // continues regardless of the result.
        if (requestCode == REQUEST_WES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startRecording();
            }
        }
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                startRecording(); //uruchom tak czy siak
            }


        }
    }

    /**
     * isSolved returns a Result only once the quiz is complete, and null until then. When solved,
     * it stops timetest timers, may show an interstitial, shows the result, logs analytics, stores
     * tags and reports to the server. When not solved, it updates the missing-answers button with
     * a hint or the number still missing.
     */
    void checkResult(int question_pos) {
        final Quiz quiz = post.getQuiz();
        Result result = quiz.isSolved();
        if (result != null) {

            if (quiz.getType().equals("timetest")) {
                questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(question_pos + 1), 2);

                mCountDownTimer.cancel();

                timerWrapper.setVisibility(View.GONE);
            }

            if (hbRecorder.isBusyRecording()) {
                timerWrapper.setVisibility(View.GONE);

                if (quiz.getType().equals("survive"))
                    questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(question_pos + 1), 1);
            }

            // The interstitial is skipped while recording and on the first counted post view.
            if (getActivity() != null && getActivity() instanceof PostActivity && ((MyApp) getActivity().getApplication()).getRatecounter() > 1 && !hbRecorder.isBusyRecording()) {
                ((PostActivity) getActivity()).showInterstital();
            }

            questionsAdapter.setResult(result);
            recyclerView.smoothScrollToPosition(questionsAdapter.getItemCount() - 1);

            Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Quiz")
                        .setAction("solved")
                        .setLabel(post.getLink())
                        .build());
            }

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (post != null && post.getTags().size() > 0 && getActivity() != null) {
                        for (int tag : post.getTags())
                            ((MyApp) getActivity().getApplication()).getDb().tagsDao().insert(new TagsEntry(tag));

                        // Category 32429 is also stored as an interest entry of its own, next to
                        // the post's tags.
                        if (post.inCategory(32429))
                            ((MyApp) getActivity().getApplication()).getDb().tagsDao().insert(new TagsEntry(32429));
                    }
                }
            });

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            Bundle bundle = new Bundle();
            bundle.putString("url", post.getLink());
            mFirebaseAnalytics.logEvent("quiz_solved", bundle);


            if (getContext() != null) {
                String token = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("auth_token", null);
                if (token != null) {
                    Ion.with(getContext())
                            .load("POST", "https://portal.example/wp-json/sq/v1/solved/add")
                            .setHeader("Authorization", "Bearer " + token)
                            .setBodyParameter("post_id", post.getId().toString())
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                }
                            });
                }
            }


        } else {
            //not solved yet

            if (quiz.getType().equals("survive"))
                questionsAdapter.notifyItemRangeChanged(questionsAdapter.getRealPositionForScroll(question_pos + 1), 3);

            if (questionsAdapter.missingButton != null && !hbRecorder.isBusyRecording()) {
                if (quiz.getType().equals("survive")) {
                    questionsAdapter.missingButton.setVisibility(View.VISIBLE);
                    questionsAdapter.missingButton.setText("Zaznacz poprawną odpowiedź, aby przejść do następnego pytania.");
                } else if (quiz.getType().equals("timetest")) {
                    questionsAdapter.missingButton.setVisibility(View.VISIBLE);
                    questionsAdapter.missingButton.setText("Zaznacz odpowiedź, aby przejść do następnego pytania.");
                } else {
                    // Counts only questions that have answers, so answerless content rows are not
                    // counted as missing. Example: 5 answerable questions with 3 answered gives
                    // "Brakuje 2".
                    int answers = 0, answered = 0;

                    for (Question q : post.getQuiz().getQuestions()) {
                        if (q.getAnswers() != null && q.getAnswers().size() > 0)
                            answers++;

                        if (q.getSelectedAnswer() != null)
                            answered++;
                    }

                    questionsAdapter.missingButton.setVisibility(View.VISIBLE);
                    questionsAdapter.missingButton.setText("Brakuje " + (answers - answered) + " odpowiedzi. Kliknij, aby przewinąć.");
                }
            }

        }
    }

    @Override
    public void lettersSolved() {
        // timerWrapper exists only in the native layout, so this callback relies on setView2
        // having run.
        timerWrapper.setVisibility(View.GONE);
    }

    /**
     * Found only in setView, so it is null for native-layout posts.
     */
    private Button stopRecordingBtn;

    /**
     * Steps of the permission chain that are already resolved. They are set by startRecording and
     * onRequestPermissionsResult, and nothing in this class resets them, so a second recording in
     * the same fragment goes straight to screen-capture consent.
     */
    boolean audioPermDone = false;
    boolean cameraPermDone = false;


    /**
     * 777 marks the screen-capture consent result in onActivityResult. The others route permission
     * answers in onRequestPermissionsResult, along with the literal 1111 for the combined camera
     * and microphone request.
     */
    private static final int SCREEN_RECORD_REQUEST_CODE = 777;
    private final int REQUEST_MIC = 555;
    private final int REQUEST_CAMERA = 556;
    private final int REQUEST_WES = 557;
    private final int REQUEST_POST_NOTIFICATIONS = 558;

    /**
     * sound is the audio setting given to HBRecorder at start. camera decides whether
     * startRecording deals with the camera at all. Both can be flipped by the toggle buttons
     * before recording.
     */
    private boolean sound = false;
    private boolean camera = true;


    @Override
    public void startRecording() {
        // Follows a fixed chain: storage (below Q only), then camera, then microphone, and finally
        // screen-capture consent. A step that needs a dialog requests it and returns, and
        // onRequestPermissionsResult calls back in. Example on Q with the camera granted and the
        // microphone not: the preview starts, the microphone is requested, and the second call
        // skips both done steps and asks for consent.
        boolean hasPermWES = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermWES = true;
        } else if (checkSelfPermission(WRITE_EXTERNAL_STORAGE, REQUEST_WES)) {
            hasPermWES = true;
        }

        if (hasPermWES) {

            if (camera) {

                if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1111);
                    return;
                }

                if (getActivity() != null && !cameraPermDone && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    runCamera();
                    cameraPermDone = true;
                } else if (!cameraPermDone) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    return;
                }

                if (getActivity() != null && !audioPermDone && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    sound = true;
                    audioPermDone = true;
                } else if (!audioPermDone) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
                    return;
                }
            } else {
                // With the camera off, the microphone is requested with checkSelfPermission, but
                // the chain does not wait for it. The camera step is marked done.
                if (!audioPermDone && checkSelfPermission(RECORD_AUDIO, REQUEST_MIC)) {
                    sound = true;
                    audioPermDone = true;
                }

                cameraPermDone = true;
            }
        }

        // Consent is requested only when all steps are resolved. The pager is locked and the
        // adapter switched to recording mode before the dialog, and onActivityResult undoes both
        // if the user refuses.
        if (hasPermWES && audioPermDone && cameraPermDone) {
            MediaProjectionManager mediaProjectionManager;
            Intent intent = null;
            mediaProjectionManager = (MediaProjectionManager) requireActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            if (mediaProjectionManager != null) {
                intent = mediaProjectionManager.createScreenCaptureIntent();
            }

            if (getActivity() instanceof PostActivity) {
                ((PostActivity) getActivity()).setPagerEnabled(false);
            }

            if (questionsAdapter != null)
                questionsAdapter.startedRecording();


            startActivityForResult(intent, SCREEN_RECORD_REQUEST_CODE);


        }
    }

    @Override
    public void toggleSound(View view) {
        // The new value is applied when recording starts, in onActivityResult. An ongoing
        // recording is not affected.
        sound = !sound;

        if (sound) {
            ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_24));
        } else {
            ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off));
        }
    }

    @Override
    public void toggleCamera(View view) {
        // Read by startRecording, so it changes the next recording; it does not start or stop a
        // preview.
        camera = !camera;

        if (camera) {
            ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_videocam));
        } else {
            ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_videocam_off));
        }

    }

    @Override
    public void stopRecording(View view) {
        if (hbRecorder.isBusyRecording())
            hbRecorder.stopScreenRecording();
    }


    @Override
    public void onThumbLoaded() {
        // A PostActivity host postponed its own enter transition, so the activity is resumed;
        // otherwise the fragment's own postponed transition is started.
        if (getActivity() instanceof PostActivity) {
            ActivityCompat.startPostponedEnterTransition(getActivity());
        } else startPostponedEnterTransition();
    }

    @Override
    public void onTagItemClick(View view, int position) {
        // Opens a tag listing with two feeds filtered by the tag id: a general one that excludes a
        // fixed set of categories, and a story one limited to category 32429.
        Tag tag = post.getTagsList().get(position);

        Intent tagsIntent = new Intent(getContext(), FragNavActivity.class);
        tagsIntent.putExtra("url", "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702,32429&tags=" + tag.getId());

        tagsIntent.putExtra("url_story", "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count&categories_exclude=3,28,31,46,29702&categories=32429&tags=" + tag.getId());

        tagsIntent.putExtra("title", "#" + tag.getName());
        tagsIntent.putExtra("type", "tag");
        startActivity(tagsIntent);
    }

    @Override
    public void onTagsPostItemClick(View view, int position) {
        Intent postIntent = new Intent(getContext(), PostActivity.class);
        // The received int is forwarded unchanged as the "postid" extra of a new PostActivity.
        postIntent.putExtra("postid", position);
        startActivity(postIntent);
    }

    @Override
    public void onNextQuestionClick(View view) {

        // Finds the first question that is visible and answered, shows the one after it and hides
        // it. The counter is set to index + 2, so moving from index 0 shows "2/N". For the last
        // question, get throws and the loop continues with later candidates. The redraw uses raw
        // question indexes.
        for (Question question : post.getQuiz().getQuestions()) {
            if (!question.isVisible() || question.getSelectedAnswer() == null) continue;
            try {
                post.getQuiz().getQuestions().get(post.getQuiz().getQuestions().indexOf(question) + 1).setVisible(true);
                question.setVisible(false);
                lettersGuessed(post.getQuiz().getQuestions().indexOf(question) + 2);
                questionsAdapter.notifyItemRangeChanged(post.getQuiz().getQuestions().indexOf(question) + 1, 2);
            } catch (Exception e) {
                continue;
            }
            break;
        }


    }

    @Override
    public void onMissingClick() {
        // Scrolls to the first unanswered question. getRealPositionForScroll receives the 1-based
        // number, so index 0 is passed as 1.
        for (int i = 0; i < post.getQuiz().getQuestions().size(); i++) {
            if (post.getQuiz().getQuestions().get(i).getSelectedAnswer() == null) {
                recyclerView.scrollToPosition(questionsAdapter.getRealPositionForScroll(i + 1));
                return;
            }
        }
    }

    @Override
    public void onNextPart(View view) {
        if (post.getChild() > 0) {
            Intent next_part = new Intent(getContext(), PostActivity.class);
            next_part.putExtra("postid", post.getChild());
            startActivity(next_part);
        }
    }

    @Override
    public void onShowComments(View view) {
        if (post.getLink().length() > 0) {
            Intent commentsIntent = new Intent(getContext(), CommentActivity.class);
            // The link is moved from http to https before the comments screen opens. Its result
            // comes back under request code 37.
            commentsIntent.putExtra("url", post.getLink().replace("http:", "https:"));
            commentsIntent.putExtra("post_id", post.getId());

            startActivityForResult(commentsIntent, 37);

        }
    }

    @Override
    public void onAuthorClick(View view, int authorid, String authorname) {
        // An author id of 0 means no author, and no profile opens.
        if (authorid != 0) {
            Intent tagsIntent = new Intent(getContext(), FragNavActivity.class);
            tagsIntent.putExtra("user_id", authorid);

            tagsIntent.putExtra("username", authorname);
            tagsIntent.putExtra("type", "author");
            startActivity(tagsIntent);
        }
    }

    @Override
    public void onFacebookShare(View v) {
        ShareDialog.show(this, new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(post.getLink()))
                .build());
    }

    @Override
    public void onFacebookMessage(View v) {
        // Falls back to the general share dialog when the message dialog cannot show link content.
        if (MessageDialog.canShow(ShareLinkContent.class)) {

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(post.getLink()))
                    .build();

            MessageDialog.show(this, content);
        } else {
            ShareDialog.show(this, new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(post.getLink()))
                    .build());
        }
    }

    @Override
    public void onTweet(View v) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Tries the fixed app package first. If it is missing, the package is cleared so that any
        // app taking plain-text ACTION_SEND can receive the link; with no such app the second
        // startActivity throws.
        sendIntent.setPackage("com.twitter.android");
        sendIntent.putExtra(Intent.EXTRA_TEXT, post.getLink());


        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            sendIntent.setPackage(null);

            startActivity(sendIntent);
        }


    }

    @Override
    public void onWhatsApp(View v) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Sends the link to the fixed app package. If it is missing, the store listing opens
        // through a market: URI, or through the web store page in a chooser when no market handler
        // exists.
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_TEXT, post.getLink());


        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("market://details?id=com.whatsapp"));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.filing)));
            }
        }


    }

    @Override
    public void onBanerCwClose(View v) {


    }

    @Override
    public void onBanerCw(View v) {

        try {
            Intent sendIntent = new Intent(Intent.ACTION_MAIN);
            // Starts the companion app's main activity by explicit component. If it is not
            // installed, the store listing is offered the same way as in onWhatsApp.
            sendIntent.setComponent(new ComponentName("pl.kalambury", "pl.kalambury.MainActivity"));
            startActivity(sendIntent);

        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("market://details?id=pl.kalambury"));

            try {
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.filing)));
            } catch (ActivityNotFoundException e1) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=pl.kalambury"));
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.filing)));
            }
        }
    }

    @Override
    public void reloadQuiz() {

        // Clears the shown result and every answer, then redraws the list and scrolls to position
        // 1, just below the first row.
        questionsAdapter.setResult(null);
        post.getQuiz().clearQuiz();
        questionsAdapter.notifyDataSetChanged();

        recyclerView.smoothScrollToPosition(1);
    }

    @Override
    public void timeTestStarted() {

        // Shows the timer or progress bar except for "story" quizzes and resets answers. For
        // non-timetest types the bar shows progress of the first question: with 4 questions,
        // 1000/4 = 250 and the text "1/4". Timetest starts the countdown instead.
        if (!post.getQuiz().getType().equals("story"))
            timerWrapper.setVisibility(View.VISIBLE);
        recyclerView.scrollTo(0, 0);
        post.getQuiz().clearQuiz();
        if (!post.getQuiz().getType().equals("timetest")) {
            int progress = (int) ((1.0 / post.getQuiz().getQuestions().size()) * 1000);

            TextView timeLeft = rootView.findViewById(R.id.timeLeft);
            String str = String.format("1/%d", post.getQuiz().getQuestions().size());
            timeLeft.setText(str);
            timer.setProgress(progress);
        } else {
            mCountDownTimer.start();
        }
    }

    @Override
    public void openLogin() {

        // The login chooser is a child dialog, so it goes away with this fragment.
        ChoiceFragment choiceFragment = ChoiceFragment.newInstance();
        choiceFragment.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onAuthorFollow(final View v) {
        // Same flow as the follow button in setView: a PostActivity host is required, the login
        // chooser opens without a token, and unfollowing needs confirmation. The activity does the
        // actual change.
        if (getContext() == null) return;


        if (!(getActivity() instanceof PostActivity)) return;


        String token = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("auth_token", null);

        if (token == null) {
            ChoiceFragment choiceFragment = ChoiceFragment.newInstance();
            choiceFragment.show(getChildFragmentManager(), "dialog");

            return;
        }


        if (post.getFollowing() != null && post.getFollowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Czy na pewno chcesz przestać obserwować tego użytkownika?")
                    .setCancelable(false)
                    .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (getActivity() != null)
                                ((PostActivity) getActivity()).onAuthorFollow(v);

                        }
                    })
                    .setNegativeButton("Nie", null)
                    .show();
        } else {
            ((PostActivity) getActivity()).onAuthorFollow(v);
        }

    }

    @Override
    public void showNotifySnackbar() {
        if (getActivity() != null) {
            // Stays until dismissed. Its action returns to MainActivity on tab 3, and CLEAR_TOP
            // with SINGLE_TOP reuses an existing MainActivity instead of stacking another.
            TSnackbar snackbar = TSnackbar.make(getActivity().findViewById(R.id.content_frame), "Super! Zobacz następny krok", TSnackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Pokaż", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent startMain = new Intent(getContext(), MainActivity.class);
                    startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startMain.putExtra("showTab", 3);
                    startActivity(startMain);
                }
            });
            snackbar.setMaxWidth(3000);
            snackbar.show();
        }
    }

    @Override
    public void lettersGuessed(int count) {
        // Progress is counted in thousandths of the question count. Example: 3 of 10 gives 300 and
        // "3/10". The text is capped at the total, so 11 of 10 reads "10/10". The list scrolls to
        // the top, where the current question is shown.
        int progress = (int) ((count * 1.0f / post.getQuiz().getQuestions().size()) * 1000);

        TextView timeLeft = rootView.findViewById(R.id.timeLeft);
        String str = String.format("%d/%d", Math.min(count, post.getQuiz().getQuestions().size()), post.getQuiz().getQuestions().size());
        timeLeft.setText(str);
        timer.setProgress(progress);

        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onTipClick(View v, int position) {
        // Without free tips, a dialog offers a reward. Accepting it plays a rewarded video when
        // one is ready, or grants the reward at once. With tips left, one is used directly.
        if (post.getQuiz().getTipsAvailable() == 0) {

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.tips_dialog);

            Button btnYes = dialog.findViewById(R.id.btnYes);
            Button btnNo = dialog.findViewById(R.id.btnNo);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btnYes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.cancel();
                    // show a rewarded video if one is ready, otherwise grant the reward directly
                    boolean isAvailable = IronSource.isRewardedVideoAvailable();
                    if (isAvailable) {
                        IronSource.showRewardedVideo();
                    } else {
                        questionsAdapter.videoRewarded();
                    }
                }
            });

            dialog.show();


        } else {
            questionsAdapter.tipUsed();

        }

    }

    @Override
    public void HBRecorderOnStart() {
        // Recording has started. The stop item becomes visible, the recording controls are hidden
        // and the pager is locked, so the recorded page cannot be swiped away.
        if (menu != null) {
            menu.findItem(R.id.stop_record).setVisible(true);
        }

        if (getView() != null && getView().findViewById(R.id.recordingControls) != null)
            getView().findViewById(R.id.recordingControls).setVisibility(View.GONE);

        if (getActivity() instanceof PostActivity) {
            ((PostActivity) getActivity()).setPagerEnabled(false);
        }

        post.getQuiz().getType().equals("poll");
    }

    @Override
    public void HBRecorderOnComplete() {

        // Recording finished. Camera, menu, adapter and pager are restored. Non-poll quizzes jump
        // to the result if solved, or to the first missing answer. The timer bar is hidden except
        // for "timetest" and "letters".
        if (menu != null) {
            menu.findItem(R.id.stop_record).setVisible(false);
        }

        stopCamera();

        if (questionsAdapter != null) {
            questionsAdapter.stoppedRecording();

            if (!post.getQuiz().getType().equals("poll")){

                if (post.getQuiz().isSolved() != null) {
                    recyclerView.scrollToPosition(questionsAdapter.getItemCount() - 1);
                } else {
                    onMissingClick();
                }
            }
        }

        if (timerWrapper != null && post != null && (!post.getQuiz().getType().equals("timetest") && !post.getQuiz().getType().equals("letters"))) {
            timerWrapper.setVisibility(View.GONE);
        }

        if (getActivity() instanceof PostActivity) {
            ((PostActivity) getActivity()).setPagerEnabled(true);
        }


        // Offers the finished video through mUri, which only the Q-and-above path sets. The fixed
        // target package is tried first. resolveActivity returning null throws on purpose to reach
        // the fallback, a general chooser with read permission granted on the Uri.
        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setAction(Intent.ACTION_SEND);
        waIntent.putExtra(Intent.EXTRA_STREAM, mUri);


        waIntent.setPackage("com.zhiliaoapp.musically");
        waIntent.setType("video/*");


        try {
            if (waIntent.resolveActivity(requireContext().getPackageManager()) == null) throw new ActivityNotFoundException();
            startActivity(Intent.createChooser(waIntent, getResources().getText(R.string.send_to)));
        } catch (ActivityNotFoundException e) {
            waIntent.setPackage(null);
            waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(waIntent, getResources().getText(R.string.send_to)));
        } catch (Exception e) {

        }
    }

    @Override
    public void HBRecorderOnError(int errorCode, String reason) {
        // Logs the reason, then shows a long diagnostic toast about H.264 ("video/avc") support at
        // the recorder's default size and 30 fps. The UI is then restored as after a normal
        // completion, without sharing.
        Log.e("HBRecorder ", reason);

        HBRecorderCodecInfo info = new HBRecorderCodecInfo();


        int WIDTH = hbRecorder.getDefaultWidth();
        int HEIGHT = hbRecorder.getDefaultHeight();

        String mimeType = "video/avc";

        if (info.isMimeTypeSupported(mimeType)) {
            String defaultVideoEncoder = info.getDefaultVideoEncoderName(mimeType);
            boolean isSizeAndFramerateSupported =
                    info.isSizeAndFramerateSupported(WIDTH, HEIGHT, 30, mimeType, 1);
            boolean isSizeSupported = info.isSizeSupported(WIDTH, HEIGHT, mimeType);
            String VideoFormat = info.getDefaultVideoFormat();

            String videoEncoders = "";
            // The supported-type maps are joined into one string with no separators, only for the
            // toast.
            for (Map.Entry<String, String> entry : info.getSupportedVideoMimeTypes().entrySet()) {
                videoEncoders += "Supported VIDEO encoders and mime types : " + entry.getKey() + " -> " + entry.getValue();
            }

            String audioEncoders = "";
            for (Map.Entry<String, String> entry : info.getSupportedAudioMimeTypes().entrySet()) {
                audioEncoders += "Supported AUDIO encoders and mime types : " + entry.getKey() + " -> " + entry.getValue();
            }

            ArrayList<String> formats = info.getSupportedVideoFormats();
            String videoFormats = "";
            for (int i = 0; i < formats.size(); i++) {
                videoFormats += "Available Video Formats : " + formats.get(i);
            }


            String log = "defaultVideoEncoder for (" + mimeType + ") -> " + defaultVideoEncoder;
            log += "MaxSupportedFrameRate -> " + info.getMaxSupportedFrameRate(WIDTH, HEIGHT, mimeType);
            log += "MaxSupportedBitrate -> " + info.getMaxSupportedBitrate(mimeType);
            log += "isSizeAndFramerateSupported @ Width = " + WIDTH + " Height = " + HEIGHT + " FPS = 30 -> " + isSizeAndFramerateSupported;
            log += "isSizeSupported @ Width = " + WIDTH + " Height = " + HEIGHT + " -> " + isSizeSupported;
            log += "Default Video Format = " + VideoFormat;
            log += videoEncoders;
            log += audioEncoders;
            log += videoFormats;


            Toast.makeText(requireContext(), log, Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(requireContext(), "MimeType not supported", Toast.LENGTH_LONG).show();
        }

        if (menu != null) {
            menu.findItem(R.id.stop_record).setVisible(false);
        }

        stopCamera();

        if (questionsAdapter != null) {
            questionsAdapter.stoppedRecording();
        }

        if (timerWrapper != null) {
            timerWrapper.setVisibility(View.GONE);
        }

        if (getActivity() instanceof PostActivity) {
            ((PostActivity) getActivity()).setPagerEnabled(true);
        }
    }

    @Override
    public void HBRecorderOnPause() {

    }

    @Override
    public void HBRecorderOnResume() {

    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (webView != null) {
            // false clears only the in-memory cache; cached files on disk are kept.
            webView.clearCache(false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown stops while the fragment is not in the foreground.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming starts the countdown from its full length, but only when the timer bar is
        // visible, that is, while a timed question is running.
        if (mCountDownTimer != null && timerWrapper.getVisibility() == View.VISIBLE)
            mCountDownTimer.start();
    }

    private void show_banner(String url, final FrameLayout cowolisz) {
        // The banner appears only when the response body is exactly "1" and the device is not a
        // tablet. Any error, including a null body, leaves it hidden.
        if (loading != null && !loading.isDone() && !loading.isCancelled()) return;


        loading = Ion.with(getContext())
                .load(url)
                .asString();
        loading.setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String json) {
                try {
                    if (e == null && json.equals("1") && getContext() != null && !getContext().getResources().getBoolean(R.bool.isTablet)) {
                        cowolisz.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e1) {
                }
            }
        });
    }


    private void show_webAd(String url, final WebView webView) {
        // The response must carry "content" and "version_code". A web ad is shown at most 10 times
        // per version_code; the counter is saved before the ad loads. Example: a stored count of 9
        // shows it once more and saves 10, after which it is skipped until version_code changes.
        if (loadingWebAd != null && !loadingWebAd.isDone() && !loadingWebAd.isCancelled()) return;


        loadingWebAd = Ion.with(getContext())
                .load(url)
                .asJsonObject();
        loadingWebAd.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (e == null) {
                    try {
                        String content = json.get("content").getAsString();
                        int version_code = json.get("version_code").getAsInt();

                        int cnt = PreferenceManager.getDefaultSharedPreferences(getContext())
                                .getInt("webAdSeen" + version_code, 0);

                        if (content.length() > 0 && 10 > cnt && version_code > 0) {
                            PreferenceManager.getDefaultSharedPreferences(getContext())
                                    .edit()
                                    .putInt("webAdSeen" + version_code, cnt + 1)
                                    .apply();

                            webView.loadDataWithBaseURL("https://portal.example", content, "text/html", "UTF-8", null);
                            webView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                    }

                }
            }
        });
    }
}
