/*
 * Bridge object that lets a quiz page in a WebView inside a PostFragment control the native
 * screen. Each method runs its work on the UI thread: answered passes the count back into the
 * page's own script, finished hides and clears the WebView and shows the share bar, and scroll
 * moves the sticky scroll view so a position in the page sits near the middle of the screen.
 */
package pl.raldavel.samequizy;

import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import pl.raldavel.samequizy.library.ui.StickyScrollView;

class ZgadywankaInterface {
    private PostFragment mContext;
    private WebView webView2;
    private StickyScrollView scrollView;
    private float density;
    /**
     * hh is the scroll offset in pixels where the WebView starts inside the scroll view, and vh is
     * the screen height in pixels.
     */
    int hh, vh;
    private LinearLayout shares;

    ZgadywankaInterface(PostFragment fragment, WebView webView, StickyScrollView scrollView, int scrollOffset, LinearLayout shares) {
        mContext = fragment;
        webView2 = webView;
        this.scrollView = scrollView;
        hh = scrollOffset;
        DisplayMetrics displayMetrics = fragment.getResources().getDisplayMetrics();
        vh = displayMetrics.heightPixels;
        density = displayMetrics.density;
        this.shares = shares;
    }

    @JavascriptInterface
    public void answered(final int count) {
        mContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls the page's answerClicked function with the count the page reported.
                webView2.loadUrl("javascript:answerClicked(" + count + ")");
            }
        });
    }

    @JavascriptInterface
    public void finished() {
        mContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView2.setVisibility(View.GONE);
                // Loading about:blank replaces the finished quiz page, and clearing the tag
                // removes what was attached to the view.
                webView2.loadUrl("about:blank");
                webView2.setTag(null);
                shares.setVisibility(View.VISIBLE);
                scrollView.freeHeader();
                mContext.zgadywankaFinished();
            }
        });
    }

    @JavascriptInterface
    public void scroll(final int to) {
        mContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Zero or a negative value scrolls to the top of the WebView.
                if (to <= 0) {
                    scrollView.scrollTo(0, hh);
                } else {
                    // The page position is in CSS pixels, so it is multiplied by density and
                    // rounded up. For example to=300, density 2, hh=500 and vh=1600 give
                    // 600+500-800=300; any result below 1 becomes 0.
                    Integer posInPx = (int) Math.ceil(to * density);
                    int middleY = posInPx + hh;
                    middleY = middleY - (vh/2);
                    if (middleY < 1) {
                        middleY = 0;
                    }

                    scrollView.smoothScrollTo(0, middleY);
                }
            }
        });
    }
}
