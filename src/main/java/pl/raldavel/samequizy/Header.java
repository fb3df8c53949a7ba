/*
 * Section header entry for list adapters: it reports view type 1 and shows the title in a
 * cat_header TextView.
 */
package pl.raldavel.samequizy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Section title row of a list.
 */
public class Header implements Item {
    private final String title;

    public Header(String title) {
        this.title = title;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // A recycled convertView is reused only by casting it to TextView, so the adapter must
        // pass back a view made for type 1.
        TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.cat_header, null));
        view.setText(title);
        return view;
    }
}
