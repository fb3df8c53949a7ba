/*
 * Shows one image from a URL full-screen in a popup that opens itself from the constructor, so
 * callers never call show. The inflated layout's root must be a PullBackLayout. The popup
 * registers itself as that layout's callback and closes when a pull completes, or when the close
 * button is tapped. Glide loads the URL into a zoomable PhotoView while a progress bar spins; the
 * bar is hidden on success and stops spinning on failure.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import pl.raldavel.samequizy.utils.PullBackLayout;

public class PhotoFullPopupWindow extends PopupWindow implements PullBackLayout.Callback{

    private static PhotoFullPopupWindow instance = null;


    Context mContext;
    ViewGroup parent;
    PhotoView photoView;
    ProgressBar loading;
    View view;

    /**
     * Create a PopupWindow to show a picture
     *
     * @param context the context
     */
    public PhotoFullPopupWindow(final Context context, int layoutId, View anchor, String url) {
        // The layout is inflated with no parent and the popup fills the screen in both directions.
        super(((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_photo_full, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setElevation(5.0f);
        mContext = context;

        view = getContentView();
        // The cast throws if the root of popup_photo_full is not a PullBackLayout.
        PullBackLayout pullBackLayout = (PullBackLayout) view;
        pullBackLayout.setCallback(this);

        ImageButton ibClose = view.findViewById(R.id.ib_close);
        this.setOutsideTouchable(true);
        // A focusable popup receives key events, so the back key reaches it and dismisses it.
        this.setFocusable(true);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        photoView =  view.findViewById(R.id.image);
        loading =  view.findViewById(R.id.loading);

        // Pinch zoom stops at six times the fitted size.
        photoView.setMaximumScale(6);
        parent = (ViewGroup) photoView.getParent();


        loading.setIndeterminate(true);
        loading.setVisibility(View.VISIBLE);


        GlideApp.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                loading.setIndeterminate(false);
                // Returning false lets Glide go on with its default handling of the failure on the
                // PhotoView target; the bar stays visible but no longer spins.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                loading.setVisibility(View.GONE);
                // Returning false lets Glide still set the drawable on the PhotoView itself.
                return false;
            }
        }).into(photoView);

        this.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onPullStart() {
    }

    @Override
    public void onPull(int direction, float v) {

    }

    @Override
    public void onPullCancel(int direction) {
    }

    /**
     * A finished pull in any direction closes the popup; the start, progress and cancel callbacks
     * above do nothing.
     */
    @Override
    public void onPullComplete(int direction) {

        this.dismiss();
    }
}
