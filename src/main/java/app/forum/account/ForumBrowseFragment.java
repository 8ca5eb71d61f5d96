/*
 * Hosts a forum browse list inside this fragment's own layout by adding ForumBrowseListFragment as
 * a child fragment. The child gets this fragment's module id and ForumId arguments. The child is
 * added once, on a deferred post after the activity is created, and is never re-added when the
 * child manager already holds it. On each resume, this fragment is installed as the current
 * MainActivity's fragment handler.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.handler.FragmentHandler;
import app.core.util.Logger;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

/**
 * Hosts the forum browse list as a child fragment placed in forum_browse_root_frame. It passes on
 * the module id and forum id it received in its own arguments.
 */
public class ForumBrowseFragment extends Fragment {
    /**
     * Read from the "ModuleId" argument in onCreateView, which runs before the deferred runnable
     * copies it into the child's arguments.
     */
    public long moduleId;
    public ApplicationContext appContext;

    public ForumBrowseFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The zero-delay post runs the child transaction after the current lifecycle callback
            // has returned. The isAdded check skips it if the fragment was detached in between.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    // Looking the child up by tag keeps a second list from being added when the
                    // child manager already holds one, such as one restored with the fragment.
                    Fragment dFrag = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (dFrag == null) {
                        dFrag = new ForumBrowseListFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        // Requires arguments to be set on this fragment. ForumId is passed through
                        // as is, even when it is absent.
                        args.putString("ForumId", getArguments().getString("ForumId"));
                        dFrag.setArguments(args);
                        dFrag.setRetainInstance(true);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, dFrag, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.setMenuVisibility(true);

            MainActivity activity = (MainActivity) getActivity();
            // Each resume hands the activity a new FragmentHandler bound to this fragment. A
            // failed cast or a missing activity is only logged.
            activity.setFragmentHandler(new FragmentHandler(activity, this));
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
