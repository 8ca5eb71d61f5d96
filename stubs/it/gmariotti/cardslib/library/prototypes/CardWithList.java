/*
 * init() only stores the header and items; unlike the library, it builds no list view, so
 * getChildLayoutId and setupChildView are never called from here.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * Stand-in for the card library's card with a list: init() builds it from initCardHeader(),
 * initChildren() and initCard(); each row is inflated from getChildLayoutId() and bound by
 * setupChildView(...).
 */
public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> listItems;

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the card. */
    public void init() {
        header = initCardHeader();
        listItems = initChildren();
        initCard();
    }

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract void initCard();

    /** The row layout. */
    public abstract int getChildLayoutId();

    /** Binds a row. */
    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** A list item. */
    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    /** A list item's click listener. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    /** The default list item, of a card, with a click listener. */
    public static class DefaultListObject implements ListObject {
        public final Card parentCard;
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        /** Sets the click listener. */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
