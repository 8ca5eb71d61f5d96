package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.forum.account.ForumAccountFragment;

import com.google.android.material.tabs.TabLayout;
import com.your.story.feed.R;

/**
 * A forum module's pages as tabs over one frame, forum_topic_root_frame, where the chosen page is
 * shown.
 */
public class ModulePagerFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    public static final int[] PAGES = {R.string.account};
    public long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        View view = inflater.inflate(R.layout.module_pager, container, false);
        TabLayout tabs = view.findViewById(R.id.module_pager_tab);
        for (int page : PAGES) {
            tabs.addTab(tabs.newTab().setText(page).setTag(page), false);
        }
        tabs.addOnTabSelectedListener(this);
        if (savedInstanceState == null) {
            // Posted, as ForumBrowseFragment adds its child: the page runs once the screen this
            // one replaces is gone, since the account page finds its cards through the activity.
            view.post(() -> {
                if (isAdded()) tabs.getTabAt(0).select();
            });
        }
        return view;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Fragment page = newPage((Integer) tab.getTag());
        getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, page).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    public Fragment newPage(int page) {
        Fragment fragment = new ForumAccountFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(args);
        return fragment;
    }
}
