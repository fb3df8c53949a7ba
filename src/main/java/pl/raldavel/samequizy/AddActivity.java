/*
 * Shows the site's add or edit page in a WebView, signed in by loading an autologin URL built from
 * the saved auth token, and steers every navigation the page attempts. The target page and
 * edit-quiz pages load in place, and preview links open PostActivity. Single-segment post
 * addresses are resolved to a post id through a JSON API and opened in PostActivity; slugs the API
 * can't resolve go to an external viewer. File inputs are served by a system chooser whose
 * callback is completed in onActivityResult. Back navigation first asks the page's
 * onbeforeunload() whether to confirm leaving.
 */
package pl.raldavel.samequizy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddActivity extends BaseActivity {
    private AdManagerAdView mAdView;
    private static final int FILECHOOSER_RESULTCODE   = 1;
    /**
     * Pending file-chooser callback from the page; it must be answered once, with files or null,
     * and then cleared.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    private ValueCallback<Uri> mUploadMessage;
    String url_to_load;

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        url_to_load = getIntent().getStringExtra("url");
        // A missing extra, or a URL whose host isn't portal.example, falls back to the add page.
        if(url_to_load == null || !isPortalUrl(url_to_load)) url_to_load = "https://portal.example/dodaj/?fromapp=1";

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Dodaj");
            // The edit title replaces the add title when the URL contains edytuj.
            if(url_to_load.contains("edytuj")) getSupportActionBar().setTitle("Edytuj");
        }

        SharedPreferences prefs = this.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String token = prefs.getString("auth_token", null);

        webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);

        // Appends an app marker to the browser's user-agent string, so every request from this
        // WebView carries it.
        String newUA = webView.getSettings().getUserAgentString() + " MobileApplication(pl.raldavel.samequizy)";
        webView.getSettings().setUserAgentString(newUA);

        CookieManager.getInstance().setAcceptCookie(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Remote WebView debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Without a saved token no WebView clients are installed and no page is loaded; only the
        // ad below is set up.
        if(token != null) {

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String path =  Uri.parse(url).getPath();
                    // Returning false lets the WebView load the URL itself.
                    if(url.equals(url_to_load) || url.contains("https://portal.example/edytuj-quiz")) {
                        return false;
                    }
                    else if(url.contains("https://portal.example/podglad")) {
                        Uri uri = Uri.parse(url);
                        String postid = uri.getQueryParameter("post");
                        // A preview link without a post parameter is swallowed; otherwise the id
                        // is passed on with preview set.
                        if(postid == null || postid.isEmpty()) return true;
                        Intent intent = new Intent(getBaseContext(), PostActivity.class);
                        intent.putExtra("postid", Integer.parseInt(postid));
                        intent.putExtra("preview", true);
                        startActivity(intent);
                        return true;
                    }
                    else {
                        String pageUrl = url.replace("?success=1", "");
                        if(pageUrl.matches("^https?://portal.example/[a-zA-Z0-9-_]+/?$")) {
                            Pattern pattern = Pattern.compile("^https?://portal.example/([a-zA-Z0-9-_]+)/?$");
                            Matcher matcher = pattern.matcher(pageUrl);
                            if (matcher.find())
                            {
                                String slug = matcher.group(1);
                                // Slugs in this list are never looked up, so taps on those links
                                // do nothing.
                                if(!slug.equals("poczekalnia") && !slug.equals("pomoc") && !slug.equals("blog") && !slug.equals("ranking") && !slug.equals("ustawienia") && !slug.equals("ulubione") && !slug.equals("popularne") && !slug.equals("opowiadania") && !slug.equals("quiz") && !slug.equals("test") && !slug.equals("test-na-czas") && !slug.equals("glosowanie") && !slug.equals("co-wolisz") && !slug.equals("zgadywanka") && !slug.equals("facequiz") && !slug.equals("przetrwanie") && !slug.equals("youtube") && !slug.equals("powiadomienia")) {
                                    Ion.with(getBaseContext()).load("https://portal.example/wp-json/sq/v1/post/slug/" + slug).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                                        @Override
                                        public void onCompleted(Exception e, Response<String> result) {
                                            // The endpoint answers with the post id as text; a
                                            // network error, a non-200 code or "0" opens the
                                            // original URL in an external viewer instead.
                                            if (e == null && result.getHeaders().code() == 200 && !result.getResult().equals("0")) {
                                                Intent intent = new Intent(getBaseContext(), PostActivity.class);
                                                intent.putExtra("postid", Integer.parseInt(result.getResult()));
                                                startActivity(intent);
                                                // The editor closes once the resolved post is
                                                // opened.
                                                finish();
                                            } else {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(url));
                                                try {
                                                    startActivity(intent);
                                                } catch (Exception ee) {
                                                    // ignoring
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // Every URL not loaded in place above is cancelled for the WebView, including
                    // ones that match no branch, which are simply dropped.
                    return true;

                }
            });

            // Chromium, enable HTML5 File upload support:
            webView.setWebChromeClient(new WebChromeClient() {

                // file upload callback
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        WebChromeClient.FileChooserParams fileChooserParams)
                {
                    // An earlier request still waiting is answered with null first, so the page
                    // isn't left with an unresolved chooser.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }

                    uploadMessage = filePathCallback;

                    Intent intent = fileChooserParams.createIntent();
                    try
                    {
                        // The chosen files come back through onActivityResult under
                        // REQUEST_SELECT_FILE.
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        uploadMessage = null;
                        Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        // False tells the WebView that no chooser opened; the callback was
                        // cleared, so onActivityResult ignores any result.
                        return false;
                    }
                    return true;
                }


            });
            // The autologin endpoint signs in with the token and then redirects to url_to_load.
            webView.loadUrl("https://portal.example/wp-json/simple-jwt-authentication/v1/autologin?jwt="+ token + "&redirect=" + url_to_load);
        }

        mAdView = findViewById(R.id.adView);
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Raised above the WebView in z-order; it becomes visible when an ad loads and is removed
        // from layout when loading fails.
        mAdView.bringToFront();

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode==REQUEST_SELECT_FILE)
        {
            if (uploadMessage == null)
                return;
            // parseResult turns the chooser's result into URIs, or null when cancelled, which
            // completes the page's upload request.
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private static boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && "portal.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onBackPressed() {
        try {
            // The script result arrives JSON-encoded, so only a boolean true gives the text
            // "true"; any other value skips the dialog and goes back at once.
            webView.evaluateJavascript("onbeforeunload()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if(s.equals("true")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddActivity.this);
                        builder.setMessage("Czy na pewno chcesz zakończyć dodawanie/edycję?")
                                .setCancelable(false)
                                .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Calls the superclass directly, since calling
                                        // onBackPressed here would run the script check again.
                                        AddActivity.super.onBackPressed();
                                    }
                                })
                                .setNegativeButton("Nie", null);
                        builder.show();
                    }
                    else AddActivity.super.onBackPressed();
                }
            });
        }
        catch(Exception e) {
            // Any exception while starting the script falls back to plain back navigation.
            super.onBackPressed();
        }
    }

}
