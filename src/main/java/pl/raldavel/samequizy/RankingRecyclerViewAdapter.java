/*
 * Binds ranking users to rows: avatar through Glide, nickname, a follower count line and a rank
 * number shifted by the page. The list is the one passed in, so the owner adds rows by changing it
 * and calling notifyDataSetChanged. Row taps go from each ViewHolder to the listener set with
 * setClickListener.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RankingRecyclerViewAdapter extends RecyclerView.Adapter<RankingRecyclerViewAdapter.ViewHolder> {

    private List<FavUser> rankUsers;
    private Context mContext;
    private ItemClickListener mClickListener;
    /**
     * Page of the ranking these rows belong to, counted from 1; used only to number rows.
     */
    int page;

    // data is passed into the constructor
    public RankingRecyclerViewAdapter(Context context, List<FavUser> rankUsers, int page) {
        mContext = context;
        this.rankUsers = rankUsers;
        this.page = page;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        FavUser model = rankUsers.get(position);

        // The count is wrapped in a font tag so Html.fromHtml colours it, followed by fixed label
        // text.
        holder.followersCount.setText(Html
                .fromHtml(String.format("<font color='#333333'>%s</font> obserwujących", model.getFollowers().toString())));
        holder.username.setText(model.getNickname());

        // The rank assumes 50 users per page: on page 2 the first row shows 51.
        holder.position.setText(String.valueOf(position + 1 + (page - 1 ) * 50));

        // The placeholder avatar shows until the image loads, and a tenth-size thumbnail is drawn
        // first.
        GlideApp.with(mContext)
                .load(model.getAvatar())
                .placeholder(R.drawable.avatar)
                .thumbnail(0.1f)
                .fitCenter()
                .dontAnimate()
                .into(holder.avatar);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return rankUsers.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatar;
        TextView position;
        TextView username;
        TextView followersCount;

        public ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            position = itemView.findViewById(R.id.position);
            username = itemView.findViewById(R.id.username);
            followersCount = itemView.findViewById(R.id.followersCount);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // setClickListener must be called before any tap, or this line throws
            // NullPointerException; getAdapterPosition gives -1 when the row is no longer in the
            // adapter.
            mClickListener.onItemClick(view, getAdapterPosition());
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
