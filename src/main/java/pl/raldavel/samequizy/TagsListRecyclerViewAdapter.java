/*
 * Binds a list of tags into TextView rows prefixed with "#", and passes clicks to an optional
 * listener together with the row's adapter position. Each tag's numeric id serves as the item id.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A row of "#name" tag chips; a click reports the tag's index in the list.
 */
public class TagsListRecyclerViewAdapter extends RecyclerView.Adapter<TagsListRecyclerViewAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, so changes to the caller's list show only after the adapter
     * is notified.
     */
    private final List<Tag> tags;
    private final LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    public TagsListRecyclerViewAdapter(Context context, List<Tag> tags) {
        this.mInflater = LayoutInflater.from(context);
        this.tags = tags;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the tag_item layout must be a TextView, because ViewHolder casts itemView to
        // one.
        return new ViewHolder(mInflater.inflate(R.layout.tag_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // For example, a tag named quiz shows as #quiz.
        holder.textView.setText("#" + tags.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses these ids only when stable ids are enabled with setHasStableIds.
        return tags.get(position).getId();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks do nothing until setClickListener has been called; the position is read at
            // click time, so it reflects moves made since binding.
            if (mClickListener != null) mClickListener.onTagItemClick(view, getAdapterPosition());
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onTagItemClick(View view, int position);
    }
}
