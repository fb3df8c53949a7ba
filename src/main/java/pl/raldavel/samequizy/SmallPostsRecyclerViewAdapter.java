/*
 * Lists related posts as small rows of thumbnail and title, in a vertical or horizontal layout
 * chosen at construction. Each bind loads the thumbnail with Glide and renders the title as HTML.
 * A click on a row reports that post's id through ItemClickListener, which the host sets with
 * setClickListener, and getItemId also returns the post id.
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

public class SmallPostsRecyclerViewAdapter extends RecyclerView.Adapter<SmallPostsRecyclerViewAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private Context mContext;
    private List<Similar> mData;
    private ItemClickListener mClickListener;
    /**
     * Decides in onCreateViewHolder which row layout is inflated; the two-argument constructor
     * leaves it false.
     */
    private Boolean horizontal = false;


    // data is passed into the constructor
    public SmallPostsRecyclerViewAdapter(Context context, List<Similar> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mData = data;
    }

    public SmallPostsRecyclerViewAdapter(Context context, List<Similar> data, Boolean horizontal) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mData = data;
        this.horizontal = horizontal;

    }


    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.smallthumbpost, parent, false);
        // When horizontal, the default row is inflated and then replaced by the horizontal one, so
        // only the second view reaches the holder.
        if (horizontal) {
            view = mInflater.inflate(R.layout.smallthumbhorizontalpost, parent, false);
        }
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Similar post = mData.get(position);
        if (post.getThumbnail() != null && post.getThumbnail().length() != 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            // override(150, 87) asks for the image decoded at 150 by 87 pixels, and the
            // placeholder drawable shows until it arrives.
            GlideApp.with(mContext).load(post.getThumbnail())
                    .placeholder(R.drawable.placeholder)
                    .override(150, 87)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .dontAnimate()
                    .into(holder.imageView);
        } else {
            // A missing thumbnail or title hides only that view. The row itself stays, and a
            // recycled row shows them again for the next post that has them.
            holder.imageView.setVisibility(View.GONE);
        }
        if (post.getTitle() != null && post.getTitle().length() != 0) {
            // Titles go through Html.fromHtml rather than being set as plain text, so markup and
            // entities in them are rendered.
            holder.textView.setText(Html.fromHtml(post.getTitle()));
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before its data arrives.
        if (mData == null) return 0;
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.title);
            imageView = itemView.findViewById(R.id.thumb);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens, so the id comes from whatever post sits
            // in that row at that moment. Nothing is reported while no listener is set.
            if (mClickListener != null) mClickListener.onTagsPostItemClick(view, mData.get(getAdapterPosition()).getId());
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public long getItemId(int position){
        // Returns the post id; RecyclerView uses it only when stable ids are turned on.
        return mData.get(position).getId();
    }

    public interface ItemClickListener {
        void onTagsPostItemClick(View view, int id);
    }

}
