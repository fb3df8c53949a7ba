/*
 * Binds a shared list of favourite users to grid cells that each show only the user's avatar. The
 * adapter keeps a reference to the caller's list rather than a copy, so the host changes the list
 * and then calls notifyDataSetChanged. Avatars load through GlideApp with a placeholder and a
 * low-resolution thumbnail first. Each cell's click is forwarded with its adapter position to the
 * ItemClickListener, which the host must set before the user taps.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FavUsersRecyclerViewAdapter extends RecyclerView.Adapter<FavUsersRecyclerViewAdapter.ViewHolder> {

    private List<FavUser> favUsers;
    private Context mContext;
    private ItemClickListener mClickListener;

    public FavUsersRecyclerViewAdapter(Context context, List<FavUser> favUsers) {
        mContext = context;
        this.favUsers = favUsers;
    }

    @Override
    public FavUsersRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The item is inflated with a null parent, so the layout manager supplies the cell's
        // layout params.
        View view = inflater.inflate(R.layout.fav_user_item, null);
        return new FavUsersRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FavUsersRecyclerViewAdapter.ViewHolder holder, int position) {

        // thumbnail(0.1f) first shows a version at one tenth of the size, and dontAnimate swaps
        // images without a crossfade.
        GlideApp.with(mContext)
                .load(favUsers.get(position).getAvatar())
                .placeholder(R.drawable.pixel)
                .thumbnail(0.1f)
                .fitCenter()
                .dontAnimate()
                .into(holder.imageView);

    }

    @Override
    public int getItemCount() {
        return favUsers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) for an item whose removal is still
            // pending layout.
            mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // the host fragment implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
