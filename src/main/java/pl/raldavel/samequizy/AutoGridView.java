package pl.raldavel.samequizy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that fits as many columns as its width allows.
 */
public class AutoGridView extends GridView {

    public AutoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(AUTO_FIT);
    }
}
