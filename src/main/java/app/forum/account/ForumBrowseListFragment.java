/*
 * Loads all of a forum module's forums in the background, then lists those whose parentId equals
 * this screen's forum id. The full list is kept for the tap handler, which uses it to tell whether
 * a forum has children. The tap handler then opens the next screen over forum_browse_root_frame in
 * the parent fragment's child manager, with a back stack entry so Back returns here.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.constant.Constants.TopicDisplayMode;
import app.core.data.forum.ForumForum;
import app.core.helper.BackgroundTask;
import app.core.util.Logger;

import com.appyet.context.ApplicationContext;
import com.your.story.feed.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the forums under the ForumId it is given, the top ones without. As openSubForum does, a
 * forum with child forums opens a nested ForumBrowseFragment, one without its topics.
 */
public class ForumBrowseListFragment extends Fragment implements AdapterView.OnItemClickListener {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ArrayAdapter<ForumForum> adapter;
    public List<ForumForum> allForums = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Without a ForumId argument the id is "-1", so the top list shows the forums whose
        // parentId is "-1".
        forumId = getArguments().getString("ForumId", "-1");
        int rowLayout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
        adapter = new ArrayAdapter<ForumForum>(getActivity(), rowLayout, R.id.title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter writes the item's toString into R.id.title; that text is then
                // replaced by the forum's title.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.title)).setText(getItem(position).title);
                return row;
            }
        };
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Each new view starts a fresh load into a fresh adapter.
        new LoadForumsTask().execute();
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ForumForum forum = adapter.getItem(position);
        boolean hasChildForum = forum.hasChildForum;
        for (ForumForum other : allForums) {
            // A forum counts as having children if its flag says so or if any loaded forum names
            // it as parent. For example, forum "5" with the flag false still opens a nested list
            // when another forum's parentId is "5".
            hasChildForum |= forum.forumId.equals(other.parentId);
        }
        Fragment fragment;
        Bundle args = new Bundle();
        if (hasChildForum) {
            fragment = new ForumBrowseFragment();
            args.putString("ForumId", forum.forumId);
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new ForumTopicFragment();
            args.putString(ForumTopicFragment.ARG_FORUM_ID, forum.forumId);
            args.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
            args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, TopicDisplayMode.Browse);
        }
        fragment.setArguments(args);
        // Needs a parent fragment whose child manager holds forum_browse_root_frame. The back
        // stack entry lets Back return to this list.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, fragment)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    public class LoadForumsTask extends BackgroundTask<Void, Void, List<ForumForum>> {
        @Override
        protected List<ForumForum> doInBackground(Void... params) {
            try {
                return appContext.forumService.loadForums(moduleId);
            } catch (Exception ex) {
                Logger.error(ex);
                // Null signals failure to onPostExecute, which then shows an error toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ForumForum> forums) {
            // The fragment may have left while loading; if so, nothing is touched.
            if (!isAdded()) return;
            if (forums == null) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            // Kept whole, not just the shown children, so onItemClick can look for children of any
            // forum it is given.
            allForums = forums;
            for (ForumForum forum : forums) {
                if (forumId.equals(forum.parentId)) adapter.add(forum);
            }
        }
    }
}
