// Stand-in for TopSnackbar's TSnackbar: a message bar, with an optional action, shown at the top of the view's
// nearest CoordinatorLayout or content frame, hidden after LENGTH_SHORT (never for LENGTH_INDEFINITE) or by its action.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class TSnackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;

    private final ViewGroup parent;
    private final int duration;
    private final BarLayout view;
    private final TextView actionView;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view = new BarLayout(context);
        view.setBackgroundColor(0xFF323232);
        view.setElevation(pad / 2f);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setText(text);
        view.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        actionView = new TextView(context);
        actionView.setTextColor(0xFFFFC107);
        actionView.setPadding(pad, 0, 0, 0);
        actionView.setVisibility(View.GONE);
        view.addView(actionView);
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(findSuitableParent(view), text, duration);
    }

    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout) {
                return (ViewGroup) view;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }

    public TSnackbar setAction(CharSequence text, final View.OnClickListener listener) {
        actionView.setText(text);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        return this;
    }

    public TSnackbar setMaxWidth(int maxWidth) {
        view.maxWidth = maxWidth;
        return this;
    }

    public void show() {
        ViewGroup.LayoutParams params;
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP;
            params = lp;
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        }
        parent.addView(view, params);
        if (duration != LENGTH_INDEFINITE) {
            // Every duration except LENGTH_INDEFINITE hides the bar after 1500 ms, including a
            // longer one; TopSnackbar itself keeps LENGTH_LONG up for longer than LENGTH_SHORT.
            view.postDelayed(this::dismiss, 1500);
        }
    }

    public void dismiss() {
        // Takes the bar away at once, with none of the slide-out animation the library plays.
        parent.removeView(view);
    }

    private static class BarLayout extends LinearLayout {
        int maxWidth;

        BarLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (maxWidth > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
