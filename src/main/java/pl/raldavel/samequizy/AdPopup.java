/*
 * Fetches a JSON document from a URL with Ion and, when its rules allow, shows its "content" HTML
 * in a WebView inside a dialog. Callers construct it and call check(); the load callback stores
 * the HTML in message and only then calls showDialog. Without force, a popup is shown only when
 * its version_code is higher than the one saved in default preferences. That version is saved
 * before showing, so each version appears once. Links tapped inside the popup open in an external
 * app and close the dialog.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Date;

public class AdPopup {
    private static final String TAG = "AdPopup";
    private Activity activity;
    private String url;
    private static final String LAST_VERSION = "lastad.version";
    private String message;
    /**
     * Pending request; load returns early while it is still running, so repeated check calls don't
     * queue duplicate popups.
     */
    private Future<JsonObject> loading;
    private int layout;
    private Dialog dialog;
    private boolean force;

    public AdPopup(Activity activity, String url) {
        this(activity, url, R.layout.popup_layout);
    }

    public AdPopup(Activity activity, String url, int layout) {
        this(activity, url, layout, false);
    }

    public AdPopup(Activity activity, String url, int layout, boolean force) {
        this.activity = activity;
        this.url = url;
        this.layout = layout;
        this.force = force;
   }

   public void check() {
        load(activity, url);
   }

   public void showDialog() {
        // Only the interstital layout gets a full-screen, title-less theme; other layouts use a
        // default dialog.
        if(layout == R.layout.interstital_layout) dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        else dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        WebView webView = dialog.findViewById(R.id.contentWebView);
        webView.setWebViewClient(new MyCustomWebViewClient());
        webView.loadDataWithBaseURL("http://portal.example", message,
                        "text/html", "UTF-8", null);

        ImageButton ib_close_dialog = dialog.findViewById(R.id.closeDialog);
        ib_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
   }

   long daysBetween(long d1, long d2){
        // Whole days between two millisecond times, truncated: 6.9 days apart gives 6, and a
        // reversed pair gives a negative count.
        return( d2 - d1 ) / DateUtils.DAY_IN_MILLIS;
    }

    private void load(final Context context, final String url) {
        if (loading != null && !loading.isDone() && !loading.isCancelled())
            return;
        loading = Ion.with(context).load(url).asJsonObject();
        loading.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    try {
                        String local_message = result.get("content").getAsString();
                        // Force shows the content at once, skipping the version and interval
                        // checks and leaving the saved version untouched.
                        if(force) {
                            message = local_message;
                            showDialog();
                            return;
                        }
                        int local_version = result.get("version_code").getAsInt();
                        int last_version = PreferenceManager.getDefaultSharedPreferences(activity).getInt(LAST_VERSION, 0);
                        long currentTime = new Date().getTime();
                        // Defaults to 0 when never saved, so the day gap is huge and the seven-day
                        // check passes.
                        long inter1shown = PreferenceManager.getDefaultSharedPreferences(activity).getLong("inter1shown", 0);

                        if(url.contains("adpopup.json")) {
                            // For URLs containing adpopup.json, nothing is shown until 7 full days
                            // have passed since inter1shown.
                            if (daysBetween(inter1shown, currentTime) < 7) {
                                return;
                            }
                        }

                        // Example: with saved version 3, fetched version 4 and non-empty content,
                        // the popup shows and 4 is saved; fetching 4 again later shows nothing.
                        if (local_message.length() > 0 && local_version > last_version) {
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(LAST_VERSION, local_version).apply();
                            message = local_message;
                            showDialog();
                        }
                    } catch (Exception err) {
                        // Missing or mistyped JSON fields end up here and are only logged.
                        Log.e(TAG, err.toString());
                    }
                }
            }
        });
    }

    private class MyCustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            if(uri.getHost() == null) {
                /* Hosts on uri is null when url is base64 image */
                return false;
            }
            else {
                // Any URL with a host opens in an external viewer instead of inside the popup, and
                // the popup closes.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                dialog.dismiss();
                return true;
            }
        }
    }
}
