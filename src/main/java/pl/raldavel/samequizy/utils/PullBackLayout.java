/*
 * Passes touches to a ViewDragHelper that drags a child only vertically and reports the drag to a
 * Callback. Capture fires onPullStart, each move fires onPull with a direction and a 0..1
 * progress, and release chooses between onPullComplete and onPullCancel; only a cancelled pull
 * animates the child back, driven frame by frame through computeScroll.
 */
package pl.raldavel.samequizy.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Lets its child be dragged up or down. Released past a sixth of the height, the pull completes
 * (the callback closes the screen); otherwise the child springs back and the pull is cancelled.
 */
public class PullBackLayout extends FrameLayout {
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 2;

    private final ViewDragHelper dragger;
    private Callback callback;

    public PullBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragger = ViewDragHelper.create(this, new DragCallback());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragger.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragger.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragger.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return true;
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // The vertical position is not limited; the horizontal one stays at the helper's
            // default of 0.
            return top;
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // A non-zero range lets the helper treat vertical moves as drags when it decides
            // whether to intercept.
            return getHeight();
        }

        @Override
        public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
            if (callback != null) callback.onPullStart();
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Progress is the offset over the height, capped at 1: with height 1200 and top -300,
            // onPull gets DIRECTION_UP and 0.25.
            if (callback != null) callback.onPull(top < 0 ? DIRECTION_UP : DIRECTION_DOWN, Math.min(1f, Math.abs(top) / (float) getHeight()));
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int top = releasedChild.getTop();
            int direction = top < 0 ? DIRECTION_UP : DIRECTION_DOWN;
            // Integer threshold: height 1200 gives 200, so a release at top 250 completes and one
            // at 150 cancels; a completed pull leaves the child where it was released.
            if (Math.abs(top) > getHeight() / 6) {
                if (callback != null) callback.onPullComplete(direction);
            } else {
                if (callback != null) callback.onPullCancel(direction);
                dragger.settleCapturedViewAt(0, 0);
                invalidate();
            }
        }
    }

    public interface Callback {
        void onPullStart();

        void onPull(int direction, float progress);

        void onPullCancel(int direction);

        void onPullComplete(int direction);
    }
}
