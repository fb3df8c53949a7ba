/*
 * Callback contract for scroll position changes and for when scrolling stops.
 */
package pl.raldavel.samequizy.library.ui.interfaces;

public interface IScrollViewListener {
    void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop);
    void onScrollStopped(final boolean isShowedWithAction);
}
