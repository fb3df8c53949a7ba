/*
 * Shows a site page inside a WebView after logging the user in with a saved token, and sends taps
 * on other links to native screens or to an outside app. newInstance stores the title and page
 * address as arguments, onCreate reads them back, and onCreateView sets up the WebView and starts
 * the login load. Link handling checks allowed address prefixes first. Author links and
 * single-segment links are then resolved, either locally or through a REST lookup done with Ion,
 * before a screen is pushed through mFragmentNavigation. File uploads pass from onShowFileChooser
 * to onActivityResult through the uploadMessage field, and allowBackPress lets the host ask
 * whether a back press was already used for web history.
 */
package pl.raldavel.samequizy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddFragment extends BaseFragment {
    /**
     * Package-private so that code outside the fragment can reach the WebView. allowBackPress
     * reads it, so onCreateView must have run first.
     */
    WebView webView;
    /**
     * Request code that onActivityResult matches to recognise the file chooser's result.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Callback for the upload that is waiting, if any. It is set in onShowFileChooser and cleared
     * once it has been answered, so each callback is invoked at most once.
     */
    public ValueCallback<Uri[]> uploadMessage;

    private ProgressBar progressBar;

    private String title;

    /**
     * Page shown after login. It is also the one exact address, besides the allowed prefixes, that
     * shouldOverrideUrlLoading lets load inside the WebView.
     */
    private String url_to_load;

    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 1;

    /**
     * Both values go into the arguments bundle rather than fields, so the framework restores them
     * when it recreates the fragment, and onCreate reads them back under the same keys.
     */
    public static AddFragment newInstance(String url, String title) {
        AddFragment fragment = new AddFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, title and url_to_load stay null. The action bar title is then left
        // unchanged.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            url_to_load = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add, container, false);

        if (getActivity() != null) {
            if (getActivity() != null && title != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
            // Clearing every scroll flag pins the activity's toolbar so it does not scroll away
            // with the page. The cast assumes the toolbar sits directly inside an AppBarLayout.
            AppBarLayout.LayoutParams layoutParams = ((AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams());
            layoutParams.setScrollFlags(0);
        }

        // The token is read from the same preferences file that the favourites route reads
        // userData from. A missing token leaves the WebView unconfigured, and nothing is loaded.
        SharedPreferences prefs = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String token = prefs.getString("auth_token", null);

        WiadomosciInterface wiadomosciInterface = new WiadomosciInterface(requireActivity());

        // Remote debugging is a static, process-wide switch, turned on here only when the app is
        // built as debuggable.
        WebView.setWebContentsDebuggingEnabled((requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        progressBar = view.findViewById(R.id.progressBar);

        webView = view.findViewById(R.id.webView);
        // Scripts on loaded pages can reach the interface object under the global name Wiadomosci,
        // which is why JavaScript is enabled on the next line.
        webView.addJavascriptInterface(wiadomosciInterface, "Wiadomosci");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);

        // The marker is appended to the default user agent, so every request from this WebView
        // carries it.
        String userAgent = webView.getSettings().getUserAgentString().concat(" MobileApplication(pl.raldavel.samequizy)");
        webView.getSettings().setUserAgentString(userAgent);

        CookieManager.getInstance().setAcceptCookie(true);

        // An HTTPS page in this WebView will not load plain HTTP subresources. Third-party cookies
        // are still accepted, so embedded content can keep its sessions.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        if (token != null) {

            // The client is installed only when a token exists, so link routing and hiding the
            // progress bar happen only on that path.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Hides the progress bar once the page finishes, which covers loads that never
                    // report more than half progress.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (url == null) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String localUrl) {
                    String path = Uri.parse(localUrl).getPath();

                    // Pages that stay inside the WebView; everything else is routed to native screens or the browser
                    if (!localUrl.equals(url_to_load) && !localUrl.startsWith("https://samequizy.pl/wiadomosci/")
                            && !localUrl.startsWith("https://samequizy.pl/wyslij-zgloszenie/")
                            && !localUrl.startsWith("https://samequizy.pl/panel-kontaktowy/")
                            && !localUrl.startsWith("https://samequizy.pl/ticket/")
                            && !localUrl.startsWith("https://samequizy.pl/turniej/")) {

                        // The author pattern needs two path segments and the later pattern allows
                        // only one, so they never match the same link. The captured segment is the
                        // author's slug.
                        if (localUrl.matches("^https?://samequizy.pl/author/[a-zA-Z0-9-_]+/?$")) {

                            final Pattern pattern = Pattern.compile("^https?://samequizy.pl/author/([a-zA-Z0-9-_]+)/?$");
                            final Matcher matcher = pattern.matcher(localUrl);
                            if (matcher.find()) {
                                String nicename = matcher.group(1);
                                // The slug is sent to the users-by-slug endpoint. A body of "0"
                                // means no such user. Any other body is parsed as the user id for
                                // UserTabsFragment. A network error or a non-200 status shows a
                                // retry toast instead.
                                Ion.with(requireContext()).load("https://samequizy.pl/wp-json/sq/v1/users/slug/" + nicename).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<String> result) {
                                        // The reply can arrive after the fragment is detached.
                                        // getContext is then null, and returning here stops
                                        // requireContext from throwing.
                                        if (getContext() == null) return;
                                        if (e == null && result.getHeaders().code() == 200) {
                                            if (result.getResult() != null) {
                                                if (result.getResult().equals("0")) {
                                                    Toast.makeText(requireContext(), "Użytkownik nie istnieje.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    mFragmentNavigation.pushFragment(
                                                            UserTabsFragment.newInstance(Integer.parseInt(result.getResult()), null)
                                                    );
                                                }
                                            }
                                        } else {
                                            Toast.makeText(requireContext(), "Nie udało się załadować użytkownika. Spróbuj ponownie za chwilę.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // Returns before the lookup finishes, so the WebView drops the
                                // link at once and navigation happens later in the callback.
                                return true;
                            }
                        } else if (localUrl.matches("^https?://samequizy.pl/[a-zA-Z0-9-_]+/?$")) {
                            final Pattern pattern = Pattern.compile("^https?://samequizy.pl/([a-zA-Z0-9-_]+)/?$");
                            final Matcher matcher = pattern.matcher(localUrl);
                            if (matcher.find()) {
                                String slug = matcher.group(1);
                                if (slug.equals("poczekalnia") || slug.equals("pomoc") || slug.equals("blog")
                                        || slug.equals("ranking") || slug.equals("ustawienia") || slug.equals("ulubione")
                                        || slug.equals("popularne") || slug.equals("opowiadania") || slug.equals("quiz")
                                        || slug.equals("test")
                                        || slug.equals("test-na-czas") || slug.equals("glosowanie") || slug.equals("co-wolisz")
                                        || slug.equals("zgadywanka") || slug.equals("facequiz") || slug.equals("przetrwanie")
                                        || slug.equals("youtube") || slug.equals("powiadomienia")) {

                                    // Category lists read the posts API, as WpisyFragment's routes do.
                                    String api = "http://portal.example/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories," +
                                            "author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count";
                                    // Each category case appends its own category and tag filters
                                    // to the shared query string. The resulting address and a
                                    // screen title are passed to the list fragment, which does the
                                    // fetching.
                                    switch (slug) {
                                        case "poczekalnia":
                                            mFragmentNavigation.pushFragment(PoczekalniaFragment.newInstance());
                                            break;
                                        case "pomoc":
                                            mFragmentNavigation.pushFragment(MoreFragment.newInstance("Pomoc"));
                                            break;
                                        case "ustawienia":
                                            mFragmentNavigation.pushFragment(SettingFragment.newInstance());
                                            break;
                                        case "ranking":
                                            mFragmentNavigation.pushFragment(RankingTabsFragment.newInstance());
                                            break;
                                        case "ulubione":
                                            if (getContext() != null) {
                                                SharedPreferences preferences = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                                                Gson gson = new Gson();
                                                String json = preferences.getString("userData", null);
                                                if (json != null) {
                                                    User user = gson.fromJson(json, User.class);
                                                    if (user.getName() != null) {
                                                        mFragmentNavigation.pushFragment(UserTabsFragment.newInstance(user.getId(), user.getName(), 4));
                                                    }
                                                }
                                            }
                                            break;
                                        case "popularne":
                                            mFragmentNavigation.pushFragment(PopularTabsFragment.newInstance());
                                            break;
                                        case "youtube":
                                            mFragmentNavigation.pushFragment(
                                                    CategoryTabsFragment.newInstance(api + "&categories_exclude=3,28,31,46,29702,32429&tags=187",
                                                            api + "&categories_exclude=3,28,31,46,29702&categories=32429&tags=187",
                                                            "YouTube")
                                            );
                                            break;
                                        case "blog":
                                            mFragmentNavigation.pushFragment(BlogFragment.newInstance());
                                            break;
                                        case "quiz":
                                            mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance(api + "&categories_exclude=3,28,31,46,29702,48,32429,32430,42285,117816,146186", "Quizy osobowości"));
                                            break;
                                        case "test":
                                            mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance(api + "&categories_exclude=3,28,31,46,29702&categories=42285", "Testy"));
                                            break;
                                        case "test-na-czas":
                                            mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance(api + "&categories_exclude=3,28,31,46&categories=146186", "Testy na czas"));
                                            break;
                                        case "glosowanie":
                                            mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance(api + "&categories_exclude=3,28,31,46,29702&categories=48", "Głosowania"));
                                            break;
                                        case "co-wolisz":
                                            mFragmentNavigation.pushFragment(PollFragment.newInstance());
                                            break;

                                        case "zgadywanka":
                                            mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance(api + "&categories_exclude=3,28,31,46,29702&categories=32430", "Zgadywanki"));
                                            break;

                                        case "facequiz":
                                            mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance(api + "&categories_exclude=3,28,31,46,29702&categories=5959", "Facequizy"));
                                            break;
                                        case "przetrwanie":
                                            mFragmentNavigation.pushFragment(CategoryPageFragment.newInstance(api + "&categories_exclude=3,28,31,46&categories=117816", "Przetrwania"));
                                            break;

                                        case "powiadomienia":
                                            mFragmentNavigation.pushFragment(NotificationTabsFragment.newInstance());
                                            break;
                                    }
                                    return true;
                                }

                                // Resolves the slug to a post id. A 200 reply other than "0" opens
                                // PostActivity with that id. A "0" reply, an error or any other
                                // status falls through to opening the link in an outside app.
                                Ion.with(getContext()).load("https://samequizy.pl/wp-json/sq/v1/post/slug/" + slug).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<String> result) {
                                        // Same detach guard as the author lookup. Without it, new
                                        // Intent(getContext(), ...) would get a null context.
                                        if (getContext() == null) return;
                                        if (e == null && result.getHeaders().code() == 200) {
                                            if (!result.getResult().equals("0")) {
                                                Intent myIntent = new Intent(getContext(), PostActivity.class);
                                                myIntent.putExtra("postid", Integer.parseInt(result.getResult()));
                                                startActivity(myIntent);
                                                return;
                                            }
                                        }
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(localUrl));
                                        // If no installed app can handle the link, the exception
                                        // is swallowed and the tap simply does nothing.
                                        try {
                                            startActivity(i);
                                        } catch (Exception exception) {
                                        }
                                    }
                                });
                                return true;
                            }
                        }
                        // Reached for every link outside the allowed set that neither pattern
                        // resolved, such as addresses on other hosts or with deeper paths. These
                        // are handed to an outside app.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(localUrl));
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                    return false;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // The bar is hidden once loading passes half way and is never shown again in
                    // this class, so later navigations inside the WebView show no progress.
                    if (progress > 50) {
                        progressBar.setVisibility(View.GONE);
                    }
                    super.onProgressChanged(view, progress);
                }

                public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // Only one chooser can be pending. Answering the older callback with null
                    // cancels that request, so the page waiting on it is not left hanging.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }

                    uploadMessage = filePathCallback;

                    // The intent is built from the page's own accept types and options. Its result
                    // comes back to onActivityResult under REQUEST_SELECT_FILE.
                    Intent intent = fileChooserParams.createIntent();
                    try {
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        // Returning false tells the WebView that no chooser was shown, so it
                        // cancels the upload itself. The field is cleared first so
                        // onActivityResult cannot answer a callback the WebView has already
                        // dropped.
                        uploadMessage = null;
                        Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                }
            });

            // Loads the autologin endpoint with the token and the page to show afterwards. That
            // page is then loaded inside the WebView because shouldOverrideUrlLoading lets
            // url_to_load through.
            webView.loadUrl("https://samequizy.pl/wp-json/simple-jwt-authentication/v1/autologin" + "?jwt=" + token + "&redirect=" + url_to_load);

        }
        return view;
    }

    /**
     * Compresses the bitmap at quality 100 into memory and returns a stream over the copied bytes.
     * The whole encoded image is therefore held as two byte arrays.
     */
    private InputStream getBitmapInputStream(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Returns false when the press has been used to step back in web history. That happens only on
     * the report-form and ticket pages, and only when history exists. Otherwise it returns true
     * and the host handles the press.
     */
    public boolean allowBackPress() {
        final String url = webView.getUrl();
        if (url != null && (url.contains("https://samequizy.pl/wyslij-zgloszenie/") || url.contains("https://samequizy.pl/ticket/"))) {
            if (webView.canGoBack()) {
                webView.goBack();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // parseResult turns the result code and data into an array of URIs, or null when the user
        // cancels. The callback is then cleared so the next chooser starts fresh. Results with
        // other request codes go to the superclass.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) {
                return;
            }
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

}
