/*
 * Runs an Android service that keeps a map from audio URIs to cached files, starts downloads, has
 * helper services load and save that map, and reports results as local broadcasts. Public calls
 * such as download, cancelDownload and deleteCache act on the current map. The four inner
 * receivers take the replies that FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater send back, then update the map, the pending set and the foreground count. Maps
 * pass between services by name through a static registry. The times of the last change and the
 * last finished save decide whether a save is needed. A foreground notification is held while
 * downloadCount is above zero and dropped, after a save, when it returns to zero.
 */
package com.TelriRia.Baniissa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry of maps keyed by cache file name, created lazily by registerCache. It is a
     * ConcurrentHashMap, which rejects null keys and values, so registerCache and
     * getRegisteredCache filter those out before touching it.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Set in onCreate. Every result this service reports and every receiver it registers goes
     * through this local broadcast manager, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcaster;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Turns a map's delete results into broadcasts. Success becomes DELETED with the URI and path,
     * and failure becomes an ERROR carrying a localized message that names the path. It is
     * attached to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String uri, String filePath, boolean success) {

            if (success) {

                AudioCacheService.this.broadcastDeleted(uri, filePath);

            } else {

                AudioCacheService.this.broadcastErrorMessage(uri,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));

            }

        }

    };

    /**
     * The current map. It starts as a fresh, unnamed map and is replaced by switchCurrentCache or
     * by a merge-and-delete load. The public item methods read and write whichever map is here and
     * do nothing useful when it is null after onDestroy.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);

    /**
     * Capacity passed to every map this service creates; how the number is used is up to
     * AudioCacheMap.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Time of the last finished save. The saver receiver copies it from saveStartTime when SAVED
     * arrives, and hasUnsavedChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;

    /**
     * Time of the last status change or merged load into the current map; any value newer than
     * lastSaveTime means the map needs saving.
     */
    private long lastChangeTime;

    /**
     * Wall-clock time at which the running save was requested.
     */
    private long saveStartTime;

    /**
     * Name of the file the current map belongs to. It stays empty until a switch names it, and
     * download sends it with each request so replies can be matched against it.
     */
    private String currentFileName = "";

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the file being saved, or empty. A second save of the same name is refused while this
     * holds it, and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the file being loaded by startLoader, or empty. It stops the same load from being
     * started twice and filters plain loader replies.
     */
    private String loadingFileName;

    /**
     * Name of a load deferred until the running save ends. The saver receiver starts it after
     * SAVED, CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadFileName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Foreground reference count. Each download handed to FileDownloader adds one. Each
     * finished, cancelled or failed pending or foreground download takes one away. At zero the
     * cache is saved and the foreground notification removed. It is clamped at zero so extra
     * completions cannot push it negative.
     */
    private int downloadCount;

    private NotificationManager notificationManager;

    /**
     * Built once and reused, so progress updates only change its text and bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose downloads this service is waiting on. The set is kept null when empty, so every
     * reader goes through isPending or checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Each call adds one to downloadCount and posts under the same notification id, so repeated
     * calls replace the notification instead of stacking. The matching decrement happens in the
     * receivers when a result for the download comes back.
     */
    private void startForegroundNotification(Notification notification) {

        downloadCount++;

        startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * Optional extra listener; when it is set, status changes are forwarded to it after the
     * broadcast.
     */
    private AudioCacheStatusListener listener;

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, so hasUnsavedChanges
     * reports true until a save requested after the change finishes. It then sends STATUS_CHANGE
     * with the state name and the URI.
     */
    private AudioCacheStatusListener cacheStatusListener =
            new AudioCacheStatusListener() {

                @Override
                public final void onStatusChanged(String uri, CacheItem.CacheState state) {

                    lastChangeTime = System.currentTimeMillis();

                    Intent actionIntent = new Intent();

                    actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.STATUS_CHANGE");

                    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    actionIntent.putExtra("com.TelriRia.Baniissa.extra.STATUS", state.name());

                    actionIntent.putExtra("com.TelriRia.Baniissa.extra.FILE", uri);

                    broadcaster.sendBroadcast(actionIntent);

                    if (listener != null) {

                        listener.onStatusChanged(uri, state);

                    }
                }

            };


    /**
     * Stores a map under a name, or removes the name when the map is null; a null or empty name
     * does nothing. The registry is created on first use, and registering again under the same
     * name replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {

            if (audioCaches == null) {

                audioCaches = new ConcurrentHashMap<>();

            }

            if (audioCaches != null) {

                if (cache != null) {

                    audioCaches.put(fileName, cache);

                } else {

                    audioCaches.remove(fileName);

                }

            }

        }

    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {

        AudioCacheMap cache = null;

        if (fileName != null && fileName.length() > 0 && audioCaches != null) {

            cache = audioCaches.get(fileName);

        }

        return cache;

    }

    // Flags a cache file as missing so it is not loaded for merging again.
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {

            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    // Uses the same preferences file and key prefix that loadCacheFile reads, so a
                    // name flagged here is skipped there.
                    editor.putBoolean("notfound_" + fileName, true);

                    editor.apply();

                }

            }

        }

    }

    /**
     * Starts AudioCacheSaver for a named map. Nothing happens for a null or empty name, a null
     * map, or a name already being saved. The intent carries only the name, and the map is
     * registered under that name just before, so it can be found through getRegisteredCache.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFileName)) {

            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, cache);

            serviceIntent.putExtra("com.TelriRia.Baniissa.extra.FILENAME", fileName);

            savingFileName = fileName;

            // Taken before the save runs. Example: a save requested at 1000 and a change at 1500
            // while it runs leave lastChangeTime at 1500, above the 1000 that SAVED writes to
            // lastSaveTime, so the map still counts as unsaved.
            saveStartTime = System.currentTimeMillis();

            // ContextCompat calls startForegroundService on Android O and later and plain
            // startService on older versions.
            ContextCompat.startForegroundService(this, serviceIntent);

        }

    }

    /**
     * With no map registered for the name, a fresh map becomes current and a load is started. The
     * loaded data is picked up when LOADED arrives for this name. With a registered map, that map
     * becomes current. When merge is true, the entries of the previous current map are merged into
     * the new current map first.
     */
    private void switchCurrentCache(String fileName, boolean merge) {

        AudioCacheMap cache = getRegisteredCache(fileName);

        if (cache == null) {

            // The outgoing map is captured before the field is overwritten. Without merge it is
            // simply dropped from this field.
            AudioCacheMap previous = merge ? this.cache : null;

            // The new map gets the delete listener and the status listener, so its changes are
            // broadcast and counted as unsaved.
            this.cache = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);

            this.cache.statusListener = cacheStatusListener;

            if (previous != null) {

                this.cache.mergeFrom(previous);

            }

            // Registered under the new name before the load starts. When LOADED later arrives for
            // this name, switchCurrentCache runs again with merge true and adopts whatever map is
            // then registered under the name, merging this one's entries into it if they differ.
            registerCache(fileName, this.cache);

            startLoader(fileName);

        } else {

            // An adopted map may have been built elsewhere, so both listeners are reattached
            // before it becomes current.
            cache.deleteListener = mapDeleteListener;

            cache.statusListener = cacheStatusListener;

            if (merge) {

                // Skipped when the registered map already is the current one, because merging a
                // map into itself would be pointless.
                if ((this.cache != null) && (cache != this.cache)) {

                    cache.mergeFrom(this.cache);

                }

            }

            this.cache = cache;

        }

        currentFileName = fileName;

    }

    /**
     * Saves the current map under currentFileName only when something changed since the last
     * finished save. startSaver also does nothing while currentFileName is empty.
     */
    private void saveCurrentCache() {

        if (hasUnsavedChanges()) {

            startSaver(currentFileName, cache);

        }

    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent actionIntent = new Intent();

        actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.ALREADY_IN_CACHE");

        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.FROM_URI", fromUri);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(actionIntent);

    }

    /**
     * True when the last change is newer than the last finished save. Example: a change at 2000
     * and a last save stamped 1500 give true. Once a save requested at 2100 completes,
     * lastSaveTime is 2100 and the result turns false.
     */
    private boolean hasUnsavedChanges() {

        return (lastChangeTime > lastSaveTime);

    }

    /**
     * The channel id matches the channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so the many progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }

        return notificationBuilder;

    }

    /**
     * Creates the set on demand. Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String uri) {

        if (pendingDownloads == null) {

            pendingDownloads = new ArraySet<>();

        }

        pendingDownloads.add(uri);

    }

    /**
     * Saves the current map under the given name, whatever name it is currently registered as.
     */
    private void saveCacheFor(String fileName) {

        startSaver(fileName, cache);

    }

    /**
     * Starts AudioCacheLoader for a name unless that name is null, empty or already being loaded.
     * loadingFileName stays set until a matching loader reply or onDestroy clears it.
     */
    final void startLoader(String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

            Intent loaderServiceIntent = new Intent(this, AudioCacheLoader.class);

            loaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.FILENAME", fileName);

            loadingFileName = fileName;

            startService(loaderServiceIntent);

            // A deferred load for the same name is now running, so the deferral is dropped.
            if (fileName.equals(pendingLoadFileName)) {

                pendingLoadFileName = "";

            }

        }

    }

    /**
     * Like the other item setters, it delegates to the current map and does nothing when there is
     * no map.
     */
    public final void setItemProgress(String uri, int progress) {

        if (cache != null) {

            cache.setProgress(uri, progress);

        }

    }

    public final void setItemStateWithProgress(String uri, int progress,
                                               CacheItem.CacheState state) {

        if (cache != null) {

            cache.setProgressAndState(uri, progress, state);

        }

    }

    public final void setItemState(String uri, CacheItem.CacheState state) {

        if (cache != null) {

            cache.setState(uri, state);

        }

    }

    /**
     * Sends DOWNLOADED with the source URI and the local path. It is used both for downloads
     * finished for the current map and for those recorded by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent actionIntent = new Intent();

        actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.DOWNLOADED");

        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.FROM_URI", fromUri);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(actionIntent);

    }

    /**
     * Sets the map's downloaded flag for the URI. isCached and the reuse check in download read
     * the same flag.
     */
    public final void setItemFlag(String uri, boolean flag) {

        if (cache != null) {

            cache.setDownloaded(uri, flag);

        }

    }

    /**
     * Returns true without any other work when the URI is already pending. It returns true when an
     * existing downloaded file is reused, or when a download was handed to FileDownloader; only the
     * latter starts the foreground notification. It returns false for an empty URI, a null cache
     * or no network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent
            autoplayIntent) {

        // Checked before anything else, so a second request for a URI already in flight neither
        // changes its state nor adds to downloadCount.
        if (isPending(uri)) {
            return true;
        }

        boolean success = false;

        if (cache != null && uri != null && uri.length() > 0) {

            // Reuse needs both the downloaded flag and the file on disk. A flagged entry whose
            // file is gone falls through and is downloaded again.
            if (!overwrite && cache.isDownloaded(uri)) {

                String filePath = cache.getPath(uri);

                File audioFile = new File(filePath);

                if (audioFile.exists()) {

                    // READY marks a file that is already present, and the broadcast tells
                    // listeners where it is.
                    cache.setState(uri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(uri, filePath);

                    return true;

                }

            }

            // With no connection nothing is queued and the method returns false, leaving the
            // item's state unchanged.
            if (NetworkUtils.isConnected()) {

                cache.setState(uri, CacheItem.CacheState.QUEUED);

                File cacheDir = new File(cache.getDirectory());

                // Creates the cache directory and any missing parents before a path inside it is
                // made.
                cacheDir.mkdirs();

                // The new path is stored in the map and then read back for the intent, so the
                // downloader writes exactly where the map expects the file.
                String filePath = cache.createPath(uri);

                cache.setPath(uri, filePath);

                Intent downloaderServiceIntent = new Intent(this, FileDownloader.class);

                downloaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.FROM_URI", uri);

                downloaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.TO_PATH", cache.getPath(uri));

                downloaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.ACCEPT_HEADER", "audio/*");

                downloaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.AUTOPLAY", autoplay);

                // Tags the download with the current map's name. FileDownloaderReceiver compares
                // it with currentFileName to decide whether a reply belongs to the current map.
                downloaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.AUDIO_CACHE_FILENAME", currentFileName);

                downloaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.OVERWRITE", false);

                // MIME types the downloader is told to refuse. HTML is the only entry, while the
                // accept header above asks for audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");

                downloaderServiceIntent.putStringArrayListExtra
                        ("com.TelriRia.Baniissa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The content text is reset so a file name left over from an earlier download's
                // progress is not shown.
                Notification notification = getNotificationBuilder().setContentText("").build();

                // The count rises and the service enters the foreground before the download
                // service is started.
                startForegroundNotification(notification);

                startService(downloaderServiceIntent);

                // Added last. From here on isPending reports true and repeat requests return
                // early.
                addPendingDownload(uri);

                success = true;

            }

        }

        return success;

    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {

        String path = "";

        if (cache != null) {

            path = cache.getDirectory();

        }

        return path;

    }

    /**
     * Called from deleteCache's callback and from the map delete listener; both report the URI and
     * the path that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {

        Intent actionIntent = new Intent();

        actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.DELETED");

        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.FROM_URI", fromUri);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(actionIntent);

    }

    /**
     * Error broadcast with an empty FILE extra and no message, used when no detail is known.
     */
    final void broadcastError() {

        Intent actionIntent = new Intent();

        actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.ERROR");

        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.FILE", "");

        broadcaster.sendBroadcast(actionIntent);

    }

    /**
     * Asks AudioCacheLoader to load another cache file so its entries can be merged into the
     * current map and the file deleted afterwards. Names flagged by markNotFound, and the current
     * name, are skipped. loadingFileName is left untouched, so this can run next to a load from
     * startLoader. The loader receiver tells the two apart by the MERGE_AND_DELETE extra.
     */
    public final void loadCacheFile(String fileName) {

        if (fileName.length() > 0) {

            boolean notFound = false;

            SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                notFound = prefs.getBoolean("notfound_" + fileName, false);

            }

            if (!notFound) {

                if (!fileName.equals(currentFileName)) {

                    Intent loaderServiceIntent = new Intent(this, AudioCacheLoader.class);

                    loaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.FILENAME", fileName);

                    loaderServiceIntent.putExtra("com.TelriRia.Baniissa.extra.MERGE_AND_DELETE", true);

                    startService(loaderServiceIntent);

                }

            }

        }

    }

    /**
     * ERROR with a message and the name it concerns. When called from the delete paths, that name
     * is a URI.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {

        Intent actionIntent = new Intent();

        actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.ERROR");

        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.ERROR_MESSAGE", errorMessage);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.FILE", fileName);

        broadcaster.sendBroadcast(actionIntent);

    }

    /**
     * Changes which named file the current map belongs to. If the current map has no name yet, its
     * entries are carried over by merge. If it has a different name, it is registered and saved
     * under that old name and then left behind, so its entries do not move. The same name does
     * nothing. Example: with no name, switchCache("a") merges into a's map; a later
     * switchCache("b") saves a and continues with b's registered map or a fresh one.
     */
    public final void switchCache(String fileName) {

        if (fileName.length() > 0) {

            if (cache != null) {

                if (fileName.equals(currentFileName)) {

                    return;

                } else {

                    if (currentFileName == null || currentFileName.length() <= 0) {

                        switchCurrentCache(fileName, true);

                        return;

                    }

                    registerCache(currentFileName, cache);

                    saveCacheFor(currentFileName);

                }

            }

            // Reached when there was no map or after the old map was saved. There is no merge, so
            // the old entries stay with their own file.
            switchCurrentCache(fileName, false);

        }

    }

    /**
     * Handles FileDownloader replies. A reply is foreground when its cache name equals
     * currentFileName; replies for other names are still applied when the current map holds the
     * URI. Each branch that ends a counted download drops the URI from the pending set and lowers
     * downloadCount. When the count reaches zero, that branch saves the map and leaves the
     * foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean foreground = false;

            String audioCacheFileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.AUDIO_CACHE_FILENAME");

            if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) {

                foreground = true;

            }

            if ("com.TelriRia.Baniissa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.TelriRia.Baniissa.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    // A reply for another cache file is applied here only if the current map
                    // already holds the URI.
                    if (foreground || cache.contains(uri)) {

                        String filePath = intent.getStringExtra("com.TelriRia.Baniissa.extra.TO_PATH");

                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);

                        // Marking the URI pending means the completion branches will treat it as
                        // counted, even when it was started under another cache name.
                        addPendingDownload(uri);

                        Intent actionIntent = new Intent();

                        actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.DOWNLOADING");

                        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        actionIntent.putExtra("com.TelriRia.Baniissa.extra.FROM_URI", uri);

                        actionIntent.putExtra("com.TelriRia.Baniissa.extra.TO_PATH", filePath);

                        broadcaster.sendBroadcast(actionIntent);

                    }

                }

            }

            if ("com.TelriRia.Baniissa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.TelriRia.Baniissa.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (foreground || cache.contains(uri)) {

                        String filePath = intent.getStringExtra("com.TelriRia.Baniissa.extra.TO_PATH");

                        cache.setDownloaded(uri, true);

                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires only when the reply carries the flag and a PendingIntent.
                        // A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.TelriRia.Baniissa.extra.AUTOPLAY", false)) {

                            PendingIntent pendingIntent = intent.getParcelableExtra("com.TelriRia.Baniissa.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {

                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cancelEx) { /* do nothing */ }

                            }

                        }

                        // Computed before the URI is removed from pending below. After the removal
                        // isPending would be false, and a non-foreground download would never
                        // lower the count.
                        boolean count = (foreground || isPending(uri));

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;

                            }

                        }

                        broadcastDownloaded(uri, filePath);

                        // At zero the count is clamped, the map is saved if it changed, and the
                        // notification is removed along with the foreground state. Example: two
                        // downloads give a count of 2. The first DOWNLOADED leaves 1 and the
                        // service stays in the foreground; the second reaches 0 and triggers the
                        // save.
                        if (count) {

                            downloadCount--;

                            if (downloadCount <= 0) {

                                downloadCount = 0;

                                saveCurrentCache();

                                stopForeground(true);

                            }

                        }

                    }

                    // This hand-off happens whether or not the current map also held the URI.
                    if (!foreground) {

                        String filePath = intent.getStringExtra("com.TelriRia.Baniissa.extra.TO_PATH");

                        // Another cache file owns this download; let the updater record it there.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {

                            Intent serviceIntent =
                                    new Intent("com.TelriRia.Baniissa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);

                            // All downloader extras are copied, so values such as AUTOPLAY travel
                            // on with the request next to the explicit name, key and path.
                            serviceIntent.putExtras(intent.getExtras());

                            serviceIntent.putExtra("com.TelriRia.Baniissa.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);

                            serviceIntent.putExtra("com.TelriRia.Baniissa.extra.KEY", uri);

                            serviceIntent.putExtra("com.TelriRia.Baniissa.extra.PATH", filePath);

                            ContextCompat.startForegroundService
                                    (AudioCacheService.this, serviceIntent);

                        }

                    }

                }

            }

            if ("com.TelriRia.Baniissa.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String uri = intent.getStringExtra("com.TelriRia.Baniissa.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (foreground || cache.contains(uri)) {

                        long size = intent.getLongExtra("com.TelriRia.Baniissa.extra.PROGRESS_BYTES", 0);

                        long totalSize = intent.getLongExtra("com.TelriRia.Baniissa.extra.TOTAL_BYTES", 0);

                        String fileName;

                        String filePath = intent.getStringExtra("com.TelriRia.Baniissa.extra.TO_PATH");

                        fileName = "";

                        // Only the last path segment is shown: "/x/y/track.mp3" gives "track.mp3".
                        // A path with only backslashes is split at the last one, and a path with
                        // neither separator is shown whole.
                        if (filePath != null) {

                            fileName = filePath;

                            int pos = filePath.lastIndexOf('/');

                            if (pos < 0) {

                                pos = filePath.lastIndexOf('\\');

                            }

                            if (pos >= 0) {

                                fileName = filePath.substring(pos + 1);

                            }

                        }

                        // Posted under the same id as the foreground notification, so it replaces
                        // that notification's content with the file name and the byte progress.
                        Notification notification =
                                getNotificationBuilder().setContentText(fileName)
                                        .setProgress((int) totalSize, (int)
                                                size, false).build();

                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }

                }

            }

            if ("com.TelriRia.Baniissa.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.TelriRia.Baniissa.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (foreground || cache.contains(uri)) {

                        // CANCELLED is set even when the count is left alone, for a URI that was
                        // neither foreground nor pending.
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);

                        // Same bookkeeping as for DOWNLOADED: the pending entry is dropped and the
                        // count lowered and clamped at zero. At zero the map is saved and the
                        // foreground stopped.
                        if (foreground || isPending(uri)) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(uri);

                                if (pendingDownloads.isEmpty()) {

                                    pendingDownloads = null;

                                }

                            }

                            downloadCount--;

                            if (downloadCount <= 0) {

                                downloadCount = 0;

                                saveCurrentCache();

                                stopForeground(true);

                            }

                        }

                    }

                }

            }

            if ("com.TelriRia.Baniissa.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.TelriRia.Baniissa.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {

                    if (foreground || cache.contains(uri)) {

                        cache.setState(uri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.TelriRia.Baniissa.extra.ERROR_MESSAGE");

                        // A non-empty message is sent as is, without a FILE extra. Otherwise the
                        // generic error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent actionIntent = new Intent();

                            actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.ERROR");

                            actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            actionIntent.putExtra("com.TelriRia.Baniissa.extra.ERROR_MESSAGE", errorMessage);

                            broadcaster.sendBroadcast(actionIntent);

                        } else {
                            broadcastError();
                        }

                        if (foreground || isPending(uri)) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(uri);

                                if (pendingDownloads.isEmpty()) {

                                    pendingDownloads = null;

                                }

                            }

                            downloadCount--;

                            if (downloadCount <= 0) {

                                downloadCount = 0;

                                saveCurrentCache();

                                stopForeground(true);

                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Returns false for a null URI and whenever the pending set is null, which is the case
     * whenever nothing is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String uri) {

        return download(uri, false, false, null);

    }

    /**
     * Only a queued or downloading item is cancelled. Its state changes later, when FileDownloader
     * replies with CANCELLED. The current file name is attached as in download.
     */
    public final void cancelDownload(String uri) {

        if (cache != null && uri != null && uri.length() > 0) {

            CacheItem.CacheState cacheState = cache.getState(uri);

            if (cacheState == CacheItem.CacheState.QUEUED ||
                    cacheState == CacheItem.CacheState.DOWNLOADING) {

                Intent cancelIntent = new Intent("com.TelriRia.Baniissa.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);

                cancelIntent.putExtra("com.TelriRia.Baniissa.extra.FROM_URI", uri);

                cancelIntent.putExtra("com.TelriRia.Baniissa.extra.TIMESTAMP", System.currentTimeMillis());

                cancelIntent.putExtra("com.TelriRia.Baniissa.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(cancelIntent);

            }

        }

    }

    /**
     * Deletes an item's downloaded file. It needs a map, a non-empty URI, a connection and the
     * downloaded flag, and then returns true even if the stored path is empty and nothing is
     * deleted. An existing file is handed to FileDeleter, whose callback either clears the flag,
     * sets READY and broadcasts DELETED, or broadcasts an error. A missing file only has its flag
     * cleared and its state set to READY, with no broadcast.
     */
    public final boolean deleteCache(final String uri) {

        boolean success = false;

        if (cache != null && uri != null && uri.length() > 0) {

            if (NetworkUtils.isConnected()) {

                if (cache.isDownloaded(uri)) {

                    final String filePath = cache.getPath(uri);

                    if (filePath != null && filePath.length() > 0) {

                        File audioFile = new File(filePath);

                        if (audioFile.exists()) {

                            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback
                                    () {

                                @Override
                                public final void onFinished(boolean success) {

                                    if (success) {

                                        cache.setDownloaded(uri, false);

                                        cache.setState(uri, CacheItem.CacheState.READY);

                                        broadcastDeleted(uri, filePath);

                                    } else {

                                        broadcastErrorMessage(uri, getString(R.string
                                                .unable_to_delete_file, filePath));

                                    }

                                }

                            });

                            fileDeleter.execute(filePath);

                        } else {

                            cache.setDownloaded(uri, false);

                            cache.setState(uri, CacheItem.CacheState.READY);

                        }

                    }

                    success = true;

                }

            }

        }

        return success;

    }

    /**
     * Falls back to CacheItem.empty() when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {

        if (cache != null) {

            return cache.getItem(uri);

        }

        return CacheItem.empty();

    }

    /**
     * Tracked means the map holds an entry, while cached means its downloaded flag is set. Both
     * are false without a map.
     */
    public final boolean isTracked(String uri) {

        return (cache != null) && cache.contains(uri);

    }

    public final boolean isCached(String uri) {

        return (cache != null) && cache.isDownloaded(uri);

    }

    public final String getCachedPath(String uri) {

        String path = "";

        if (cache != null) {

            path = cache.getPath(uri);

        }

        return path;

    }

    /**
     * Looks up the map's key for a file name; returns empty without a map.
     */
    public final String getCacheKey(String fileName) {

        String key = "";

        if (cache != null) {

            key = cache.getKey(fileName);

        }

        return key;

    }

    /**
     * Sent after a plain load of the current file and after a merge-and-delete load, with the
     * loaded file's name.
     */
    final void broadcastLoaded(String fileName) {

        Intent actionIntent = new Intent();

        actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.LOADED");

        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(actionIntent);

    }

    /**
     * Shared by the saver and loader receivers when a save or a load is cancelled.
     */
    final void broadcastCancelled(String fileName) {

        Intent actionIntent = new Intent();

        actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.CANCELLED");

        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

        actionIntent.putExtra("com.TelriRia.Baniissa.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(actionIntent);

    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFileName only; replies for any other
     * name are ignored. Each handled outcome clears savingFileName, which allows the next save of
     * that name, and starts a deferred load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.TelriRia.Baniissa.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // Stamped with the time the save started, so changes made while it was
                    // running still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent actionIntent = new Intent();

                    actionIntent.setAction("com.TelriRia.Baniissa.AudioCache.broadcast.SAVED");

                    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    actionIntent.putExtra("com.TelriRia.Baniissa.extra.FILENAME", fileName);

                    broadcaster.sendBroadcast(actionIntent);

                    savingFileName = "";

                    // A load deferred behind this save is started now and the deferral cleared.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {

                        startLoader(pendingLoadFileName);

                        pendingLoadFileName = "";

                    }

                }

            } else {

                if ("com.TelriRia.Baniissa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                    String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                    if (fileName != null && fileName.equals(savingFileName)) {

                        // A cancelled save leaves lastSaveTime alone, so the changes still count
                        // as unsaved and the next save attempt writes them.
                        broadcastCancelled(fileName);

                        savingFileName = "";

                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {

                            startLoader(pendingLoadFileName);

                            pendingLoadFileName = "";

                        }

                    }

                } else {

                    if ("com.TelriRia.Baniissa.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                        String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                        if (fileName != null && fileName.equals(savingFileName)) {

                            // The same holds for errors: lastSaveTime is unchanged and a generic
                            // error is broadcast.
                            broadcastError();

                            savingFileName = "";

                            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {

                                startLoader(pendingLoadFileName);

                                pendingLoadFileName = "";

                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE answers loadCacheFile. One
     * without it answers startLoader and is applied only if it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.TelriRia.Baniissa.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    if (intent.getBooleanExtra("com.TelriRia.Baniissa.extra.MERGE_AND_DELETE", false)) {

                        // A merge load of the current file itself is ignored.
                        if (!fileName.equals(currentFileName)) {

                            // The loaded map is looked up by its file name; with nothing
                            // registered under that name, the reply is ignored.
                            AudioCacheMap audioCache = getRegisteredCache(fileName);

                            if (audioCache != null) {

                                audioCache.deleteListener = mapDeleteListener;

                                audioCache.statusListener = cacheStatusListener;

                                // Current entries are merged into the loaded map, which then
                                // becomes current and is registered under currentFileName, so the
                                // merged data is saved under the current name.
                                if ((audioCache != cache) && (cache != null)) {

                                    audioCache.mergeFrom(cache);

                                }

                                cache = audioCache;

                                registerCache(currentFileName, cache);

                                // The source file in app-private storage is deleted through
                                // FileDeleter, and the result is ignored.
                                File audioFile = getFileStreamPath(fileName);

                                String path = audioFile.getAbsolutePath();

                                if (audioFile.exists()) {

                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter
                                            .DeleteCallback() {

                                        @Override
                                        public final void onFinished(boolean result) {
                                            // do nothing
                                        }

                                    });

                                    fileDeleter.execute(path);

                                }

                                // Flagged so loadCacheFile will not request this name again, and
                                // removed from the registry because its entries now live in the
                                // current map.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 &&
                                        audioCaches != null) {

                                    audioCaches.remove(fileName);

                                }

                                // Marks the merged map as changed so the next save writes it.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(fileName);

                            }

                        }

                    } else {

                        // A plain load is applied only if its file is still the current one.
                        if (fileName.equals(currentFileName)) {

                            // With merge true, the map registered under the name is adopted and
                            // the current map's entries are merged into it. Example: switchCache
                            // registered an empty map M1 and started the load. If the registry now
                            // holds the loaded map M2, M1's entries are merged into M2 and M2
                            // becomes current.
                            switchCurrentCache(fileName, true);

                            if (fileName.equals(pendingLoadFileName)) {

                                pendingLoadFileName = "";

                            }

                            // Counted as a change so the merged result is saved later.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";

                        }

                    }

                }

            } else {

                if ("com.TelriRia.Baniissa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                    String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastCancelled(fileName);

                        loadingFileName = "";

                    }

                } else {

                    if ("com.TelriRia.Baniissa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                        final String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                        // For a merge load, a missing file is flagged silently. For a plain load
                        // of the name being loaded, a generic error is sent and the load is marked
                        // finished.
                        if (intent.getBooleanExtra("com.TelriRia.Baniissa.extra.MERGE_AND_DELETE", false)) {

                            markNotFound(AudioCacheService.this, fileName);

                        } else {

                            if (fileName != null && fileName.equals(loadingFileName)) {

                                broadcastError();

                                loadingFileName = "";

                            }

                        }

                    } else {

                        if ("com.TelriRia.Baniissa.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                            final String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                            // Errors from merge loads are dropped without any broadcast.
                            if (!intent.getBooleanExtra("com.TelriRia.Baniissa.extra.MERGE_AND_DELETE", false)) {

                                if (fileName != null && fileName.equals(loadingFileName)) {

                                    broadcastError();

                                    loadingFileName = "";

                                }

                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Handles AudioCacheUpdater replies for downloads handed over because they belonged to another
     * cache file; the key is the URI. When that URI is still pending here, the reply ends it like
     * a FileDownloader result: the pending entry is dropped and the count lowered and clamped. At
     * zero the map is saved and the foreground stopped.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.TelriRia.Baniissa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.TelriRia.Baniissa.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.TelriRia.Baniissa.extra.PATH");

                    // Autoplay fires when the reply carries the flag and a PendingIntent. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.TelriRia.Baniissa.extra.AUTOPLAY", false)) {

                        PendingIntent pendingIntent = intent.getParcelableExtra("com.TelriRia.Baniissa.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {

                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cancelEx) { /* do nothing */ }

                        }

                    }

                    // A download started under another name stays pending until this reply,
                    // because the FileDownloader branch removes it only when the current map held
                    // the URI.
                    if (isPending(key)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {

                                pendingDownloads = null;

                            }

                        }

                        broadcastDownloaded(key, path);

                        downloadCount--;

                        if (downloadCount <= 0) {

                            downloadCount = 0;

                            saveCurrentCache();

                            stopForeground(true);

                        }

                    } else {

                        // DOWNLOADED is broadcast either way, so listeners learn of the file even
                        // when this service was not counting it.
                        broadcastDownloaded(key, path);

                    }

                }

            } else {

                if ("com.TelriRia.Baniissa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                    String key = intent.getStringExtra("com.TelriRia.Baniissa.extra.KEY");

                    if (key != null && key.length() > 0) {

                        if (isPending(key)) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {

                                    pendingDownloads = null;

                                }

                            }

                            downloadCount--;

                            if (downloadCount <= 0) {

                                downloadCount = 0;

                                saveCurrentCache();

                                stopForeground(true);

                            }

                        }

                    }

                } else {

                    if ("com.TelriRia.Baniissa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                        String key = intent.getStringExtra("com.TelriRia.Baniissa.extra.KEY");

                        if (key != null && key.length() > 0 && isPending(key)) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {

                                    pendingDownloads = null;

                                }

                            }

                            downloadCount--;

                            if (downloadCount <= 0) {

                                downloadCount = 0;

                                saveCurrentCache();

                                stopForeground(true);

                            }

                        }

                    }

                }

            }

        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new LocalBinder wrapping this instance.
        LocalBinder<AudioCacheService> binder = new LocalBinder<>(this);

        return binder;

    }

    @Override
    public void onCreate() {

        // Sets up the broadcaster, the notification channel, the current map and the four
        // receivers. Each receiver is created and registered only while its field is null, so a
        // second run does not register it twice.
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. This one has low importance, is hidden on
        // the lock screen and shows no badge, lights or vibration; its id matches the builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);

            channel.enableLights(false);

            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);

        }

        // The field initializer has already made a map, so this only replaces a null or the shared
        // EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);

        }

        cache.statusListener = cacheStatusListener;

        if (fileDownloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.TelriRia.Baniissa.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.TelriRia.Baniissa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.TelriRia.Baniissa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.TelriRia.Baniissa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.TelriRia.Baniissa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {

                broadcaster.registerReceiver(fileDownloaderReceiver, filter);

            }

        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.TelriRia.Baniissa.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.TelriRia.Baniissa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.TelriRia.Baniissa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                broadcaster.registerReceiver(saverReceiver, filter);

                // No save is in progress when the receiver starts; likewise no load for the loader
                // receiver below.
                savingFileName = "";

            }

        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.TelriRia.Baniissa.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.TelriRia.Baniissa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.TelriRia.Baniissa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.TelriRia.Baniissa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                broadcaster.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";

            }

        }

        if (updaterReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.TelriRia.Baniissa.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.TelriRia.Baniissa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.TelriRia.Baniissa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                broadcaster.registerReceiver(updaterReceiver, filter);

            }

        }

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no reply can change state during teardown.
        if (fileDownloaderReceiver != null) {

            broadcaster.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;

        }

        if (saverReceiver != null) {

            broadcaster.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFileName = "";

        }

        if (loaderReceiver != null) {

            broadcaster.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFileName = "";

        }

        if (updaterReceiver != null) {

            broadcaster.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;

        }

        // Started after the saver receiver is gone, so its SAVED reply will not reach this
        // instance. startSaver registers the map under its name, which keeps it reachable once the
        // field is cleared.
        saveCurrentCache();

        if (cache != null) {

            // Listeners are removed because the map can outlive this service in the static
            // registry and would otherwise call back into it.
            cache.statusListener = null;

            cache.deleteListener = null;

        }
        cache = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
        // when no name is given, while DOWNLOAD and DELETE forward the URI extras to download and
        // deleteCache. START_NOT_STICKY tells the system not to recreate the service after killing
        // it.
        final String action = intent.getAction();

        if (action.equals("com.TelriRia.Baniissa.AudioCache.action.START")) {

        } else {

            if (action.equals("com.TelriRia.Baniissa.AudioCache.action.SAVE_CACHE")) {

                String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                if (fileName == null || fileName.length() == 0) {

                    if (currentFileName != null && currentFileName.length() > 0) {

                        fileName = currentFileName;

                    }

                }

                // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true;
                // without it, the save always runs, and startSaver still drops an empty name.
                if (!intent.getBooleanExtra("com.TelriRia.Baniissa.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {

                    saveCacheFor(fileName);

                }

            } else {

                if (action.equals("com.TelriRia.Baniissa.AudioCache.action.LOAD_CACHE")) {

                    String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.FILENAME");

                    if (fileName == null || fileName.length() == 0) {

                        if (currentFileName != null && currentFileName.length() > 0) {

                            fileName = currentFileName;

                        }

                    }

                    startLoader(fileName);

                } else {

                    if (action.equals("com.TelriRia.Baniissa.AudioCache.action.SET_ITEM")) {

                    } else {

                        if (action.equals("com.TelriRia.Baniissa.AudioCache.action.DOWNLOAD")) {

                            String uri = intent.getStringExtra("com.TelriRia.Baniissa.extra.FROM_URI");

                            boolean overwrite = intent.getBooleanExtra("com.TelriRia.Baniissa.extra.OVERWRITE", false);

                            boolean autoplay = intent.getBooleanExtra("com.TelriRia.Baniissa.extra.AUTOPLAY", false);

                            PendingIntent pendingIntent = intent.getParcelableExtra("com.TelriRia.Baniissa.extra.AUTOPLAY_INTENT");

                            download(uri, overwrite, autoplay, pendingIntent);

                        } else {

                            if (action.equals("com.TelriRia.Baniissa.AudioCache.action.DELETE")) {

                                String uri = intent.getStringExtra("com.TelriRia.Baniissa.extra.FROM_URI");

                                deleteCache(uri);

                            }

                        }

                    }

                }

            }

        }

        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);

    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;

    }

}
