/*
 * Screen for writing a new entry or comment, or editing an existing one, with at most one attached
 * image. onCreate reads the intent extras: a nonzero comment id selects edit mode, where the
 * stored HTML is parsed with Jsoup to split off the image and show the rest as plain text;
 * otherwise it records the target post and author and shows where the entry will appear. A picked
 * image becomes a local resized JPEG in compressedImage, while an image already on the server is
 * kept as wpisImageUrl, and each new pick or removal clears the other. Text and image changes call
 * invalidateOptionsMenu so onPrepareOptionsMenu re-evaluates the send item, its spinner and the
 * image button. onDodajWpis posts a multipart request through Ion, and its callback either
 * finishes with RESULT_OK or reports the error, while onBackPressed asks before discarding edited
 * text.
 */
package pl.raldavel.samequizy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import pl.raldavel.samequizy.utils.ImageResizer;

public class NowyWpisActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate; when COMMENT_ID is nonzero, COMMENT_CONTENT is parsed
     * without a null check, so callers opening edit mode must supply it.
     */
    public static final String COMMENT_ID = "comment_id";
    public static final String WPISY_ID = "wpisy_id";
    public static final String AUTHOR_ID = "author_id";
    public static final String AUTHOR_NAME = "author_name";
    public static final String AUTHOR_AVATAR = "author_avatar";
    public static final String COMMENT_CONTENT = "comment_content";
    public static final String IS_COMMENT = "is_comment";
    /**
     * Zero means a new entry; any other value is the id sent to the edit request as "id".
     */
    private int comment_id;
    private int wpisy_id;
    private int author_id;
    private boolean is_comment;
    String comment_content;
    /**
     * Pending Ion request; onDodajWpis returns early while it is neither done nor cancelled, so
     * repeated taps do not send duplicates.
     */
    private Future<Response<Comment>> addingComment;

    /**
     * Read by onPrepareOptionsMenu to replace the send item with a spinner while a request runs.
     */
    boolean mShowProgressMenuItemLoader = false;

    /**
     * Used both as the permission request code and as the chooser result code, so the permission
     * callback and onActivityResult can recognise the gallery flow.
     */
    private static final int REQUEST_MODE_IMAGE_UPLOAD = 431;
    /**
     * Local resized JPEG uploaded as the "filedata" part; when non-null it also lets the entry be
     * sent with empty text.
     */
    File compressedImage;
    /**
     * Source URL of the image already attached to an edited entry; sent back as "image" so the
     * server keeps it.
     */
    String wpisImageUrl;
    /**
     * Display height sent as "image-height"; for new picks it is the height scaled to a width of
     * 400 px.
     */
    int wpisImageHeight;
    /**
     * Set by any pick or removal so that saving an edit with unchanged text still sends a request.
     */
    boolean imageChanged = false;

    EditText editText;
    ImageView wpisImage;
    FrameLayout imageFrame;
    ImageButton imageRemoveBtn;
    ProgressBar uploadingProgress;
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nowy_wpis);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        AppBarLayout appBarLayout = findViewById(R.id.appBar);
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout
                .getLayoutParams();
        // Returning false from canDrag below stops the user from collapsing the app bar by
        // dragging it.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) lp.getBehavior();
        if (behavior != null) {
            behavior.setDragCallback(new AppBarLayout.Behavior
                    .DragCallback() {
                @Override
                public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                    return false;
                }
            });
        }


        pickMedia = registerForActivityResult(new PickVisualMedia(), uri -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    if (uri != null) {
                        try {
                            // Resizes the picked image into a JPEG file; an IOException here
                            // leaves the previous image state untouched apart from the toast.
                            compressedImage = ImageResizer.createResizedImage(this, uri, 1060, 5000, Bitmap.CompressFormat.JPEG, 90, 0, null);
                            // A new local image supersedes any server image, so only the file is
                            // uploaded.
                            wpisImageUrl = null;
                            wpisImage.setImageURI(Uri.fromFile(compressedImage));

                            imageFrame.setVisibility(View.VISIBLE);
                            int h = FileUtil.getHeight(compressedImage);
                            int w = FileUtil.getWidth(compressedImage);
                            // Scales the height as if the width were 400 px, e.g. w=1060, h=2000
                            // gives round(400/1060·2000)=755; narrower images keep their own
                            // height.
                            if(w > 400) {
                                wpisImageHeight = (int) Math.round(((double)400/(double)w) * h);
                            }
                            else {
                                wpisImageHeight = h;
                            }
                            imageChanged = true;

                            // Makes onPrepareOptionsMenu run again so the send item becomes
                            // enabled even with empty text.
                            invalidateOptionsMenu();

                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(MyApp.getAppContext(), "Nie udało się pobrać obrazu", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MyApp.getAppContext(), "Nie wybrano obrazu", Toast.LENGTH_SHORT).show();
                    }
                }
        );




        editText = findViewById(R.id.nowyWpisText);

        wpisImage = findViewById(R.id.nowyWpisImage);
        imageFrame = findViewById(R.id.imageFrame);
        uploadingProgress = findViewById(R.id.uploadingProgress);

        imageRemoveBtn = findViewById(R.id.imageRemoveBtn);
        imageRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal clears both image sources and the height, so neither "image" nor
                // "filedata" is sent afterwards.
                compressedImage = null;
                wpisImageUrl = null;
                wpisImageHeight = 0;
                imageFrame.setVisibility(View.GONE);
                wpisImage.setImageDrawable(null);
                // Marks the change so an edit whose only change is the removed image is still
                // saved.
                imageChanged = true;
                invalidateOptionsMenu();
            }
        });


        // Missing extras default to 0 and false, which means a new entry that is not a comment.
        comment_id = getIntent().getIntExtra(COMMENT_ID, 0);
        is_comment = getIntent().getBooleanExtra(IS_COMMENT, false);

        // Strip object replacement characters and image/style spans from pasted text
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Scans for the object replacement character U+FFFC left by pasted images; if one
                // is found the whole text is reset with every such character replaced by char 0,
                // and the cursor is moved to the end.
                char[] charArray = s.toString().toCharArray();
                char obj = 0;
                for (char ch : charArray) {
                    if (ch == '\uFFFC')
                        obj = ch;
                }
                if (obj != 0) {
                    // setText fires this watcher again, but the second pass finds no U+FFFC and
                    // does nothing, so the loop ends.
                    editText.setText(s.toString().replace(obj, (char) 0));
                    editText.setSelection(editText.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drops image spans and spans that change text size or font, so pasted content
                // keeps only plain text styling.
                Object spans[] = s.getSpans(0, s.length(), Object.class);
                for (Object span : spans) {
                    if (span instanceof ImageSpan) {
                        s.removeSpan(span);
                    } else if (span instanceof MetricAffectingSpan) {
                        s.removeSpan(span);
                    }
                }
            }
        });

        // Edit mode: the title reflects whether a comment or an entry is edited.
        if(comment_id != 0) {
            if (getSupportActionBar() != null) {
                if(is_comment) {
                    getSupportActionBar().setTitle("Edytuj komentarz");
                }
                else {
                    getSupportActionBar().setTitle("Edytuj wpis");
                }
            }

            String content = getIntent().getStringExtra(COMMENT_CONTENT);
            this.comment_content = content;
            Document doc = Jsoup.parse(content.trim());
            // Only the first img element is treated as the attachment.
            Element imageEl = doc.select("img").first();
            if(imageEl!=null) {
                String img_src = imageEl.attr("src");
                if(img_src!= null && img_src.length()>0) {
                    imageFrame.setVisibility(View.VISIBLE);
                    GlideApp.with(this).load(img_src).placeholder(R.drawable.pixel).thumbnail(0.1f).dontAnimate().fitCenter().into(wpisImage);
                    wpisImageUrl = img_src;
                    // When the markup has an element with class too-height, the height is set to
                    // the fixed value 601; otherwise it stays 0.
                    if(doc.select(".too-height").first() != null) {
                        wpisImageHeight = 601;
                    }
                }
                // Removes the image markup so it does not turn into text when the HTML is
                // converted below.
                doc.select(".comment-img").remove();
            }


            // Newlines are stripped before Html.fromHtml and the result trimmed; onDodajWpis and
            // onBackPressed repeat this normalisation to detect unchanged text, so the steps must
            // stay identical.
            content = doc.toString().trim();
            content = content.replace("\n", "");

            editText.setText(WpisyRecyclerViewAdapter.trim(Html.fromHtml(content)));

            // The info banner about where the entry will be published applies only to new entries.
            findViewById(R.id.infoLayout).setVisibility(View.GONE);
        }
        else {
            // New entry: target post and the profile owner, both sent with the request.
            wpisy_id = getIntent().getIntExtra(WPISY_ID, 0);
            author_id = getIntent().getIntExtra(AUTHOR_ID, 0);
            String author_name = getIntent().getStringExtra(AUTHOR_NAME);
            String author_avatar = getIntent().getStringExtra(AUTHOR_AVATAR);

            ImageView image = findViewById(R.id.avatar);
            GlideApp.with(this).load(author_avatar).placeholder(R.drawable.avatar).thumbnail(0.1f).dontAnimate().fitCenter().into(image);

            TextView infoTextView = findViewById(R.id.infoTextView);
            // The logged-in user is stored as JSON under "userData"; with none, user_id stays 0.
            SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String userData = sharedPref.getString("userData", null);
            User user = null;
            int user_id = 0;
            if(userData!=null) {
                user = gson.fromJson(userData, User.class);
                user_id = user.getId();
            }
            // Posting on someone else's profile shows their name in bold via Html.fromHtml; on the
            // user's own profile the generic info text is shown and the avatar hidden.
            if(user_id != author_id) {
                String message = "Wpis zostanie opublikowany na profilu:<br/> <b>%s</b>";
                infoTextView.setText(Html.fromHtml(String.format(message, author_name)));
            }
            else {
                infoTextView.setText(R.string.wpisy_info);
                image.setVisibility(View.GONE);
            }
        }


        editText.requestFocus();
        // Each text change rebuilds the menu so the send item is enabled or disabled as the text
        // is typed.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_nowy_wpis, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The send item posts; the image item opens the system photo picker limited to images,
        // whose result lands in the callback registered in onCreate.
        if (id == R.id.dodajWpis) {
            onDodajWpis();
        }
        if (id == R.id.dodajZdjecie) {
            pickMedia.launch(new PickVisualMediaRequest.Builder().setMediaType(ImageOnly.INSTANCE).build());
        }
        // Other items, such as Up, go on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE first, passing mode as the request code; once it is granted,
     * onRequestPermissionsResult calls this again, and the chooser for JPEG or PNG files delivers
     * its result to onActivityResult.
     */
    private void pickFromGallery(int mode){

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, mode);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            String[] mimeTypes = new String[]{"image/jpeg", "image/png"};

            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            Intent chooser = Intent.createChooser(intent, getString(R.string.label_select_picture));
            startActivityForResult(chooser, mode);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_MODE_IMAGE_UPLOAD) {
            // Processes the image the same way as the photo picker callback in onCreate, including
            // the 400 px height scaling, so both paths must be changed together.
            Uri imageUri = data.getData();
            if(imageUri!=null) {
                try {
                    compressedImage = ImageResizer.createResizedImage(this, imageUri, 1060, 5000, Bitmap.CompressFormat.JPEG, 90, 0, null);
                    wpisImageUrl = null;
                    wpisImage.setImageURI(Uri.fromFile(compressedImage));

                    imageFrame.setVisibility(View.VISIBLE);
                    int h = FileUtil.getHeight(compressedImage);
                    int w = FileUtil.getWidth(compressedImage);
                    if(w > 400) {
                        wpisImageHeight = (int) Math.round(((double)400/(double)w) * h);
                    }
                    else {
                        wpisImageHeight = h;
                    }
                    imageChanged = true;
                    invalidateOptionsMenu();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Nie udało się pobrać obrazu", Toast.LENGTH_SHORT).show();
                }
            }
            else Toast.makeText(getApplicationContext(), "Nie udało się pobrać obrazu", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MODE_IMAGE_UPLOAD: {
                // Only the first grant result is checked, since exactly one permission is
                // requested.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery(requestCode);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.dodajWpis);
        // In edit mode the send item is titled "Zapisz".
        if(comment_id !=0) {
            item.setTitle("Zapisz");
        }
        // While a request runs, a ProgressBar becomes the item's action view; clearing it restores
        // the normal item.
        if (mShowProgressMenuItemLoader) {
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setPadding(60,30, 10,25);
            item.setActionView(progressBar);
        } else {
            item.setActionView(null);
        }

        // Sending is enabled by non-blank text or a local image; an edit that keeps only a server
        // image and has blank text stays disabled.
        if(editText.getText().toString().trim().length()>0 || compressedImage != null) {
            item.setEnabled(true);
        }
        else {
            item.setEnabled(false);
        }

        SharedPreferences sharedPref = getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String userData = sharedPref.getString("userData", null);
        User user = null;
        // The image button is made visible only for a logged-in user with at least 100 followers
        // who is not writing a comment; nothing here hides it again.
        if(userData!=null) {
            user = gson.fromJson(userData, User.class);
            int userFollowers = user.getFollowers();
            if(userFollowers >= 100) {
                if(!is_comment) {
                    menu.findItem(R.id.dodajZdjecie).setVisible(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public void showProgressMenuItem() {
        mShowProgressMenuItemLoader = true;
        invalidateOptionsMenu();
    }

    public void hideProgressMenuItem() {
        mShowProgressMenuItemLoader = false;
        invalidateOptionsMenu();
    }


    public void onDodajWpis() {
        if(addingComment != null && !addingComment.isDone() && !addingComment.isCancelled()) {
            return;
        }
        SharedPreferences sharedPref = NowyWpisActivity.this.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String token = sharedPref.getString("auth_token", null);
        // The content check here is not trimmed, unlike the check that enables the menu item.
        if (!editText.getText().toString().isEmpty() || compressedImage != null) {

            // A missing token skips the request and opens the sign-in chooser at the end of this
            // method.
            if (token != null) {
                Map<String, List<String>> parameters = new HashMap<>();

                String content = editText.getText().toString();
                // An image with no text sends "</br>" as content.
                if(content.length()<1 && compressedImage != null) {
                    content = "</br>";
                }

                // Edit path: first compares the current text with the normalised original to skip
                // needless requests.
                if(comment_id !=0) {
                    String old_content = comment_content;
                    if(old_content!=null) {
                        Document doc = Jsoup.parse(old_content.trim());
                        Element imageEl = doc.select("img").first();
                        if (imageEl != null) {
                            // Removes the image markup only when an img element is present, then
                            // flattens newlines as onCreate does.
                            doc.select(".comment-img").remove();
                        }

                        old_content = doc.toString().trim();
                        old_content = old_content.replace("\n", "");
                        // Unchanged text and no image change close the screen without a request;
                        // onBackPressed then sees equal text and does not ask.
                        if (WpisyRecyclerViewAdapter.trim(Html.fromHtml(old_content)).toString().equals(editText.getText().toString()) && !imageChanged) {
                            onBackPressed();
                            return;
                        }
                    }
                    parameters.put("id", Collections.singletonList(String.valueOf(NowyWpisActivity.this.comment_id)));
                    parameters.put("content",  Collections.singletonList(content));

                    // A kept server image is sent back with its height.
                    if(wpisImageUrl != null) {
                        parameters.put("image",  Collections.singletonList(wpisImageUrl));
                        parameters.put("image-height",  Collections.singletonList(String.valueOf(wpisImageHeight)));
                    }

                    List<Part> fileparts = new ArrayList<>();
                    // A new file is sent as the "filedata" part, and "image-height" is overwritten
                    // with its scaled height.
                    if(compressedImage!=null) {
                        fileparts.add(new FilePart("filedata", compressedImage));
                        parameters.put("image-height",  Collections.singletonList(String.valueOf(wpisImageHeight)));
                    }

                    // Shows the spinner before sending; the callback hides it after handling the
                    // outcome.
                    showProgressMenuItem();

                    // Multipart POST to the edit endpoint authorised with the bearer token; the
                    // JSON result is parsed as a Comment and wrapped with the HTTP response.
                    addingComment = Ion.with(NowyWpisActivity.this)
                            .load("POST", "https://quiz-backend.example/wp-json/sq/v1/comments/edit")
                            .setHeader("Authorization", "Bearer " + token)
                            .setMultipartParameters(parameters)
                            .addMultipartParts(fileparts)
                            .as(new TypeToken<Comment>() {
                            })
                            .withResponse();
                    addingComment.setCallback(new FutureCallback<Response<Comment>>() {
                                @Override
                                public void onCompleted(Exception e, Response<Comment> response) {
                                    // A transport or parsing failure arrives as e and is shown as
                                    // a toast.
                                    if (e != null) {
                                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    } else if (response.getHeaders().code() == 200) {
                                        editText.setText("");
                                        editText.clearFocus();
                                        Utils.hideKeyboard(NowyWpisActivity.this);
                                        Intent returnIntent = new Intent();
                                        setResult(Activity.RESULT_OK, returnIntent);
                                        finish();
                                    } else if (response.getHeaders().code() == 403) {
                                        // Known 403 codes map to fixed messages: deleted post,
                                        // closed comments, or an auth token problem.
                                        if (response.getResult().getCode() != null && response.getResult().getCode().equals("rest_comment_invalid_post_id")) {
                                            Toast.makeText(getApplicationContext(), "Nie można dodać komentarza. Wpis został usunięty.", Toast.LENGTH_LONG).show();
                                        } else if (response.getResult().getCode() != null && response.getResult().getCode().equals("rest_comment_closed")) {
                                            Toast.makeText(getApplicationContext(), "Przepraszamy, tutaj nie można dodawać wpisów.", Toast.LENGTH_LONG).show();
                                        } else if (response.getResult().getCode() != null && response.getResult().getCode().contains("jwt_auth")) {
                                            if (response.getResult().getMessage() != null) {
                                                Toast.makeText(getApplicationContext(), response.getResult().getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString("userData", null).apply();
                                            editor.putString("auth_token", null).apply();
                                            ChoiceFragment.newInstance().show(getSupportFragmentManager(), "dialog");
                                        } else if (response.getResult().getMessage() != null) {
                                            Toast.makeText(getApplicationContext(), response.getResult().getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    } else if (response.getResult().getMessage() != null) { // other possible errors
                                        Toast.makeText(getApplicationContext(), response.getResult().getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    hideProgressMenuItem();
                                }
                            });
                }
                else {
                    // New-entry path: content, target post and profile owner are sent as multipart
                    // fields.
                    parameters.put("content",  Collections.singletonList(content));
                    parameters.put("post", Collections.singletonList(String.valueOf(wpisy_id)));
                    parameters.put("page_author_id", Collections.singletonList(String.valueOf(author_id)));

                    if(wpisImageUrl != null) {
                        parameters.put("image",  Collections.singletonList(wpisImageUrl));
                        parameters.put("image-height",  Collections.singletonList(String.valueOf(wpisImageHeight)));
                    }

                    List<Part> fileparts = new ArrayList<>();
                    if(compressedImage!=null) {
                        fileparts.add(new FilePart("filedata", compressedImage));
                        parameters.put("image-height",  Collections.singletonList(String.valueOf(wpisImageHeight)));
                    }

                    showProgressMenuItem();

                    // Multipart POST to the comments endpoint with the same headers and parts as
                    // the edit request.
                    addingComment = Ion.with(NowyWpisActivity.this)
                        .load("POST", "https://quiz-backend.example/wp-json/wp/v2/comments/")
                        .setHeader("Authorization", "Bearer " + token)
                        .setMultipartParameters(parameters)
                        .addMultipartParts(fileparts)
                        .as(new TypeToken<Comment>(){})
                        .withResponse();
                    addingComment.setCallback(new FutureCallback<Response<Comment>>() {
                            @Override
                            public void onCompleted(Exception e, Response<Comment> response) {
                                if (e != null) {
                                    Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                } else if (response.getHeaders().code() == 201) {
                                    editText.setText("");
                                    editText.clearFocus();
                                    Utils.hideKeyboard(NowyWpisActivity.this);

                                    Intent returnIntent = new Intent();

                                    // Only when the target is the fixed post id 1405083 is it
                                    // replaced by the post id from the response and returned as
                                    // "new_wpisy_id".
                                    if(wpisy_id == 1405083) {
                                        wpisy_id = response.getResult().getPost();
                                        returnIntent.putExtra("new_wpisy_id", NowyWpisActivity.this.wpisy_id);
                                    }

                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                } else if (response.getHeaders().code() == 403) {
                                    // 403 handling matches the edit callback, including clearing
                                    // credentials on "jwt_auth" codes.
                                    if (response.getResult().getCode() != null && response.getResult().getCode().equals("rest_comment_invalid_post_id")) {
                                        Toast.makeText(getApplicationContext(), "Nie można dodać komentarza. Wpis został usunięty.", Toast.LENGTH_LONG).show();
                                    } else if (response.getResult().getCode() != null && response.getResult().getCode().equals("rest_comment_closed")) {
                                        Toast.makeText(getApplicationContext(), "Przepraszamy, tutaj nie można dodawać wpisów.", Toast.LENGTH_LONG).show();
                                    } else if (response.getResult().getCode() != null && response.getResult().getCode().contains("jwt_auth")) {
                                        if (response.getResult().getMessage() != null) {
                                            Toast.makeText(getApplicationContext(), response.getResult().getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("userData", null).apply();
                                        editor.putString("auth_token", null).apply();
                                        ChoiceFragment.newInstance().show(getSupportFragmentManager(), "dialog");
                                    } else if (response.getResult().getMessage() != null) {
                                        Toast.makeText(getApplicationContext(), response.getResult().getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                } else if (response.getResult().getMessage() != null) {
                                    Toast.makeText(getApplicationContext(), response.getResult().getMessage(), Toast.LENGTH_LONG).show();
                                }
                                hideProgressMenuItem();
                            }
                        });
                }
            } else { // not logged in: ask the user to choose how to sign in
                // No token: offers the sign-in options instead of sending.
                ChoiceFragment.newInstance().show(this.getSupportFragmentManager(), "dialog");
            }
        }

    }


    @Override
    public boolean onSupportNavigateUp(){
        // Routes the toolbar Up button through the same discard check as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed(){
        EditText editText = findViewById(R.id.nowyWpisText);
        try {
            // Empty text closes the screen at once; so does a new entry, because comment_content
            // is null then.
            if(editText!=null && editText.getText().length()>0) {
                String old_content = comment_content;
                if(old_content!=null) {
                    // Normalized as in onCreate, so an unchanged entry with an image does not ask.
                    Document doc = Jsoup.parse(old_content.trim());
                    doc.select(".comment-img").remove();
                    old_content = doc.toString().trim();
                    old_content = old_content.replace("\n", "");
                    // Only edited text that differs from the original asks for confirmation; "Tak"
                    // calls the superclass directly so this check is not repeated.
                    if (!WpisyRecyclerViewAdapter.trim(Html.fromHtml(old_content)).toString().equals(editText.getText().toString())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Czy chcesz anulować wprowadzanie tekstu?")
                                .setCancelable(false)
                                .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        NowyWpisActivity.super.onBackPressed();
                                    }
                                })
                                .setNegativeButton("Nie", null)
                                .show();
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
        catch (Exception ignore) {
            super.onBackPressed();
        }

    }

}
