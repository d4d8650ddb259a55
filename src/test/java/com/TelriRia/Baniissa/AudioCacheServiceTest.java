/*
 * Robolectric tests of AudioCacheService, driven both through the object its binder returns and by
 * starting it with action intents, then checked through its broadcasts, its cache items, the files
 * on disk and the saved cache file. A Host built fresh for each test, served in setUp and stopped
 * in tearDown, supplies the application, the services, a local server and a record of broadcasts.
 * The tests expect page.mp3 to be refused as HTML, broken.mp3 to fail with HTTP 500, and paths
 * under slow/ to hold their transfer until host.release is counted down.
 */
package com.TelriRia.Baniissa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key the service reads and broadcasts; names such as FROM_URI or
     * TO_PATH are appended to it.
     */
    private static final String EXTRA = "com.TelriRia.Baniissa.extra.";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.serve();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Calls onBind directly on the service Host created; the LocalBinder cast returns the service
     * itself, which the tests use through AudioCacheApi.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheApi api() {
        return ((LocalBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(null)).getService();
    }

    /**
     * Builds an explicit intent for AudioCacheService whose action is the service's action prefix
     * plus name, for example DOWNLOAD.
     */
    private Intent action(String name) {
        return new Intent("com.TelriRia.Baniissa.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    /**
     * Waits until the latest broadcast of the action carries the given extra value, then returns
     * it; matching on the value skips earlier broadcasts of the same action that were about
     * another URI or file.
     */
    private Intent broadcastFor(String action, String extra, String value) {
        host.until(() -> {
            final Intent i = host.last(action);
            return (i != null) && value.equals(i.getStringExtra(EXTRA + extra));
        });
        return host.last(action);
    }

    /**
     * Starts a download through the binder, requires it to be accepted, and returns the cache path
     * reported once DOWNLOADED arrives for that URI.
     */
    private String download(AudioCacheApi api, String uri) {
        assertTrue(api.downloadFile(uri));
        return broadcastFor(".AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH");
    }

    /**
     * The first download goes through a started DOWNLOAD intent with autoplay, the second through
     * the binder for the same URI.
     */
    @Test
    public void downloadFetchesIntoTheCacheThenReusesTheFile() throws Exception {
        final AudioCacheApi api = api();
        api.switchCache("c1.json");
        final String uri = Host.AUDIO + "one.mp3";
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(host.app, 0,
                        new Intent(host.app, AudioPlayerActivity.class), PendingIntent.FLAG_IMMUTABLE)));
        // The path announced while downloading must equal the final one, so the file is written
        // where it stays, inside the cache directory.
        final String path = broadcastFor(".AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, host.last(".AudioCache.broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(api.getCacheDirectory()));
        assertTrue(api.isCached(uri));
        assertEquals(path, api.getCachedPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, api.getCacheItem(uri).state);
        assertArrayEquals(Host.BYTES, Files.readAllBytes(new File(path).toPath()));
        // With autoplay set, the activity behind the given PendingIntent is started once the file
        // is in.
        assertNotNull(shadowOf(host.app).getNextStartedActivity());
        // After the download the cache is saved to c1.json, and reading that file back shows the
        // URI as downloaded.
        broadcastFor(".AudioCache.broadcast.SAVED", "FILENAME", "c1.json");
        assertTrue(AudioCacheLoader.read(host.app, "c1.json").isDownloaded(uri));

        // Comparing the server's request count before and after shows the second call answers
        // ALREADY_IN_CACHE with no new fetch.
        final int requests = host.requests.get();
        assertTrue(api.downloadFile(uri));
        assertEquals(path, host.await(".ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(requests, host.requests.get());
    }

    /**
     * An empty URI is refused outright, while the HTML page and the 500 response are accepted and
     * then fail, each leaving its item in ERROR.
     */
    @Test
    public void refusedAndFailedDownloadsEndInError() {
        final AudioCacheApi api = api();
        assertFalse(api.downloadFile(""));

        final String page = Host.SERVER + "page.mp3";
        api.downloadFile(page);
        assertTrue(broadcastFor(".AudioCache.broadcast.ERROR", "ERROR_MESSAGE", page + ": unacceptable type text/html; charset=utf-8") != null);
        assertEquals(CacheItem.CacheState.ERROR, api.getCacheItem(page).state);
        // The refused download holds no count, so the failed one ends the foreground.
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());

        final String broken = Host.SERVER + "broken.mp3";
        api.downloadFile(broken);
        broadcastFor(".AudioCache.broadcast.ERROR", "ERROR_MESSAGE", broken + ": HTTP 500");
        assertEquals(CacheItem.CacheState.ERROR, api.getCacheItem(broken).state);
        // A failed download leaves no partial file at the path it was given.
        assertFalse(new File(api.getCachedPath(broken)).exists());
        assertFalse(api.isCached(broken));

        // With the active network cleared, downloadFile refuses the URI and does not start
        // tracking it.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.downloadFile(Host.AUDIO + "two.mp3"));
        assertFalse(api.isTracked(Host.AUDIO + "two.mp3"));
    }

    /**
     * The slow path keeps the transfer open until release is counted down, so the cancel lands
     * mid-download while progress is above zero and its maximum equals the file length.
     */
    @Test
    public void cancelStopsARunningDownload() {
        final AudioCacheApi api = api();
        final String uri = Host.SERVER + "slow/c.mp3";
        api.downloadFile(uri);
        final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.until(() -> {
            final Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return (n != null) && (n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        });
        assertEquals(Host.BYTES.length, shadowOf(nm).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheState.DOWNLOADING, api.getCacheItem(uri).state);
        api.cancelDownload(uri);
        host.until(() -> true);
        // Releasing after the cancel lets the held transfer end; the service then reports
        // CANCELLED and no file is left at the cache path.
        host.release.countDown();
        broadcastFor(".AudioCache.broadcast.STATUS_CHANGE", "STATUS", "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, api.getCacheItem(uri).state);
        assertFalse(new File(api.getCachedPath(uri)).exists());
    }

    /**
     * Deleting a downloaded file removes it from disk but returns its item to READY instead of
     * dropping it.
     */
    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        final AudioCacheApi api = api();
        final String uri = Host.AUDIO + "three.mp3";
        final String path = download(api, uri);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(path, broadcastFor(".AudioCache.broadcast.DELETED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, api.getCacheItem(uri).state);
    }

    /**
     * Covers the unnamed map, a save, a skipped unchanged save, a restore after restart, a reload
     * and a switch to another file.
     */
    @Test
    public void aSavedCacheComesBackAfterARestartAndSwitchingMovesOn() {
        AudioCacheApi api = api();
        // Set before any cache file is chosen, so the item goes into the unnamed map that the
        // first switchCache carries over to a.json; a.json does not exist yet, so the loader
        // reports FILE_NOT_FOUND.
        api.setItemState("u0", CacheItem.CacheState.QUEUED);
        api.switchCache("a.json");
        host.await(".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertTrue("the unnamed map's items go over to the first file", api.isTracked("u0"));
        // Marks u1 cached with progress 50 so the following ONLY_IF_CHANGED save has something to
        // write to a.json.
        api.setItemFlag("u1", true);
        api.setItemStateWithProgress("u1", 50, CacheItem.CacheState.DOWNLOADED);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        broadcastFor(".AudioCache.broadcast.SAVED", "FILENAME", "a.json");
        // A second ONLY_IF_CHANGED save, run straight through the service controller with nothing
        // changed since, starts no further service.
        host.services.get(AudioCacheService.class).withIntent(action("SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 99);
        assertNull("nothing changed, nothing saved", shadowOf(host.app).getNextStartedService());

        // After the service is destroyed and a.json is registered with null, a new service bound
        // afresh still restores u1 with progress 50 from the saved file.
        host.services.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCache("a.json", null);
        host.broadcasts.clear();
        api = api();
        api.switchCache("a.json");
        broadcastFor(".AudioCache.broadcast.LOADED", "FILENAME", "a.json");
        assertTrue(api.isCached("u1"));
        assertEquals(50, api.getCacheItem("u1").progress);

        host.broadcasts.clear();
        // LOAD_CACHE with no filename reloads the current file, so LOADED again names a.json.
        host.start(action("LOAD_CACHE"));
        broadcastFor(".AudioCache.broadcast.LOADED", "FILENAME", "a.json");

        host.broadcasts.clear();
        // Switching to b.json first saves a.json with the new u2, then an ERROR broadcast follows,
        // u1 leaves the live map, and the registry entry for a.json still holds u2.
        api.setItemState("u2", CacheItem.CacheState.QUEUED);
        api.switchCache("b.json");
        broadcastFor(".AudioCache.broadcast.SAVED", "FILENAME", "a.json");
        host.await(".AudioCache.broadcast.ERROR");
        assertFalse(api.isTracked("u1"));
        assertTrue(AudioCacheService.getRegisteredCache("a.json").contains("u2"));
    }

    /**
     * other.json holds one downloaded item, u2, in the array form the loader reads; loading it
     * adds u2 next to main.json's u1, deletes other.json, records notfound_other.json in the
     * service's preferences, and after that a second loadCacheFile starts no service.
     */
    @Test
    public void loadCacheFileMergesAnotherFileAndDeletesIt() throws Exception {
        try (OutputStream out = host.app.openFileOutput("other.json", Context.MODE_PRIVATE)) {
            out.write("[{\"key\":\"u2\",\"path\":\"/p\",\"state\":\"DOWNLOADED\",\"progress\":100,\"downloaded\":true}]"
                    .getBytes(StandardCharsets.UTF_8));
        }
        final AudioCacheApi api = api();
        api.switchCache("main.json");
        api.setItemState("u1", CacheItem.CacheState.QUEUED);
        api.loadCacheFile("other.json");
        broadcastFor(".AudioCache.broadcast.LOADED", "FILENAME", "other.json");
        assertTrue(api.isTracked("u1"));
        assertTrue(api.isCached("u2"));
        host.until(() -> !host.app.getFileStreamPath("other.json").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other.json", false));
        api.loadCacheFile("other.json");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /**
     * The download starts while first.json is current and ends after a switch to second.json; the
     * updater saves it under its key into first.json, and the live map for second.json does not
     * track it.
     */
    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        final AudioCacheApi api = api();
        api.switchCache("first.json");
        final String uri = Host.SERVER + "slow/late.mp3";
        api.downloadFile(uri);
        host.until(() -> api.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        api.switchCache("second.json");
        host.release.countDown();
        broadcastFor(".AudioCacheUpdater.broadcast.SAVED", "KEY", uri);
        broadcastFor(".AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri);
        assertFalse(api.isTracked(uri));
        assertTrue(AudioCacheLoader.read(host.app, "first.json").isDownloaded(uri));
    }

    @Test
    public void itemsChangeThroughTheBinderAndTheOldestIsEvicted() {
        final AudioCacheApi api = api();
        final String uri = Host.AUDIO + "old.mp3";
        final String path = download(api, uri);
        // getCacheKey maps a cached file's name back to its URI and gives "" for a name it does
        // not know.
        assertEquals(uri, api.getCacheKey(new File(path).getName()));
        assertEquals("", api.getCacheKey("none"));

        host.broadcasts.clear();
        api.setItemState("s", CacheItem.CacheState.QUEUED);
        assertEquals("s", broadcastFor(".STATUS_CHANGE", "STATUS", "QUEUED").getStringExtra(EXTRA + "FILE"));
        api.setItemProgress("s", 10);
        assertEquals(10, api.getCacheItem("s").progress);
        api.setItemStateWithProgress("s", 20, CacheItem.CacheState.DOWNLOADING);
        api.setItemFlag("s", true);
        final CacheItem item = api.getCacheItem("s");
        assertEquals(20, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADING, item.state);
        assertTrue(api.isCached("s"));
        assertFalse(api.isTracked("t"));
        // An untracked key yields an item with an empty key rather than null.
        assertEquals("", api.getCacheItem("t").key);

        // Fills the cache to capacity: the downloaded uri, s, and item2 to item(capacity-1). With
        // capacity 10 that is uri, s and item2..item9, ten items; "last" is the eleventh, evicting
        // the oldest, the downloaded uri, whose file is then deleted.
        for (int i = 2; i < AudioCacheService.getCacheCapacity(); i++) {
            api.setItemState("item" + i, CacheItem.CacheState.READY);
        }
        assertTrue(api.isTracked(uri));
        api.setItemState("last", CacheItem.CacheState.QUEUED);
        assertFalse(api.isTracked(uri));
        broadcastFor(".AudioCache.broadcast.DELETED", "FROM_URI", uri);
        assertFalse(new File(path).exists());
    }
}
