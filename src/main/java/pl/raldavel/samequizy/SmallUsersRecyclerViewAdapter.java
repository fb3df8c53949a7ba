package pl.raldavel.samequizy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists users by avatar and nickname. When removable is true, each row also shows its remove icon.
 */
public class SmallUsersRecyclerViewAdapter extends RecyclerView.Adapter<SmallUsersRecyclerViewAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<FavUser> mData;
    private ItemClickListener mClickListener;
    private Boolean removable = false;


    // data is passed into the constructor
    public SmallUsersRecyclerViewAdapter(Context context, List<FavUser> data, Boolean removable) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mData = data;
        this.removable = removable;
    }


    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.small_user_item, parent, false);

        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        FavUser user = mData.get(position);
        if (user.getAvatar() != null && user.getAvatar().length() != 0) {
            // Avatars are decoded at 96x96 px, with the avatar drawable as placeholder.
            GlideApp.with(mContext).load(user.getAvatar())
                    .placeholder(R.drawable.avatar)
                    .override(96,96)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .dontAnimate()
                    .into(holder.avatar);
            holder.avatar.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }
        if (user.getNickname() != null && user.getNickname().length() != 0) {
            holder.username.setText(user.getNickname());
            holder.username.setVisibility(View.VISIBLE);
        } else {
            holder.username.setVisibility(View.GONE);
        }
        // The remove icon is only ever made visible here. Otherwise its visibility comes from the
        // layout.
        if (removable) holder.remove.setVisibility(View.VISIBLE);

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        public ImageView avatar;
        public ImageView remove;
        public TextView username;

        public ViewHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.username);
            avatar = itemView.findViewById(R.id.avatar);
            remove = itemView.findViewById(R.id.remove);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // The listener gets the position. mData, the same list object the caller passed in, is
            // left to the caller, which removes the entry and notifies once the removal is done.
            if (mClickListener != null) mClickListener.onUserItemClick(view, getAdapterPosition());
        }

    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onUserItemClick(View view, int position);
    }

}
