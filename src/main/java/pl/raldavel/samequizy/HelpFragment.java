/*
 * Builds a WebView that opens one section of the site's help page, with url appended after '#' as
 * the anchor, and shows title in the action bar. Both values come from the arguments that
 * newInstance sets and are read in onCreate, so they survive the fragment being recreated.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * One topic of the "Pomoc" list: the site's help page, opened at that topic's section.
 */
public class HelpFragment extends BaseFragment {
    private String url;
    private String title;

    public static HelpFragment newInstance(String url, String title) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            title = getArguments().getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        // A new WebView is created on every onCreateView, so returning to this fragment loads the
        // page again.
        WebView webView = new WebView(requireContext());
        webView.loadUrl("https://quizsite.example/pomoc/#" + url);
        return webView;
    }
}
