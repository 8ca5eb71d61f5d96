/*
 * Creates the app's shared services once at process start, in an order that follows their needs.
 * The configuration asset comes first, since searchConfig and the database's first fill read it.
 * Next come the image pipeline and the settings, then the services built on them. Screens reach
 * all of this by casting getApplicationContext. It also holds state that screens share, such as
 * the forum session and the playing item.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.core.model.forum.ForumSession;
import app.core.service.ForumService;

import com.appyet.data.Database;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.MediaController;
import com.appyet.manager.SettingsManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataSetting;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

import stub.analytics.Analytics;

/** The app: reads its configuration and creates the services the screens use. */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public SettingsManager settings;
    public ThemeManager themeManager;
    public ForumService forumService;
    public ForumSession forumSession = new ForumSession();
    public Database database;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaController mediaController;
    /** The broadcast that a sync sends when it is done; the lists reload on it. */
    public String broadcastAction;
    public MetadataSetting searchConfig;
    public Analytics analytics = new Analytics();
    /**
     * The same object as analytics, not a second tracker.
     */
    public Analytics screenTracker = analytics;
    public ToolbarListener toolbarListener;
    /** False: the lists keep placeholder rows where ads would go. */
    public boolean adFree;
    /**
     * One shared pool, so recycler lists that use it can share row views.
     */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** The item the player plays, and its play state; nothing plays without a player. */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // try-with-resources closes the reader. A failure stops start-up with an
        // IllegalStateException, because the later steps read metadata.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("assets/metadata.json can't be read", ex);
        }
        searchConfig = metadata.MetadataSetting;
        // Images in Java memory: Fresco's default native memory needs a library this host lacks.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        settings = new SettingsManager(this);
        // Takes the settings, so it must be created after them.
        themeManager = new ThemeManager(settings);
        forumService = new ForumService(this);
        database = new Database(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaController = new MediaController();
        // Built from the package name, so it is this app's own. Database.unsubscribeModule sends
        // it limited to this package.
        broadcastAction = getPackageName() + ".FEEDS_SYNCED";
        new ExoDownLoadManger(this);
    }

    /** Frees memory: the image caches. */
    public void clearCache() {
        // Clears only the memory caches; Fresco's disk cache is kept.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public int getSyncState() {
        return syncManager.getSyncState();
    }

    /** The screens start activities from here, outside an activity: they open in a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is
        // not an activity.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
