package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.handler.FragmentHandler;
import app.feed.list.ModulePagerFragment;
import app.forum.account.ForumTopicFragment;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.ToolbarListener;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.your.story.feed.R;

/** The start: the app's modules as tabs of the home tab strip; a chosen one opens in main_content_frame. */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
        ForumTopicFragment.OnTopicSelectedListener, ToolbarListener {
    public ApplicationContext appContext;
    public TabLayout tabLayout;
    public Toolbar toolbar;
    public FragmentHandler fragmentHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext.toolbarListener = this;
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        for (Module module : appContext.database.getModules()) {
            tabLayout.addTab(tabLayout.newTab().setText(module.getName()).setTag(module), false);
        }
        tabLayout.addOnTabSelectedListener(this);
        if (savedInstanceState == null && tabLayout.getTabCount() > 0) {
            tabLayout.getTabAt(0).select();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Module module = (Module) tab.getTag();
        setToolbarTitle(module.getName());
        openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /** Shows the module's screen in main_content_frame. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean hideTabStrip) {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        if (type.equals("Forum")) {
            fragment = new ModulePagerFragment();
        } else {
            return;
        }
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, type);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /** Shows the module again, as after signing in or out; reload keeps a shown forum module's page and loads it anew. */
    public void refreshModule(boolean reload, boolean addToBackStack, long moduleId) {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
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
            refreshModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumSearchActivity.openTopic(this, moduleId);
    }

    /** The screen whose child back stack back steps through first. */
    public void setFragmentHandler(FragmentHandler fragmentHandler) {
        this.fragmentHandler = fragmentHandler;
    }

    @Override
    public void onBackPressed() {
        if (fragmentHandler == null || !fragmentHandler.onBackPressed()) {
            super.onBackPressed();
        }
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
        findViewById(R.id.home_tab_frame).setVisibility(View.GONE);
    }

    @Override
    public void onToolbarShown() {
        findViewById(R.id.home_tab_frame).setVisibility(View.VISIBLE);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
