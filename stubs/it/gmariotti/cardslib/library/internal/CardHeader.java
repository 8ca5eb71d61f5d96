/*
 * Only stores its fields; unlike the library, nothing here draws a header.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the card library's card header: its layout and title, bound by setupInnerViewElements. */
public class CardHeader {
    public final Context context;
    public final int layoutRes;
    /** The title. */
    public String mTitle;

    public CardHeader(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the inflated header view. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
