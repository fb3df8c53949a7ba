/*
 * Gives items in a two-column RecyclerView an inner gap, counting positions after a given number
 * of header rows.
 */
package pl.raldavel.samequizy;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int headers;

    public SpacesItemDecoration(int space, int headers) {
        this.space = space;
        this.headers = headers;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // With headers set to 1 and a wPoblizu row at adapter position 5, position 7 becomes 6 and
        // then 5, which is odd, so the item gets space on the left. Negative values, such as
        // header rows, get no offset.
        int position = parent.getChildAdapterPosition(view) - headers;

        // a wPoblizu row at position 5 shifts the column of the items after it
        if (parent.getAdapter() != null && parent.getAdapter().getItemViewType(5) == PostsRecyclerViewAdapter.TYPE_WPOBLIZU) {
            if (position >= 5) {
                position = position - 1;
            }
        }

        if (position >= 0) {
            if (position % 2 == 0) {
                outRect.right = space;
            } else {
                outRect.left = space;
            }
        }
    }
}
