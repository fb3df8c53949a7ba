/*
 * Bridge object whose annotated methods a web page in a WebView can call: it shares a link through
 * the Facebook share dialog, starts a Facebook login and then calls a named page function, loads a
 * post by id into a PostFragment, and shows a row of share buttons. The WebView calls these
 * methods on its own bridge thread, so every view change is posted with runOnUiThread. The three
 * constructors fill different fields, and each method works only when the constructor used set the
 * fields it reads.
 */
package pl.raldavel.samequizy;

import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

class JSInterface {
    /**
     * Matches dotted identifiers such as "quiz.onLogin" and rejects text such as "x();y", so only
     * a bare function name is put into the javascript: URL.
     */
    private static final Pattern CALLBACK_NAME =
            Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");

    private Fragment mContext;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private WebView webView;
    private int index;
    private PostFragment fragment;
    private LinearLayout shares;

    /**
     * Cancel and error do nothing, so the page's callback runs only after a successful login.
     */
    private FacebookCallback<LoginResult> getFbCallback(final String callback) {
        return (new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                mContext.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-parses the page's Facebook widgets first, then calls the named
                        // function with no arguments.
                        webView.loadUrl("javascript:FB.XFBML.parse();");
                        if (callback != null && CALLBACK_NAME.matcher(callback).matches()) {
                            webView.loadUrl("javascript:"+callback+"();");
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
    }

    /**
     * Creates its own CallbackManager and a share dialog bound to the given fragment.
     */
    JSInterface(Fragment context, WebView webView)
    {
        this.mContext = context;
        this.webView = webView;
        this.callbackManager = CallbackManager.Factory.create();
        this.shareDialog = new ShareDialog(context);
    }

    /**
     * Leaves shareDialog, fragment and shares null, so only the login methods can be used with
     * this instance.
     */
    JSInterface(Fragment context, WebView webView, CallbackManager callbackManager)
    {
        this.mContext = context;
        this.webView = webView;
        this.callbackManager = callbackManager;
    }

    /**
     * The share dialog is bound to the PostFragment rather than to context.
     */
    JSInterface(
            Fragment context,
            WebView webView,
            CallbackManager callbackManager,
            int index,
            PostFragment fragment,
            LinearLayout shares
    )
    {
        this.mContext = context;
        this.webView = webView;
        this.callbackManager = callbackManager;
        this.index = index;
        this.fragment = fragment;
        this.shareDialog = new ShareDialog(fragment);
        this.shares = shares;
    }

    @JavascriptInterface
    public void showFB(String title, String description, String image, String url)
    {
        // If link sharing cannot be shown, the call does nothing.
        if (ShareDialog.canShow(ShareLinkContent.class))
        {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(url));
            // Missing JavaScript values arrive as text containing "undefined"; such fields and
            // empty ones are left unset. Any text containing that word is dropped, e.g. a title
            // "undefined answers".
            if (!description.contains("undefined") && description.length() > 0) {
                builder.setContentDescription(description);
            }

            if (!image.contains("undefined") && image.length() > 0) {
                builder.setImageUrl(Uri.parse(image));
            }

            if (!title.contains("undefined") && title.length() > 0) {
                builder.setContentTitle(title);
            }

            ShareLinkContent content = builder.build();
            shareDialog.show(content);
        }
    }

    @JavascriptInterface
    public void loginFB(boolean more, final String callback)
    {
        // The callback must be registered before login starts, or the result never reaches the
        // page.
        LoginManager.getInstance().registerCallback(this.callbackManager, this.getFbCallback(callback));

        // more asks for the extra read permissions; otherwise only public_profile is requested.
        if (more) {
            LoginManager
                    .getInstance()
                    .logInWithReadPermissions(this.mContext, Arrays.asList("public_profile", "user_friends", "user_posts", "user_photos"));
        }
        else
        {
            LoginManager
                    .getInstance()
                    .logInWithReadPermissions(this.mContext, Collections.singletonList("public_profile"));
        }
    }

    @JavascriptInterface
    public void webLoginFB(boolean more, final String callback)
    {
        LoginManager.getInstance().registerCallback(this.callbackManager, this.getFbCallback(callback));
        // The behaviour is set on the shared LoginManager, so later loginFB calls also log in
        // through the web view.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        if (more)
        {
            LoginManager
                    .getInstance()
                    .logInWithReadPermissions(this.mContext, Arrays.asList("public_profile", "user_friends", "user_posts", "user_photos"));
        }
        else
        {
            LoginManager
                    .getInstance()
                    .logInWithReadPermissions(this.mContext, Collections.singletonList("public_profile"));
        }
    }

    /**
     * The blocking get() runs on the bridge thread, not the UI thread; on failure the stack trace
     * is printed and nothing is shown.
     */
    @JavascriptInterface
    public void newSingle(int postid) {
        try {
            final Post2 post = Ion.with(this.mContext).load("http://quizhost.example/wp-json/wp/v2/posts/" + postid + "?context=view" + MyApp.itemsList)
                    .as(new TypeToken<Post2>() { })
                    .get();
            this.mContext.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.setView(post, true, fragment);
                }
            });
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the page when it is done; shows the share buttons.
     */
    @JavascriptInterface
    public void finished()
    {
        this.mContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shares.setVisibility(View.VISIBLE);
            }
        });
    }
}
