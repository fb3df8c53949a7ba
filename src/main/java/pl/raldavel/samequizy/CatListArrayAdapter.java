package pl.raldavel.samequizy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A list of Item rows that draw themselves (Category 0, Header 1, UserItem 2, SwitchItem 3,
 * BadgeItem 4). It keeps the caller's list, and Header rows are not clickable.
 */
public class CatListArrayAdapter extends ArrayAdapter<Item> {
    private final LayoutInflater mInflater;

    public CatListArrayAdapter(Context context, List<Item> items) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(mInflater, convertView);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(getItem(position) instanceof Header);
    }
}
