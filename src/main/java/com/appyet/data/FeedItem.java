/*
 * Carries one item of a feed: its content and enclosure as parsed, the read, star, delete and
 * playback state kept with it, and public fields for download progress and playback that are set
 * from outside. compare and applyChange cover the same four state fields, so an item updated by
 * applyChange then compares equal to its source. SyncManager links each item to its Feed and fills
 * imageLink before storing it.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An item of a feed, with its read, star and delete state and its enclosure's playback position. */
public class FeedItem {
    /**
     * None is the only constant, so flag can hold nothing else.
     */
    public enum FlagEnum {None}

    /** The state of the item's download (a Download.STATE_*), -1 without one. */
    public int DownloadState = -1;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    /**
     * MediaController uses it as text for the download id, so it must be set before an item's
     * download is paused, resumed or deleted.
     */
    private Long feedItemId;
    /**
     * A back link that prepareItems reads from each item, so items passed there must already have
     * it set.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    /**
     * May be null. compare treats two null positions as equal.
     */
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    /** The enclosure's media address, which keys its download. */
    public String getMediaUrl() {
        // Returns the same field as getEnclosureLink. MediaController finds a download by this
        // address, while pausing and deleting go by the item id.
        return enclosureLink;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /** Whether the other item is in the same state as this one. */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // Content such as title or link is not compared, so two items with different text but the
        // same state count as equal. Objects.equals lets a null position match only another null.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes the other item's state. */
    public void applyChange(FeedItem other) {
        // Copies exactly the fields that compare checks, so compare(other) is true afterwards.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }
}
