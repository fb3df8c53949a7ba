/*
 * Adapter for the navigation drawer list that draws section items as separators and other items as
 * titles, bolding the entry at the selected position.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Item> navDrawerItems;
    /**
     * Position of the highlighted entry; it starts at 0, so the first row is bold until selectItem
     * is called.
     */
    private int selectedItem;

    public NavDrawerListAdapter(Context context, ArrayList<Item> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    public void selectItem(int position) {
        selectedItem = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row and ignores the recycled convertView, so rows never keep
        // a previous item's styling; a null item returns convertView as passed.
        LayoutInflater mInflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Item item = navDrawerItems.get(position);

		if(item != null) {
			if(item.isSection()){
				convertView = mInflater.inflate(R.layout.separator, null);
                convertView.setX(50);
			} else {
				convertView = mInflater.inflate(R.layout.drawer_list_item, null);

                // Any item that is not a section is cast to EntryItem; an item of another type
                // would throw ClassCastException here.
                EntryItem entryItem = (EntryItem) item;
                TextView txtTitle = convertView.findViewById(android.R.id.text1);

                if (position == selectedItem) {
                    txtTitle.setTypeface(null, Typeface.BOLD);
                } else {
                    txtTitle.setTextAppearance(context, R.style.lightText);
                }

                txtTitle.setText(entryItem.getTitle());
			}
		}
		
		return convertView;
	}

}
