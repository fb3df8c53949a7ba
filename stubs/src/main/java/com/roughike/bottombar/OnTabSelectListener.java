// Stand-in for BottomBar's OnTabSelectListener: told the id of each newly selected tab.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
