/*
 * Routes the back button through nested fragments. The fragment's chain of parents is recorded
 * once, and onBackPressed pops the first child back stack that has entries before letting the
 * screen handle back.
 */
package app.core.handler;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Back steps through the fragment's child back stack, and its parents', before it leaves the screen. */
public class FragmentHandler {
    public final Activity activity;
    public final Fragment fragment;

    /** The fragment and those holding it, as they stand now: a fragment once removed no longer knows its parent. */
    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentHandler(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        // The chain is walked now, innermost first, because after removal getParentFragment no
        // longer reaches the holders.
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            fragments.add(f);
        }
    }

    /**
     * True when back was used up by the child back stack of the fragment or of a fragment holding
     * it; those no longer shown (popped, or their page replaced) are passed over.
     */
    public boolean onBackPressed() {
        // Order matters: the fragment's own child stack is popped before its parents'. For
        // example, if the fragment has no entries but its parent has one, the parent's stack pops
        // and true is returned.
        for (Fragment f : fragments) {
            if (f.isAdded() && f.getChildFragmentManager().getBackStackEntryCount() > 0) {
                f.getChildFragmentManager().popBackStack();
                return true;
            }
        }
        return false;
    }
}
