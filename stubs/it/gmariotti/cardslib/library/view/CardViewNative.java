package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** Stand-in for the card library's card view: draws a card with a list, its header and rows. */
public class CardViewNative extends LinearLayout {
    private Card card;

    /**
     * This stub reads no attributes, such as the card layout, which the library's card view takes
     * from them.
     */
    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // A card that is not a CardWithList leaves this view empty in this stub, unlike the card
        // library, whose card view draws any Card.
        if (!(card instanceof CardWithList)) return;
        CardWithList listCard = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = listCard.header;
        if (header != null) {
            View headerView = inflater.inflate(header.layoutRes, this, false);
            addView(headerView);
            header.setupInnerViewElements(this, headerView);
        }
        LinearListView list = new LinearListView(getContext());
        addView(list);
        for (int i = 0; i < listCard.listItems.size(); i++) {
            final int position = i;
            final CardWithList.ListObject item = listCard.listItems.get(i);
            final View row = listCard.setupChildView(i, item, inflater.inflate(listCard.getChildLayoutId(), list, false), list);
            row.setOnClickListener(v -> {
                if (item.getOnItemClickListener() != null) {
                    item.getOnItemClickListener().onItemClick(list, row, position, item);
                }
            });
            list.addView(row);
        }
    }

    /** Replaces the card and redraws. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
