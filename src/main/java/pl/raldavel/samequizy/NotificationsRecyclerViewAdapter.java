/*
 * Renders notifications as RecyclerView rows, each with an avatar or a group image, an HTML
 * message, a relative time, an optional thumbnail and a coloured badge for the notification group.
 * prepareNotify resets row state left by recycled holders, loads images with Glide, and turns the
 * message HTML into styled text through Jsoup and Html.fromHtml. stripUnderlines then swaps the
 * resulting spans for clickable, non-underlined ones. Clicks from spans and from the holder's
 * views go to the ItemClickListener given at construction, together with a row position.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class NotificationsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_FOOTER = 222;
    public static final int TYPE_ITEM = 333;

    private Context mContext;
    private List<Notification> notifications;
    private ItemClickListener itemClickListener;

    /**
     * The list is kept by reference, and getItemCount reads its size directly; the context serves
     * Glide and the resource lookups.
     */
    public NotificationsRecyclerViewAdapter(Context context, List<Notification> notifications, ItemClickListener itemClickListener) {
        this.mContext = context;
        this.notifications = notifications;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row inflates notify_item and gets a NotifyViewHolder,
        // which the cast in onBindViewHolder relies on.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notify_item, parent, false);
        return new NotifyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItemViewType returns TYPE_ITEM for every position, so every row is bound.
        if (getItemViewType(position) == TYPE_ITEM) {
            prepareNotify((NotifyViewHolder) holder, position);
        }
    }

    private void prepareNotify(final NotifyViewHolder holder, int position) {
        Notification current = notifications.get(position);
        // Holders are recycled and the "intro" case hides these two views, so both are made
        // visible again on every bind.
        holder.notifyTime.setVisibility(View.VISIBLE);
        holder.notifyIcon.setVisibility(View.VISIBLE);
        
        // Glide shows the placeholder, then a thumbnail at a tenth of full size, before the full
        // avatar.
        if (current.getAvatar() != null) {
            GlideApp.with(mContext)
                    .load(current.getAvatar())
                    .placeholder(R.drawable.pixel)
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .fitCenter()
                    .into(holder.avatar);
        } else {
            // Clearing cancels any pending avatar load into this recycled view, so a late result
            // cannot replace the resource set below; a null group falls to the default case
            // through "".
            GlideApp.with(mContext).clear(holder.avatar);
            switch (current.getGroup() != null ? current.getGroup() : "") {
                case "likes":
                    holder.avatar.setImageResource(R.drawable.heart_white);
                    break;
                case "achives":
                    holder.avatar.setImageResource(R.drawable.trophy_white);
                    break;
                case "intro":
                    holder.avatar.setImageResource(R.drawable.icon);
                    holder.notifyTime.setVisibility(View.GONE);
                    holder.notifyIcon.setVisibility(View.GONE);
                    break;
                default: holder.avatar.setImageResource(R.drawable.icon);
            }
        }

        if (current.getThumbnail() != null) {
            holder.notifyThumb.setVisibility(View.VISIBLE);
            GlideApp.with(mContext)
                    .load(current.getThumbnail())
                    .placeholder(R.drawable.placeholder)
                    .thumbnail(0.1f)
                    .dontAnimate()
                    .fitCenter()
                    .into(holder.notifyThumb);
        } else {
            // Rows without a thumbnail hide the view, so a recycled row shows no stale image.
            holder.notifyThumb.setVisibility(View.GONE);
        }

        // Wrapping the whole content in <u> makes Html.fromHtml put an UnderlineSpan over all the
        // text, which stripUnderlines turns into a clickable span. Each .desc element is wrapped
        // in <u> and then unwrapped, so the element goes and its children stay inside the new <u>:
        // <span class="desc">x</span> becomes <u>x</u>.
        Document doc = Jsoup.parse("<u>" + current.getContent() + "</u>");
        doc.select(".desc").wrap("<u></u>");
        doc.select(".desc").unwrap();
        // Jsoup places the parsed fragment inside body, so this is the rewritten message without
        // the document shell.
        String contentDoc = doc.body().html();

        // The replace only matches this exact serialized icon markup; the img source is a drawable
        // name, which ImageGetter resolves.
        holder.notifyText.setText(Html.fromHtml(contentDoc.replace("<i class=\"fa fa-picture-o\"></i>", "<img src='ic_notify_image'/>"), new ImageGetter(), null));

        // Usuwanie podkreślenia linków z tekstu i dodawanie pogrubienia autora
        stripUnderlines(holder.notifyText, position);

        // Without LinkMovementMethod, taps never reach the ClickableSpan subclasses set in
        // stripUnderlines.
        holder.notifyText.setMovementMethod(LinkMovementMethod.getInstance());
        // createdAt is in seconds and becomes milliseconds; 1000L keeps the product long, and
        // 60000 sets a resolution of one minute.
        holder.notifyTime.setText(DateUtils.getRelativeTimeSpanString(current.getCreatedAt() * 1000L, System.currentTimeMillis(), 60000));

        if (!current.isRead()) {
            holder.view.setBackgroundColor(Color.parseColor("#fff7e4"));
        } else {
            holder.view.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // A new badge background is built on each bind with 6 px corners; the default case sets no
        // colour on it.
        GradientDrawable draw = new GradientDrawable();
        draw.setCornerRadius(6);
        String group = current.getGroup();
        switch (group != null ? group : "") {
            case "tournament":
            case "achives":
                holder.notifyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_trophy));
                draw.setColor(Color.parseColor("#fff38d"));
                break;
            case "likes":
                holder.notifyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_heart));
                draw.setColor(Color.parseColor("#fd8d8e"));
                break;
            case "comment":
                holder.notifyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_comments));
                draw.setColor(Color.parseColor("#90cbe8"));
                break;
            case "newquiz":
                holder.notifyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_edit));
                draw.setColor(Color.parseColor("#a8ddc0"));
                break;
            case "observe":
                holder.notifyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_eye));
                draw.setColor(Color.parseColor("#b4de82"));
                break;
            case "wpisy":
                holder.notifyIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_bullhorn));
                draw.setColor(Color.parseColor("#ffbf6a"));
                break;
            default:
                holder.notifyIcon.setImageDrawable(null);
        }

        holder.notifyIcon.setBackground(draw);
    }

    /**
     * Resolves img sources from Html.fromHtml as drawable resource names.
     */
    private class ImageGetter implements Html.ImageGetter {

         @Override
        public Drawable getDrawable(String source) {
            // The app's drawables are searched first, then the platform's; an id of 0 means the
            // name was not found in that package.
            int id = mContext.getResources().getIdentifier(source, "drawable", mContext.getPackageName());
            if (id == 0) {
                id = mContext.getResources().getIdentifier(source, "drawable", "android");
            }
            if (id == 0) {
                return null;
            }
            Drawable d = mContext.getResources().getDrawable(id);
            // The bounds are shifted up by 10 px, so a 40x40 drawable spans from -10 to 30 and
            // sits higher on the line.
            d.setBounds(0, -10, d.getIntrinsicWidth(), d.getIntrinsicHeight() - 10);
            return d;
        }
    }

    private void stripUnderlines(TextView textView, int position) {
        // The text is copied into a mutable SpannableString; each span found is removed and a
        // replacement is set over the same start and end.
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // The row position is stored in the span, so its clicks report the position from when
            // the row was bound.
            span = new URLSpanNoUnderline(span.getURL(), position);
            s.setSpan(span, start, end, 0);
        }
        // Every StyleSpan, whatever its style, becomes a bold BoldSpan, so text Html.fromHtml made
        // italic is also shown bold.
        StyleSpan[] strongStyleSpans = s.getSpans(0, s.length(), StyleSpan.class);
        for (StyleSpan span : strongStyleSpans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new BoldSpan(Typeface.BOLD);
            s.setSpan(span, start, end, 0);
        }

        // UnderlineSpans, from the outer <u> and from .desc parts, become clickable spans that
        // draw no underline.
        UnderlineSpan[] underlineSpans = s.getSpans(0, s.length(), UnderlineSpan.class);
        for (UnderlineSpan span : underlineSpans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            s.setSpan(new SpanNoUnderline(position), start, end, 0);
        }
        // The rewritten spans only take effect once the copy is set back on the view.
        textView.setText(s);
    }

    private class URLSpanNoUnderline extends URLSpan {
        private int position;

        public URLSpanNoUnderline(String url, int position) {
            super(url);
            this.position = position;
        }

        /**
         * Links are drawn black, bold and without underline in place of the default link look.
         */
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#000000"));
            ds.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        @Override public void onClick(View widget) {

            String url = getURL();
            // Link do autora wywołuje onAuthorClick, pozostałe linki onNotifyTextClick
            if (url.matches("^https://portal.example/author/[a-zA-Z0-9-_]+$") || url.matches("^https://portal.example/author/[a-zA-Z0-9-_]+/$")) {
                itemClickListener.onAuthorClick(widget, position);
            } else {
                itemClickListener.onNotifyTextClick(widget, position, url);
            }
        }
    }

    private class SpanNoUnderline extends ClickableSpan {
        private int position;

        public SpanNoUnderline(int position) {
            this.position = position;
        }

        /**
         * Left empty, so the paint is not underlined or link-coloured and the text looks like its
         * surroundings.
         */
        @Override public void updateDrawState(TextPaint ds) {
        }
        @Override public void onClick(View widget) {
            // Passes a null URL so the listener can tell a plain text tap from a link tap.
            itemClickListener.onNotifyTextClick(widget, position, null);
        }
    }

    private class BoldSpan extends StyleSpan {
        public BoldSpan(int style) {
            super(style);
        }

        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps StyleSpan's bold and forces black text.
            ds.setColor(Color.parseColor("#000000"));
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public long getItemId(int position) {
        // The id "likes" maps to a fixed value; any other id has its underscores removed and is
        // parsed in base 10, so "12_345" gives 12345, and a non-numeric id makes Long.parseLong
        // throw NumberFormatException.
        if (notifications.get(position).getId().equals("likes")) {
            return 71435L;
        } else {
            return Long.parseLong(notifications.get(position).getId().replace("_",""), 10);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Both branches return TYPE_ITEM.
        if (position == 0) {
            return TYPE_ITEM;
        } else {
            return TYPE_ITEM;
        }
    }

    public class NotifyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View view;
        RoundedImageView avatar;
        TextView notifyText, notifyTime;
        ImageView notifyThumb, notifyIcon;

        public NotifyViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            avatar = itemView.findViewById(R.id.avatar);
            notifyText = itemView.findViewById(R.id.notifyText);
            notifyTime = itemView.findViewById(R.id.notifyTime);
            notifyThumb = itemView.findViewById(R.id.notifyThumb);
            notifyIcon = itemView.findViewById(R.id.notifyIcon);

            // The thumbnail, the avatar and the whole row all route to onClick below.
            notifyThumb.setOnClickListener(this);
            avatar.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Avatar opens the author; any other click passes no URL
            if (v.getId() == R.id.avatar) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the item is being
                // removed or layout is pending.
                itemClickListener.onAuthorClick(v, getAdapterPosition());
            } else {
                itemClickListener.onNotifyTextClick(v, getAdapterPosition(), null);
            }
        }
    }

    /**
     * Receives every click from a row; position is the adapter position, and URL is null unless a
     * non-author link was tapped.
     */
    public interface ItemClickListener {
        void onAuthorClick(View button, int position);

        void onNotifyTextClick(View button, int position, String URL);
    }

}
