package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndlessRecyclerViewScrollListenerTest {

    /** Rows 100 px high in a list 300 px high. */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 300);
    }

    @Test
    public void asksOncePerGrowthNearTheEndAndAgainAfterReset() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        Rows rows = new Rows();
        rows.count = 4;
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(rows);
        final List<Integer> asked = new ArrayList<>();
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) list.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                asked.add(totalItemsCount);
            }
        };
        list.addOnScrollListener(listener);

        layout(list);                 // first page shown, its end is near
        list.scrollBy(0, 50);         // still 4 rows: no second request
        assertEquals(Arrays.asList(4), asked);

        rows.count = 8;
        rows.notifyItemRangeInserted(4, 4);
        layout(list);                 // grown, but the end is not near yet
        assertEquals(Arrays.asList(4), asked);
        list.scrollBy(0, 300);
        list.scrollBy(0, 50);
        assertEquals(Arrays.asList(4, 8), asked);

        listener.resetState();
        list.scrollBy(0, -10);
        assertEquals(Arrays.asList(4, 8, 8), asked);
    }
}
