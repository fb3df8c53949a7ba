/*
 * Contract for list entries that report a view type and build their own view.
 */
package pl.raldavel.samequizy;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    int getViewType();
    View getView(LayoutInflater inflater, View convertView);
}
