/*
 * Holds one feed's identity, address, image link, entity tag, the syntax it was parsed as, and the
 * items of its last fetch. SyncManager sets the link from the stored address setting and hands the
 * feed to the parsers in turn. It then stores the feed and points each item back at it through
 * setFeed.
 */
package com.appyet.data;

import java.util.List;

/** A feed of a module, and the items its last fetch gave. */
public class Feed {
    public enum FeedTypeEnum {RSS, ATOM, RDF}

    /**
     * Must be set before a sync, because getFeedUrl takes a long and a null id would fail when
     * unboxed.
     */
    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private String eTag;
    /**
     * SyncManager.fetch tries the parsers in the same order as these constants: RSS, then ATOM,
     * then RDF.
     */
    private FeedTypeEnum feedType;
    /**
     * Filled by a fetch. syncFeed iterates it without a null check, so after a successful fetch it
     * must hold a list, even an empty one.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    /** The entity tag of the last fetch, sent back so that an unchanged feed answers not modified. */
    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
