/*
 * List item that shows a title, an optional icon and a numeric badge. getView fills either a
 * reused view or a newly inflated cat_item_with_badge from the current fields each time. A later
 * setCount therefore appears only when the view is fetched again.
 */
package pl.raldavel.samequizy;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class BadgeItem extends Category {
    private final int image;
    private int count;
    private final String title;

    public BadgeItem(String title, int image) {
        // The Category part is built with the fixed strings shown; only the title and image are
        // kept here for drawing.
        super(title, "wiadomosci", "", image);
        this.title = title;
        this.image = image;
    }

    public BadgeItem(String title, int image, int count) {
        this(title, image);
        this.count = count;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.cat_item_with_badge, null);

        } else {
            view = convertView;
        }
        TextView textView = view.findViewById(R.id.cat_text);
        ImageView imageView = view.findViewById(R.id.cat_image);
        textView.setText(title);
        textView.setTypeface(ResourcesCompat.getFont(inflater.getContext(), R.font.opensans_light));
        textView.setTextColor(Color.parseColor("#666666"));

        // A resource id of 0 means no icon, since Android never assigns 0 to a resource.
        if (image != 0) {
            imageView.setImageResource(image);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView badge = view.findViewById(R.id.bottomMoreBarBadge);
        // The badge is hidden when count is zero or less, and the two-argument constructor leaves
        // count at 0. A view without the badge id is left as it is.
        if(badge!=null) {
            if (count>0) {
                badge.setText(String.valueOf(count));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }

        return view;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getViewType() {
        // Overrides Category's view type with the constant 4.
        return 4;
    }
}
