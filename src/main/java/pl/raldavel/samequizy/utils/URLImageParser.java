/*
 * Supplies images for Html.fromHtml text shown in a TextView. Each image tag gets an empty
 * placeholder drawable at once, while Glide loads the bitmap in the background. When the bitmap
 * arrives, work posted to the TextView scales it to the view's width, hands it to the placeholder,
 * and resets the text so the view lays out again with the new size. The TextView and context
 * passed in are shared by every load that this parser starts.
 */
package pl.raldavel.samequizy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;

import pl.raldavel.samequizy.Utils;

public class URLImageParser implements Html.ImageGetter {
    Context mContext;
    final TextView mTextView;
    /**
     * Holds every target created by this parser for as long as the parser lives.
     */
    ArrayList<Target> targets;

    public URLImageParser(Context ctx, TextView tv) {
        this.mTextView = tv;
        this.mContext = ctx;
        targets = new ArrayList<>();
    }

    @Override
    public Drawable getDrawable(String source) {
        // The placeholder starts with no image and empty bounds, so it takes no space until its
        // load finishes.
        UrlDrawable urlDrawable = new UrlDrawable();
        RequestBuilder<Bitmap> requestBuilder = Glide.with(mContext).asBitmap().load(source);
        BitmapTarget target = new BitmapTarget(urlDrawable);
        targets.add(target);
        requestBuilder.into(target);
        // Return the placeholder drawable; it is filled in once the image has loaded
        return urlDrawable;
    }


    /**
     * Wraps the loaded image; draw paints nothing until setDrawable has been called.
     */
    class UrlDrawable extends BitmapDrawable {
        private Drawable drawable;

        public UrlDrawable() {
        }

        @Override
        public void draw(Canvas canvas) {
            // Draw the loaded image, if any
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }
    }

    private class BitmapTarget extends SimpleTarget<Bitmap> {
        private final UrlDrawable urlDrawable;

        Drawable drawable;

        public BitmapTarget(UrlDrawable urlDrawable) {
            this.urlDrawable = urlDrawable;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            drawable = new BitmapDrawable(mContext.getResources(), resource);
            // Posting runs the sizing on the TextView's UI thread and after layout, so getWidth
            // returns the measured width.
            mTextView.post(new Runnable() {
                @Override
                public void run() {
                    int width = mTextView.getWidth();
                    // Keeps the image's aspect ratio: a 400x200 image in a view 1000 pixels wide
                    // gets a height of 500.
                    int height = (drawable.getIntrinsicHeight() * width) / drawable.getIntrinsicWidth();
                    Rect rect = new Rect(0, Utils.convertDpToPixel(mContext, 8), width, height);
                    drawable.setBounds(rect);
                    // setBounds has already copied the values, so this extra bottom space applies
                    // only to the placeholder.
                    rect.bottom = height + Utils.convertDpToPixel(mContext, 3);

                    // Repaint the image
                    urlDrawable.setBounds(rect);
                    urlDrawable.setDrawable(drawable);
                    // Setting the same text again makes the TextView measure the image span again
                    // with its new bounds.
                    mTextView.setText(mTextView.getText());
                    mTextView.invalidate();
                }
            });
        }
    }

}
