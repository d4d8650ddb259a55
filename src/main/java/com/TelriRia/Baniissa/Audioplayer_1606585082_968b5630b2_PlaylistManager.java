package com.TelriRia.Baniissa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that performs operations primarily related to playlists,
 * such as loading, expanding and saving. The operations performed by this
 * service vary according to the specific {@link android.content.Intent}
 * passed when starting the service, as specified by the Intent's action.
 */
public class Audioplayer_1606585082_968b5630b2_PlaylistManager extends IntentService {

    /**
     * Constants used when dealing with Intents
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.action.LOAD";
    /**
     * Action strings share the prefix returned by getActionPrefix(), so receivers can match every
     * action and broadcast of this service by prefix.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_TASKS =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_RETURN_ERROR =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without the class segment, so getActionPrefix() does not
     * match them.
     */
    private static final String EXTRA_FILENAME =
            "com.TelriRia.Baniissa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.TelriRia.Baniissa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.TelriRia.Baniissa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TelriRia.Baniissa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.TelriRia.Baniissa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.TelriRia.Baniissa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TelriRia.Baniissa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TelriRia.Baniissa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.TelriRia.Baniissa.PlaylistManager.extra.STATUS";

    /**
     * The status is persisted here so the static readers such as isExpanding() work from any
     * component without a running instance of this service.
     */
    private static final String PREFS_NAME =
            "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager";
    private static final String statusKey = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance for as long as the process lives.
     * Load and expand replace it only on success; expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read on the main thread in
     * onStartCommand() and onDestroy(), hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand() and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1606585082_968b5630b2_PlaylistManager() {
        super("Audioplayer_1606585082_968b5630b2_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     * Receivers should expect one of the following actions:
     *      <ul>
     *          <li>{@link Audioplayer_1606585082_968b5630b2_PlaylistManager#ACTION_PLAYLIST_LOADED}</li>
     *          <li>{@link Audioplayer_1606585082_968b5630b2_PlaylistManager#ACTION_PLAYLIST_NOT_LOADED}</li>
     *      </ul>
     * The listener can expect to get data in the following extras:
     *      <ul>
     *          <li>{@link Audioplayer_1606585082_968b5630b2_PlaylistManager#EXTRA_FILENAME}</li>
     *          <li>{@link Audioplayer_1606585082_968b5630b2_PlaylistManager#EXTRA_PLAYLIST_ID}</li>
     *          <li>{@link Audioplayer_1606585082_968b5630b2_PlaylistManager#EXTRA_STATUS}</li>
     *      </ul>
     * @param cxt The context to pass the intent to.
     * @param filename the name of the internal file containing the playlist
     * @return the intent encapsulating arguments for this operation
     */
    static Intent createLoadIntent(final Context cxt, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, cxt, Audioplayer_1606585082_968b5630b2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Creates an intent to expand the current playlist with the tracks of four string arrays.
     * Receivers should expect {@link #ACTION_PLAYLIST_EXPANDED}, then {@link #ACTION_PLAYLIST_SAVED}
     * when saveAfter is set, or {@link #ACTION_RETURN_ERROR}.
     */
    static Intent createExpandIntent(final Context cxt, final int filesResId, final int titlesResId,
                                     final int descriptionsResId, final int trackTypesResId,
                                     final String filename, final boolean saveAfter) {
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, cxt, Audioplayer_1606585082_968b5630b2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfter);
        return intent;
    }

    /**
     * Creates an intent to save the current playlist to the given internal file.
     */
    static Intent createSaveIntent(final Context cxt, final String filename) {
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, cxt, Audioplayer_1606585082_968b5630b2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Creates an intent that cancels the load or expansion in progress.
     */
    static Intent createCancelIntent(final Context cxt) {
        return new Intent(ACTION_CANCEL_TASKS, null, cxt, Audioplayer_1606585082_968b5630b2_PlaylistManager.class);
    }

    /**
     * Handles loading of a playlist from the given file.
     *
     * @param filename the name of the internal file containing the playlist
     * @param maxAgeInMilliseconds the maximum age to permit when loading this playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand() and onDestroy() can cancel a load in progress.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before load(), so the time spent reading the file does not count toward
                // the age.
                final long timeOfLoading = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or stopped load returns null without setting a status, so the
                // persisted status stays LOADING here.
                if (loader.isCancelled() || loader.isStopped()) {
                    return playlist;
                }
                // Example: maxAge 86,400,000 (one day) and a timestamp 25 hours old give an age of
                // 90,000,000, so the playlist is STALE. A negative age (timestamp in the future)
                // is also STALE, and maxAge <= 0 skips the check.
                final long ageInMilliseconds = timeOfLoading - loader.timestamp;
                if ((maxAgeInMilliseconds > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeInMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @return the status as returned by the previous operation
     */
    static PlaylistStatus readStatus(final ContextWrapper cxtWrapper) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cxtWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(statusKey)) {
                // valueOf() throws IllegalArgumentException if the stored name is not a current
                // enum constant, so renaming a constant breaks statuses already saved.
                st = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return st;
    }

    /**
     * @return current action prefix for PlaylistManager
     */
    public static String getActionPrefix() { return "com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager."; }

    /**
     * Specifies the current playlist.
     */
    static void setCurrentPlaylist(final Playlist pl) { currentPlaylist = pl; }

    /**
     * Saves a playlist to the given file.
     *
     * @param pl a playlist that is already loaded and ready to save
     * @param filename the name of the internal file to store as
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        // Null or empty filename fails with ERROR_SAVING; the error broadcast carries the filename
        // only when it is non-null.
        if ((pl == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While SAVING, onDestroy() leaves the loader running so the write can complete.
        setStatus(PlaylistStatus.SAVING);
        //create a PlaylistStore instance for the given playlist
        this.loader = new Playlist.PlaylistStore(pl);
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Saves the current status returned by the previous operation.
     * @param st the current status
     */
    private void setStatus(final PlaylistStatus st) {
        // Every status change is persisted at once; commit() writes synchronously, which is
        // acceptable because this runs on the worker thread.
        status = st;
        writeStatus(statusKey, status);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app process.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus st) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, st.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS reads the current status, so callers must call setStatus() first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_RETURN_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist held in memory
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These read the persisted status, not the field, so they reflect the last operation of any
     * instance.
     */
    static boolean isExpanding(final ContextWrapper cxtWrapper) {
        return (readStatus(cxtWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cxtWrapper) {
        final PlaylistStatus playlistStatus = readStatus(cxtWrapper);
        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cxtWrapper) {
        final PlaylistStatus playlistStatus = readStatus(cxtWrapper);
        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads are cancelled on destroy but a save is not; the expander is cancelled in any
        // state.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread
     * with a request to process. Only one Intent is
     * processed at a time, but the processing happens
     * on a worker thread that runs independently from
     * other application logic.
     * So, if this code takes a long time, it will hold
     * up other requests to the same IntentService.
     *
     * @param intent describing the work to be done
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before validation, so even a rejected request overwrites the previous
                // status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                // Any cancellation seen in this instance reports CANCELLED_LOADING, even when a
                // playlist was loaded.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    final Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current only here, before the broadcast is
                    // sent.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                } else {
                    //cannot return a null playlist, so broadcast failure to load
                    final Intent r = new Intent();
                    r.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    r.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                    // loader stopped early.
                    r.putExtra(EXTRA_STATUS, status.name());
                    r.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(r);
                }
                return;
            }

            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding requires a current playlist from an earlier load or
                // setCurrentPlaylist().
                final Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String pid = pl.id;
                // All four resource ids are required: getStringArray() with id 0 throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename passes this check and
                // savePlaylist() then reports ERROR_SAVING.
                final boolean saveOnExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // Kept in the field so onStartCommand() and onDestroy() can cancel it.
                        this.expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = this.expander;
                            // carry the playlist's properties over to the expanded playlist
                            builder.description = pl.description;
                            builder.category = pl.category;
                            builder.author = pl.author;
                            builder.artwork = pl.artwork;
                            result = builder.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after build() and takes precedence over a built result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    final Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before saving, so later SAVE intents write the expanded
                    // playlist.
                    currentPlaylist = result;
                    i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(i);
                    // Saving follows the EXPANDED broadcast and moves the status on to SAVED or
                    // ERROR_SAVING.
                    if (saveOnExpansion) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
                return;
            }

            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
                return;
            }

            if (ACTION_CANCEL_TASKS.equals(action)) {
                // not used here, cancellation happens in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand() runs on the main thread before the intent is queued, so cancelling
        // reaches tasks the busy worker is running. The cancel intent is still queued and ignored
        // in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL_TASKS.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even with intents queued;
            // IntentService's onDestroy() quits its worker looper, dropping them.
            stopSelf();
        }

        // The super call is what queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
