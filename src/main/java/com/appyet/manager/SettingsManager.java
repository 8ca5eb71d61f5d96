/*
 * Reads and writes the app's settings in a private SharedPreferences file named settings. Each
 * getter reads the store on every call and supplies its own default. Per-module and per-feed
 * values append the id to the key, so module 7's user name is kept under ForumUserName7. Setters
 * use apply, so getters see a new value at once while the disk write happens in the background.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.model.forum.ForumModule;

/** The app's stored settings, the forum user name and password among them. */
public class SettingsManager {
    private final SharedPreferences preferences;

    public SettingsManager(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Nothing to reload: the settings are read from the preferences on each call. */
    public void refresh() {
    }

    /** The layout of a module that names none. */
    public String getDefaultLayout() {
        // LIST when nothing is stored.
        return preferences.getString("DefaultLayout", "LIST");
    }

    /** Whether starring an item marks it unread, so that starred items stand apart. */
    public boolean isIsolateStarred() {
        return preferences.getBoolean("IsolateStarred", false);
    }

    public boolean isConfirmMarkAllRead() {
        // Defaults to true, so confirmation is asked until the setting is turned off.
        return preferences.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("DarkTheme", false);
    }

    /** The forum module's address: the stored one, else the given default. */
    public String getForumUrl(long moduleId, String defaultUrl) {
        // The key is ForumUrl plus the id, e.g. ForumUrl12. With nothing stored, the given default
        // comes back unchanged, even if it is null.
        return preferences.getString("ForumUrl" + moduleId, defaultUrl);
    }

    /** The feed's address: the stored one, else the given default. */
    public String getFeedUrl(long feedId, String defaultUrl) {
        // SyncManager passes the feed's current link as the default, so an unset key keeps that
        // link.
        return preferences.getString("FeedUrl" + feedId, defaultUrl);
    }

    /** 0: newest first, 1: oldest first. */
    public int getSortOrder() {
        // Newest first when nothing is stored.
        return preferences.getInt("SortOrder", 0);
    }

    public void setSortOrder(int sortOrder) {
        preferences.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isHideRead() {
        return preferences.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        preferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    public String getUserName(ForumModule module) {
        // Null when no name is stored for the module.
        return preferences.getString("ForumUserName" + module.moduleId, null);
    }

    public void setUserName(ForumModule module, String userName) {
        preferences.edit().putString("ForumUserName" + module.moduleId, userName).apply();
    }

    public String getPassword(ForumModule module) {
        // Null when no password is stored for the module.
        return preferences.getString("ForumPassword" + module.moduleId, null);
    }

    public void setPassword(ForumModule module, String password) {
        preferences.edit().putString("ForumPassword" + module.moduleId, password).apply();
    }
}
