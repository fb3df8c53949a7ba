/*
 * Renders one poll page: its thumbnail, loaded by Ion with a placeholder, and its title parsed
 * from HTML.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;

/**
 * One "Co wolisz?" page of PollFragment: the poll at its position in PollsDataFragment's list.
 */
public class SinglePollFragment extends Fragment {

    /**
     * Only the position is stored. The poll is looked up again on each onCreateView, so the page
     * shows whatever PollsDataFragment holds at that index at that moment.
     */
    public static SinglePollFragment newInstance(int position) {
        SinglePollFragment fragment = new SinglePollFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_poll, container, false);
        // A static lookup by position in PollsDataFragment's list; the position must fall within
        // that list.
        Post post = PollsDataFragment.getPost(getArguments().getInt("position"));
        Ion.with(getContext())
                .load(post.getThumbnail())
                .withBitmap()
                .placeholder(R.drawable.placeholder)
                .intoImageView(view.findViewById(R.id.pollImage));
        ((TextView) view.findViewById(R.id.pollTitle)).setText(Html.fromHtml(post.getTitle()));
        return view;
    }
}
