/*
 * Draws an opaque cover bitmap over the child views and erases it along touch strokes, revealing
 * what lies beneath. onSizeChanged paints the drawable into the cover, onTouchEvent clears a
 * round-capped line from the previous touch point on each event, and markScratched marks the grid
 * cells the stroke passes and turns their share into a percent. The listener hears one start, each
 * change of percent and the completion; once completed, dispatchDraw stops drawing the cover and
 * touches reach the children again.
 */
package pl.raldavel.samequizy.scratchcardlayout.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import pl.raldavel.samequizy.R;
import pl.raldavel.samequizy.scratchcardlayout.listener.ScratchListener;
import pl.raldavel.samequizy.scratchcardlayout.util.ScratchCardUtils;

/**
 * Covers its children with scratchDrawable until touch scratches the cover away. The scratched
 * share is tracked on a GRID x GRID raster; at scratchRevealFullAtPercent the whole cover goes.
 */
public class ScratchCardLayout extends FrameLayout {
    /**
     * Side of the progress raster: 20 x 20 = 400 cells, so each cell is a quarter of a percent.
     */
    private static final int GRID = 20;
    /**
     * Row-major, index = row * GRID + column; a cell stays marked once set.
     */
    private final boolean[] scratched = new boolean[GRID * GRID];
    private final Drawable scratchDrawable;
    private final float scratchWidth;
    private final int revealFullAtPercent;
    private final boolean scratchEnabled;
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScratchListener listener;
    private Bitmap cover;
    private Canvas coverCanvas;
    private float lastX, lastY;
    private int progress;
    private boolean started, completed;

    public ScratchCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScratchCardLayout);
        Drawable drawable = a.getDrawable(R.styleable.ScratchCardLayout_scratchDrawable);
        // Without the attribute the cover is a flat scratch_cover colour.
        scratchDrawable = drawable != null ? drawable : new ColorDrawable(ContextCompat.getColor(context, R.color.scratch_cover));
        scratchWidth = a.getDimension(R.styleable.ScratchCardLayout_scratchWidth, ScratchCardUtils.dipToPx(context, 30));
        revealFullAtPercent = a.getInt(R.styleable.ScratchCardLayout_scratchRevealFullAtPercent, 70);
        scratchEnabled = a.getBoolean(R.styleable.ScratchCardLayout_scratchEnabled, true);
        a.recycle();
        // CLEAR sets every pixel under the stroke to transparent in the cover bitmap; the round
        // cap keeps the joins between successive segments free of gaps.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setStyle(Paint.Style.STROKE);
        eraser.setStrokeCap(Paint.Cap.ROUND);
        eraser.setStrokeWidth(scratchWidth);
    }

    public void setScratchListener(ScratchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap rejects a zero width or height, so the cover waits for a real size.
        if (w == 0 || h == 0) return;
        cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        coverCanvas = new Canvas(cover);
        scratchDrawable.setBounds(0, 0, w, h);
        scratchDrawable.draw(coverCanvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (cover != null && !completed) canvas.drawBitmap(cover, 0, 0, null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While scratching is possible every gesture is taken from the children, so nothing under
        // the cover can be pressed until it is gone.
        return scratchEnabled && !completed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scratchEnabled || completed || cover == null) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Keeps a scrolling parent from taking over the stroke midway.
            getParent().requestDisallowInterceptTouchEvent(true);
            lastX = x;
            lastY = y;
            if (!started) {
                started = true;
                if (listener != null) listener.onScratchStarted();
            }
        }
        // On ACTION_DOWN the last point equals the current one, so this is a zero-length segment;
        // every later event, the up event included, extends the stroke from the previous point.
        coverCanvas.drawLine(lastX, lastY, x, y, eraser);
        markScratched(lastX, lastY, x, y);
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** Marks the raster cells whose centres lie within half the scratch width of the stroke. */
    private void markScratched(float x0, float y0, float x1, float y1) {
        // For each cell centre, t is its projection onto the stroke clamped to 0..1, giving the
        // nearest point of the segment; a zero-length stroke uses its start. Example: in a 400 x
        // 400 px view cell 21 has centre (30, 30); with r = 15 px a tap at (40, 40) is 14.1 px
        // away and marks it.
        float cellW = getWidth() / (float) GRID, cellH = getHeight() / (float) GRID, r = scratchWidth / 2;
        float dx = x1 - x0, dy = y1 - y0, len2 = dx * dx + dy * dy;
        int count = 0;
        for (int i = 0; i < scratched.length; i++) {
            float cx = (i % GRID + 0.5f) * cellW, cy = (i / GRID + 0.5f) * cellH;
            float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((cx - x0) * dx + (cy - y0) * dy) / len2));
            float ex = x0 + t * dx - cx, ey = y0 + t * dy - cy;
            if (ex * ex + ey * ey <= r * r) scratched[i] = true;
            if (scratched[i]) count++;
        }
        // Integer division: with 400 cells, 280 marked give 70 and meet the default threshold;
        // completion is only checked when the percent changes.
        int percent = count * 100 / scratched.length;
        if (percent == progress) return;
        progress = percent;
        if (listener != null) listener.onScratchProgress(this, percent);
        if (percent >= revealFullAtPercent) {
            completed = true;
            if (listener != null) listener.onScratchComplete();
        }
    }
}
