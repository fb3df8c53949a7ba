package pl.raldavel.samequizy.library.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import pl.raldavel.samequizy.R;
import pl.raldavel.samequizy.library.ui.presentation.IStickyScrollPresentation;

/**
 * A ScrollView with an optional sticky header (attribute stickyHeader: a descendant's id), kept at
 * the top once scrolled past, and an optional sticky footer (stickyFooter), kept at the bottom
 * until its own place scrolls into view. freeHeader/freeFooter release them for good.
 */
public class StickyScrollView extends ScrollView implements IStickyScrollPresentation {
    private final int mHeaderId;
    private final int mFooterId;
    private View mHeader;
    private View mFooter;

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StickyScrollView);
        mHeaderId = a.getResourceId(R.styleable.StickyScrollView_stickyHeader, NO_ID);
        mFooterId = a.getResourceId(R.styleable.StickyScrollView_stickyFooter, NO_ID);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mHeaderId != NO_ID) initHeaderView(mHeaderId);
        if (mFooterId != NO_ID) initFooterView(mFooterId);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        placeSticky(t);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        placeSticky(getScrollY());
    }

    private void placeSticky(int t) {
        if (mHeader != null) stickHeader(Math.max(0, t - topInContent(mHeader)));
        if (mFooter != null) stickFooter(Math.min(0, t + getHeight() - topInContent(mFooter) - mFooter.getHeight()));
    }

    private int topInContent(View view) {
        int top = 0;
        for (View v = view; v != this && v.getParent() instanceof View; v = (View) v.getParent()) {
            top += v.getTop();
        }
        return top;
    }

    /** Takes the id of the descendant that sticks to the top. */
    @Override
    public void initHeaderView(int id) {
        mHeader = findViewById(id);
        if (mHeader != null) mHeader.setTranslationZ(1);
    }

    /** Takes the id of the descendant that sticks to the bottom. */
    @Override
    public void initFooterView(int id) {
        mFooter = findViewById(id);
        if (mFooter != null) mFooter.setTranslationZ(1);
    }

    @Override
    public void stickHeader(int relativeY) {
        mHeader.setTranslationY(relativeY);
    }

    @Override
    public void stickFooter(int relativeY) {
        mFooter.setTranslationY(relativeY);
    }

    @Override
    public void freeHeader() {
        if (mHeader != null) {
            mHeader.setTranslationY(0);
            mHeader = null;
        }
    }

    @Override
    public void freeFooter() {
        if (mFooter != null) {
            mFooter.setTranslationY(0);
            mFooter = null;
        }
    }
}
