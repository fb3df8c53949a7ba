// Stand-in for BottomBar's TabSelectionInterceptor: returning true stops a tapped tab from being selected.
package com.roughike.bottombar;

public interface TabSelectionInterceptor {
    boolean shouldInterceptTabSelection(int oldTabId, int newTabId);
}
