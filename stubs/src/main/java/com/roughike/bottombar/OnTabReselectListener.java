// Stand-in for BottomBar's OnTabReselectListener: told the id of a tab tapped while already selected.
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
