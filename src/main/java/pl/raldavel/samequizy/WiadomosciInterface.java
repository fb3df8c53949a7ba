/*
 * Bridge object exposed to a WebView page, which calls updateCount with an unread message count.
 * The call moves to the main thread, sets the badge on a MainActivity host, and writes the count
 * into the user JSON stored under "userData" in the "sameQuizy" preferences. Nothing happens when
 * the host is not a MainActivity.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

class WiadomosciInterface {
    private Activity activity;

    public WiadomosciInterface(Activity a) {
        activity = a;
    }

    @JavascriptInterface
    public void updateCount(final int count) {
        // WebView calls JavascriptInterface methods on a background thread, so all UI and
        // preference work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setMoreBadge(count);

                    SharedPreferences settings = activity.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
                    if (settings != null) {
                        Gson gson = new Gson();
                        String json = settings.getString("userData", null);

                        // When there is no stored user, or it has no unread counts, the badge
                        // still changes but nothing is saved.
                        if (json != null) {
                            User user = gson.fromJson(json, User.class);
                            if (user == null) {
                                return;
                            }

                            if (user.getUnreadCounts() == null) {
                                return;
                            }

                            user.getUnreadCounts().setWiadomosci(count);

                            // The user is written back as JSON with the new count; apply() saves
                            // in the background without blocking the UI thread.
                            settings.edit().putString("userData", gson.toJson(user)).apply();
                        }
                    }
                }
            }
        });
    }
}
