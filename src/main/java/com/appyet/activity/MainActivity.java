/*
 * Builds one home tab per module from the database; when a tab is chosen, openModule puts that
 * module's screen into main_content_frame. Views and the player sheet are looked up once in
 * onCreate, and the activity registers itself as the application's toolbar listener. Other screens
 * can then hide or show the toolbar, bottom bar and tab strip through the methods here. Back stack
 * changes drive the tab strip, which shows only when the back stack is empty. Incoming view and
 * search intents are routed through handleIntent, both at start and through onNewIntent.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.handler.FragmentHandler;
import app.feed.list.FeedItemListFragment;
import app.feed.list.HomeTabPagerTabFragment;
import app.feed.list.ModulePagerFragment;
import app.feed.model.Types;
import app.forum.account.ForumTopicFragment;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.ToolbarListener;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.your.story.feed.R;

import java.util.List;

/**
 * The start: the app's modules as tabs of the home tab strip; a chosen one opens in
 * main_content_frame. Below the content: the bottom bar (a plain placeholder where an ad would
 * go) and the player sheet.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
        ForumTopicFragment.OnTopicSelectedListener, FeedItemListFragment.OnItemsOpenListener, ToolbarListener {
    public ApplicationContext appContext;
    public TabLayout tabLayout;
    public Toolbar toolbar;
    public View bottomBar;
    public BottomSheetBehavior<View> playerBehavior;
    public FragmentHandler fragmentHandler;
    public Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext.toolbarListener = this;
        bottomBar = findViewById(R.id.bottom_bar);
        View playerSheet = findViewById(R.id.bottom_sheet_frame);
        playerBehavior = BottomSheetBehavior.from(playerSheet);
        playerBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        appContext.mediaController.miniPlayer = playerSheet;
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        for (Module module : appContext.database.getModules()) {
            // Tabs are added unselected and the listener is added afterwards, so no module opens
            // while the strip is being built.
            tabLayout.addTab(tabLayout.newTab().setText(module.getName()).setTag(module), false);
        }
        tabLayout.addOnTabSelectedListener(this);
        // Keeps the tab strip in step with the back stack; see updateTabStrip.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTabStrip);
        // On a fresh start the first tab is chosen, which opens its module through onTabSelected.
        // After a restore, the fragment manager brings back the content, so nothing is opened
        // again.
        if (savedInstanceState == null && tabLayout.getTabCount() > 0) {
            tabLayout.getTabAt(0).select();
        }
        refreshCounts();
        updateBottomViews();
        // Runs after the first module is opened, so a preview lands on the back stack above it and
        // Back returns to the module. Later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A feed address the app is sent opens as a preview list, on the back stack; the search
     * dialog's query goes to the list shown now, as its toolbar search does.
     */
    private void handleIntent(Intent intent) {
        // Any other intent, or a search while the shown content isn't a feed list, is ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            // The link also serves as the title, since the intent carries no other name.
            args.putString("PreviewLink", intent.getDataString());
            args.putString("PreviewTitle", intent.getDataString());
            Fragment preview = new FeedItemListFragment();
            preview.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, preview)
                    .addToBackStack(null).commitAllowingStateLoss();
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction()) && contentFragment instanceof FeedItemListFragment) {
            ((FeedItemListFragment) contentFragment).onQueryTextSubmit(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each tab's tag is its Module, set when the tab was added.
        Module module = (Module) tab.getTag();
        setToolbarTitle(module.getName());
        // Opened without a back stack entry and with the tab strip, so switching tabs replaces the
        // content instead of stacking it.
        openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Shows the module's screen in main_content_frame: a forum module's pages, or a feed module's
     * list; that one as a home tab's page unless the tab strip is to be hidden.
     */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean hideTabStrip) {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        // Only the type "Forum" gets the pager. Every other type passes its name on as the list's
        // DisplayType, e.g. "Feed" or "Media".
        if (type.equals("Forum")) {
            fragment = new ModulePagerFragment();
        } else {
            args.putString("DisplayType", type);
            args.putBoolean("HideTabStrip", hideTabStrip);
            fragment = hideTabStrip ? new FeedItemListFragment() : new HomeTabPagerTabFragment();
        }
        fragment.setArguments(args);
        // The type also serves as the fragment's tag.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, type);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets this run after state is saved, as from onActivityResult or
        // onNewIntent, instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    /** Shows the module again, as after signing in or out; reload keeps a shown forum module's page and loads it anew. */
    public void refreshModule(boolean reload, boolean addToBackStack, long moduleId) {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Reload applies only when the shown content is that same module's pager. Otherwise the
        // module is read from the database by id and opened anew.
        if (reload && content instanceof ModulePagerFragment && ((ModulePagerFragment) content).moduleId == moduleId) {
            ((ModulePagerFragment) content).reloadPage();
            return;
        }
        Module module = appContext.database.getModule(moduleId);
        openModule(module.getType(), module.getModuleId(), module.getGuid(), addToBackStack, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: sign in, 7: sign up.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            // The module id comes from the ARG_MODULE_ID extra, or 0 when absent; other request
            // codes and non-OK results change nothing.
            refreshModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumSearchActivity.openTopic(this, moduleId);
    }

    /** Opens the tapped item's link. */
    @Override
    public void openItems(List<FeedItem> items, Module module, Types.DisplayType displayType, String searchTerm, int page,
                          boolean endReached, int position, Long moduleId) {
        // position indexes items directly. A null placeholder, or an item without a link, opens
        // nothing; otherwise the link goes to whichever app handles ACTION_VIEW.
        FeedItem item = items.get(position);
        if (item != null && item.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    /** The screen whose child back stack back steps through first. */
    public void setFragmentHandler(FragmentHandler fragmentHandler) {
        this.fragmentHandler = fragmentHandler;
    }

    /** The list shown now. */
    public void setContentFragment(Fragment contentFragment) {
        this.contentFragment = contentFragment;
    }

    @Override
    public void onBackPressed() {
        // The handler gets the first chance; the activity's default back runs only when there is
        // no handler or it returns false.
        if (fragmentHandler == null || !fragmentHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    /** The home tab strip shows on the home screens, not on those stacked above them. */
    public void updateTabStrip() {
        // With a preview stacked the count is 1, so the strip hides; popping back to 0 shows the
        // strip again.
        setTabStripVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** Shows each feed module's unread count in its tab. */
    public void refreshCounts() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            Module module = (Module) tabLayout.getTabAt(i).getTag();
            // Only feed and media modules show a count: 3 unread shows "Name (3)", and 0 sets the
            // plain name, clearing any old count.
            if (module.getType().equals("Feed") || module.getType().equals("Media")) {
                // Makes one database query per such tab on every call.
                int unread = appContext.database.getUnreadCount(module.getModuleId());
                tabLayout.getTabAt(i).setText(unread > 0 ? module.getName() + " (" + unread + ")" : module.getName());
            }
        }
    }

    /** The bottom bar shows while the app is not ad free. */
    public void updateBottomViews() {
        bottomBar.setVisibility(appContext.adFree ? View.GONE : View.VISIBLE);
    }

    /** After a list's dialog closes, its changes show in the counts. */
    public void handleDialogClosed() {
        refreshCounts();
    }

    /** The rows' listener for controls of their own; these rows have none. */
    public View.OnClickListener getItemListener() {
        return null;
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    /** Hides the bottom bar, then runs then (may be null). */
    public void hideBottomBar(Runnable then) {
        bottomBar.setVisibility(View.GONE);
        // then runs right after the visibility change, with no animation to wait for.
        if (then != null) then.run();
    }

    /** Shows the bottom bar, then runs then (may be null). */
    public void showBottomBar(Runnable then) {
        bottomBar.setVisibility(View.VISIBLE);
        if (then != null) then.run();
    }

    public boolean isPlayerExpanded() {
        return playerBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Collapses the player sheet, then runs then (may be null); the sheet slides whether or not animate is set. */
    public void collapsePlayer(Runnable then, boolean animate) {
        playerBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // then runs at once, while the sheet may still be sliding.
        if (then != null) then.run();
    }

    public boolean isToolbarVisible() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    /** Hides the toolbar, then runs then (may be null). */
    public void hideToolbar(Runnable then) {
        toolbar.setVisibility(View.GONE);
        if (then != null) then.run();
    }

    /** Shows the toolbar, then runs then (may be null). */
    public void showToolbar(Runnable then) {
        toolbar.setVisibility(View.VISIBLE);
        if (then != null) then.run();
    }

    /** The home tab strip goes and comes with the toolbar. */
    @Override
    public void onToolbarHidden() {
        setTabStripVisibility(View.GONE);
    }

    @Override
    public void onToolbarShown() {
        // The strip returns only by the back stack rule, so a stacked screen keeps it hidden when
        // the toolbar comes back.
        updateTabStrip();
    }

    public void setToolbarTitle(String title) {
        // The action bar exists because onCreate set the toolbar as the support action bar.
        getSupportActionBar().setTitle(title);
    }
}
