// Stand-in for BottomBar's BottomBarTab: one tab (icon over title) with a count badge.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends FrameLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView badge;
    private final GradientDrawable badgeBackground = new GradientDrawable();

    BottomBarTab(Context context, int id, Drawable iconDrawable, CharSequence titleText) {
        super(context);
        setId(id);
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (56 * density));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        icon.setImageDrawable(iconDrawable);
        column.addView(icon, new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density)));
        title = new TextView(context);
        title.setText(titleText);
        title.setTextSize(12);
        title.setGravity(Gravity.CENTER);
        column.addView(title);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (16 * density));
        badgeBackground.setCornerRadius(8 * density);
        badgeBackground.setColor(Color.RED);
        badge.setBackground(badgeBackground);
        badge.setVisibility(View.GONE);
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = (int) (16 * density);
        badgeParams.topMargin = (int) (4 * density);
        addView(badge, badgeParams);
    }

    /** A count of 0 or less hides the badge. */
    public void setBadgeCount(int count) {
        badge.setText(String.valueOf(count));
        // The badge stays visible while its tab is selected, whereas the library hides it on the
        // active tab by default.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setBadgeBackgroundColor(int color) {
        badgeBackground.setColor(color);
    }

    void setColor(int color) {
        icon.setColorFilter(color);
        title.setTextColor(color);
    }
}
