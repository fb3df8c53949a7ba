/*
 * Shows the site's lost-password form in a WebView built in code, under an action bar title passed
 * in through newInstance.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Password reminder, pushed from LoginFragment: the site's own lost-password page.
 */
public class ResetPasswordFragment extends BaseFragment {

    /**
     * The title goes into the arguments bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static ResetPasswordFragment newInstance(String title) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(getArguments().getString("title"));
        // The WebView itself is the fragment's root view; no layout is inflated.
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link and form navigation inside this WebView instead of
        // handing it to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://quiz.example/wp-login.php?action=lostpassword");
        return webView;
    }
}
