package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for the card library's list: a vertical LinearLayout of rows. */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
