/*
 * Binds FavUser entries to rows of the user_item layout, each showing an avatar, the nickname and,
 * when known, a follower count, and passes row taps to a listener by position. It reads the list
 * it was given at construction time, so the owner changes that list and then calls a notify method
 * to refresh the rows.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class UsersRecyclerViewAdapter extends RecyclerView.Adapter<UsersRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied; getItemCount and onBindViewHolder always read the owner's
     * current list.
     */
    private List<FavUser> users;
    private Context mContext;
    /**
     * onClick calls this listener directly, so it is set right after the adapter is created,
     * before rows can be tapped.
     */
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public UsersRecyclerViewAdapter(Context context,  List<FavUser> users) {
        this.mContext = context;
        this.users = users;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public UsersRecyclerViewAdapter.ViewHolder  onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.user_item, parent, false);
        return new UsersRecyclerViewAdapter.ViewHolder(view);
    }
    // binds the data to the view as it's scrolled through
    @Override
    public void onBindViewHolder(@NonNull UsersRecyclerViewAdapter.ViewHolder holder, int position) {
        FavUser user = users.get(position);
        // Both branches set the visibility, so a recycled row that last showed a count does not
        // keep it when the next user has none.
        if (user.getFollowers() != null) {
            // The number is wrapped in a font tag and passed through Html.fromHtml, so only the
            // number gets the dark color and the fixed suffix text keeps the view's own style.
            holder.followersCount.setText(Html.fromHtml("<font color='#333333'>" + user.getFollowers().toString() + "</font>" + " obserwujących"));
            holder.followersCount.setVisibility(View.VISIBLE);
        } else {
            holder.followersCount.setVisibility(View.GONE);
        }
        holder.username.setText(user.getNickname());
        // The placeholder shows until the avatar loads, thumbnail(0.1f) first draws a version at a
        // tenth of full size, and dontAnimate turns off the fade-in.
        GlideApp.with(mContext)
                .load(user.getAvatar())
                .placeholder(R.drawable.avatar)
                .thumbnail( 0.1f )
                .fitCenter()
                .dontAnimate()
                .into(holder.avatar);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return users.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatar;
        TextView username;
        TextView followersCount;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            username = itemView.findViewById(R.id.username);
            followersCount = itemView.findViewById(R.id.followersCount);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position in the current data rather than the
            // position it had when it was bound.
            mClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
