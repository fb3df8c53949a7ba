/*
 * Shows a three-button rating prompt unless the rating_done flag in the sameQuizy preferences is
 * set. Rate sets the flag and opens the store page through WVersionManager. Never only sets the
 * flag. Later leaves it unset, so the prompt appears again on the next showIfNeeded call.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks the user to rate the app in the store, until they rate it or decline for good.
 */
public class EasyRatingDialog {
    private final Context context;

    public EasyRatingDialog(Context context) {
        this.context = context;
    }

    public void showIfNeeded() {
        final SharedPreferences prefs = context.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        if (prefs.getBoolean("rating_done", false)) return;

        new AlertDialog.Builder(context)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, (dialog, which) -> {
                    // apply writes to disk in the background but updates the in-memory value at
                    // once, so the flag is already set before the store page opens.
                    prefs.edit().putBoolean("rating_done", true).apply();
                    WVersionManager.openStorePage(context);
                })
                .setNeutralButton(R.string.rating_later, null)
                .setNegativeButton(R.string.rating_never, (dialog, which) -> prefs.edit().putBoolean("rating_done", true).apply())
                .show();
    }
}
