/*
 * Lays out the history as one sequence of rows: day header rows, post rows, and a footer row that
 * is always last and holds the empty-list notice. The posts list and the headers map come from the
 * fragment and are read live on every call; header keys are already adapter positions.
 * getRealPosition turns an adapter position into a post index for binding, click reporting and
 * stable ids. The notice's visibility is remembered, so it applies whether it is set before or
 * after the footer is bound.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

class HistoryPostsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int TYPE_SECTION_HEADER = 111;
    private static final int TYPE_FOOTER = 222;
    private static final int TYPE_ITEM = 333;

    /**
     * Same list instance the fragment appends to, never copied here, so notifyDataSetChanged is
     * enough after it changes.
     */
    private List<Post2> posts;
    private SparseArray<String> headers;

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Last footer holder bound, kept so noQuizVisibility can change it without a rebind.
     */
    private FooterViewHolder footer;
    /**
     * Remembered notice state, applied whenever a footer is bound.
     */
    private int noquiz_visibility = View.GONE;

    // data is passed into the constructor
    HistoryPostsRecyclerViewAdapter(Context context, List<Post2> posts, SparseArray<String> headers) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.posts = posts;
        this.headers = headers;
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            View v = mInflater.inflate(R.layout.cat_header, parent, false);
            return new SectionHeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            View v = mInflater.inflate(R.layout.history_item, parent, false);
            return new ItemViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            View v = mInflater.inflate(R.layout.list_footer, parent, false);
            return new FooterViewHolder(v);
        }
        return null;
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Post rows bind with their post index, while header rows look up headers by the adapter
        // position itself, since headers are keyed that way.
        int viewType = this.getItemViewType(position);

        switch (viewType) {
            case TYPE_ITEM:
                this.prepareItem((ItemViewHolder) holder, this.getRealPosition(position));
                break;
            case TYPE_SECTION_HEADER:
                this.prepareSectionHeader((SectionHeaderViewHolder) holder, position);
                break;
            case TYPE_FOOTER:
                this.prepareFooter((FooterViewHolder) holder, position);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, and this is checked before headers.
        if (position >= this.getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        if (headers.indexOfKey(position) >= 0) {
            return TYPE_SECTION_HEADER;
        }
        if (posts.size() > 0) {
            return TYPE_ITEM;
        }
        return 0;
    }

    private void prepareItem(ItemViewHolder holder, int realPosition) {
        Post2 post = posts.get(realPosition);
        if (post != null) {
            if (post.getFeaturedImageUrl() != null) {
                GlideApp.with(mContext)
                        .load(post.getFeaturedImageUrl())
                        .override(520, 303)
                        .dontAnimate()
                        .fitCenter()
                        .placeholder(R.drawable.placeholder)
                        .into(holder.thumb);
            }

            if (post.getTitle() != null) {
                // The title text is rendered HTML, so it is parsed into styled text.
                holder.title.setText(Html.fromHtml(post.getTitle().getRendered()));
            }
        }
    }

    private void prepareSectionHeader(SectionHeaderViewHolder holder, int position) {
        // The stored dd-MM is compared with the current device date; a today or yesterday match is
        // replaced by its label, and the replaced label can no longer match, so at most one
        // replacement applies.
        String human_date = headers.get(position);
        String today;
        String yesterday;

        Calendar now = Calendar.getInstance();
        today = DateFormat.format("dd-MM", now).toString();
        if (human_date.equals(today)) {
            human_date = "Dzisiaj";
        }

        // now is moved back one day only after the today check, so the same Calendar yields
        // yesterday's dd-MM.
        now.add(Calendar.DAY_OF_MONTH, -1);
        yesterday = DateFormat.format("dd-MM", now).toString();
        if (human_date.equals(yesterday)) {
            human_date = "Wczoraj";
        }

        ((TextView) holder.itemView).setText(human_date);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumb;
        TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);

            thumb = itemView.findViewById(R.id.imageView);
            title = itemView.findViewById(R.id.textView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // adapter positions include the section headers, so they are mapped back to post indexes
            if (mClickListener != null) mClickListener.onItemClick(view, getRealPosition(getAdapterPosition()));
        }
    }

    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView noquiz;
        public FooterViewHolder(View itemView) {
            super(itemView);
            noquiz = itemView.findViewById(R.id.noquizalert);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // One row per post, one per header, plus the footer, so even an empty list has one row.
        return posts.size() + headers.size() + 1;
    }


    @Override
    public long getItemId(int position) {
        // Post rows use the post id as their stable id; header and footer rows, and any failure
        // while reading the post, fall back to the position.
        try {
            if (!posts.isEmpty()) {
                if (getItemViewType(position) == TYPE_ITEM) {
                    if (posts.get(getRealPosition(position)) != null) {
                        return posts.get(getRealPosition(position)).getId().intValue();
                    }
                }
            }
            return position;

        } catch (Exception e) {
            return position;
        }

    }

    /**
     * Subtracts the headers whose keys are at or before the position. For example, with keys 0 and
     * 4, position 5 has two such headers and maps to post 3, while position 1 maps to post 0.
     */
    private int getRealPosition(int position) {
        if (headers.size() > 0) {
            int headersBefore = 0;
            for (int i = 0; i < headers.size(); i++) {
                if (position >= headers.keyAt(i)) {
                    headersBefore++;
                }
            }
            return position - headersBefore;
        }
        return position;
    }


    private void prepareFooter(FooterViewHolder holder, int position) {
        footer = holder;
        holder.noquiz.setVisibility(noquiz_visibility);
    }

    /**
     * Stores the state and shows it at once if a footer has been bound; otherwise it applies at
     * the next bind.
     */
    public void noQuizVisibility(int visibility) {
        noquiz_visibility = visibility;

        // can only update visibility if footer exists
        if (footer != null) {
            footer.noquiz.setVisibility(visibility);
        }
    }




    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    private ItemClickListener mClickListener;

    // the parent fragment implements this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
