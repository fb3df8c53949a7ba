// Stand-in for Android Simple Tooltip's SimpleTooltip: a popup (the given layout, its text view set) with an arrow,
// shown below the centre of an anchor view (the app only asks for Gravity.BOTTOM); a tap on it or outside it closes it.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Inflates the content layout, sets its text and stacks a drawn arrow above it in a vertical
 * layout inside a focusable PopupWindow, all in the constructor. Every Builder setter must
 * therefore run before build(), and show() then measures that layout to centre it under the
 * anchor.
 */
public class SimpleTooltip {

    private final Builder builder;
    private final PopupWindow popup;
    private final LinearLayout root;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        View content = LayoutInflater.from(context).inflate(builder.contentLayout, null, false);
        TextView textView = content.findViewById(builder.textViewId);
        textView.setText(builder.text);
        if (builder.maxWidth > 0) {
            textView.setMaxWidth((int) builder.maxWidth);
        }
        int padding = (int) builder.padding;
        content.setPadding(padding, padding, padding, padding);

        int arrowSize = (int) (10 * context.getResources().getDisplayMetrics().density);
        View arrow = new ArrowView(context, builder.arrowColor);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize * 2, arrowSize);
        root.addView(arrow, arrowParams);
        root.addView(content);
        root.setOnClickListener(v -> dismiss());
        content.setOnClickListener(v -> dismiss());

        popup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
    }

    /** Shown without animation; a non-transparent overlay dims the screen behind the tooltip. */
    public void show() {
        View anchor = builder.anchorView;
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchor.getWidth() - root.getMeasuredWidth()) / 2;
        popup.showAsDropDown(anchor, x, (int) builder.margin);
        if (!builder.transparentOverlay && root.getRootView().getLayoutParams() instanceof WindowManager.LayoutParams) {
            View window = root.getRootView();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            ((WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(window, lp);
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    private static class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ArrowView(Context context, int color) {
            super(context);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            float w = getWidth();
            float h = getHeight();
            path.moveTo(0, h);
            path.lineTo(w, h);
            path.lineTo(w / 2, 0);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text;
        private float padding;
        private float margin;
        private float maxWidth;
        private int arrowColor = Color.DKGRAY;
        private boolean transparentOverlay = true;
        private int contentLayout;
        private int textViewId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            return this;
        }

        public Builder padding(float padding) {
            this.padding = padding;
            return this;
        }

        public Builder margin(float margin) {
            this.margin = margin;
            return this;
        }

        public Builder maxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        /** The stand-in never animates. */
        public Builder animated(boolean animated) {
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder contentView(int layoutRes, int textViewId) {
            this.contentLayout = layoutRes;
            this.textViewId = textViewId;
            return this;
        }

        /**
         * Unlike the library's build(), which throws IllegalArgumentException when no context or
         * anchor view was set, this one checks nothing, so a missing anchor surfaces as a
         * NullPointerException in show().
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
