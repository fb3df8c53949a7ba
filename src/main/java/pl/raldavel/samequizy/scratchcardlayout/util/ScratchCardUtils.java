package pl.raldavel.samequizy.scratchcardlayout.util;

import android.content.Context;

public class ScratchCardUtils {

    /**
     * Convert a dip value to its matching px value
     *
     * @param dipValue the dip value
     * @return float value of px
     */
    public static float dipToPx(Context context, float dipValue) {
        // Density is pixels per dip, so 10 dip at density 2.0 gives 20 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return dipValue * scale;
    }
}
