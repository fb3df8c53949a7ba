/*
 * Checks a remote JSON description of the latest version against the installed version code and
 * offers an update dialog. Set the url, title, labels and timer before calling checkVersion: the
 * url is read at once, and the rest when the asynchronous Ion callback and the dialog run. The
 * user's choices persist in a private SharedPreferences file. remind_at holds the time before
 * which no check starts, and ignored_version holds a version code that is never offered again.
 */
package pl.raldavel.samequizy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

/**
 * Fetches the version content (JSON: version_code, content) and, when the served version is newer
 * than the installed one, not ignored and not put off, shows the update dialog: update now opens
 * the store page, remind me later waits the reminder timer, ignore skips that version.
 */
public class WVersionManager {
    private static final String PREFS = "wversionmanager";
    private final Activity activity;
    private String updateNowLabel;
    private String remindMeLaterLabel;
    private String ignoreThisVersionLabel;
    private String title;
    private String versionContentUrl;
    private int reminderTimer;
    private OnReceiveListener onReceiveListener;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setUpdateNowLabel(String label) {
        updateNowLabel = label;
    }

    public void setRemindMeLaterLabel(String label) {
        remindMeLaterLabel = label;
    }

    public void setIgnoreThisVersionLabel(String label) {
        ignoreThisVersionLabel = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersionContentUrl(String url) {
        versionContentUrl = url;
    }

    /** Minutes until a put-off dialog may show again. */
    public void setReminderTimer(int minutes) {
        // Converted to milliseconds in long arithmetic when the user picks "remind me later"; for
        // example, 60 minutes stores now plus 3,600,000 ms.
        reminderTimer = minutes;
    }

    /** Hears the HTTP code and body first; returning false stops the check. */
    public void setOnReceiveListener(OnReceiveListener listener) {
        onReceiveListener = listener;
    }

    public void checkVersion() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Checked before any request: while remind_at is in the future the whole check is skipped,
        // and with no value stored the default of 0 lets it run.
        if (System.currentTimeMillis() < prefs.getLong("remind_at", 0)) return;

        Ion.with(activity).load(versionContentUrl).asString().withResponse().setCallback((e, response) -> {
            // A failed request is only logged; nothing is shown to the user.
            if (e != null) {
                Log.w("WVersionManager", "version check failed", e);
                return;
            }
            int code = response.getHeaders().code();
            // The listener sees the status code and raw body before any parsing, even for
            // responses other than 200, and can stop the rest of the check.
            if (onReceiveListener != null && !onReceiveListener.onReceive(code, response.getResult())) return;
            if (code != 200) return;
            try {
                JsonObject json = JsonParser.parseString(response.getResult()).getAsJsonObject();
                int versionCode = json.get("version_code").getAsInt();
                // All conditions must hold. For example, with 41 installed and 42 served, the
                // dialog shows; if ignored_version is 42 it does not, but a later 43 would. The
                // finishing check keeps the dialog from attaching to an activity that is closing.
                if (versionCode > installedVersionCode() && versionCode != prefs.getInt("ignored_version", 0)
                        && !activity.isFinishing()) {
                    // A missing content field becomes an empty message rather than an error.
                    showDialog(prefs, versionCode, json.has("content") ? json.get("content").getAsString() : "");
                }
            } catch (RuntimeException ex) {
                // Malformed JSON, a body that is not an object or a missing version_code throws a
                // RuntimeException, which is logged and ends the check.
                Log.w("WVersionManager", "bad version content", ex);
            }
        });
    }

    /**
     * Falls back to 0 if the app's own package is not found, so any served version above 0 counts
     * as newer.
     */
    private int installedVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Each button records its choice. "Update now" only opens the store and stores nothing, so the
     * dialog can appear again on the next check.
     */
    private void showDialog(final SharedPreferences prefs, final int versionCode, String content) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(content))
                .setPositiveButton(updateNowLabel, (dialog, which) -> openStorePage(activity))
                .setNeutralButton(remindMeLaterLabel, (dialog, which) -> prefs.edit()
                        .putLong("remind_at", System.currentTimeMillis() + reminderTimer * 60000L).apply())
                .setNegativeButton(ignoreThisVersionLabel, (dialog, which) -> prefs.edit()
                        .putInt("ignored_version", versionCode).apply())
                .show();
    }

    /** Opens the app's page in the store app, or on the web without one. */
    static void openStorePage(Context context) {
        // The store page is addressed by this app's own package name: first as a market: intent,
        // then, if no app handles that, as a web page.
        String id = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
