/*
 * Grid adapter for posts that binds each row's thumbnail and title and fetches more pages of its
 * URL as the user scrolls toward the end. getView calls load when the row being bound is within 14
 * of the end. load appends each page through the PostsDataFragment it was given, which normally
 * holds this same adapter. Paging starts at page 2 because the owning fragment loads the first
 * page, and it stops once a page reports zero posts.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.WeakHashMap;

public class PostsAAdapter extends ArrayAdapter<Post> {

    LayoutInflater inflater;

    /**
     * Remembers which thumbnail URL each recycled ImageView was last given; weak keys let
     * discarded views be collected.
     */
    WeakHashMap<ImageView, String> urls = new WeakHashMap<ImageView, String>();

    private ProgressBar spinner;

    private String url;

    int paged = 1;

    boolean alldone = false;

    private PostsDataFragment frag;

    PostsAAdapter posts;
    Future<Response> loading;

    public PostsAAdapter(Context context, int resource, LayoutInflater inflater,
                         ProgressBar spinner, String url, PostsDataFragment frag) {
        super(context, resource);

        this.inflater = inflater;
        this.spinner = spinner;
        this.url = url;
        this.paged = 2;
        this.alldone = false;
        this.frag = frag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listgriditem, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.title = convertView.findViewById(R.id.firstLine);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Fetch the next page when nearing the end of the list (the popular list has no paging)
        if (((position >= (getCount() - 14)) && !alldone) && !url.equals("http://quizzes.example/api/get_popular")){
            load(getContext());
        }

        Post post = getItem(position);

        // Make sure the image and the url haven't been recycled
        String url = urls.get(holder.icon);
        // Reloading only when the URL changed avoids restarting the image request each time the
        // same row is rebound.
        if (url == null || (url != null && !url.equals(post.getThumbnail()))) {
            Ion.with(getContext())
                    .load(post.getThumbnail())
                    .withBitmap()
                    .placeholder(R.drawable.placeholder)
                    .intoImageView(holder.icon);
            urls.put(holder.icon, post.getThumbnail());
        }


        holder.title.setText(Html.fromHtml(post.getTitle()));
        // Fixing the title at four line heights keeps grid cells the same height whatever the
        // title length.
        int height_in_pixels = 4 * (holder.title.getLineHeight());
        holder.title.setHeight(height_in_pixels);

        return convertView;
    }

    public void load(final Context context){

        if (loading == null || loading.isDone() || loading.isCancelled()) {
            String url = this.url;
            // The page number is appended with "&", so the base URL must already carry a query
            // string; page 2 gives "...&paged=2".
            url += "&paged=" + paged;
            spinner.setVisibility(View.VISIBLE);
            loading = Ion.with(context).load(url).as(new TypeToken<Response>() {
            });
            loading.setCallback(new FutureCallback<Response>() {
                @Override
                public void onCompleted(Exception e, Response result) {
                    if (e == null && result.getStatus().equals("ok")) {
                        // A successful page with a count of zero marks the end, after which
                        // getView stops requesting pages.
                        if(result.getCount() != 0) {
                            frag.addPosts(result.getPosts());
                            spinner.setVisibility(View.GONE);
                            paged++;
                        }
                        else{
                            spinner.setVisibility(View.GONE);
                            alldone = true;
                        }

                    } else {
                        Toast.makeText(getContext(), "Błąd ładowania", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView title;
    }
}
