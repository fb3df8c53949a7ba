package pl.raldavel.samequizy.scratchcardlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pl.raldavel.samequizy.R;
import pl.raldavel.samequizy.scratchcardlayout.listener.ScratchListener;
import pl.raldavel.samequizy.scratchcardlayout.ui.ScratchCardLayout;

@RunWith(RobolectricTestRunner.class)
public class ScratchCardLayoutTest {
    private final List<Integer> progress = new ArrayList<>();
    private int started, completed;

    private boolean stroke(ScratchCardLayout card, float y) {
        long t = SystemClock.uptimeMillis();
        boolean handled = card.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        card.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, y, 0));
        card.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, y, 0));
        return handled;
    }

    @Test
    public void reportsProgressAndCompletesPastItsThreshold() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScratchCardLayout card = new ScratchCardLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scratchRevealFullAtPercent, "40")
                .addAttribute(R.attr.scratchWidth, "30px")
                .build());
        activity.setContentView(card);
        card.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        card.layout(0, 0, 200, 200);
        card.setScratchListener(new ScratchListener() {
            @Override
            public void onScratchStarted() {
                started++;
            }

            @Override
            public void onScratchComplete() {
                completed++;
            }

            @Override
            public void onScratchProgress(ScratchCardLayout scratchCardLayout, int progressPercent) {
                progress.add(progressPercent);
            }
        });

        // A 30 px stroke across the 200 px card clears three 10 px rows of the raster: 15 %.
        stroke(card, 15);
        assertEquals(1, started);
        assertEquals(15, (int) progress.get(progress.size() - 1));
        assertEquals(0, completed);

        stroke(card, 45);
        stroke(card, 75);
        assertEquals(45, (int) progress.get(progress.size() - 1));
        assertEquals(1, started);
        assertEquals(1, completed);

        // Once revealed, the card takes no more scratches.
        assertFalse(stroke(card, 105));
        assertEquals(1, completed);
    }
}
