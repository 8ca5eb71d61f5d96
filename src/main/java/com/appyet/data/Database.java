/*
 * Wraps one SQLite file holding modules, their feeds and the feeds' items. Module and feed ids
 * come from the configuration; item ids are generated. Item lists all pass through list, which
 * adds the deleted and read filters, the sort order from the settings and paging. list then calls
 * select, which maps columns onto FeedItem objects. Writes set single columns by item id or mark
 * items read in bulk. Removing a module keeps its items until cleanUp drops the orphans.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.feed.json.FeedGroup;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The app's SQLite database: modules, feeds and feed items, filled with the modules and feeds of
 * metadata.json when it is made. Lists leave deleted items out, and read ones while read items
 * are hidden (but for delete-all), in the sort order of the settings.
 */
public class Database extends SQLiteOpenHelper {
    /**
     * select reads the columns by index in this order, so the two must change together.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, PubDate, ImageLink, "
            + "EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";
    private final ApplicationContext appContext;
    /** Set while delete-all fetches its items: hide read governs what the lists show, not what it deletes. */
    public boolean includeRead;

    public Database(ApplicationContext appContext) {
        // The file is created on first open, and onCreate runs then, not on each start.
        super(appContext, "app.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId and FeedId are set from metadata ids rather than generated, so feed rows can
        // name module ids known in advance.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, ETag TEXT)");
        // UNIQUE (FeedId, Guid) is what lets addFeedItems skip stored items. The flag columns
        // default to 0, so new items are unread, unstarred and not deleted.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, "
                + "Link TEXT, Description TEXT, PubDate INTEGER, ImageLink TEXT, EnclosureLink TEXT, EnclosureType TEXT, "
                + "EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, "
                + "IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
        // Reads appContext.metadata, which ApplicationContext loads before creating this helper.
        // onCreate itself runs on the first database access.
        for (MetadataModule module : appContext.metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("Layout", module.Layout);
            values.put("JsonData", module.JsonData);
            db.insert("Module", null, values);
        }
        for (MetadataModuleFeed feed : appContext.metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", feed.Id);
            values.put("ModuleId", feed.ModuleId);
            values.put("Guid", feed.Guid);
            values.put("Title", feed.Title);
            values.put("Link", feed.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        return modules(null, null);
    }

    public Module getModule(long moduleId) {
        // A missing module gives null.
        List<Module> modules = modules("ModuleId = ?", new String[] {String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    private List<Module> modules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Module", new String[] {"ModuleId", "Guid", "Name", "Type", "Layout", "JsonData"},
                where, args, null, null, "ModuleId")) {
            while (c.moveToNext()) {
                modules.add(new Module(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
            }
        }
        return modules;
    }

    public void updateModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[] {String.valueOf(moduleId)});
    }

    /** How many of the module's items are unread. */
    public int getUnreadCount(Long moduleId) {
        // Counts the unread, undeleted items of the feeds whose rows name this module.
        return (int) android.database.DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 "
                + "AND IsDeleted = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[] {String.valueOf(moduleId)});
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Feed", new String[] {"FeedId", "ModuleId", "Guid", "Title", "Link", "ImageLink", "ETag"},
                null, null, null, null, "FeedId")) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(0));
                feed.setModuleId(c.getLong(1));
                feed.setGuid(c.getString(2));
                feed.setTitle(c.getString(3));
                feed.setLink(c.getString(4));
                feed.setImageLink(c.getString(5));
                feed.setETag(c.getString(6));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** Stores what a fetch learnt of the feed: its title, image and entity tag. */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        values.put("ImageLink", feed.getImageLink());
        values.put("ETag", feed.getETag());
        // ModuleId, Guid and Link keep their stored values.
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[] {String.valueOf(feed.getFeedId())});
    }

    /** Stores the items its feed doesn't hold yet (by guid); returns how many were new. */
    public int addFeedItems(List<FeedItem> items) {
        int added = 0;
        for (FeedItem item : items) {
            ContentValues values = new ContentValues();
            values.put("FeedId", item.getFeed().getFeedId());
            values.put("Guid", item.getGuid());
            values.put("Title", item.getTitle());
            values.put("Link", item.getLink());
            values.put("Description", item.getDescription());
            // PubDate is stored as milliseconds since the epoch, or NULL, and select turns it back
            // into a Date.
            values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
            values.put("ImageLink", item.getImageLink());
            values.put("EnclosureLink", item.getEnclosureLink());
            values.put("EnclosureType", item.getEnclosureType());
            values.put("EnclosureDuration", item.getEnclosureDuration());
            // insertWithOnConflict returns -1 when the row is ignored, so only new rows count: 10
            // items of which 7 are stored gives 3. SQLite treats NULL guids as distinct, so an
            // item without a guid is always inserted.
            if (getWritableDatabase().insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                added++;
            }
        }
        return added;
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // list always appends " AND " and the condition, so a condition that is always true stands
        // for no condition.
        return list("1 = 1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        return list("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId), limit, offset);
    }

    /** Items whose title or description holds the term. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        return list("(Title LIKE ? OR Description LIKE ?)", args("%" + term + "%", "%" + term + "%"), limit, offset);
    }

    public List<FeedItem> getFeedGroupFeedItems(FeedGroup feedGroup, long limit, long offset) {
        // One placeholder per feed id, each id bound as its string form.
        return list("FeedId IN (" + placeholders(feedGroup.feedIds.size()) + ")", args(feedGroup.feedIds.toArray()), limit, offset);
    }

    /** Items that the SQL condition selects, of the given ids when there are any. */
    public List<FeedItem> getFeedItemsWhere(String sql, List<Long> ids, long limit, long offset) {
        if (ids == null) {
            // With no ids the condition alone selects. With three ids it becomes (sql) AND
            // FeedItemId IN (?, ?, ?).
            return list("(" + sql + ")", new ArrayList<>(), limit, offset);
        }
        return list("(" + sql + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", args(ids.toArray()), limit, offset);
    }

    /** The given items as stored now, deleted ones too; placeholders are passed over. */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Null entries and items never stored have no id and are skipped.
            if (item != null && item.getFeedItemId() != null) ids.add(String.valueOf(item.getFeedItemId()));
        }
        // Goes to select directly, so there is no deleted or read filter, no limit and no ORDER
        // BY, and the order needn't match the input's.
        return select("FeedItemId IN (" + placeholders(ids.size()) + ")", ids, "");
    }

    private List<FeedItem> list(String where, List<String> args, long limit, long offset) {
        // With hide read on and includeRead false, a search gives: IsDeleted = 0 AND IsRead = 0
        // AND (Title LIKE ? OR Description LIKE ?).
        String filter = "IsDeleted = 0" + (appContext.settings.isHideRead() && !includeRead ? " AND IsRead = 0" : "") + " AND " + where;
        // Sort order 1 is oldest first; any other value is newest first.
        String order = appContext.settings.getSortOrder() == 1 ? "ASC" : "DESC";
        // Limit and offset go after the condition's arguments because LIMIT ? OFFSET ? are the
        // last placeholders. This adds to the caller's list.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        // FeedItemId breaks ties between equal or null dates, so paging follows a fixed order.
        // Limit 20 with offset 40 gives the third page of 20.
        return select(filter, args, " ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT ? OFFSET ?");
    }

    private List<FeedItem> select(String where, List<String> args, String suffix) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE " + where + suffix,
                args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                // Each item gets a Feed holding only its id; the other feed fields stay unset.
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(1));
                item.setFeed(feed);
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setDescription(c.getString(5));
                // The isNull checks keep a NULL as null instead of reading it as 0.
                item.setPubDate(c.isNull(6) ? null : new Date(c.getLong(6)));
                item.setImageLink(c.getString(7));
                item.setEnclosureLink(c.getString(8));
                item.setEnclosureType(c.getString(9));
                item.setEnclosureDuration(c.isNull(10) ? null : c.getInt(10));
                item.setEnclosureCurrentPosition(c.isNull(11) ? null : c.getInt(11));
                item.setIsRead(c.getInt(12) != 0);
                item.setIsStar(c.getInt(13) != 0);
                item.setIsDeleted(c.getInt(14) != 0);
                items.add(item);
            }
        }
        return items;
    }

    /** Stores the item's deleted flag: true deletes it, false restores it. */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        // The item object changes too, so callers holding it see the new flag.
        item.setIsDeleted(deleted);
        setItemColumn("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
    }

    /** Stores the items' deleted flag; returns how many changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int changed = 0;
        for (FeedItem item : items) {
            item.setIsDeleted(deleted);
            ContentValues values = new ContentValues();
            values.put("IsDeleted", deleted ? 1 : 0);
            // IsDeleted != the new value counts only rows that change: deleting five items of
            // which two are already deleted returns 3. The item objects' flag is set on all five.
            changed += getWritableDatabase().update("FeedItem", values, "FeedItemId = ? AND IsDeleted != ?",
                    new String[] {String.valueOf(item.getFeedItemId()), deleted ? "1" : "0"});
        }
        return changed;
    }

    public void updateStar(Long feedItemId, boolean star) {
        setItemColumn("IsStar", star ? 1 : 0, feedItemId);
    }

    public void updateRead(FeedItem item, boolean read) {
        // Only the stored flag changes; the item object's read flag stays as it was.
        setItemColumn("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void updateEnclosurePosition(Long feedItemId, Integer position) {
        // A null position stores NULL, which select reads back as null.
        setItemColumn("EnclosureCurrentPosition", position, feedItemId);
    }

    private void setItemColumn(String column, Integer value, Long feedItemId) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Updates one row by id; an unknown id changes nothing.
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[] {String.valueOf(feedItemId)});
    }

    /** Marks read the module's items: a FeedGroup's are those of the feeds its JsonData names. */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        // A FeedGroup module's items come from the feeds listed in its JsonData, not from feed
        // rows that carry its ModuleId.
        if (module.getType().equals("FeedGroup")) {
            List<Long> feedIds = new Gson().fromJson(module.getJsonData(), FeedGroup.class).feedIds;
            // One placeholder per listed feed id, bound through execSQL's arguments.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + placeholders(feedIds.size()) + ")",
                    feedIds.toArray());
            return;
        }
        // Other modules: every item of every feed whose row names the module, deleted items
        // included.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
                new Object[] {moduleId});
    }

    /** Marks read the items whose ids the query (of a FeedQuery module's metadata) selects. */
    public void markReadByQuery(String query) {
        // The query is inserted as given and must select FeedItemId values.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId IN (" + query + ")");
    }

    /** Marks the items read; placeholders are passed over. */
    public void markFeedItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // Null placeholders are skipped, and each item is its own update.
            if (item != null) updateRead(item, true);
        }
    }

    /** Removes the module and its feeds; with broadcast, the lists are told. */
    public void unsubscribeModule(Long moduleId, boolean broadcast) {
        String[] args = {String.valueOf(moduleId)};
        // The items stay stored; cleanUp removes them once their feed is gone.
        getWritableDatabase().delete("Feed", "ModuleId = ?", args);
        getWritableDatabase().delete("Module", "ModuleId = ?", args);
        if (broadcast) {
            // setPackage keeps the broadcast inside this app.
            appContext.sendBroadcast(new Intent(appContext.broadcastAction).setPackage(appContext.getPackageName()));
        }
    }

    /** Drops the feeds of removed modules and the items of removed feeds. */
    public void cleanUp() {
        getWritableDatabase().execSQL("DELETE FROM Feed WHERE ModuleId NOT IN (SELECT ModuleId FROM Module)");
        // Feeds go first, so this second statement also removes the items of feeds just dropped.
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId NOT IN (SELECT FeedId FROM Feed)");
    }

    private static String placeholders(int count) {
        // 3 gives "?, ?, ?" and 0 gives an empty string.
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static List<String> args(Object... values) {
        List<String> args = new ArrayList<>();
        for (Object value : values) {
            // String.valueOf turns a null into the text "null".
            args.add(String.valueOf(value));
        }
        return args;
    }
}
