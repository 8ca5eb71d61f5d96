/*
 * Shows a forum module's conversations in a list that loads pageSize rows at a time through
 * ConversationLoadTask and fetches the next page when the user scrolls to the end. The page,
 * hasMore, loading and footerView fields are shared between the scroll listener, the load task and
 * the two reload paths. A reload clears the adapter and sets page back to -1, so the next request
 * asks for page 0. ConversationAdapter binds each row from the conversation's users map, update
 * time and title. A tap stores the chosen conversation in forumSession and then tells the host
 * activity, which must implement OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.api.result.ApiResult;
import app.core.common.ColorHelper;
import app.core.common.MenuHelper;
import app.core.helper.BackgroundTask;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationBox;
import app.core.model.forum.ForumModule;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.Logger;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.your.story.feed.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationFragment extends Fragment {
    /**
     * Set in onCreate, which runs before onActivityCreated and before any load task reads it.
     */
    public ApplicationContext appContext;

    public ListView listView;
    public TextView emptyView;

    /**
     * Index of the last page loaded, with -1 meaning none. Each load requests page + 1, and page
     * only advances when a load succeeds, so a failed load retries the same page.
     */
    public int page = -1;
    /**
     * Also serves as the end test: a page with fewer rows than this marks the last page.
     */
    public int pageSize = 20;
    /**
     * Cleared when a short page arrives, which stops the scroll listener from loading more. It is
     * set again only when a reload starts from page -1.
     */
    public boolean hasMore = true;
    /**
     * The scroll listener loads more only while this is false; a successful load sets it back to
     * false.
     */
    public boolean loading = false;

    public ConversationAdapter adapter;
    /**
     * Besides holding the running task, this acts as a guard: scroll and refresh start a new load
     * only when this task has FINISHED.
     */
    public ConversationLoadTask loadTask;
    public ForumModule forumModule;
    public OnConversationSelectedListener listener;
    public long moduleId;
    /**
     * Loading indicator at the bottom of the list. It is removed once hasMore turns false and
     * added back when a reload starts.
     */
    public View footerView;

    public ForumConversationFragment() {
    }

    /**
     * Resolves the theme's actionBarSize in pixels. getDimensionPixelSize returns the -1 default
     * when the attribute cannot be resolved. The TypedArray is recycled before returning.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = new int[] { androidx.appcompat.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Non-null here because onCreateView always returns the inflated layout.
        View view = getView();
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Requires arguments with "ARG_MODULE_ID". Without them, the exception is caught and
            // logged, and the list is left unset.
            moduleId = getArguments().getLong("ARG_MODULE_ID");

            // Kept for the compose menu item, which checks isSignedIn before opening the compose
            // screen.
            forumModule = appContext.forumService.loadForum(moduleId);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = view.findViewById(R.id.list);
            // Both the list and the empty view start hidden, until a finished load or the reattach
            // branch below decides which to show.
            listView.setVisibility(View.GONE);

            //Add List Header to compensate for Action Bar
            View headerView = new View(getActivity());
            // The header is the action bar height plus 2 dp, so the first row starts just below an
            // overlaying action bar.
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2)));
            headerView.setMinimumHeight(getActionBarHeight());
            // Being clickable, the header handles its own taps. The list's positions still count
            // it, which is why openConversation subtracts one.
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int
                        position, long id) {
                    // This position counts the header, so position 1 is the first conversation.
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int
                        visibleItemCount, int totalItemCount) {
                    // Once the last page has arrived, scrolling never starts another load.
                    if (!hasMore) return;
                    // Ignores calls made while the list has no items laid out.
                    if (visibleItemCount <= 0 || totalItemCount <= 0) return;
                    // The end of the list has been reached
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !loading)
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            // Example: with the header, 20 rows and the footer, totalItemCount is
                            // 22, so showing items 15 to 21 (15 + 7 = 22) starts the next page. A
                            // null task or a task that has not finished starts nothing.
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }
                }
            });


            //Create footer loading view
            if (this.hasMore) {
                // The footer is added only while more pages are expected. Passing false for
                // isSelectable keeps it from being selectable in the list.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A task that already exists means the fragment instance survived while its view was
            // rebuilt. If that task finished, its adapter is attached again. If it is still
            // running, its onPostExecute attaches the adapter when it ends.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished task that left no adapter, for example after a failed first
                        // load, shows the empty view instead of the list.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // On first creation, the load of page 0 starts right away.
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 matches the compose screen started from onOptionsItemSelected. Result
        // code 1 triggers a full reload.
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                // Clearing the adapter also empties the list it shares with
                // ConversationAdapter.items, so old rows cannot reappear after the reload.
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Resetting to -1 makes the new task request page 0 and lets onPreExecute restore the
            // footer. Unlike the refresh item, this path does not wait for a running task.
            page = -1;
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the host activity implements
        // the callback interface. If not, it throws an exception
        try {
            // Fails fast at attach time, so later calls to listener in openConversation can rely
            // on the host type.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            final MenuItem mRefreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem mNewConversationItem = menu.findItem(R.id.menu_new_conversation);
            // The icons are tinted white when the action bar background calls for a white
            // foreground, and grey600 otherwise.
            if (ColorHelper.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                mRefreshItem.setIcon(R.drawable.refresh);
                MenuHelper.tintIcon(appContext, mRefreshItem, R.color.white);
                mNewConversationItem.setIcon(R.drawable.pencil_outline);
                MenuHelper.tintIcon(appContext, mNewConversationItem, R.color.white);
            } else {
                mRefreshItem.setIcon(R.drawable.refresh);
                MenuHelper.tintIcon(appContext, mRefreshItem, R.color.grey600);
                mNewConversationItem.setIcon(R.drawable.pencil_outline);
                MenuHelper.tintIcon(appContext, mNewConversationItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout parameters are not applied from a
        // container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            // A refresh pressed while a load is still running is ignored.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } else if (itemId == R.id.menu_new_conversation) {
            // The compose screen opens only for a signed-in module; otherwise the user is sent to
            // sign in, and compose must be chosen again afterwards.
            if (!forumModule.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                // Started from the application context with no request code, so nothing comes back
                // to onActivityResult from sign-in.
                appContext.startActivity(intent);
            } else {
                // Open compose screen
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                // Started through the activity with request code 8, the code onActivityResult
                // checks before reloading.
                getActivity().startActivityForResult(intent, 8);
            }
        }
        // The base Fragment implementation returns false, so the item is not reported as consumed
        // here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

        // The refresh item is re-enabled every time the menu is prepared.
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Example: list position 1, the first row under the header, maps to adapter item 0.
     */
    public final void openConversation(int index) {
        // Position is offset by the list header
        Conversation conversation = adapter.getItem(index - 1);
        // Stored before the listener is called, so the receiving screen can read the full
        // conversation from the session.
        appContext.forumSession.selectedConversation = conversation;

        // Send the event to the host activity
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Fades the progress bar out and hides it when the animation ends. It does nothing when the
     * view is gone.
     */
    public final void animateOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar mProgressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(mProgressBar));
                mProgressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView timeView;
        public TextView titleView;
        public TextView authorView;
        public TextView shortContentView;
        public SimpleDraweeView avatarView;
    }

    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public LayoutInflater inflater;
        /**
         * ArrayAdapter keeps this same list, so addAll and clear on the adapter change what
         * items.get reads.
         */
        public List<Conversation> items;
        public ApplicationContext appContext;
        /**
         * Row layout for each card, chosen by theme when the adapter is created. The resource
         * passed to super is not used for rows, because getView is overridden.
         */
        public int layoutResId;

        public ConversationAdapter(Context context, int textViewResourceId,
                                   List<Conversation> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = objects;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;

                // A new row is inflated only when there is no recycled view; otherwise the cached
                // holder is reused.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);

                    holder = new ViewHolder();

                    holder.authorView = convertView
                            .findViewById(R.id.conversationauthor);
                    holder.timeView = convertView
                            .findViewById(R.id.conversationtime);
                    holder.titleView = convertView
                            .findViewById(R.id.conversationtitle);
                    holder.shortContentView = convertView
                            .findViewById(R.id.shortcontent);
                    holder.avatarView = convertView
                            .findViewById(R.id.usericon);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                Conversation conversation = items.get(position);

                String userAvatar = null;
                String author = null;
                // Load new SocialUsers
                HashMap<String, HashMap<String, Object>> socialUsers = conversation.users;
                if (socialUsers != null) {
                    // The users map is keyed by user id; the row author is looked up by the
                    // conversation's userId.
                    if (socialUsers.containsKey(conversation.userId)) {
                        HashMap<String, Object> targetUser = socialUsers.get(conversation.userId);
                        if (targetUser.containsKey("icon_url")) {
                            userAvatar = (String) targetUser.get("icon_url");
                        }
                        if (targetUser.containsKey("username")) {
                            // The username arrives as bytes and is decoded with the platform
                            // default charset.
                            author = new String((byte[]) targetUser.get("username"));
                        }
                    }
                }

                // Load Avatar if exists
                if (userAvatar != null && userAvatar.length() > 0) {
                    Uri uri = Uri.parse(userAvatar);
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController())
                            .build();
                    holder.avatarView.setController(controller);
                } else {
                    // Setting a default image also replaces any avatar left from a recycled row.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // Load Author Name
                if (author == null) {
                    // Falls back to the raw user id when no username was found.
                    author = conversation.userId;
                }

                holder.authorView.setText(author);

                // Load Updated Time
                Date updateTime = conversation.updateTime;
                if (updateTime != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Today's updates show only the time; older ones show the date, both in the
                    // device's time zone.
                    if (DateUtils.isSameDay(updateTime, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(appContext, updateTime, TimeZone
                                .getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(appContext, updateTime, TimeZone
                                .getDefault()));
                    }
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Clearing the text keeps a recycled row from showing another conversation's
                    // time.
                    holder.timeView.setText("");
                }

                // Dark Theme
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(
                            R.color.theme_light_footer));
                }

                // Load Conversation Title
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    // The title view is hidden for a missing or empty title, so recycled rows do
                    // not keep an old title.
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // On an exception, the row is returned as far as it was bound.
                Logger.error(ex);
            }
            return convertView;
        }
    }

    // Hides the progress bar once its fade-out animation ends.
    public class HideProgressListener implements Animation.AnimationListener {
        /**
         * The progress bar captured when the animation starts; it is hidden in onAnimationEnd.
         */
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Shows the progress bar for a load. If the view is gone, the resulting exception is caught
     * and logged.
     */
    public final void displayProgress() {
        try {
            // Show download progress
            ProgressBar mProgressBar = getView().findViewById(R.id.progress);
            mProgressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The host activity must implement this; onAttach enforces it with a ClassCastException.
     */
    public interface OnConversationSelectedListener {
        void onConversationSelected(Long moduleId, String conversationId);
    }

    // Loads the next page of conversations in the background and shows it in the list.
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ApiResult<ConversationBox>> {

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the request: it hides the empty view and shows the
            // progress bar.
            emptyView.setVisibility(View.GONE);
            displayProgress();
            // A first page, as a reload asks for, pages on to the end again.
            if (page == -1 && !hasMore && footerView != null) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
        }

        @Override
        public ApiResult<ConversationBox> doInBackground(Void... params) {
            try {
                // Example: with page at -1 this requests page 0; after one successful load it
                // requests page 1.
                return appContext.forumService.getConversations(moduleId, page + 1, pageSize);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            // A thrown exception yields null, which onPostExecute treats as a failure, leaving
            // page unchanged.
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ApiResult<ConversationBox> result) {
            // check if fragment is still active and added to activity before touching UI
            if (!isAdded()) return;

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // Page advances only on success. Example: -1 becomes 0 after the first page.
                page++;

                // On the first success, the adapter is built around the returned list itself, with
                // the card layout chosen by the current theme.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    // Later pages are appended. The adapter is attached again when the list was
                    // rebuilt while this load was running.
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // Example: a page of 20 keeps paging on, while a page of 7 marks the end.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    // Removing the footer ends the loading indicator at the bottom; onPreExecute
                    // adds it back on the next reload.
                    listView.removeFooterView(footerView);
                }

                // An empty first page shows the empty view instead of an empty list.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Only the first page scrolls to the top; later pages keep the scroll position.
                if (page == 0) {
                    // Scroll to top
                    listView.setSelectionAfterHeaderView();
                }

                // Clears the flag the scroll listener checks, so the next page can be requested.
                loading = false;
                animateOutProgress();
            } else {
                // A failure keeps rows from earlier pages and shows the empty view without them.
                // The toast uses the server's message when there is one and the generic error
                // text otherwise.
                boolean empty = adapter == null || adapter.getCount() == 0;
                listView.setVisibility(empty ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                String message = null;
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.standard_error_message);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            // Runs on both paths, so the progress bar is hidden after a failure too.
            animateOutProgress();
        }
    }
}
