package i.a.a.a.e;

import android.content.Context;

/** Stand-in for the card library's card: a card that knows its context. */
public class a_2 {
    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context q() {
        return context;
    }
}
