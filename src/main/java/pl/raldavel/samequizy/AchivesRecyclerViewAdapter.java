/*
 * Displays a list of achievements in a RecyclerView in one of two modes fixed at construction.
 * List mode inflates a row showing the image and the description. The other mode shows only the
 * image and reports taps to an ItemClickListener. Images are loaded with GlideApp, which shows a
 * placeholder and a 10% thumbnail before the full image. The item count and contents come straight
 * from the list passed in, so changes to it show only after the adapter is notified.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AchivesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Achive> achives;
    private Context mContext;
    private ItemClickListener mClickListener;
    /**
     * Shared by every grid holder, so the 100 ms window applies across all items, not per item.
     */
    private long mLastClickTime = 0;
    /**
     * True selects the list layout and holder for every item; onCreateViewHolder ignores viewType.
     */
    private boolean list = false;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Ignore clicks arriving less than 100 ms after the previous one
            if (SystemClock.elapsedRealtime() - mLastClickTime < 100){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // setClickListener must have been called before the first tap, since the listener is
            // used without a check; the position is the holder's current adapter position.
            mClickListener.showTooltip(view, getAdapterPosition());
        }
    }

    public class ListViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        ListViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            textView = itemView.findViewById(R.id.text_view);
        }
    }

    public AchivesRecyclerViewAdapter(Context context, List<Achive> data, boolean list) {
        mContext = context;
        achives = data;
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if(list) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.achive_list_item, parent, false);
            return new ListViewHolder(view);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.achive_item, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        // The holder's type, not the flag, picks the binding, so each branch matches the layout
        // inflated in onCreateViewHolder.
        if(vh instanceof ListViewHolder) {
            GlideApp.with(mContext)
                    .load(achives.get(i).getImage())
                    .placeholder(R.drawable.pixel)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .dontAnimate()
                    .into(((ListViewHolder) vh).imageView);
            ((ListViewHolder) vh).textView.setText(achives.get(i).getDesc());
        }
        else if(vh instanceof ViewHolder) {
            GlideApp.with(mContext)
                    .load(achives.get(i).getImage())
                    .placeholder(R.drawable.pixel)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .dontAnimate()
                    .into(((ViewHolder) vh).imageView);
        }
    }


    @Override
    public int getItemCount() {
        return achives.size();
    }

    /**
     * Receives the tapped image view and its adapter position in grid mode.
     */
    public interface ItemClickListener {
        void showTooltip(View view, int position);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
