/*
 * Binds a post's list of Ad models to rows of the smallthumbpost layout. onCreateViewHolder
 * inflates a row, and onBindViewHolder loads the ad image through GlideApp with a placeholder and
 * sets the title. Each ViewHolder listens for clicks on its whole row. The adapter holds the
 * caller's list by reference, so the caller must call a notify method after changing that list.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A row of a post's sponsored items (image and title); a click opens the item's link.
 */
public class AdsRecyclerViewAdapter extends RecyclerView.Adapter<AdsRecyclerViewAdapter.ViewHolder> {
    private final List<Ad> ads;
    private final LayoutInflater mInflater;
    private final Context mContext;

    public AdsRecyclerViewAdapter(Context context, List<Ad> ads) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.ads = ads;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.smallthumbpost, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Ad ad = ads.get(position);
        // fitCenter keeps the whole image inside the thumb. dontAnimate skips the transition when
        // a recycled row gets a new image.
        GlideApp.with(mContext).load(ad.getImage()).placeholder(R.drawable.placeholder).fitCenter().dontAnimate().into(holder.thumb);
        // A null title becomes an empty string, which also clears text left in a recycled row.
        // Otherwise the title's HTML tags and entities are rendered instead of shown raw.
        holder.title.setText(ad.getTitle() != null ? Html.fromHtml(ad.getTitle()) : "");
    }

    @Override
    public int getItemCount() {
        return ads.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they stay stable only while the list is not reordered.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumb;
        TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row's current adapter position picks the ad. A null link makes the click do
            // nothing.
            String link = ads.get(getAdapterPosition()).getLink();
            if (link != null) mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }
}
