/*
 * Shows an author's profile details in a fragment: first name, website, city, description and a
 * supers count. Each empty value is hidden together with its label. The author arrives through
 * authorLoaded, possibly after the fragment is already on screen. onCreateView reads the author
 * each time the view is built, so authorLoaded forces a rebuild by detaching and reattaching the
 * fragment. Until an author arrives, the layout is shown as inflated.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.URI;
import java.net.URISyntaxException;

public class UserExtrasFragment extends Fragment {

    /**
     * Set through authorLoaded, which rebuilds a view built before the author arrived.
     */
    private User author;


    @SuppressWarnings("unused")
    public static UserExtrasFragment newInstance() {
        return new UserExtrasFragment();
    }

    /**
     * Mandatory empty constructor fr the fragment manager to instantiate the
     * fragment (e.g. upon screen rotation).
     */
    public UserExtrasFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_extras, container, false);

        TextView first_name = view.findViewById(R.id.user_name);
        TextView first_name_label = view.findViewById(R.id.user_name_label);
        TextView url = view.findViewById(R.id.user_url);
        TextView url_label = view.findViewById(R.id.user_url_label);
        TextView city = view.findViewById(R.id.user_city);
        TextView city_label = view.findViewById(R.id.user_city_label);
        TextView descr = view.findViewById(R.id.description);
        TextView descr_label = view.findViewById(R.id.description_label);
        TextView supers_count = view.findViewById(R.id.supers_count);

        // With no author yet, every field keeps the layout's default text and visibility.
        if (author != null) {
            // These getters are called without null checks, so each string must be non-null; an
            // empty string is what hides a field.
            if (!author.getFirstName().isEmpty()) {
                first_name.setText(author.getFirstName());
            } else {
                first_name.setVisibility(View.GONE);
                first_name_label.setVisibility(View.GONE);
            }

            if (!author.getUrl().isEmpty()) {
                String strlink = author.getUrl();
                try {
                    URI link = new URI(author.getUrl());
                    // Only the host is displayed, while the href keeps the full URL. An address
                    // without a scheme has no host and is shown in full.
                    if (link.getHost() != null) strlink = link.getHost();
                } catch (URISyntaxException e) {
                    // A malformed address is only logged, and strlink keeps the full URL as the
                    // link text.
                    e.printStackTrace();
                }
                // escape user-supplied values before building the link markup
                url.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
                        TextUtils.htmlEncode(author.getUrl()),
                        strlink == null ? null : TextUtils.htmlEncode(strlink))));
                // LinkMovementMethod makes the span built by fromHtml respond to taps; without it
                // the link would show but not open.
                url.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                url.setVisibility(View.GONE);
                url_label.setVisibility(View.GONE);
            }

            if (!author.getCity().isEmpty()) {
                city.setText(String.format("%s", author.getCity()));
            } else {
                city.setVisibility(View.GONE);
                city_label.setVisibility(View.GONE);
            }

            if (!author.getDescription().isEmpty()) {
                descr.setText(author.getDescription());
            } else {
                descr.setVisibility(View.GONE);
                descr_label.setVisibility(View.GONE);
            }

            // Unlike the text fields, supers is checked for null; a null keeps the layout's
            // default count and hides nothing.
            if (author.getSupers() != null) {
                supers_count.setText(author.getSupers().toString());
            }
        }

        return view;
    }

    public void authorLoaded(User author) {
        this.author = author;
        // With no view yet, storing the field is enough, because the next onCreateView reads it.
        if (getView() != null) {
            // Two transactions, as a detach and attach in one leave the old view in place.
            getParentFragmentManager().beginTransaction().detach(this).commit();
            getParentFragmentManager().beginTransaction().attach(this).commit();
        }
    }
}
