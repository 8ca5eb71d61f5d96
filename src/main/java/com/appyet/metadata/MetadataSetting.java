/*
 * Flags for which list actions are allowed, plus the search style, which is also exposed through a
 * getter.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    /** 1: search in the toolbar's menu, 2: the app bar's search field. */
    public int SearchStyle;

    public int getSearchStyle() {
        return SearchStyle;
    }
}
