/*
 * Builds a fixed strip of six tabs for one forum module. When a tab is chosen, it replaces the
 * child page in forum_topic_root_frame with a new page for that tab. Each tab's tag is its string
 * resource id, which newPage maps to a browse list, an account page or a topic list in one of four
 * modes. The module id is read from the "ModuleId" argument and passed on to every page.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.constant.Constants.TopicDisplayMode;
import app.core.model.forum.ForumModule;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumTopicFragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.your.story.feed.R;

/**
 * A forum module's pages as tabs over forum_topic_root_frame, where the chosen page is shown. Its
 * forum_browse_root_frame, above it, holds the forums that a page's forum rows open.
 */
public class ModulePagerFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    /**
     * Each id serves as both tab text and tab tag. newPage compares against these same ids, so a
     * new entry needs a branch there, or it falls through to the Participated topic list.
     */
    public static final int[] PAGES = {R.string.browse, R.string.subscribed, R.string.unread, R.string.timeline,
            R.string.participated, R.string.account};
    public long moduleId;
    public TabLayout tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        View view = inflater.inflate(R.layout.module_pager, container, false);
        tabs = view.findViewById(R.id.module_pager_tab);
        for (int page : PAGES) {
            // Tabs are added unselected, so no page is built until the posted selection below.
            tabs.addTab(tabs.newTab().setText(page).setTag(page), false);
        }
        tabs.addOnTabSelectedListener(this);
        // After a restore, the child fragment manager brings back the shown page itself, so no tab
        // is selected here.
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
        // Drops every stacked child entry first, so the new page doesn't sit under forums opened
        // from an earlier page.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, newPage((Integer) tab.getTag())).commit();
    }

    /** Shows the chosen page anew; the old one goes first, as the account page finds its cards through the activity. */
    public void reloadPage() {
        Fragment page = getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        if (page != null) {
            // commitNow runs the removal at once, while the replace that follows is only queued.
            getChildFragmentManager().beginTransaction().remove(page).commitNow();
        }
        // Expects a selected tab, which there is once the first posted selection has run.
        onTabSelected(tabs.getTabAt(tabs.getSelectedTabPosition()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    public Fragment newPage(int page) {
        Fragment fragment;
        Bundle args = new Bundle();
        // The id goes under both keys, so whichever page is built finds it under the key it reads.
        args.putLong("ModuleId", moduleId);
        args.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
        if (page == R.string.browse) {
            fragment = new ForumBrowseFragment();
        } else if (page == R.string.account) {
            fragment = new ForumAccountFragment();
        } else {
            fragment = new ForumTopicFragment();
            // subscribed, unread and timeline map to their own modes; any other id, here
            // participated, gives Participated.
            TopicDisplayMode mode = page == R.string.subscribed ? TopicDisplayMode.Subscribed : page == R.string.unread
                    ? TopicDisplayMode.Unread : page == R.string.timeline ? TopicDisplayMode.Timeline : TopicDisplayMode.Participated;
            args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, mode);
            ForumModule forum = ((ApplicationContext) getActivity().getApplicationContext()).forumService.loadForum(moduleId);
            // User name and id are passed only when the loaded forum has a user; otherwise the
            // topic page gets neither.
            if (forum.user != null) {
                args.putString(ForumTopicFragment.ARG_USER_NAME, forum.user.userName);
                args.putString(ForumTopicFragment.ARG_USER_ID, forum.user.userId);
            }
        }
        fragment.setArguments(args);
        return fragment;
    }
}
