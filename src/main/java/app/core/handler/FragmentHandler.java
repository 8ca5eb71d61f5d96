package app.core.handler;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/** Back steps through the fragment's child back stack, and its parents', before it leaves the screen. */
public class FragmentHandler {
    public final Activity activity;
    public final Fragment fragment;

    public FragmentHandler(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** True when back was used up by the child back stack of the fragment or of a fragment holding it. */
    public boolean onBackPressed() {
        for (Fragment f = fragment; f != null && f.isAdded(); f = f.getParentFragment()) {
            if (f.getChildFragmentManager().getBackStackEntryCount() > 0) {
                f.getChildFragmentManager().popBackStack();
                return true;
            }
        }
        return false;
    }
}
