/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to in-process listeners through local broadcasts. A load reads a stored
 * file through PlaylistStore, can reject it by age, and publishes it as the shared current
 * playlist. An expand rebuilds that current playlist with tracks taken from resource string arrays
 * through PlaylistBuilder, and can then save it; a save writes the current playlist to a file.
 * Every status change is also written to a private SharedPreferences entry, so static helpers can
 * check progress from other components. A cancel request skips the queue in onStartCommand and
 * flags the store or builder that is in use.
 */
package com.TelriRia.Baniissa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.TelriRia.Baniissa.Playlist.PlaylistBuilder;
import com.TelriRia.Baniissa.Playlist.PlaylistStore;
import com.TelriRia.Baniissa.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent calls run one after another on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_NOT_LOADED = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_LOADED = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.TelriRia.Baniissa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.TelriRia.Baniissa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.TelriRia.Baniissa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TelriRia.Baniissa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TelriRia.Baniissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TelriRia.Baniissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE = "com.TelriRia.Baniissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER = "com.TelriRia.Baniissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.TelriRia.Baniissa.PlaylistManager.extra.STATUS";

    /**
     * Names the SharedPreferences file that holds the persisted status; getActionPrefix returns it
     * with a trailing dot.
     */
    private static final String PREFIX = "com.TelriRia.Baniissa.Audioplayer_1606583905_7363ec12a1.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistStore fileHandler;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance. A successful load or expand sets it,
     * setCurrentPlaylist can also set it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("Audioplayer_1606583905_7363ec12a1_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, which applies only when maxAge > 0.
     * Without this extra, onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null if the store reports cancelled or stopped, if the file is stale or missing, or
     * if an IOException occurs. Each case except cancel or stop sets its own status; that case
     * leaves LOADING in place for the caller. A fresh store is assigned first so that
     * onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.fileHandler = new PlaylistStore();
        Playlist playlist = null;
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward its age. Example: maxAge 86400000 and a timestamp 90000000 ms before now
            // gives an age above maxAge, so the result is STALE.
            long now = System.currentTimeMillis();
            this.fileHandler.load(this, filename);
            if (this.fileHandler.isCancelled() || this.fileHandler.isStopped()) {
                return null;
            }
            // A positive maxAge rejects files older than it (or dated in the future)
            long age = now - this.fileHandler.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.fileHandler.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before the caller sends BROADCAST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so this works from any component even when the service is not
     * running, and returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without touching storage. While the status is SAVING, onDestroy leaves the new store alone
     * so the write can finish.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.fileHandler = new PlaylistStore(playlist);
        try {
            this.fileHandler.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. sendError and the NOT_LOADED
     * broadcast read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes with every error, so receivers can tell which stage failed and
     * how. A null filename or id is left out rather than sent as an empty extra.
     */
    private void sendError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare the last persisted status, not the in-memory field, so they can be
     * called without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, which is created before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left to finish. Otherwise a pending or running store is marked
        // CANCELLED, and a pending or running builder is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileHandler != null && (this.fileHandler.isPending() || this.fileHandler.isRunning())) {
                this.fileHandler.state = StoreState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without a status change or broadcast.
        if (intent == null) {
            return;
        }
        String filename;
        Playlist playlist = null;
        Intent newintent;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day (86400000 ms) when the intent carries no max age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Runs after the load, so a cancel that arrives while loading wins over a playlist
            // that was read. Any of three signals counts: the service flag, a cancelled store, or
            // a cancelled builder.
            if (this.cancelled || !((this.fileHandler == null || !this.fileHandler.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            } else if (playlist != null) {
                newintent = new Intent();
                newintent.setAction(BROADCAST_LOADED);
                newintent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting, so receivers that call getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                newintent.putExtra(EXTRA_FILENAME, filename);
                newintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(newintent);
                return;
            } else {
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                // the store stopped without being cancelled.
                newintent = new Intent();
                newintent.setAction(BROADCAST_NOT_LOADED);
                newintent.addCategory(Intent.CATEGORY_DEFAULT);
                newintent.putExtra(EXTRA_STATUS, this.status.name());
                newintent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(newintent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so the source cannot change partway through if currentPlaylist is
            // replaced.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            // The source id is kept for the error broadcasts sent after the expander has replaced
            // the working playlist.
            String oldpid = sourcePlaylist.id;
            // Missing resource ids default to 0.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A save after expanding needs both the flag set and a filename that is not empty.
            boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
            Playlist resultPlaylist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, sourcePlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder starts from the source id and name, copies the source metadata,
                    // then takes four parallel track arrays from resources.
                    this.expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] types = resources.getStringArray(typesId);
                        PlaylistBuilder builder = this.expander;
                        builder.description = sourcePlaylist.description;
                        builder.author = sourcePlaylist.author;
                        builder.artwork = sourcePlaylist.artwork;
                        builder.category = sourcePlaylist.category;
                        resultPlaylist = builder.setTracks(files, titles, descriptions, types).build();
                    }
                }
            }
            // A cancelled builder reports CANCELLED_EXPANDING even if a result was built.
            if (this.expander == null || !this.expander.isCancelled()) {
                if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    newintent = new Intent();
                    newintent.setAction(BROADCAST_EXPANDED);
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the save below, so savePlaylist writes the expanded
                    // playlist.
                    currentPlaylist = resultPlaylist;
                    newintent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                    this.broadcastManager.sendBroadcast(newintent);
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(resultPlaylist, saveFilename);
                        return;
                    }
                    return;
                }
                // Reached when no result was built, for example when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, oldpid);
                return;
            }
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, oldpid);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are invalid.
            setStatus(PlaylistStatus.SAVING);
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, saveFilename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before queuing, so a cancel takes effect at once instead of
        // waiting behind the request in progress.
        if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        // The flag stays set for this service instance, so a queued load that finishes afterward
        // reports CANCELLED_LOADING and a queued expand reports CANCELLED_EXPANDING.
        this.cancelled = true;
        if (this.fileHandler != null) {
            // Setting the state directly marks the store cancelled, which loadPlaylist checks
            // through isCancelled.
            this.fileHandler.state = StoreState.CANCELLED;
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        // stopSelf leads to onDestroy and its own cancel checks. The cancel intent is still passed
        // to super, and onHandleIntent takes no action for it.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

}
