// Stand-in for SparkButton: a checkable image button; a tap toggles it, swaps its image (layout attributes
// sparkbutton_activeImage / sparkbutton_inActiveImage, star drawables by default), pops it when checked and tells the listener.
package com.varunest.sparkbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SparkButton extends FrameLayout {

    private final ImageView imageView;
    private int activeImage = android.R.drawable.btn_star_big_on;
    private int inactiveImage = android.R.drawable.btn_star_big_off;
    private boolean checked;
    private SparkEventListener listener;

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the two image attributes are read; the library's size, colour and animation-speed
        // attributes are ignored, and no spark or circle effect is drawn, only a brief scale pop
        // when checked.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("sparkbutton_activeImage".equals(attrs.getAttributeName(i))) {
                activeImage = attrs.getAttributeResourceValue(i, activeImage);
            } else if ("sparkbutton_inActiveImage".equals(attrs.getAttributeName(i))) {
                inactiveImage = attrs.getAttributeResourceValue(i, inactiveImage);
            }
        }
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        imageView.setImageResource(inactiveImage);
        setOnClickListener(v -> toggle());
    }

    private void toggle() {
        setChecked(!checked);
        if (checked) {
            imageView.animate().scaleX(1.3f).scaleY(1.3f).setDuration(150)
                    .withStartAction(() -> {
                        if (listener != null) listener.onEventAnimationStart(imageView, checked);
                    })
                    .withEndAction(() -> {
                        imageView.setScaleX(1f);
                        imageView.setScaleY(1f);
                        if (listener != null) listener.onEventAnimationEnd(imageView, checked);
                    });
        }
        if (listener != null) {
            listener.onEvent(imageView, checked);
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        imageView.setImageResource(checked ? activeImage : inactiveImage);
    }

    public void setEventListener(SparkEventListener listener) {
        this.listener = listener;
    }
}
