/*
 * Both touch handlers depend on pagingEnabled. When it is false the pager neither intercepts nor
 * consumes touches, so swipes reach the children and only setCurrentItem changes the page.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; pages can still be changed from code.
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While paging is disabled, the && short-circuits and super is never called, so no drag
        // state builds up.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
