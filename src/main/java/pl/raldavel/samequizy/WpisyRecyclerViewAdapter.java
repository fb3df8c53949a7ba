/*
 * Renders a comment thread in a RecyclerView as optional header rows followed by comment rows, and
 * runs the network actions a reader can take on those comments. Each comment row maps to index
 * position minus headers in the comments list, and its parent field picks the parent or child
 * layout. In threaded mode each parent row gets its own nested adapter that shows at most two
 * replies. In single mode the replies sit in this same list and loadComments fetches them page by
 * page and appends them. Likes, reports, removals and blacklist changes go through Ion with the
 * stored auth token; each kind keeps one pending Future, and a 403 clears the stored login.
 * Navigation, login and editing are handed to ItemClickListener.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Vibrator;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.varunest.sparkbutton.SparkButton;
import com.varunest.sparkbutton.SparkEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Nested adapters for reply lists are created as further instances of this class through the
 * five-argument constructor, and they share the outer adapter's click listener.
 */
public class WpisyRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values only need to differ from each other: getItemViewType returns one of them and
     * onCreateViewHolder chooses a layout by it.
     */
    public static final int TYPE_PARENT = 111;
    public static final int TYPE_CHILD = 222;
    public static final int TYPE_HEADER = 333;
    public static final int TYPE_QUIZ_HEADER = 444;
    /**
     * When true, one thread is shown with its replies flattened into this list: child rows are
     * offset by headers, no nested adapters are built, and replies are loaded page by page.
     */
    private boolean single = false;
    /**
     * Number of leading header rows, so comment index = adapter position - headers. For example,
     * with 1 header, adapter position 3 shows comments.get(2). It is forced to 0 for blog entries,
     * both in the constructor and in loadComments.
     */
    private int headers = 0;
    /**
     * The list passed in is kept by reference, not copied: loadComments appends to it,
     * refreshChildren trims it and removeComment removes from it, so the caller sees the same
     * changes.
     */
    private List<Comment> comments;
    private Context mContext;
    /**
     * Holds the nested adapter built by the latest parent bind; each bind of a parent with
     * children replaces it.
     */
    private WpisyRecyclerViewAdapter childAdapter;
    /**
     * Set only by the nested-adapter constructor; together with single being false it caps
     * getItemCount at two rows.
     */
    private boolean isChildAdapter;
    /**
     * Outer position of the parent row that owns this nested adapter; child reply clicks report it
     * instead of their own index.
     */
    private int parentPosition;
    private boolean isQuizComments = false;
    /**
     * Set once a page comes back empty, so no more pages are requested; refreshChildren clears it
     * to allow loading from page 1 again.
     */
    private boolean alldone = false;
    /**
     * Base of the reply-paging request; loadComments appends the entry id, the page and
     * Comment.fields, and swaps this base for the post-comments listing when the entry is a blog
     * post.
     */
    private String url = "https://quizapp.example/wp-json/wp/v2/comments/?order=asc&parent=";
    private ItemClickListener mClickListener;
    /**
     * Each pending Future below lets its method skip a new request of the same kind while one is
     * still running; a finished or cancelled Future no longer blocks.
     */
    private Future<Response<JsonObject>> likeLoading;
    private Future<Response<List<Comment>>> loadingComments;
    /**
     * One-based page number of the next request; it rises only after a non-empty page arrives, so
     * a failed request is retried with the same page.
     */
    private int page;
    private Future<Response<JsonObject>> reportingComment;
    private Future<Response<JsonObject>> removingComment;
    private Future<Response<JsonObject>> editingBlacklist;

    /**
     * Builds a nested reply adapter; headers stays 0, so positions map straight onto the children
     * list.
     */
    public WpisyRecyclerViewAdapter(Context context, List<Comment> wpisy, boolean single, boolean isChildAdapter, int parentPosition) {
        comments = wpisy;
        mContext = context;
        this.isChildAdapter = isChildAdapter;
        this.single = single;
        this.parentPosition = parentPosition;
        this.page = 1;
    }

    /**
     * Threaded view with the given header count and no quiz header.
     */
    public WpisyRecyclerViewAdapter(Context context, List<Comment> wpisy, int headers) {
        this(context, wpisy, headers, false, false);
    }

    public WpisyRecyclerViewAdapter(Context context, List<Comment> wpisy, int headers, boolean isQuizComments) {
        this(context, wpisy, headers, false, isQuizComments);
    }

    /**
     * Main constructor; the others forward to it with single and isQuizComments defaulted to
     * false.
     */
    public WpisyRecyclerViewAdapter(Context context, List<Comment> wpisy, int headers, boolean single, boolean isQuizComments) {
        comments = wpisy;
        mContext = context;
        this.headers = headers;
        this.single = single;
        this.isQuizComments = isQuizComments;
        this.page = 1;
        // A blog post as first entry means the list holds blog comments, so no header rows are
        // shown; each step of the chain is checked so an empty or partial list keeps the given
        // header count.
        if (wpisy != null && wpisy.size() > 0 && wpisy.get(0) != null && wpisy.get(0).getType() != null && wpisy.get(0).getType().equals("blog")) {
            this.headers = 0;
        }
    }

    /**
     * Each of the four values returned by getItemViewType gets its own layout and holder; the
     * layouts are inflated with the RecyclerView as parent but not attached, so the item views get
     * RecyclerView layout params.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_PARENT) {
            view = inflater.inflate(R.layout.comment_item, parent, false);
            return new ParentViewHolder(view);
        } else if (viewType == TYPE_CHILD) {
            view = inflater.inflate(R.layout.comment_child_item, parent, false);
            return new ChildViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            view = inflater.inflate(R.layout.comment_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_QUIZ_HEADER) {
            view = inflater.inflate(R.layout.comment_quiz_header, parent, false);
            return new QuizHeaderViewHolder(view);
        }
        return null;
    }

    /**
     * Parent rows always subtract headers; child rows subtract it only in single mode, because in
     * threaded mode they are bound by a nested adapter whose headers is 0.
     */
    @Override
    // binds the data from each review to each view holder
    // position is the row number of the RecyclerView
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_PARENT) {
            prepareParent((ParentViewHolder) viewHolder, position - headers);
        } else if (type == TYPE_CHILD) {
            // For example, in single mode with 1 header, adapter position 4 binds comments.get(3).
            if (single)
                position -= headers;
            prepareChild((ChildViewHolder) viewHolder, position);
        } else if (type == TYPE_HEADER) {
            prepareHeader((HeaderViewHolder) viewHolder, position);
        } else if (type == TYPE_QUIZ_HEADER) {
            prepareQuizHeader((QuizHeaderViewHolder) viewHolder, position);
        }

    }

    /**
     * The quiz header shows the post that the first comment refers to; the view is only made
     * visible when that post is present.
     */
    private void prepareQuizHeader(QuizHeaderViewHolder viewHolder, int position) {
        if (!comments.isEmpty() && comments.get(0) != null && comments.get(0).getRelatedPost() != null) {
            viewHolder.itemView.setVisibility(View.VISIBLE);
            Similar similar = comments.get(0).getRelatedPost();
            GlideApp.with(mContext)
                    .load(similar.getThumbnail())
                    .placeholder(R.drawable.placeholder)
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .fitCenter()
                    .into(viewHolder.quizThumb);
            viewHolder.quizTitle.setText(similar.getTitle());
        }
    }

    /**
     * The header shows the logged-in user's avatar, read from the JSON user stored under userData;
     * with no stored user the layout default is kept.
     */
    private void prepareHeader(HeaderViewHolder viewHolder, int position) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String userEncoded = sharedPref.getString("userData", null);
        if (userEncoded != null) {
            User user = new Gson().fromJson(userEncoded, User.class);
            if (user.getAvatarUrls() != null) {
                GlideApp.with(mContext)
                        .load(user.getAvatarUrls().get114())
                        .placeholder(R.drawable.avatar)
                        .thumbnail(0.1f)
                        .dontAnimate()
                        .fitCenter()
                        .into(viewHolder.currentUserAvatar);
            }
        }
    }

    /**
     * URL span without underline; clicks on site links are resolved inside the app, and other
     * links fall back to URLSpan's own handling.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        /**
         * Author profile links are resolved to a user id by slug and passed to onAuthorClick with
         * a null author name. Single-segment site paths either name a built-in subpage or are
         * resolved to a post id. Any other URL goes to the default URLSpan click.
         */
        @Override
        public void onClick(View widget) {
            Pattern compiledPattern;
            Matcher matcher;
            String url = getURL();
            // The author pattern is tested before the single-segment one; a path such as
            // author/some-name has two segments and would not match the later pattern anyway.
            if (url.matches("^https?://quizapp.example/author/[a-zA-Z0-9-_]+/?$")) {
                compiledPattern = Pattern.compile("^https?://quizapp.example/author/([a-zA-Z0-9-_]+)/?$");
                matcher = compiledPattern.matcher(url);

                // matches() has already succeeded on the same text, so find() succeeds here and
                // group 1 holds the slug.
                if (matcher.find()) {
                    String slug = matcher.group(1);
                    Ion.with(mContext)
                            .load("https://quizapp.example/wp-json/sq/v1/users/slug/" + slug)
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, Response<String> result) {
                                    // A transport error or a non-200 status only shows a toast; no
                                    // navigation happens.
                                    if (e != null || result.getHeaders().code() != 200) {
                                        Toast.makeText(mContext.getApplicationContext(), "Nie udało się załadować użytkownika. Spróbuj ponownie za chwilę.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    if (result.getResult() != null) {
                                        // A body of "0" shows a toast instead of calling the
                                        // listener.
                                        if (result.getResult().equals("0"))
                                            Toast.makeText(mContext.getApplicationContext(), "Użytkownik nie istnieje.", Toast.LENGTH_SHORT).show();
                                        else
                                            mClickListener.onAuthorClick(widget, Integer.parseInt(result.getResult()), null);
                                    }
                                }
                            });
                }
            } else if (url.matches("^https?://quizapp.example/[a-zA-Z0-9-_]+/?$")) {
                compiledPattern = Pattern.compile("^https?://quizapp.example/([a-zA-Z0-9-_]+)/?$");
                matcher = compiledPattern.matcher(url);
                if (matcher.find()) {
                    String slug = matcher.group(1);
                    // These slugs name app subpages, so they go to onSubpageClick without a
                    // lookup; any other slug is treated as a post slug.
                    if (slug.equals("poczekalnia") ||
                            slug.equals("pomoc") ||
                            slug.equals("blog") ||
                            slug.equals("ranking") ||
                            slug.equals("ustawienia") ||
                            slug.equals("ulubione") ||
                            slug.equals("popularne") ||
                            slug.equals("opowiadania") ||
                            slug.equals("quiz") ||
                            slug.equals("test") ||
                            slug.equals("test-na-czas") ||
                            slug.equals("glosowanie") ||
                            slug.equals("co-wolisz") ||
                            slug.equals("zgadywanka") ||
                            slug.equals("facequiz") ||
                            slug.equals("przetrwanie") ||
                            slug.equals("youtube") ||
                            slug.equals("powiadomienia")
                    )
                        mClickListener.onSubpageClick(widget, slug);
                    else
                        Ion.with(mContext)
                                .load("https://quizapp.example/wp-json/sq/v1/post/slug/" + slug)
                                .asString()
                                .withResponse()
                                .setCallback(new FutureCallback<Response<String>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<String> result) {
                                        // Any failure, or a body of "0" meaning no post was found,
                                        // falls back to the plain link click; the qualified super
                                        // call runs URLSpan.onClick on this span from inside the
                                        // anonymous callback.
                                        if (e != null || result.getHeaders().code() != 200 || result.getResult().equals("0")) {
                                            URLSpanNoUnderline.super.onClick(widget);
                                            return;
                                        }
                                        // The response body is the numeric post id as text.
                                        mClickListener.onPostClick(widget, Integer.parseInt(result.getResult()));
                                    }
                                });
                }
            } else {
                // Links outside the site keep URLSpan's default handling.
                super.onClick(widget);
            }
        }
    }

    /**
     * Movement method for the selectable comment text: taps on a link fire its span, and other
     * touches go to Touch for scrolling.
     */
    public class CustomMovementMethod extends LinkMovementMethod {
        @Override
        public void initialize(TextView widget, Spannable text) {
            // Places the cursor at the end of the text instead of selecting anything when the
            // method is attached.
            Selection.setSelection(text, text.length());

        }

        @Override
        public void onTakeFocus(TextView view, Spannable text, int dir) {
            // Focus arriving forward or downward leaves the selection alone when a layout exists;
            // any other direction moves the cursor to the end.
            if ((dir & (View.FOCUS_FORWARD | View.FOCUS_DOWN)) != 0) {
                if (view.getLayout() == null) {
                    // This shouldn't be null, but do something sensible if it is.
                    Selection.setSelection(text, text.length());
                }
            } else {
                Selection.setSelection(text, text.length());
            }
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only DOWN and UP are checked for links; moves and cancels go straight to
            // Touch.onTouchEvent.
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point from view to text-layout coordinates: for example x=50
                // with 16 px total left padding and scrollX 0 gives layout x=34.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // The vertical position picks the line, then the horizontal position picks the
                // character offset within that line.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Spans are looked up at that single offset; if more than one covers it, only the
                // first is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // DOWN only highlights the link's range and UP fires its click; returning true
                    // consumes both so Touch does not handle them.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0])
                        );
                    }
                    return true;
                }
            }

            return Touch.onTouchEvent(widget, buffer, event);
        }

        /**
         * Allows arbitrary selection, which the selectable comment text needs.
         */
        @Override
        public boolean canSelectArbitrarily() {
            return true;
        }
    }

    /**
     * Swaps every URLSpan in a TextView's Spannable text for a URLSpanNoUnderline over the same
     * range, so links lose the underline and get the in-app click routing.
     */
    private class LinkTransformationMethod implements TransformationMethod {

        LinkTransformationMethod() {

        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // Text that is not Spannable cannot take new spans, so it is returned unchanged.
                if (tv.getText() == null || !(tv.getText() instanceof Spannable))
                    return source;
                Spannable text = (Spannable) tv.getText();
                // The view's own Spannable is changed in place and returned in place of the given
                // source.
                source = text;
                URLSpan[] spans = text.getSpans(0, tv.length(), URLSpan.class);

                // Each span is removed and a replacement set on the same start and end, with
                // exclusive flags so text typed at the edges does not extend the link.
                for (int i = spans.length - 1; i >= 0; i--) {
                    URLSpan originalSpan = spans[i];
                    int start = text.getSpanStart(originalSpan);
                    int end = text.getSpanEnd(originalSpan);
                    String url = originalSpan.getURL();
                    text.removeSpan(originalSpan);
                    text.setSpan(new URLSpanNoUnderline(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            return source;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                                   Rect previouslyFocusedRect) {

        }
    }

    /**
     * Strips only trailing newline characters, since Html.fromHtml leaves newlines after block
     * elements such as paragraphs; for example "ab\n\n" becomes "ab". Leading newlines and other
     * whitespace stay, and an empty sequence is returned as is.
     */
    public static CharSequence trim(CharSequence s) {
        if (s.length() > 0) {
            for (; s.length() > 0 && s.charAt(s.length() - 1) == '\n'; s = s.subSequence(0, s.length() - 1)) ;
        }
        return s;
    }

    /**
     * Binds one top-level comment: avatar, name, relative time, first image, text, like state,
     * replies and the current user's reply box. Position is already a comment index.
     */
    private void prepareParent(final ParentViewHolder holder, final int position) {
        Comment wpis = comments.get(position);

        GlideApp.with(mContext)
                .load(wpis.getAuthorAvatarUrls().get114())
                .placeholder(R.drawable.pixel)
                .thumbnail(0.1f)
                .dontAnimate()
                .fitCenter()
                .into(holder.avatar);

        holder.username.setText(wpis.getAuthorName());
        // The date is read as local time in the default locale; on a ParseException the time text
        // is left unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.getDefault());
        try {
            Date date = dateFormat.parse(wpis.getDate());
            // Shown relative to now with minute granularity, for example "5 minutes ago".
            holder.timeago.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The first img in the rendered HTML is shown in its own image view, and tapping it opens
        // the full-size popup.
        Document doc = Jsoup.parse(wpis.getContent().getRendered().trim());
        Element img = doc.select("img").first();
        if (img != null) {
            final String src = img.attr("src");
            // Only a non-empty src shows the image; with no img at all the image view is hidden.
            if (src != null && src.length() > 0) {
                holder.image.setVisibility(View.VISIBLE);
                GlideApp.with(mContext)
                        .load(src)
                        .placeholder(R.drawable.pixel)
                        .thumbnail(0.1f)
                        .dontAnimate()
                        .fitCenter()
                        .into(holder.image);

                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PhotoFullPopupWindow(mContext, R.layout.popup_photo_full, v, src);
                    }
                });
            }

        } else
            holder.image.setVisibility(View.GONE);

        // Newlines are removed and every img tag is stripped before rendering, so only text
        // remains. For example "<p>Hi</p><img src=x>" renders as "Hi\n\n", trims to "Hi" and is
        // shown. A comment that is only an image trims to length 0 and hides the text view.
        if (trim(Html.fromHtml(wpis.getContent().getRendered().trim().replace("\n", "").replaceAll("<img.+?>", ""), null, null)).length() < 1)
            holder.content.setVisibility(View.GONE);
        else {
            holder.content.setText(trim(Html.fromHtml(wpis.getContent().getRendered().trim().replace("\n", "").replaceAll("<img.+?>", ""), null, null)));
            holder.content.setVisibility(View.VISIBLE);
        }
        // setTextIsSelectable installs its own movement method, so the custom one must be set
        // after it to take effect.
        holder.content.setTextIsSelectable(true);
        holder.content.setTransformationMethod(new LinkTransformationMethod());
        holder.content.setMovementMethod(new CustomMovementMethod());

        // The count shown here is later parsed back in likeComment, so it must stay a plain
        // integer.
        holder.likeCount.setText(String.valueOf(wpis.getKarma()));
        if (wpis.getLiked()) {
            holder.likeBtn.setChecked(true);
        } else {
            holder.likeBtn.setChecked(false);
        }

        // Threaded view: the replies go into a nested adapter that shows at most two of them. It
        // needs stable ids, which getItemId takes from comment ids, and it shares this listener so
        // reply clicks reach the same host.
        if (wpis.getChildren() != null && !single) {
            childAdapter = new WpisyRecyclerViewAdapter(mContext, wpis.getChildren(), single, true, position);
            childAdapter.setHasStableIds(true);
            childAdapter.setClickListener(mClickListener);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            holder.child_comments.setLayoutManager(linearLayoutManager);
            holder.child_comments.setHasFixedSize(true);
            holder.child_comments.setNestedScrollingEnabled(false);
            holder.child_comments.setItemViewCacheSize(10);
            holder.child_comments.setDrawingCacheEnabled(true);
            holder.child_comments.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
            holder.child_comments.setAdapter(childAdapter);
        } else {
            // Single view, or a parent with no children list: the nested list is hidden. The first
            // page of replies is requested only while page is 1. A pending request, or alldone,
            // makes loadComments ignore repeated binds.
            holder.child_comments.setAdapter(null);
            holder.child_comments.setVisibility(View.GONE);
            if (page == 1) {
                loadComments(mContext, wpis, childAdapter);
            }
        }

        // The options menu is offered only to logged-in users, that is, when an auth token is
        // stored.
        SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        if (sharedPref.getString("auth_token", null) == null) {
            holder.comment_options.setVisibility(View.GONE);
        } else
            holder.comment_options.setVisibility(View.VISIBLE);

        if (single) {
            holder.fake_reply.setVisibility(View.GONE);
            holder.showMore.setVisibility(View.GONE);
        } else {
            // Quiz comments hide both, but the check below still runs and can show the show-more
            // label again.
            if (isQuizComments) {
                holder.fake_reply.setVisibility(View.GONE);
                holder.showMore.setVisibility(View.GONE);
            }

            // The nested list shows two replies, so the label counts the rest: 5 children give
            // show_more_text formatted with 3.
            if (wpis.getChildren_count() > 2) {
                holder.showMore.setVisibility(View.VISIBLE);
                String text = String.format(mContext.getString(R.string.show_more_text), wpis.getChildren_count() - 2);
                holder.showMore.setText(text);
            } else {
                holder.showMore.setVisibility(View.GONE);
            }

            // The reply box shows the logged-in user's avatar from the stored user JSON.
            String userEncoded = sharedPref.getString("userData", null);
            if (userEncoded != null) {
                User user = new Gson().fromJson(userEncoded, User.class);
                if (user.getAvatarUrls() != null) {
                    GlideApp.with(mContext)
                            .load(user.getAvatarUrls().get114())
                            .placeholder(R.drawable.avatar)
                            .thumbnail(0.1f)
                            .dontAnimate()
                            .fitCenter()
                            .into(holder.current_user_avatar);
                }
            }
        }

    }

    /**
     * Restarts reply paging for the thread: only the first entry, the parent, is kept, then page 1
     * is requested again. For example, 6 entries shrink to 1. The change is notified before the
     * reload so no row points at a removed item.
     */
    void refreshChildren() {
        if (mContext != null) {
            if (this.comments.size() > 1) {
                this.comments.subList(1, this.comments.size()).clear();
            }
            this.notifyDataSetChanged();
            this.page = 1;
            this.alldone = false;
            // An empty list has no parent id to load replies for.
            if (this.comments.size() > 0)
                loadComments(mContext, this.comments.get(0), childAdapter);
        }
    }

    /**
     * Asks for the next page; the in-flight, alldone and nopaging guards in loadComments decide
     * whether a request is actually sent.
     */
    void loadMoreChildren() {
        // The next page is keyed by the first entry; a thread still loading its parent has none.
        if (this.comments.isEmpty()) return;
        loadComments(mContext, this.comments.get(0), childAdapter);
    }

    /**
     * Binds one reply. The bounds check lets a position past the list leave the holder unchanged.
     */
    private void prepareChild(final ChildViewHolder holder, final int position) {
        if (comments != null && position < comments.size()) {
            Comment wpis = comments.get(position);

            // The avatar loads through the application context, and only when that context passes
            // Utils.isValidContextForGlide and avatar URLs are present.
            if (Utils.isValidContextForGlide(MyApp.getAppContext()) && wpis.getAuthorAvatarUrls() != null) {
                GlideApp.with(MyApp.getAppContext())
                        .load(wpis.getAuthorAvatarUrls().get114())
                        .placeholder(R.drawable.pixel)
                        .thumbnail(0.1f)
                        .dontAnimate()
                        .fitCenter()
                        .into(holder.avatar);
            }
            holder.username.setText(wpis.getAuthorName());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            try {
                Date date = dateFormat.parse(wpis.getDate());
                holder.timeago.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Only the logged-out case is handled here; nothing in this method makes the options
            // button visible.
            SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            if (sharedPref.getString("auth_token", null) == null) {
                holder.comment_options.setVisibility(View.GONE);
            }

            Document doc = Jsoup.parse(wpis.getContent().getRendered().trim());
            Element img = doc.select("img").first();
            if (img != null) {
                final String src = img.attr("src");
                if (src != null && src.length() > 0) {
                    holder.image.setVisibility(View.VISIBLE);
                    GlideApp.with(mContext)
                            .load(src)
                            .placeholder(R.drawable.pixel)
                            .thumbnail(0.1f)
                            .dontAnimate()
                            .fitCenter()
                            .into(holder.image);

                    holder.image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new PhotoFullPopupWindow(mContext, R.layout.popup_photo_full, view, src);
                        }
                    });
                }

            } else
                holder.image.setVisibility(View.GONE);

            // Same text handling as prepareParent: newlines and img tags are removed, and a result
            // that is empty after trimming hides the text view.
            if (trim(Html.fromHtml(wpis.getContent().getRendered().trim().replace("\n", "").replaceAll("<img.+?>", ""), null, null)).length() < 1)
                holder.content.setVisibility(View.GONE);
            else {
                holder.content.setText(trim(Html.fromHtml(wpis.getContent().getRendered().trim().replace("\n", "").replaceAll("<img.+?>", ""), null, null)));
                holder.content.setVisibility(View.VISIBLE);
            }
            // The custom movement method goes after setTextIsSelectable, which installs its own.
            holder.content.setTextIsSelectable(true);
            holder.content.setTransformationMethod(new LinkTransformationMethod());
            holder.content.setMovementMethod(new CustomMovementMethod());

            holder.likeCount.setText(String.valueOf(wpis.getKarma()));
            if (wpis.getLiked()) {
                holder.likeBtn.setChecked(true);
            } else {
                holder.likeBtn.setChecked(false);
            }
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A nested adapter shows at most two replies, for example 7 children give 2 rows; every
        // other adapter shows each comment plus the header rows.
        if (isChildAdapter && !single)
            return Math.min(comments.size(), 2);
        else
            return comments.size() + headers;
    }

    /**
     * Comment rows use the comment id, so nested adapters with stable ids keep rows matched across
     * changes; header rows, or a null entry, fall back to the position.
     */
    @Override
    public long getItemId(int position) {
        if (!comments.isEmpty() && position >= headers && comments.get(position - headers) != null)
            return comments.get(position - headers).getId();
        else return position;
    }

    /**
     * Rows before headers are headers, and the quiz variant needs both single and isQuizComments.
     * A parent value of 0 gives a parent row; any other value gives a child row, including -1,
     * which loadComments sets on blog comments.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < headers) {
            if (single && isQuizComments)
                return TYPE_QUIZ_HEADER;
            else return TYPE_HEADER;
        } else if (comments.get(position - headers).getParent() == 0) {
            return TYPE_PARENT;
        } else return TYPE_CHILD;
    }

    // stores and recycles views as they are scrolled off screen
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView currentUserAvatar;

        /**
         * Tapping the header opens the full editor for a new comment through the listener's
         * no-argument openFullEdit.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            currentUserAvatar = itemView.findViewById(R.id.avatar);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mClickListener.openFullEdit();
        }
    }

    public class QuizHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView quizTitle;
        ImageView quizThumb;

        /**
         * Tapping opens the post related to the first comment, the same one prepareQuizHeader
         * displays.
         */
        public QuizHeaderViewHolder(View itemView) {
            super(itemView);
            quizTitle = itemView.findViewById(R.id.quizTitle);
            quizThumb = itemView.findViewById(R.id.quizThumb);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (comments.get(0) != null && comments.get(0).getRelatedPost() != null)
                mClickListener.onPostClick(v, comments.get(0).getRelatedPost().getId());
        }
    }

    public class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, SparkEventListener {
        ImageView avatar;
        TextView username;
        TextView timeago;
        TextView content;
        ImageView image;
        RecyclerView child_comments;
        RelativeLayout fake_reply;
        Button reply_btn;
        TextView showMore;
        ImageView current_user_avatar;
        ImageButton comment_options;
        TextView likeCount;
        SparkButton likeBtn;

        public ParentViewHolder(View itemView) {
            super(itemView);
            // Quiz and single views drop the item margins; the cast holds because the view was
            // inflated with the RecyclerView as parent.
            if (isQuizComments || single)
                ((RecyclerView.LayoutParams) itemView.getLayoutParams()).setMargins(0, 0, 0, 0);
            avatar = itemView.findViewById(R.id.avatar);
            username = itemView.findViewById(R.id.username);
            avatar.setOnClickListener(this);
            username.setOnClickListener(this);
            timeago = itemView.findViewById(R.id.time_ago);
            content = itemView.findViewById(R.id.comment_content);
            image = itemView.findViewById(R.id.comment_image);
            child_comments = itemView.findViewById(R.id.child_comments);
            fake_reply = itemView.findViewById(R.id.fake_reply);
            fake_reply.setOnClickListener(this);
            reply_btn = itemView.findViewById(R.id.reply_btn);
            reply_btn.setOnClickListener(this);
            showMore = itemView.findViewById(R.id.showMore);
            showMore.setOnClickListener(this);
            current_user_avatar = itemView.findViewById(R.id.current_user_avatar);
            comment_options = itemView.findViewById(R.id.comment_options);
            comment_options.setOnClickListener(this);
            comment_options.setOnCreateContextMenuListener(this);
            likeCount = itemView.findViewById(R.id.comment_like_count);
            likeBtn = itemView.findViewById(R.id.comment_like);
            likeBtn.setEventListener(this);
        }

        @Override
        public void onClick(View view) {
            // Both the fake reply box and the show-more label open the whole thread through
            // onItemClick with the comment index.
            if (view.getId() == R.id.fake_reply || view.getId() == R.id.showMore) {
                mClickListener.onItemClick(view, getAdapterPosition() - headers);
            } else if (view.getId() == R.id.reply_btn) {
                mClickListener.onReplyClick(view, getAdapterPosition() - headers, comments.get(getAdapterPosition() - headers).getAuthorName());
            } else if (view.getId() == R.id.avatar || view.getId() == R.id.username) {
                mClickListener.onAuthorClick(view, comments.get(getAdapterPosition() - headers).getAuthor(), comments.get(getAdapterPosition() - headers).getAuthorName());
            } else if (view.getId() == R.id.comment_options) {
                // Showing the menu calls onCreateContextMenu below, which fills it with the
                // options allowed for this comment.
                view.showContextMenu();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // getAdapterPosition returns NO_POSITION, -1, while the holder is unbound or pending
            // layout, so the index is checked before the list is read.
            if (getAdapterPosition() - headers >= 0 && getAdapterPosition() - headers < comments.size()) {
                final Comment comment = comments.get(getAdapterPosition() - headers);
                SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                String userEncoded = sharedPref.getString("userData", null);
                if (userEncoded != null) {
                    User user = new Gson().fromJson(userEncoded, User.class);
                    if (user.getId() != null) {
                        // For the user's own comments, edit is offered for 600 seconds (10
                        // minutes) after the comment date, and delete is always offered. For
                        // example, a comment posted 9 minutes ago gives 540 < 600, so edit is
                        // shown.
                        if (comment.getAuthor().equals(user.getId())) {
                            String commentDate = comment.getDate();
                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                        Locale.getDefault());
                                Date date = dateFormat.parse(commentDate);
                                System.out.println("TimeStamp is " + date.getTime());
                                // Both times are cut to whole seconds before the difference is
                                // taken.
                                if ((System.currentTimeMillis() / 1000) - ((date.getTime() / 1000)) < 600) {
                                    MenuItem itemEdit = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Edytuj");
                                    itemEdit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            mClickListener.openFullEdit(comment);
                                            return false;
                                        }
                                    });
                                }
                            } catch (Exception e) {
                            }
                            // Order 1 places delete after items added with order 0; it is added
                            // outside the try, so a date that fails to parse hides only the edit
                            // item.
                            MenuItem itemDelete = contextMenu.add(Menu.NONE, view.getId(), 1, "Usuń");
                            itemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    removeComment(comment);
                                    return false;
                                }
                            });
                        } else {
                            // Someone else's comment can be deleted only when it is top-level and
                            // sits on the post whose id equals the user's getWpisyId.
                            if (comment.getPost().equals(user.getMeta().getWpisyId()) && comment.getParent() == 0) {
                                MenuItem itemDelete = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Usuń");
                                itemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        removeComment(comment);
                                        return false;
                                    }
                                });
                            }
                            // Blog comments get no report option.
                            if (!comment.getType().equals("blog")) {
                                MenuItem itemReport = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Zgłoś");
                                itemReport.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        reportComment(comment);
                                        return false;
                                    }
                                });
                            }
                            // The stored blacklist decides whether the option blocks or unblocks
                            // the author; editBlacklist updates the stored copy, so the next menu
                            // offers the other option.
                            if (user.containsBlacklisted(comment.getAuthor())) {
                                MenuItem itemBlock = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Odblokuj użytkownika");
                                itemBlock.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        editBlacklist(comment, "remove");
                                        return false;
                                    }
                                });
                            } else {
                                MenuItem itemBlock = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Zablokuj użytkownika");
                                itemBlock.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        editBlacklist(comment, "add");
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onEvent(ImageView button, boolean buttonState) {
            // Each SparkButton event sends a like or unlike for this row's comment; the on or off
            // state is decided in likeComment from the comment's liked flag.
            final Comment wpis = comments.get(getAdapterPosition() - headers);
            likeComment(wpis, likeBtn, likeCount);
        }

        @Override
        public void onEventAnimationEnd(ImageView button, boolean buttonState) {

        }

        @Override
        public void onEventAnimationStart(ImageView button, boolean buttonState) {

        }
    }

    public class ChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, SparkEventListener {
        ImageView avatar;
        TextView username;
        TextView timeago;
        TextView content;
        ImageView image;
        Button reply_btn;
        ImageButton comment_options;
        TextView likeCount;
        SparkButton likeBtn;

        public ChildViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            username = itemView.findViewById(R.id.username);
            avatar.setOnClickListener(this);
            username.setOnClickListener(this);
            timeago = itemView.findViewById(R.id.time_ago);
            content = itemView.findViewById(R.id.comment_content);
            image = itemView.findViewById(R.id.comment_image);
            reply_btn = itemView.findViewById(R.id.reply_btn);
            reply_btn.setOnClickListener(this);
            comment_options = itemView.findViewById(R.id.comment_options);
            comment_options.setOnClickListener(this);
            comment_options.setOnCreateContextMenuListener(this);
            likeCount = itemView.findViewById(R.id.comment_like_count);
            likeBtn = itemView.findViewById(R.id.comment_like);
            likeBtn.setEventListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.reply_btn) {
                // A reply to a reply reports the parent's outer position, so the reply is
                // addressed to the thread and only the recipient name comes from this row.
                mClickListener.onReplyClick(view, parentPosition, comments.get(getAdapterPosition() - headers).getAuthorName());
            } else if (view.getId() == R.id.avatar || view.getId() == R.id.username) {
                mClickListener.onAuthorClick(view, comments.get(getAdapterPosition() - headers).getAuthor(), comments.get(getAdapterPosition() - headers).getAuthorName());
            } else if (view.getId() == R.id.comment_options) {
                view.showContextMenu();
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            // The options for a reply follow the same rules as for a parent: edit and delete for
            // the owner, and otherwise delete, report and block or unblock where allowed.
            final Comment comment = comments.get(getAdapterPosition() - headers);
            SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            String userEncoded = sharedPref.getString("userData", null);
            if (userEncoded != null) {
                User user = new Gson().fromJson(userEncoded, User.class);
                if (user.getId() != null) {
                    if (comment.getAuthor().equals(user.getId())) {
                        String commentDate = comment.getDate();
                        try {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                    Locale.getDefault());
                            Date date = dateFormat.parse(commentDate);
                            System.out.println("TimeStamp is " + date.getTime());
                            if ((System.currentTimeMillis() / 1000) - ((date.getTime() / 1000)) < 600) {
                                MenuItem itemEdit = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Edytuj");
                                itemEdit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        mClickListener.openFullEdit(comment);
                                        return false;
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                        MenuItem itemDelete = contextMenu.add(Menu.NONE, view.getId(), 1, "Usuń");
                        itemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                removeComment(comment);
                                return false;
                            }
                        });
                    } else {
                        if (comment.getPost().equals(user.getMeta().getWpisyId()) && comment.getParent() == 0) {
                            MenuItem itemDelete = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Usuń");
                            itemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    removeComment(comment);
                                    return false;
                                }
                            });
                        }
                        if (!comment.getType().equals("blog")) {
                            MenuItem itemReport = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Zgłoś");
                            itemReport.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    reportComment(comment);
                                    return false;
                                }
                            });
                        }
                        if (user.containsBlacklisted(comment.getAuthor())) {
                            MenuItem itemBlock = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Odblokuj użytkownika");
                            itemBlock.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    editBlacklist(comment, "remove");
                                    return false;
                                }
                            });
                        } else {
                            MenuItem itemBlock = contextMenu.add(Menu.NONE, view.getId(), Menu.NONE, "Zablokuj użytkownika");
                            itemBlock.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    editBlacklist(comment, "add");
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onEvent(ImageView button, boolean buttonState) {
            // Same like handling as parent rows, using this nested adapter's list and holder
            // views.
            final Comment wpis = comments.get(getAdapterPosition() - headers);
            likeComment(wpis, likeBtn, likeCount);
        }

        @Override
        public void onEventAnimationEnd(ImageView button, boolean buttonState) {

        }

        @Override
        public void onEventAnimationStart(ImageView button, boolean buttonState) {

        }
    }

    /**
     * Toggles a like with an optimistic update. The button, the count and the comment's liked flag
     * and karma change before the request is sent. A tap while a like request is pending is
     * ignored, and without a token the button is reset and login is opened.
     */
    public void likeComment(final Comment comment, final SparkButton likeBtn, final TextView likeCount) {
        if (likeLoading != null && !likeLoading.isDone() && !likeLoading.isCancelled())
            return;
        // A short 10 ms vibration confirms the tap when a vibrator service exists.
        Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null)
            v.vibrate(10);
        final SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        final String token = sharedPref.getString("auth_token", null);
        final String action;
        if (token != null) {
            if (!comment.getLiked()) {
                likeBtn.setChecked(true);
                // The new count is derived from the text on screen, not from karma: for example
                // "4" becomes 5 on like and 3 on unlike.
                int count = Integer.parseInt(likeCount.getText().toString()) + 1;
                likeCount.setText(String.valueOf(count));
                comment.setLiked(true);
                comment.setKarma(count);
                // In single mode the same reply also sits in the first entry's children list, so
                // that copy, matched by id, gets the same state; any exception there is ignored
                // and the local update stands.
                if (single && comment.getParent() != 0) {
                    try {
                        for (Comment cmnt : comments.get(0).getChildren()) {
                            if (cmnt.getId().equals(comment.getId())) {
                                cmnt.setLiked(true);
                                cmnt.setKarma(count);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                action = "like";
            } else {
                likeBtn.setChecked(false);
                int count = Integer.parseInt(likeCount.getText().toString()) - 1;
                likeCount.setText(String.valueOf(count));
                comment.setLiked(false);
                comment.setKarma(count);
                if (single && comment.getParent() != 0) {
                    try {
                        for (Comment cmnt : comments.get(0).getChildren()) {
                            if (cmnt.getId().equals(comment.getId())) {
                                cmnt.setLiked(false);
                                cmnt.setKarma(count);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                action = "unlike";
            }

            FutureCallback<Response<JsonObject>> callback = new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    // A transport error keeps the optimistic state as it is.
                    if (e != null) return;
                    if (result.getHeaders().code() == 400) {
                        JsonObject object = result.getResult();
                        // A "Duplicate" message means the server already holds this like, so the
                        // local state is kept; any other 400 on a like resets the button and the
                        // liked flag.
                        if (object.get("message").getAsString().contains("Duplicate")) {

                        } else {
                            if (action.equals("like")) {
                                likeBtn.setChecked(false);
                                comment.setLiked(false);
                            }
                        }

                    } else if (result.getHeaders().code() == 403) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        Builders.Any.U postResult = Ion.with(mContext)
                                .load("POST", "https://quizapp.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                .setHeader("Authorization", "Bearer " + token)
                                .setBodyParameter("deviceId", sharedPref.getString("deviceId", null));
                        postResult.as(new TypeToken<AuthResponse>() {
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
            };
            // Blog entries are liked through the post endpoint with the post and author ids; every
            // other comment goes through the comment endpoint. The action string completes the
            // path.
            if (comment.getType().equals("blog")) {
                likeLoading = Ion.with(mContext)
                        .load("POST", "https://quizapp.example/wp-json/sq/v1/post/" + action)
                        .setHeader("Authorization", "Bearer " + token)
                        .setBodyParameter("post_id", String.valueOf(comment.getId()))
                        .setBodyParameter("author_id", String.valueOf(comment.getAuthor()))
                        .asJsonObject()
                        .withResponse();
            } else {
                likeLoading = Ion.with(mContext)
                        .load("POST", "https://quizapp.example/wp-json/sq/v1/comment/" + action)
                        .setHeader("Authorization", "Bearer " + token)
                        .setBodyParameter("comment_id", String.valueOf(comment.getId()))
                        .asJsonObject()
                        .withResponse();
            }
            // The Future is stored before the callback is attached, so the pending-request guard
            // already sees it.
            likeLoading.setCallback(callback);
        } else {
            likeBtn.setChecked(false);
            mClickListener.openLogin();
        }
    }

    /**
     * Navigation and UI actions that the host screen carries out. Calls on mClickListener are made
     * without a null check, so it must be set before rows are bound or clicked.
     */
    public interface ItemClickListener {
        void onSubpageClick(View view, String subpage);

        void onItemClick(View view, int position);

        void onParentDeleted();

        void openLogin();

        void onFinishedLoading();

        void onReplyClick(View view, int position, String recipient);

        void onPostClick(View view, int postId);

        void onAuthorClick(View view, int userId, String authorName);

        void openFullEdit();

        void openFullEdit(Comment comment);

        void onDodajWpis(View view, EditText editText);

        void hideReplyContainer();
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // Nested adapters created in prepareParent take the listener set here when they are
        // created.
        this.mClickListener = itemClickListener;
    }

    /**
     * Fetches the next page of entries for wpis and appends them to comments. A pending request,
     * alldone, or a nopaging base after page 1 stops it. For example, id 42 on page 2 requests the
     * base followed by "42&page=2" and Comment.fields.
     */
    private void loadComments(final Context context, final Comment wpis, final WpisyRecyclerViewAdapter adapter) {
        if (loadingComments != null && !loadingComments.isDone() && !loadingComments.isCancelled())
            return;
        if (alldone || (url.contains("nopaging") && page > 1))
            return;
        // A blog post lists its top-level comments by post id, and blog lists have no header rows.
        if (wpis.getType().equals("blog")) {
            url = "https://quizapp.example/wp-json/wp/v2/comments/?parent=0&order=asc&post=";
            headers = 0;
        }

        SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String auth_token = sharedPref.getString("auth_token", null);

        FutureCallback<Response<List<Comment>>> callback = new FutureCallback<Response<List<Comment>>>() {
            @Override
            public void onCompleted(Exception e, Response<List<Comment>> result) {
                // A failed request changes neither page nor alldone, so a later call retries the
                // same page; onFinishedLoading is called only for a 200.
                if (e != null || result.getHeaders().code() != 200) {
                    return;
                }
                mClickListener.onFinishedLoading();
                if (result.getResult().isEmpty())
                    alldone = true;
                else {
                    page++;
                    // Blog comments get parent -1, so they render as child rows and removeComment
                    // takes its -1 branch for them.
                    if (wpis.getType().equals("blog")) {
                        for (Comment cmnt : result.getResult()) {
                            cmnt.setParent(-1);
                        }
                    }
                    comments.addAll(result.getResult());
                    // The insert starts at the adapter position of the first new entry: 3 entries,
                    // 5 new ones and 1 header give size 8, start 8-5+1=4, count 5.
                    notifyItemRangeInserted(comments.size() - result.getResult().size() + headers, result.getResult().size());
                }
            }
        };

        // The Authorization header is sent only when a token is stored; the URL is the same either
        // way.
        if (auth_token != null) {
            loadingComments = Ion.with(context)
                    .load(url + wpis.getId() + "&page=" + page + Comment.fields)
                    .setHeader("Authorization", "Bearer " + auth_token)
                    .as(new TypeToken<List<Comment>>() {
                    })
                    .withResponse();
        } else {
            loadingComments = Ion.with(context)
                    .load(url + wpis.getId() + "&page=" + page + Comment.fields)
                    .as(new TypeToken<List<Comment>>() {
                    })
                    .withResponse();
        }
        loadingComments.setCallback(callback);
    }

    /**
     * Sends the comment id without an auth token; only a 200 shows the confirmation toast, and
     * anything else passes silently.
     */
    private void reportComment(final Comment comment) {
        if (reportingComment != null && !reportingComment.isDone() && !reportingComment.isCancelled())
            return;
        reportingComment = Ion.with(mContext)
                .load("POST", "https://quizapp.example/wp-json/sq/v1/comments/remove")
                .setBodyParameter("comment_ID", comment.getId().toString())
                .asJsonObject()
                .withResponse();
        reportingComment.setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                if (e == null && result.getHeaders().code() == 200)
                    Toast.makeText(mContext.getApplicationContext(), "Zgłoszenie zostało wysłane.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes a comment for the logged-in user; a call without a token or while a removal is
     * pending does nothing.
     */
    private void removeComment(final Comment comment) {
        if (removingComment != null && !removingComment.isDone() && !removingComment.isCancelled())
            return;
        final SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        final String token = sharedPref.getString("auth_token", null);
        if (token != null) {
            Map<String, List<String>> removeComment = new HashMap<>();
            removeComment.put("comment_ID", Collections.singletonList(comment.getId().toString()));
            // Deleting the thread's parent in single mode closes the reply box before the request
            // is sent.
            if (comment.getParent() == 0 && single) {
                mClickListener.hideReplyContainer();
            }
            removingComment = Ion.with(mContext)
                    .load("POST", "https://quizapp.example/wp-json/sq/v1/comments/remove")
                    .setHeader("Authorization", "Bearer " + token)
                    .setBodyParameters(removeComment)
                    .asJsonObject()
                    .withResponse();
            removingComment.setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    if (e != null) {
                        return;
                    }
                    if (result.getHeaders().code() == 200) {
                        // The index is taken before any removal; indexOf compares with
                        // Comment.equals.
                        int itemIndex = comments.indexOf(comment);
                        // Blog entries (-1) and parents (0) leave the list and the whole list is
                        // rebound; deleting the parent in single mode also tells the host through
                        // onParentDeleted.
                        if (comment.getParent() == -1) {
                            comments.remove(comment);
                            notifyDataSetChanged();
                        } else if (comment.getParent() == 0) { //parent
                            comments.remove(comment);
                            notifyDataSetChanged();
                            if (single)
                                mClickListener.onParentDeleted();
                        } else { //child
                            // A deleted reply stays in place with placeholder content, so the
                            // thread keeps its shape; only its row, at index plus headers, is
                            // rebound.
                            CommentContent content = new CommentContent();
                            content.setRendered("<cite class=\"comment-deleted\">[Komentarz usunięty przez użytkownika]</cite>");
                            comment.setContent(content);
                            notifyItemChanged(itemIndex + headers);
                        }
                    } else if (result.getHeaders().code() == 403) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        String deviceId = sharedPref.getString("deviceId", null);
                        if (mContext != null) {
                            Builders.Any.U postResult = Ion.with(mContext)
                                    .load("POST", "https://quizapp.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                    .setHeader("Authorization", "Bearer " + token)
                                    .setBodyParameter("deviceId", deviceId);
                            postResult.as(new TypeToken<AuthResponse>() {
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

    /**
     * Adds or removes the comment's author on the user's blacklist; action is "add" or "remove"
     * and forms the last part of the endpoint path.
     */
    private void editBlacklist(final Comment comment, final String action) {
        if (editingBlacklist != null && !editingBlacklist.isDone() && !editingBlacklist.isCancelled())
            return;
        final SharedPreferences sharedPref = mContext.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        final String token = sharedPref.getString("auth_token", null);
        if (token != null) {
            Map<String, List<String>> blacklistParams = new HashMap<>();
            blacklistParams.put("user_id", Collections.singletonList(comment.getAuthor().toString()));
            editingBlacklist = Ion.with(mContext)
                    .load("POST", "https://quizapp.example/wp-json/sq/v1/users/blacklist/" + action)
                    .setHeader("Authorization", "Bearer " + token)
                    .setBodyParameters(blacklistParams)
                    .asJsonObject()
                    .withResponse();
            editingBlacklist.setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                    if (e != null) {
                        return;
                    }
                    // On success the stored user JSON is updated too, because the context menus
                    // read the blacklist from it.
                    if (result.getHeaders().code() == 200) {
                        String userEncoded = sharedPref.getString("userData", null);
                        if (userEncoded != null) {
                            Gson gson = new Gson();
                            User user = gson.fromJson(userEncoded, User.class);
                            if (user.getId() != null) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                if (action.equals("remove")) {
                                    // Removes every entry with the author's id; Iterator.remove
                                    // avoids a ConcurrentModificationException during the loop.
                                    Iterator<FavUser> iterator = user.getBlacklist().iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().getId().equals(comment.getAuthor()))
                                            iterator.remove();
                                    }
                                } else {
                                    // The new entry copies the avatar, id and name from the
                                    // comment, since only these are at hand without another
                                    // request.
                                    FavUser fav = new FavUser();
                                    fav.setAvatar(comment.getAuthorAvatarUrls().get114());
                                    fav.setId(comment.getAuthor());
                                    fav.setNickname(comment.getAuthorName());
                                    user.getBlacklist().add(fav);
                                }
                                String userDataEncoded = gson.toJson(user);
                                editor.putString("userData", userDataEncoded).apply();
                            }
                        }
                    } else if (result.getHeaders().code() == 403) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        String deviceId = sharedPref.getString("deviceId", null);
                        if (mContext != null) {
                            Builders.Any.U postResult = Ion.with(mContext)
                                    .load("POST", "https://quizapp.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                    .setHeader("Authorization", "Bearer " + token)
                                    .setBodyParameter("deviceId", deviceId);
                            postResult.as(new TypeToken<AuthResponse>() {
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
