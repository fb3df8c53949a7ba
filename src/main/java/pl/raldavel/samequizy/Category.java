/*
 * A list row with view type 0 for CatListArrayAdapter. It holds a title, a url, url_story and an
 * optional icon resource, and draws itself into the cat_item layout, reusing convertView when one
 * is given.
 */
package pl.raldavel.samequizy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List row of a category or menu entry. url is a query fragment or a routing key; imageRes 0 shows
 * no icon.
 */
public class Category implements Item {
    private final String title;
    private final String url;
    private final String url_story;
    private final int imageRes;

    public Category(String title, String url, String url_story, int imageRes) {
        this.title = title;
        this.url = url;
        this.url_story = url_story;
        this.imageRes = imageRes;
    }

    public Category(String title, String url, String url_story) {
        this(title, url, url_story, 0);
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl_story() {
        return url_story;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // The row is inflated with no parent, so the layout root's layout params are not applied.
        // A recycled view is reused as it is and only its contents are reset.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.cat_item, null);
        ((TextView) view.findViewById(R.id.cat_text)).setText(title);
        ImageView imageView = view.findViewById(R.id.cat_image);
        // Visibility is set in both branches because a recycled row may still show the icon of
        // another item.
        if (imageRes != 0) {
            imageView.setImageResource(imageRes);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return view;
    }
}
