/*
 * Robolectric tests of AudioPlayerActivity against a served Host and a bound AudioCacheService:
 * opening the launcher activity, expanding or loading its three-track playlist, showing track tags
 * in a dialog, playing a tapped track after its download, and sizing the track grid's columns.
 * setUp clears the current playlist so each open() starts with none in memory, gives every
 * ShadowMediaPlayer a 1000 ms media with no preparation delay, and records each created
 * MediaPlayer so lastPlayer() can check the one playback used.
 */
package com.TelriRia.Baniissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private Host host;
    private AudioCacheService cache;
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<AudioPlayerActivity> controller;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.serve();
        cache = host.bindCache();
        Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts the manifest's launcher activity and waits for its grid to show the tracks. */
    private AudioPlayerActivity open() {
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        controller = Robolectric.buildActivity(AudioPlayerActivity.class, launch).setup();
        grid = controller.get().findViewById(R.id.tracks);
        // Waits until the adapter holds all three tracks and the last one is bound, so positions 0
        // to 2 can be clicked.
        host.until(() -> (grid.getAdapter().getItemCount() == 3) && (grid.findViewHolderForAdapterPosition(2) != null));
        return controller.get();
    }

    private AudioItem track(int position) {
        return Audioplayer_1606585082_968b5630b2_PlaylistManager.getCurrentPlaylist().tracks.get(position);
    }

    /**
     * Downloads through the bound service directly and waits until the file is cached, returning
     * the path that tags and errors are then registered against.
     */
    private String download(int position) {
        cache.downloadFile(track(position).file);
        host.until(() -> cache.isCached(track(position).file));
        return cache.getCachedPath(track(position).file);
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    /**
     * Returns the newest showing AlertDialog that is neither previous nor a ProgressDialog, which
     * tells a new info dialog apart from the one shown before.
     */
    private AlertDialog infoDialogAfter(Dialog previous) {
        host.until(() -> {
            final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return (d != null) && (d != previous) && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The first open expands the playlist from resources, saves it to PLAYLIST_FILE and finds no
     * cache file yet.
     */
    @Test
    public void startExpandsThePlaylistFromResourcesThenLoadsItsFile() {
        open();
        host.await(".PLAYLIST_SAVED");
        assertNotNull(host.last(".PLAYLIST_EXPANDED"));
        assertTrue(host.app.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILE).exists());
        assertEquals("Track one", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals(AudioPlayerActivity.CACHE_FILE, host.await(".AudioCacheLoader.broadcast.FILE_NOT_FOUND")
                .getStringExtra("com.TelriRia.Baniissa.extra.FILENAME"));

        controller.pause().stop().destroy();
        host.broadcasts.clear();
        // With the in-memory playlist cleared, the second open reads the saved file and does not
        // expand again.
        Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(null);
        open();
        assertNotNull(host.last(".PLAYLIST_LOADED"));
        assertNull(host.last(".PLAYLIST_EXPANDED"));

        // Leaving while the playlist is loading cancels the load.
        host.app.getSharedPreferences("com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // With STATUS forced to LOADING in the manager's preferences, destroying the activity
        // starts the manager's CANCEL action.
        controller.pause().stop().destroy();
        assertEquals(Audioplayer_1606585082_968b5630b2_PlaylistManager.getActionPrefix() + "action.CANCEL",
                shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void trackInfoShowsTheTagsOrBlanksOrAToast() {
        final AudioPlayerActivity activity = open();
        final String path = download(0);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // The click starts playback of the cached track so a player exists; while the info dialog
        // from the long click shows, that player loops, and dismissing it clears showingTrackInfo
        // and the looping.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        final AlertDialog tagged = infoDialogAfter(null);
        assertEquals("Track one", shadowOf(tagged).getTitle().toString());
        // track_info takes album, artist, year, an empty fourth value, and the track's
        // description.
        assertEquals(activity.getString(R.string.track_info, "Album A", "Artist A", "2001", "", track(0).description),
                shadowOf(tagged).getMessage().toString());
        assertTrue(activity.showingTrackInfo);
        assertTrue(lastPlayer().isLooping());
        tagged.dismiss();
        host.until(() -> !activity.showingTrackInfo);
        assertFalse(lastPlayer().isLooping());

        download(1);
        // Track two's file has no tags, so album, artist and year all show as blank.
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        final AlertDialog blank = infoDialogAfter(tagged);
        assertEquals("Track two", shadowOf(blank).getTitle().toString());
        assertEquals(activity.getString(R.string.track_info, "", "", "", "", track(1).description),
                shadowOf(blank).getMessage().toString());

        // A file that can't be read, then a track with no file: a toast each.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getCachedPath(track(1).file)),
                new IllegalArgumentException("unreadable"));
        // The retriever throws for track two's path, giving one toast; track three was never
        // downloaded, giving a second, and the latest reads unable_to_get_track_info.
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        host.until(() -> ShadowToast.shownToastCount() == 1);
        grid.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        host.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog drops the dialog from the activity without dismissing it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /**
     * The first tap on an uncached track downloads it and requests autoplay; no player exists
     * until the autoplay intent reaches the activity through newIntent, which then plays the
     * cached file.
     */
    @Test
    public void aTappedTrackPlaysAfterItsDownloadThenFromTheCache() {
        open();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.await(".AudioCache.broadcast.DOWNLOADED");
        final Intent autoplay = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), autoplay.getComponent().getClassName());
        assertTrue(players.isEmpty());
        controller.newIntent(autoplay);
        final String path = cache.getCachedPath(track(0).file);
        assertEquals(DataSource.toDataSource(path), shadowOf(lastPlayer()).getDataSource());
        assertTrue(lastPlayer().isPlaying());

        // A second tap plays straight from the cache: a second player is made and the server sees
        // no new request.
        final int requests = host.requests.get();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(2, players.size());
        assertTrue(lastPlayer().isPlaying());
        assertEquals(requests, host.requests.get());
    }

    /**
     * On a 1280 by 720 landscape screen the grid spans the full width and gets 5 columns.
     */
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void inLandscapeTheGridSizesColumnsToTheScreenHeight() {
        open();
        assertEquals(1280, grid.getWidth());
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attached again, it sizes from the requested count, not from the last computed one.
        final ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid attaches it again, and it must still come out at 5
        // columns.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(5, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * In portrait, once the grid is laid out with a nonzero width, it keeps 3 columns.
     */
    @Test
    public void inPortraitTheGridKeepsTheRequestedColumns() {
        open();
        assertTrue(grid.getWidth() > 0);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
