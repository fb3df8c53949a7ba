/*
 * Builds the account settings screen: it loads the signed-in user's profile with the stored bearer
 * token, fills the form, notification switches and blacklist, and sends edits back when the save
 * menu item is tapped. Avatar and cover images go through the system photo picker, then UCrop, and
 * are uploaded as soon as cropping succeeds. All parts share the "sameQuizy" preferences, which
 * hold "auth_token", the cached "userData" JSON and the local notification flags. The `user` field
 * is filled only by a successful profile load, and the save, upload and blacklist paths all read
 * it.
 */
package pl.raldavel.samequizy;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the click listener for the two image upload buttons and as the item listener of the
 * blacklist adapter, so tapping a blocked user asks the server to unblock them.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener, SmallUsersRecyclerViewAdapter.ItemClickListener {
    /**
     * Read from the fragment arguments in onCreate and shown as the action bar title once the view
     * is created.
     */
    private String title;
    private EditText editUsername, editName, editEmail, editEmail2, editEmailPass,
            editCity, editWWW, editDesc, editOldPass, editNewPass, editNewPass2;
    private ImageView cover, avatar;
    private ImageButton coverUpload, avatarUpload;
    private ProgressBar coverProgress, avatarProgress;
    private Switch switchWpisy, switchQuizy, switchKom, switchObs, switchAch, switchPolecane, switchWiadomosci;
    private User user;
    /**
     * The pending profile update. saveSettings returns early while this future is neither done nor
     * cancelled, so only one update request is ever in flight.
     */
    private Future<Response<User>> updating;
    /**
     * The pending blacklist removal. It is guarded the same way as `updating`, so taps on further
     * blocked users are ignored until the current request ends.
     */
    private Future<Response<JsonObject>> editingBlacklist;
    private RecyclerView blacklist;
    private TextView blacklistError;
    private SmallUsersRecyclerViewAdapter blacklistAdapter;
    /**
     * Records which image beginCrop last sent to UCrop. handleCrop reads it to decide whether the
     * cropped output belongs to the avatar or the cover. It stays null until the first crop
     * starts.
     */
    private Integer currentMode = null;
    /**
     * The URIs of the cropped files in the cache directory. handleCrop sets them just before
     * calling saveAvatar or saveCover, which upload from their paths and later show them in the
     * image views.
     */
    private Uri newAvatarUri = null, newCoverUri = null;
    /**
     * These two codes act as mode markers for beginCrop and as request codes for the gallery
     * chooser and the permission request. They differ, so every handler can tell an avatar flow
     * from a cover flow.
     */
    private static final int REQUEST_MODE_AVATAR = 431, REQUEST_MODE_COVER = 430;

    /**
     * Puts the fixed screen title into the arguments bundle, so onCreate can read it back after
     * the fragment is recreated.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putString("title", "Ustawienia konta");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
        }
        // Without this call onCreateOptionsMenu is never invoked, and the save item with id 40
        // would not appear.
        setHasOptionsMenu(true);

        // Both launchers are registered in onCreate because the Activity Result API only accepts
        // registrations made before the fragment is started. A null uri means the picker was
        // closed without a choice, and nothing happens.
        pickAvatar = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            if (uri != null) {
                beginCrop(uri, REQUEST_MODE_AVATAR);
            }

        });
        pickBackground = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            if (uri != null) {
                beginCrop(uri, REQUEST_MODE_COVER);
            }

        });
    }

    /**
     * Launched from onClick. Their results come back through the callbacks registered in onCreate,
     * which pass the chosen image to beginCrop.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickAvatar;
    ActivityResultLauncher<PickVisualMediaRequest> pickBackground;

    /**
     * Read by onPrepareOptionsMenu. While true, a spinner replaces the save icon;
     * showProgressMenuItem and hideProgressMenuItem flip it and rebuild the menu.
     */
    private boolean mShowProgressMenuItemLoader = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        if (getActivity() != null) {
            // A screen view is reported each time the view is created, and only if the application
            // has a tracker.
            Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
            if (mTracker != null) {
                mTracker.setScreenName("SettingsFragment");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Clearing the scroll flags keeps the shared toolbar from scrolling away while
                // this long form is being edited.
                AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                toolbarParams.setScrollFlags(0);
            }

            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null)
                ab.setTitle(title);
        }
        // The token is read once here and captured by the listeners and callbacks below. Those
        // handlers keep using this value even if another path later clears the stored token.
        SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String token = sharedPref.getString("auth_token", null);
        // A missing token sends the user to login, once this fragment's own transaction is done.
        // The view is still built and returned, but the profile request below is skipped because
        // it also checks the token.
        if (token == null) {
            view.post(() -> mFragmentNavigation.replaceFragment(LoginFragment.newInstance("Logowanie")));
        }
        // Every flag defaults to true, so until a switch has been turned off, each notification
        // kind counts as enabled.
        boolean notifyWpisy = sharedPref.getBoolean("notify_new_wpis", true),
                notifyQuiz = sharedPref.getBoolean("notify_new_quiz", true),
                notifyComment = sharedPref.getBoolean("notify_new_comment", true),
                notifyObs = sharedPref.getBoolean("notify_new_obs", true),
                notifyAch = sharedPref.getBoolean("notify_new_achives", true),
                notifyPolecane = sharedPref.getBoolean("notify_polecane", true),
                notifyWiadomosci = sharedPref.getBoolean("notify_wiadomosci", true);
        switchWpisy = view.findViewById(R.id.switchWpisy);
        switchQuizy = view.findViewById(R.id.switchQuizy);
        switchKom = view.findViewById(R.id.switchKom);
        switchObs = view.findViewById(R.id.switchObs);
        switchAch = view.findViewById(R.id.switchAch);
        switchPolecane = view.findViewById(R.id.switchPolecane);
        switchWiadomosci = view.findViewById(R.id.switchWiadomosci);
        // The local flags are shown first. A successful profile load then overwrites six of the
        // switches with server values; "Polecane" has no server field and keeps its local value.
        switchWpisy.setChecked(notifyWpisy);
        switchQuizy.setChecked(notifyQuiz);
        switchKom.setChecked(notifyComment);
        switchObs.setChecked(notifyObs);
        switchAch.setChecked(notifyAch);
        switchPolecane.setChecked(notifyPolecane);
        switchWiadomosci.setChecked(notifyWiadomosci);
        // Each listener writes its own key as soon as the switch changes. Because the listeners
        // are attached before the profile loads, the setChecked calls made from the server values
        // also persist those values locally whenever they change a switch.
        switchWpisy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.edit().putBoolean("notify_new_wpis", isChecked).apply();
            }
        });
        switchQuizy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.edit().putBoolean("notify_new_quiz", isChecked).apply();
            }
        });
        switchKom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.edit().putBoolean("notify_new_comment", isChecked).apply();
            }
        });
        switchObs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.edit().putBoolean("notify_new_obs", isChecked).apply();
            }
        });
        switchAch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.edit().putBoolean("notify_new_achives", isChecked).apply();
            }
        });
        // This flag is stored only in preferences; saveSettings sends no parameter for it.
        switchPolecane.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.edit().putBoolean("notify_polecane", isChecked).apply();
            }
        });
        switchWiadomosci.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.edit().putBoolean("notify_wiadomosci", isChecked).apply();
            }
        });
        editUsername = view.findViewById(R.id.editUsername);
        editName = view.findViewById(R.id.editName);
        // The profile callback makes this button visible only when the server reports the email as
        // unconfirmed.
        TextView confirmEmailBtn = view.findViewById(R.id.confirmEmailBtn);
        confirmEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is greyed out and made unclickable before the request so a second tap
                // cannot resend the confirmation email. The callback makes it clickable again but
                // leaves the grey colour.
                if (token != null && getContext() != null) {
                    confirmEmailBtn.setTextColor(getResources().getColor(R.color.defaultGray));
                    confirmEmailBtn.setClickable(false);
                    Ion.with(getContext())
                            .load("https://service.example/wp-json/sq/v1/users/confirm")
                            .setHeader("Authorization", "Bearer " + token)
                            .asJsonObject()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<JsonObject>>() {
                                @Override
                                public void onCompleted(Exception e, Response<JsonObject> result) {
                                    // The button is re-enabled and shows the "sent" text whatever
                                    // the status code; a failed request shows its error instead.
                                    // A server message is shown only for a non-200 response that
                                    // carries a "message" field.
                                    confirmEmailBtn.setClickable(true);
                                    if (e != null) {
                                        if (getActivity() != null)
                                            Toast.makeText(getActivity().getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    confirmEmailBtn.setText(R.string.confirm_email_sent);
                                    if (result.getHeaders().code() != 200) {
                                        if (result.getResult() != null && result.getResult().get("message") != null && getActivity() != null) {
                                            Toast.makeText(getActivity().getApplicationContext(), result.getResult().get("message").getAsString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                }

            }
        });
        // Account deletion takes three steps: this link reveals the delete link, the delete link
        // opens a confirmation dialog, and only "Tak" sends the request.
        final TextView deleteAcc = view.findViewById(R.id.acc_delete);
        TextView deleteAccBtn = view.findViewById(R.id.acc_delete_showmore);
        deleteAccBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reveal link hides itself, so the delete link can be revealed only once per
                // view.
                v.setVisibility(View.GONE);
                deleteAcc.setVisibility(View.VISIBLE);
            }
        });
        deleteAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (token != null && getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Czy na pewno chcesz usunąć konto?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The link is disabled before the request and is never made
                                    // clickable again in any callback branch, so one screen can
                                    // send at most one deletion.
                                    deleteAcc.setTextColor(getResources().getColor(R.color.defaultGray));
                                    deleteAcc.setClickable(false);
                                    Ion.with(getContext())
                                            .load("https://service.example/wp-json/sq/v1/users/delete")
                                            .setHeader("Authorization", "Bearer " + token)
                                            .asJsonObject()
                                            .withResponse()
                                            .setCallback(new FutureCallback<Response<JsonObject>>() {
                                                @Override
                                                public void onCompleted(Exception e, Response<JsonObject> result) {
                                                    if (getActivity() == null) return;
                                                    if (e != null) {
                                                        Toast.makeText(getActivity().getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                        return;
                                                    }
                                                    // On a 200 only the link text changes. The stored
                                                    // token and the cached user data are left as they
                                                    // are.
                                                    if (result.getHeaders().code() == 200) {
                                                        deleteAcc.setText(getString(R.string.delete_confirm));
                                                    } else {
                                                        if (result.getResult() != null && result.getResult().get("message") != null && getActivity() != null) {
                                                            Toast.makeText(getActivity().getApplicationContext(), result.getResult().get("message").getAsString(), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            });
                                }
                            })
                            .setNegativeButton("Nie", null)
                            .show();
                }

            }
        });
        editEmail = view.findViewById(R.id.editEmail);
        // This container holds the repeated email field and the password field needed to change
        // the email. The email watcher added after the profile loads reveals it.
        final LinearLayout hiddenEmail = view.findViewById(R.id.hiddenEmail);
        editEmail2 = view.findViewById(R.id.editEmail2);
        editEmailPass = view.findViewById(R.id.editEmailPass);
        editCity = view.findViewById(R.id.editCity);
        editWWW = view.findViewById(R.id.editWWW);
        editDesc = view.findViewById(R.id.editDesc);
        editOldPass = view.findViewById(R.id.editOldPass);
        editNewPass = view.findViewById(R.id.editNewPass);
        editNewPass2 = view.findViewById(R.id.editNewPass2);
        cover = view.findViewById(R.id.userBackground);
        avatar = view.findViewById(R.id.userAvatar);
        coverProgress = view.findViewById(R.id.coverProgress);
        avatarProgress = view.findViewById(R.id.avatarProgress);
        coverUpload = view.findViewById(R.id.uploadUserCover);
        avatarUpload = view.findViewById(R.id.uploadAvatar);
        coverUpload.setOnClickListener(this);
        avatarUpload.setOnClickListener(this);
        blacklist = view.findViewById(R.id.blacklist);
        blacklistError = view.findViewById(R.id.blacklist_error);
        // The blocked users are laid out in a single horizontal row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        blacklist.setLayoutManager(layoutManager);
        // set this to true if the changes in content does't change the layout size of recycler view
        blacklist.setHasFixedSize(true);
        // set cache
        blacklist.setDrawingCacheEnabled(true);
        blacklist.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        final TextView usernameChangeText = view.findViewById(R.id.username_change_alert);
        final TextView usernameChangedText = view.findViewById(R.id.username_changed);
        // Loads the signed-in user's full profile in edit context. Everything that depends on
        // `user` only works after this returns a 200.
        if (token != null) {
            Ion.with(this)
                    .load("https://service.example/wp-json/wp/v2/users/me?nonce=f799eed5bd&context=edit")
                    .setHeader("Authorization", "Bearer " + token)
                    .as(new TypeToken<User>() {
                    })
                    .withResponse()
                    .setCallback(new FutureCallback<Response<User>>() {
                        @Override
                        public void onCompleted(Exception e, Response<User> result) {
                            // One editor serves both the success branch and the branch that clears
                            // the credentials.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            if (e != null) {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity().getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                // A network failure shows the error and leaves the screen, because
                                // the form cannot be filled.
                                mFragmentNavigation.popFragment();
                            } else {
                                if (result.getHeaders().code() == 200) {
                                    user = result.getResult();
                                    // The fresh profile is cached as JSON under "userData",
                                    // replacing any older copy.
                                    editor.putString("userData", new Gson().toJson(result.getResult())).apply();
                                    editUsername.setText(user.getUsername());
                                    editName.setText(user.getFirstName());
                                    editWWW.setText(user.getUrl());
                                    editDesc.setText(user.getDescription());
                                    editEmail.setText(user.getEmail());
                                    // The watcher is attached after the loaded email is set, so
                                    // filling the field does not reveal the hidden fields. Any
                                    // later edit reveals them, even one that restores the original
                                    // address.
                                    editEmail.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            hiddenEmail.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    editCity.setText(user.getCity());
                                    // Avatar and cover load through Glide with placeholders; the
                                    // cover also falls back to its default image when loading
                                    // fails.
                                    GlideApp.with(getContext())
                                            .load(user.getAvatarUrls().get114())
                                            .placeholder(R.drawable.pixel)
                                            .into(avatar);
                                    GlideApp.with(getContext())
                                            .load(user.getMeta().getUserBackground())
                                            .placeholder(R.drawable.cover)
                                            .error(R.drawable.cover)
                                            .into(cover);
                                    // The adapter is created only for a non-empty blacklist. With
                                    // no blocked users, the list is hidden and the error text is
                                    // shown instead, and taps cannot reach onUserItemClick.
                                    if (user.getBlacklist().size() > 0) {
                                        blacklistAdapter = new SmallUsersRecyclerViewAdapter(getContext(), user.getBlacklist(), true);
                                        blacklist.setAdapter(blacklistAdapter);
                                        blacklistAdapter.setClickListener(SettingFragment.this);
                                    } else {
                                        blacklist.setVisibility(View.GONE);
                                        blacklistError.setVisibility(View.VISIBLE);
                                    }
                                    // The server stores "disabled" flags, so each one is inverted.
                                    // For example, getDisabledNewquizPush() returning true leaves
                                    // the quiz switch unchecked.
                                    switchQuizy.setChecked(!user.getMeta().getDisabledNewquizPush());
                                    switchWpisy.setChecked(!user.getMeta().getDisabledWpisyPush());
                                    switchObs.setChecked(!user.getMeta().getDisabledObservePush());
                                    switchKom.setChecked(!user.getMeta().getDisabledCommentPush());
                                    switchAch.setChecked(!user.getMeta().getDisabledAchivesPush());
                                    switchWiadomosci.setChecked(!user.getMeta().getDisabledMessagesPush());
                                    // A username can be changed only once. After the change the
                                    // field is locked and the text shows the number of days that
                                    // Utils.numberOfDays computes from the next allowed change
                                    // time and the current time.
                                    if (user.getMeta().isChangedUserLogin()) {
                                        usernameChangedText.setVisibility(View.VISIBLE);
                                        usernameChangedText.setText(String.format(getString(R.string.username_changed_text), Utils.numberOfDays(user.getMeta().getNextChangeUserLogin(), System.currentTimeMillis())));
                                        editUsername.setEnabled(false);
                                    } else {
                                        usernameChangeText.setVisibility(View.VISIBLE);
                                    }
                                    if (!user.getMeta().isEmailConfirmed()) {
                                        confirmEmailBtn.setVisibility(View.VISIBLE);
                                    }
                                    // The server's history setting is mirrored into preferences
                                    // under "history_disabled".
                                    sharedPref.edit().putBoolean("history_disabled", user.getMeta().isHistoryDisabled()).apply();
                                } else {
                                    // Any non-200 reply is treated as a dead session. The token is
                                    // revoked on the server along with this device's id, without
                                    // waiting for an answer, and the token and cached user are
                                    // removed locally. `user` stays null, so the save item does
                                    // nothing on this screen.
                                    String deviceId = sharedPref.getString("deviceId", null);
                                    if (getContext() != null) {
                                        Ion.with(getContext())
                                                .load("POST", "https://service.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                                .setHeader("Authorization", "Bearer " + token)
                                                .setBodyParameter("deviceId", deviceId)
                                                .as(new TypeToken<AuthResponse>() {
                                                })
                                                .setCallback(new FutureCallback<AuthResponse>() {
                                                    @Override
                                                    public void onCompleted(Exception e, AuthResponse result) {
                                                    }
                                                });
                                    }
                                    // Putting a null string removes the key, so later reads of
                                    // "auth_token" and "userData" return their defaults.
                                    editor.putString("userData", null).apply();
                                    editor.putString("auth_token", null).apply();
                                }
                            }
                        }
                    });

        }
        return view;
    }

    /**
     * Starts UCrop on the picked image and writes the result to a fixed file in the cache
     * directory, so each crop overwrites the previous one. UCrop.start with this fragment delivers
     * the result to onActivityResult with UCrop.REQUEST_CROP. Any req other than the two modes
     * does nothing.
     */
    private void beginCrop(Uri source, int req) {
        if (getActivity() == null || getContext() == null) return;
        UCrop.Options options = new UCrop.Options();
        // Hiding the bottom controls leaves only the crop frame, which is fixed to the aspect
        // ratio set below.
        options.setHideBottomControls(true);
        options.setToolbarTitle("Przytnij obraz");
        options.setToolbarColor(Color.WHITE);
        options.setToolbarWidgetColor(getResources().getColor(R.color.colorAccent));
        if (req == REQUEST_MODE_AVATAR) {
            Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "croppedAvatar.jpg"));
            // Avatars are cropped square and capped at 200 by 200 pixels.
            UCrop.of(source, destination)
                    .withAspectRatio(1f, 1f)
                    .withMaxResultSize(200, 200)
                    .withOptions(options)
                    .start(getContext(), this);
            // The mode is recorded only after the crop has started, so currentMode always names
            // the crop whose result comes back next.
            currentMode = req;
        } else if (req == REQUEST_MODE_COVER) {
            Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "croppedCover.jpg"));
            // The cover keeps a 265:55 ratio, scaled by 4 to 1060 by 220 pixels. That is about 4.8
            // times as wide as it is tall, and the result is capped at the same size.
            UCrop.of(source, destination)
                    .withAspectRatio(265f * 4f, 55f * 4f)
                    .withMaxResultSize(265 * 4, 55 * 4)
                    .withOptions(options)
                    .start(getContext(), this);
            currentMode = req;
        }

    }

    /**
     * The cropped file always has the same URI, so the image view is cleared first. Setting that
     * URI again after upload then makes ImageView reload it instead of treating it as unchanged.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            if (currentMode == REQUEST_MODE_COVER) {
                cover.setImageURI(null);
                // UCrop.getOutput returns the destination URI given in beginCrop. The matching
                // save method uploads from that URI's file path.
                newCoverUri = UCrop.getOutput(result);
                saveCover();
            } else if (currentMode == REQUEST_MODE_AVATAR) {
                avatar.setImageURI(null);
                newAvatarUri = UCrop.getOutput(result);
                saveAvatar();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // A crop failure shows UCrop's error message briefly, and neither image is touched.
            final Throwable cropError = UCrop.getError(result);
            Toast.makeText(getActivity().getApplicationContext(), cropError.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful crop result has request code UCrop.REQUEST_CROP and goes to handleCrop. A
        // successful result with an image request code starts a crop of the returned image.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_MODE_AVATAR || requestCode == REQUEST_MODE_COVER) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    beginCrop(selectedImage, requestCode);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Nie udało się pobrać obrazu", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCrop(resultCode, data);
            }
        }
        // A UCrop error is handled whatever the request code, because it arrives with its own
        // result code rather than RESULT_OK.
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCrop(resultCode, data);
        }

    }

    @Override
    public void onClick(View v) {
        // Each upload button opens the image-only photo picker. The matching launcher callback
        // starts the crop with the right mode.
        if (v.getId() == R.id.uploadUserCover) {
            pickBackground.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType((ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE))
                    .build());
        } else if (v.getId() == R.id.uploadAvatar) {
            pickAvatar.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType((ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE))
                    .build());
        }
    }

    /**
     * Opens a chooser limited to JPEG and PNG images once storage read permission is held.
     * Otherwise it requests the permission with the mode as request code, and
     * onRequestPermissionsResult comes back here when it is granted.
     */
    private void pickFromGallery(int mode) {
        // Ask for storage access first, then open the image chooser
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, mode);
        } else {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            String[] mimeTypes = {"image/jpeg", "image/png"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            // Launching the Intent
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.label_select_picture)),
                    mode);
        }

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission replies for the two image codes re-enter pickFromGallery only when the first
        // result is a grant. Other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_MODE_COVER:
            case REQUEST_MODE_AVATAR:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery(requestCode);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Id 40 is the save action. onOptionsItemSelected and onPrepareOptionsMenu look the item
        // up by this same id.
        MenuItem item = menu.add(Menu.NONE, 40, 1, "Zapisz");
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                .setIcon(R.drawable.ic_check);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the profile loads, `user` is null and the tap does nothing. An unchanged username
        // saves at once; a changed one first asks for confirmation, since the change can be made
        // only once.
        if (item.getItemId() == 40) {
            if (user != null) {
                if (editUsername.getText().toString().equals(user.getUsername()))
                    saveSettings();
                else if (getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Czy na pewno chcesz zmienić nazwę użytkownika? Zmiana jest jednorazowa i nieodwracalna.")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    saveSettings();
                                }
                            })
                            .setNegativeButton("Nie", null)
                            .show();
                }
            }
        }
        // Returning false lets the normal menu handling continue for every item, including save.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // A new spinner is created each time the menu is prepared and placed as the save item's
        // action view. Clearing the action view brings the icon back.
        if (mShowProgressMenuItemLoader) {
            final ProgressBar progressBar = new ProgressBar(getContext());
            progressBar.setPadding(30, 30, 10, 25);
            menu.findItem(40).setActionView(progressBar);
        } else
            menu.findItem(40).setActionView(null);
    }

    /**
     * invalidateOptionsMenu makes the activity prepare the menu again, which is when
     * onPrepareOptionsMenu applies the new flag.
     */
    public void showProgressMenuItem() {
        mShowProgressMenuItemLoader = true;
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    public void hideProgressMenuItem() {
        mShowProgressMenuItemLoader = false;
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Re-reads the token from preferences instead of using a captured one. It uploads the cropped
     * file as the multipart field "avatar" to the current user's avatar endpoint. While the
     * request runs, the spinner replaces the upload button.
     */
    public void saveAvatar() {
        String token = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("auth_token", null);
        if (token != null && newAvatarUri != null && newAvatarUri.getPath() != null) {
            avatarProgress.setVisibility(View.VISIBLE);
            avatarUpload.setVisibility(View.GONE);
            Ion.with(getContext())
                    .load("https://service.example/wp-json/sq/v1/users/update/avatar/" + user.getId())
                    .setHeader("Authorization", "Bearer " + token)
                    .setMultipartFile("avatar", new File(newAvatarUri.getPath()))
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (getActivity() == null) return;
                            // The upload button comes back whatever the outcome, so a failed
                            // upload can be retried.
                            avatarProgress.setVisibility(View.GONE);
                            avatarUpload.setVisibility(View.VISIBLE);
                            if (e != null) {
                                Toast.makeText(getActivity().getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            } else if (result != null && result.getResult() != null) {
                                // The reply's "success" field decides the outcome. On success,
                                // both stored avatar sizes point to the returned "link", the
                                // cached user is rewritten, and the view shows the local cropped
                                // file. Otherwise the server's "msg" is shown.
                                if (result.getResult().get("success").getAsBoolean()) {
                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit();
                                    user.getAvatarUrls().set114(result.getResult().get("link").getAsString());
                                    user.getAvatarUrls().set32(result.getResult().get("link").getAsString());
                                    editor.putString("userData", new Gson().toJson(user)).apply();
                                    avatar.setImageURI(newAvatarUri);
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), result.getResult().get("msg").getAsString(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A reply with no JSON body gets a generic failure message.
                                Toast.makeText(getActivity().getApplicationContext(), "Nie udało się wgrać avatara. Spróbuj ponownie za chwile.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }


    /**
     * Works like saveAvatar for the background image: it sends the multipart field
     * "user_background" to the cover endpoint and toggles the cover spinner and button.
     */
    public void saveCover() {
        String token = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("auth_token", null);
        if (token != null && newCoverUri != null && newCoverUri.getPath() != null) {
            coverProgress.setVisibility(View.VISIBLE);
            coverUpload.setVisibility(View.GONE);
            Ion.with(getContext())
                    .load("https://service.example/wp-json/sq/v1/users/update/cover/" + user.getId())
                    .setHeader("Authorization", "Bearer " + token)
                    .setMultipartFile("user_background", new File(newCoverUri.getPath()))
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            if (getActivity() == null) return;
                            coverProgress.setVisibility(View.GONE);
                            coverUpload.setVisibility(View.VISIBLE);
                            if (e != null) {
                                Toast.makeText(getActivity().getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            } else if (result != null && result.getResult() != null) {
                                // On success only the background URL in the user's meta is
                                // replaced before the cached user is rewritten. The view then
                                // shows the local cropped file.
                                if (result.getResult().get("success").getAsBoolean()) {
                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit();
                                    user.getMeta().setUserBackground(result.getResult().get("link").getAsString());
                                    editor.putString("userData", new Gson().toJson(user)).apply();
                                    cover.setImageURI(newCoverUri);
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), result.getResult().get("msg").getAsString(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), "Nie udało się wgrać tła. Spróbuj ponownie za chwile.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    private void saveSettings() {
        // A second save while an update is still pending is dropped rather than queued.
        if (updating != null && !updating.isDone() && !updating.isCancelled()) {
            return;
        }

        String token = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).getString("auth_token", null);
        if (token != null) {
            // Every form value is sent as a single-element list, which setBodyParameters takes as
            // a form body.
            Map<String, List<String>> params = new HashMap<>();
            params.put("update_from_app", Collections.singletonList("true"));
            // The edited username goes out under three keys at once: "username", "nickname" and
            // "user_login".
            params.put("username", Collections.singletonList(editUsername.getText().toString()));
            params.put("nickname", Collections.singletonList(editUsername.getText().toString()));
            params.put("user_login", Collections.singletonList(editUsername.getText().toString()));
            params.put("first_name", Collections.singletonList(editName.getText().toString()));
            params.put("email", Collections.singletonList(editEmail.getText().toString()));
            // The repeated email and the password are sent only when the email field differs from
            // the loaded address. An unchanged email sends just "email".
            if (!editEmail.getText().toString().equals(user.getEmail())) {
                params.put("email2", Collections.singletonList(editEmail2.getText().toString()));
                params.put("email_pass", Collections.singletonList(editEmailPass.getText().toString()));
            }
            params.put("description", Collections.singletonList(editDesc.getText().toString()));
            params.put("url", Collections.singletonList(editWWW.getText().toString()));
            params.put("city", Collections.singletonList(editCity.getText().toString()));
            // The three password fields are sent only when the old password is filled in. An empty
            // old password leaves the password unchanged, whatever the new fields hold.
            if (editOldPass.getText().length() > 0) {
                params.put("oldpass", Collections.singletonList(editOldPass.getText().toString()));
                params.put("pass1", Collections.singletonList(editNewPass.getText().toString()));
                params.put("pass2", Collections.singletonList(editNewPass2.getText().toString()));
            }
            // Switch states are inverted into the server's "disabled" flags. For example, a
            // checked Wpisy switch sends "disabled_wpisy_push" as "false".
            params.put("disabled_wpisy_push", Collections.singletonList(String.valueOf(!switchWpisy.isChecked())));
            params.put("disabled_newquiz_push", Collections.singletonList(String.valueOf(!switchQuizy.isChecked())));
            params.put("disabled_comment_push", Collections.singletonList(String.valueOf(!switchKom.isChecked())));
            params.put("disabled_observe_push", Collections.singletonList(String.valueOf(!switchObs.isChecked())));
            params.put("disabled_achives_push", Collections.singletonList(String.valueOf(!switchAch.isChecked())));
            params.put("disabled_messages_push", Collections.singletonList(String.valueOf(!switchWiadomosci.isChecked())));
            // The spinner is shown before the request is built, and every callback branch that
            // shows a result hides it again.
            showProgressMenuItem();
            // The future is stored before its callback is set, so the guard at the top of this
            // method sees the request as pending straight away.
            updating = Ion.with(getContext())
                    .load("https://service.example/wp-json/sq/v1/users/update/" + user.getId() + "?1")
                    .setHeader("Authorization", "Bearer " + token)
                    .setBodyParameters(params)
                    .as(new TypeToken<User>() {
                    })
                    .withResponse();
            updating.setCallback(new FutureCallback<Response<User>>() {
                @Override
                public void onCompleted(Exception e, Response<User> result) {
                    if (getActivity() == null) return;
                    if (e == null) {
                        // On a 200 the server's user replaces the cached "userData", and every
                        // UserTabsFragment in the navigation stack reloads its author so it shows
                        // the new data. Then this screen closes.
                        if (result.getHeaders().code() == 200) {
                            SharedPreferences.Editor editor = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit();
                            editor.putString("userData", new Gson().toJson(result.getResult())).apply();
                            hideProgressMenuItem();
                            for (Fragment fragment : mFragmentNavigation.getCurrentStack()) {
                                if (fragment instanceof UserTabsFragment) {
                                    ((UserTabsFragment) fragment).reloadAuthor();
                                }
                            }
                            mFragmentNavigation.popFragment();
                        } else if (result.getHeaders().code() != 200 && result.getResult().getMessage() != null) {
                            // Server messages may contain HTML markup, so they are passed through
                            // Html.fromHtml before display.
                            Toast.makeText(getActivity().getApplicationContext(), Html.fromHtml(result.getResult().getMessage()), Toast.LENGTH_LONG).show();
                            hideProgressMenuItem();
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        hideProgressMenuItem();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // When the intro counter is at step 5, leaving this screen moves it to 6. This happens
        // only once, because later visits see 6. The step also posts a NotifyEvent and shows an
        // indefinite top snackbar.
        if (getContext() != null) {
            SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            int intro = sharedPref.getInt("intro", 0);
            if (intro == 5) {
                sharedPref.edit().putInt("intro", 6).apply();
                EventBus.getDefault().post(new NotifyEvent("osiagniecia"));
                if (getActivity() != null) {
                    TSnackbar snackbar = TSnackbar.make(getActivity().findViewById(R.id.content_frame), "Udało się! Odbierz osiągnięcie", TSnackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("ODBIERZ", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The snackbar action reopens MainActivity with the "showTab" extra
                            // set to 3. CLEAR_TOP together with SINGLE_TOP brings an existing
                            // instance forward instead of stacking a new one.
                            Intent intent = new Intent(view.getContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("showTab", 3);
                            view.getContext().startActivity(intent);
                        }
                    });
                    snackbar.setMaxWidth(3000);
                    snackbar.show();
                }
            }
            // The keyboard is hidden on every destroy with a context, whether or not the intro
            // step ran.
            Utils.hideKeyboard(getContext());
        }
        super.onDestroy();
    }

    @Override
    public void onUserItemClick(View view, int position) {
        // The tapped user is looked up by adapter position in the loaded blacklist, and its id is
        // the only value sent to the server.
        final FavUser item = user.getBlacklist().get(position);
        // Only one removal runs at a time; taps made during a pending request are ignored.
        if (editingBlacklist != null && !editingBlacklist.isDone() && !editingBlacklist.isCancelled()) {
            return;
        }
        final SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        final String token = sharedPref.getString("auth_token", null);
        if (token != null) {
            Map<String, List<String>> params = new HashMap<>();
            params.put("user_id", Collections.singletonList(item.getId().toString()));

            editingBlacklist = Ion.with(getContext())
                    .load("POST", "https://service.example/wp-json/sq/v1/users/blacklist/remove")
                    .setHeader("Authorization", "Bearer " + token)
                    .setBodyParameters(params)
                    .asJsonObject()
                    .withResponse();

            editingBlacklist.setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    // A network failure is dropped silently, and the item stays in the list.
                    if (e != null) {
                        return;
                    }
                    // On a 200, the shown list and the cached "userData" are trimmed at the same
                    // position and the adapter is told the item is gone. The error text appears
                    // once the cached list is empty.
                    if (result.getHeaders().code() == 200) {
                        String userData = sharedPref.getString("userData", null);
                        if (userData != null) {
                            Gson gson = new Gson();
                            User oldUser = gson.fromJson(userData, User.class);
                            // The removal is applied only when the cached user has an id. Both the
                            // cached copy and the in-memory list lose the entry at the same tapped
                            // position.
                            if (oldUser.getId() != null) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                oldUser.getBlacklist().remove(position);
                                user.getBlacklist().remove(position);
                                if (oldUser.getBlacklist().size() == 0) {
                                    blacklistError.setVisibility(View.VISIBLE);
                                }
                                blacklistAdapter.notifyItemRemoved(position);
                                editor.putString("userData", gson.toJson(oldUser)).apply();
                            }
                        }
                    } else if (result.getHeaders().code() == 403) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        String deviceId = sharedPref.getString("deviceId", null);
                        if (getContext() != null) {
                            Ion.with(getContext())
                                    .load("POST", "https://service.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                    .setHeader("Authorization", "Bearer " + token)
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
                    }
                }
            });
        }
    }
}
