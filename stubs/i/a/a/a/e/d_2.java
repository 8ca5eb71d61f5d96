package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the card library's card header: its layout and title, bound by m(parent, view). */
public class d_2 {
    public final Context context;
    public final int layoutRes;
    /** The title. */
    public String f_4;

    public d_2(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** Sets the title. */
    public void h(String title) {
        f_4 = title;
    }

    /** Binds the inflated header view. */
    public void m(ViewGroup parent, View view) {
    }
}
