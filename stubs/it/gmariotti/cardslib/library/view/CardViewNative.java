package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import i.a.a.a.e.a_2;
import i.a.a.a.e.d_2;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** Stand-in for the card library's card view: draws a card with a list, its header and rows. */
public class CardViewNative extends LinearLayout {
    private a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public a_2 getCard() {
        return card;
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        if (!(card instanceof i.a.a.a.f.a_2)) return;
        i.a.a.a.f.a_2 listCard = (i.a.a.a.f.a_2) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        d_2 header = listCard.header;
        if (header != null) {
            View headerView = inflater.inflate(header.layoutRes, this, false);
            addView(headerView);
            header.m(this, headerView);
        }
        LinearListView list = new LinearListView(getContext());
        addView(list);
        for (int i = 0; i < listCard.listItems.size(); i++) {
            final int position = i;
            final i.a.a.a.f.a_2.d_2 item = listCard.listItems.get(i);
            final View row = listCard.V(i, item, inflater.inflate(listCard.E(), list, false), list);
            row.setOnClickListener(v -> {
                if (item.getOnItemClickListener() != null) {
                    item.getOnItemClickListener().a(list, row, position, item);
                }
            });
            list.addView(row);
        }
    }

    /** Replaces the card and redraws. */
    public void m(a_2 card) {
        setCard(card);
    }
}
