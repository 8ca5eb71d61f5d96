/*
 * Routes taps and long presses on a RecyclerView's rows to two listeners, passing the row's
 * adapter position. One instance per RecyclerView is kept in the view's tag, so addTo always hands
 * back the same one. As each row attaches, it gets click handlers. These handlers read the current
 * listeners at tap time, so listeners set later still reach rows that are already attached.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.your.story.feed.R;

/** Click and long-click listeners for a RecyclerView's rows, by adapter position. */
public class ItemClickSupport implements RecyclerView.OnChildAttachStateChangeListener {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    /** The support of the RecyclerView, made on first use. */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        // The tag is the only record of the instance. Without this lookup, each addTo would build
        // another instance that also registers for attach events and sets rows' handlers.
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        view.setOnClickListener(v -> {
            if (clickListener != null) {
                // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row whose
                // adapter position isn't known, such as one being removed; that value is passed on
                // as is.
                clickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v);
            }
        });
        // Returns false when no long-click listener is set, so the press isn't consumed; otherwise
        // the listener's answer decides.
        view.setOnLongClickListener(v -> longClickListener != null
                && longClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(v), v));
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }
}
