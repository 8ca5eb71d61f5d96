/*
 * Keeps only its context; the library's Card also builds and lays out its views.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** Stand-in for the card library's card: a card that knows its context. */
public class Card {
    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context getContext() {
        return context;
    }
}
