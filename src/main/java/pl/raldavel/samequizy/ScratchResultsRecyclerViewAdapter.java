/*
 * Shows a list of scratch results as rows that hold only an image, loaded with Glide from each
 * result's image URL.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class ScratchResultsRecyclerViewAdapter extends RecyclerView.Adapter<ScratchResultsRecyclerViewAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The list is kept by reference, so changes the caller makes to it show up once the adapter is
     * notified.
     */
    private List<ScratchResult> scratchResults;

    // data is passed into the constructor
    public ScratchResultsRecyclerViewAdapter(Context context, List<ScratchResult> scratchResults) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.scratchResults = scratchResults;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.scratch_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ScratchResult scratchResult = scratchResults.get(position);
        // A holder may be recycled from a row that hid its image, so the image is made visible
        // again before loading; a null or empty URL hides the view rather than leaving an old
        // picture. thumbnail(0.1f) first shows a copy at a tenth of the size, with the pixel
        // drawable as the placeholder until then.
        if (scratchResult.getImage() != null && scratchResult.getImage().length() != 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            GlideApp.with(mContext).load(scratchResult.getImage())
                    .placeholder(R.drawable.pixel)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .dontAnimate()
                    .into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return scratchResults.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.resultImage);

        }

    }

}
