/*
 * Hosts one home tab's content: a new frame holding a FeedItemListFragment that receives this
 * fragment's arguments.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.your.story.feed.R;

/** A home tab's page: holds the tab's module list, with its arguments, below the home tab strip; one, also when its view is made anew. */
public class HomeTabPagerTabFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        // The fixed id lets the child manager find and restore the list into this frame when the
        // view is rebuilt.
        frame.setId(R.id.home_tab_page_frame);
        // The list is added only when none sits under that id yet, so a rebuilt view keeps the
        // existing list instead of stacking a second one.
        if (getChildFragmentManager().findFragmentById(R.id.home_tab_page_frame) == null) {
            FeedItemListFragment list = new FeedItemListFragment();
            list.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.home_tab_page_frame, list).commit();
        }
        return frame;
    }
}
