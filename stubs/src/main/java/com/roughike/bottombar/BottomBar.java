// Stand-in for BottomBar's BottomBar: a row of tabs read from the XML resource named by the layout attribute
// bb_tabXmlResource (<tab id="@+id/..." icon="@drawable/..." title="..."/>), with select, reselect and intercept callbacks.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int currentPosition;
    private int activeColor = Color.BLACK;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;
    private TabSelectionInterceptor tabSelectionInterceptor;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        LinearLayout container = new LinearLayout(context);
        container.setId(getResources().getIdentifier("bb_bottom_bar_item_container", "id", context.getPackageName()));
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int xmlRes = 0;
        // Only bb_tabXmlResource is read; bar attributes the library honours, such as
        // bb_activeTabColor and bb_inActiveTabColor, are ignored here, so the active colour can be
        // changed only through setActiveTabColor.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) {
                xmlRes = attrs.getAttributeResourceValue(i, 0);
            }
        }
        if (xmlRes != 0) {
            readTabs(xmlRes);
        }
        for (int i = 0; i < tabs.size(); i++) {
            final int position = i;
            tabs.get(i).setOnClickListener(v -> onTabClicked(position));
            container.addView(tabs.get(i), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateColors();
    }

    private void readTabs(int xmlRes) {
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Each tab takes only its id, icon and title; per-tab colour attributes that the
                // library's tab XML accepts are ignored.
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    CharSequence title = titleRes != 0 ? getResources().getText(titleRes) : parser.getAttributeValue(null, "title");
                    int iconRes = parser.getAttributeResourceValue(null, "icon", 0);
                    tabs.add(new BottomBarTab(getContext(), parser.getAttributeResourceValue(null, "id", 0),
                            iconRes != 0 ? getContext().getDrawable(iconRes) : null, title));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the tabs of BottomBar", e);
        }
    }

    private void onTabClicked(int position) {
        if (position != currentPosition && tabSelectionInterceptor != null
                && tabSelectionInterceptor.shouldInterceptTabSelection(tabs.get(currentPosition).getId(), tabs.get(position).getId())) {
            return;
        }
        selectTabAtPosition(position);
    }

    public void selectTabAtPosition(int position) {
        if (position == currentPosition) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(tabs.get(position).getId());
            }
            return;
        }
        currentPosition = position;
        updateColors();
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tabs.get(position).getId());
        }
    }

    /** Like the library, tells the new listener of the tab selected now. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(tabs.get(currentPosition).getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    public void setTabSelectionInterceptor(TabSelectionInterceptor interceptor) {
        tabSelectionInterceptor = interceptor;
    }

    public void setActiveTabColor(int color) {
        activeColor = color;
        updateColors();
    }

    public BottomBarTab getTabWithId(int tabId) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    private void updateColors() {
        for (int i = 0; i < tabs.size(); i++) {
            // Inactive tabs are always Color.GRAY in this stub, while the library takes that
            // colour from bb_inActiveTabColor.
            tabs.get(i).setColor(i == currentPosition ? activeColor : Color.GRAY);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("position", currentPosition);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        int position = bundle.getInt("position");
        if (position != currentPosition) {
            selectTabAtPosition(position);
        }
    }
}
