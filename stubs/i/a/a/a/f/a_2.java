package i.a.a.a.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

/**
 * Stand-in for the card library's card with a list: L() builds it from the header N(), the items
 * O() and M(); each row is inflated from E() and bound by V(...).
 */
public abstract class a_2 extends i.a.a.a.e.a_2 {
    public i.a.a.a.e.d_2 header;
    public List<d_2> listItems;

    public a_2(Context context) {
        super(context);
    }

    /** Builds the card. */
    public void L() {
        header = N();
        listItems = O();
        M();
    }

    public abstract i.a.a.a.e.d_2 N();

    public abstract List<d_2> O();

    public abstract void M();

    /** The row layout. */
    public abstract int E();

    /** Binds a row. */
    public abstract View V(int position, d_2 object, View convertView, ViewGroup parent);

    /** A list item. */
    public interface d_2 {
        e getOnItemClickListener();
    }

    /** A list item's click listener. */
    public interface e {
        void a(LinearListView parent, View view, int position, d_2 object);
    }

    /** The default list item, of a card, with a click listener. */
    public static class b_2 implements d_2 {
        public final i.a.a.a.e.a_2 parentCard;
        private e listener;

        public b_2(i.a.a.a.e.a_2 parentCard) {
            this.parentCard = parentCard;
        }

        /** Sets the click listener. */
        public void b(e listener) {
            this.listener = listener;
        }

        @Override
        public e getOnItemClickListener() {
            return listener;
        }
    }
}
