/*
 * A list entry for a user, built from a name, an avatar image and an id. It fills or reuses a
 * user_item row with the name and a circle-cropped Glide avatar.
 */
package pl.raldavel.samequizy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * List row of the signed-in user: avatar and name.
 */
public class UserItem implements Item {
    private String name;
    private String image;
    /**
     * The id is final, while name and image can change through their setters and show up on the
     * next getView.
     */
    private final Integer id;

    public UserItem(String name, String image, Integer id) {
        this.name = name;
        this.image = image;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public int getViewType() {
        // 2 is this row's type number among Item implementations, so any convertView passed in is
        // taken to be a user_item row.
        return 2;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // A recycled view is reused as it is; only its name and avatar are bound again.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.user_item, null);
        ((TextView) view.findViewById(R.id.username)).setText(name);
        Glide.with(inflater.getContext()).load(image).circleCrop().into((ImageView) view.findViewById(R.id.avatar));
        return view;
    }
}
