/*
 * Triggers paged loading from a grid's scroll events. Each time the item count has grown past the
 * last recorded total, and the last visible row is within five of the end, it asks for the next
 * page. resetState starts counting over for a fresh list.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page when the list is scrolled near its end, once for each time the list grew. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * The number of items from the end at which the next page is requested.
     */
    private static final int VISIBLE_THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page;
    private int previousTotal;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Call this when the list is cleared; otherwise previousTotal would block loads until the new
     * list outgrew the old one.
     */
    public void resetState() {
        page = 0;
        previousTotal = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // For example, with 20 items and row 15 visible, 15 + 5 >= 20, so page 1 is requested and
        // 20 is recorded. Nothing more is requested until the count exceeds 20, so a load that
        // adds nothing ends paging.
        if (total > previousTotal && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            previousTotal = total;
            onLoadMore(++page);
        }
    }

    public abstract void onLoadMore(int page);
}
