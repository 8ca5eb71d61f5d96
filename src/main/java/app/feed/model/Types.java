/*
 * Two enums: what a feed item list shows, and the screens reported to the tracker.
 */
package app.feed.model;

public final class Types {
    private Types() {
    }

    /** What a feed item list shows. */
    public enum DisplayType {Module, Media, FeedGroup, FeedQuery, Search, All, Download, Preview}

    /** The screens the tracker is told of. */
    public enum ScreenType {FeedArticleView}
}
