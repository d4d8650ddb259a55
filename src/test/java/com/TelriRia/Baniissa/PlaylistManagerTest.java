/*
 * Drives both playlist manager services through Host. Each test starts their intents, waits for
 * the broadcast whose action ends with a given suffix, and checks the extras, the manager's static
 * current playlist and the status it persists. The paths covered are: expand from resource arrays
 * with an optional save, and load back from a private file. Missing, malformed, stale and unnamed
 * files give NOT_LOADED and ERROR statuses, cancellation is covered, and the three status readers
 * are tested against a status written straight into shared preferences.
 */
package com.TelriRia.Baniissa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys read from the broadcasts of both managers.
     */
    private static final String STATUS = "com.TelriRia.Baniissa.PlaylistManager.extra.STATUS";
    private static final String ID = "com.TelriRia.Baniissa.PlaylistManager.extra.PLAYLIST_ID";

    private Host host;

    @Before
    public void setUp() {
        // A fresh Host drops the broadcasts and service instances of the previous test.
        host = new Host();
        // The current playlists are static, so without this a playlist set in one test would be
        // seen in the next.
        Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(null);
        PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist playlist() {
        // The id "pid" and name "Name" are what the later assertions read back from broadcasts and
        // loaded files.
        return new Playlist.PlaylistBuilder("pid", "Name").build();
    }

    private Intent expandIntent(String filename, boolean saveAfter) {
        // Passes the four resource arrays that expand turns into tracks; with saveAfter true the
        // service also saves to filename, which tests observe as PLAYLIST_SAVED.
        return Audioplayer_1606585082_968b5630b2_PlaylistManager.createExpandIntent(host.app,
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types, filename, saveAfter);
    }

    private static String[] titles(Playlist pl) {
        // Titles in track order, for comparing against R.array.playlist_titles.
        return pl.tracks.stream().map(t -> t.title).toArray(String[]::new);
    }

    private void writeFile(String name, String text) throws Exception {
        // Writes to the app's private files; the load intents find these by bare name, which is
        // why bad.json reports ERROR_LOADING and not NOT_FOUND.
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandSavesThePlaylistAndItLoadsBackEqual() {
        // Expand works on the current playlist and fails without one, as a later test shows.
        Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(playlist());
        host.start(expandIntent("list.json", true));
        assertEquals("pid", host.await(".PLAYLIST_EXPANDED").getStringExtra(ID));
        host.await(".PLAYLIST_SAVED");
        final Playlist expanded = Audioplayer_1606585082_968b5630b2_PlaylistManager.getCurrentPlaylist();
        final String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(titles, titles(expanded));
        // Track files come out as full URLs under Host.AUDIO; index 1 is the second entry.
        assertEquals(Host.AUDIO + "two.mp3", expanded.tracks.get(1).file);
        // Identity, not equality: AudioService holds the expanded object itself.
        assertSame(expanded, AudioService.playlist);

        // Cleared so the load that follows can succeed only by reading list.json back.
        Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_1606585082_968b5630b2_PlaylistManager.createLoadIntent(host.app, "list.json"));
        assertEquals("pid", host.await(".PLAYLIST_LOADED").getStringExtra(ID));
        final Playlist loaded = Audioplayer_1606585082_968b5630b2_PlaylistManager.getCurrentPlaylist();
        assertEquals("Name", loaded.name);
        assertArrayEquals(titles, titles(loaded));
        assertEquals(expanded.tracks.get(2).description, loaded.tracks.get(2).description);
        // A finished load leaves FRESH as the persisted status.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1606585082_968b5630b2_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsWhyNoPlaylistCameBack() throws Exception {
        host.start(Audioplayer_1606585082_968b5630b2_PlaylistManager.createLoadIntent(host.app, "missing.json"));
        assertEquals("NOT_FOUND", host.await(".PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

        // Without clearing, await would return the earlier NOT_FOUND broadcast at once.
        host.broadcasts.clear();
        writeFile("bad.json", "not json");
        host.start(Audioplayer_1606585082_968b5630b2_PlaylistManager.createLoadIntent(host.app, "bad.json"));
        assertEquals("ERROR_LOADING", host.await(".PLAYLIST_NOT_LOADED").getStringExtra(STATUS));

        // Without a max age a day is the limit; this file is two days old.
        host.broadcasts.clear();
        // Timestamp two days back: 2 × 86,400,000 ms = 172,800,000 ms, twice the default limit.
        writeFile("old.json", "{\"id\":\"old\",\"name\":\"Old\",\"tracks\":[],\"timestamp\":"
                + (System.currentTimeMillis() - 2 * 86_400_000L) + "}");
        final Intent stale = Audioplayer_1606585082_968b5630b2_PlaylistManager.createLoadIntent(host.app, "old.json");
        stale.removeExtra("com.TelriRia.Baniissa.PlaylistManager.extra.MAX_AGE_MILLISECS");
        host.start(stale);
        assertEquals("STALE", host.await(".PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
        // A stale file is not made the current playlist.
        assertNull(Audioplayer_1606585082_968b5630b2_PlaylistManager.getCurrentPlaylist());

        // An empty name gives an ERROR broadcast, not NOT_LOADED; no earlier broadcast ends with
        // ".broadcast.ERROR", so no clear is needed.
        host.start(Audioplayer_1606585082_968b5630b2_PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", host.await(".broadcast.ERROR").getStringExtra(STATUS));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylistAndAName() {
        // setUp cleared the current playlist, so expand has nothing to work on.
        host.start(expandIntent("x.json", true));
        assertEquals("ERROR_EXPANDING", host.await(".broadcast.ERROR").getStringExtra(STATUS));

        host.broadcasts.clear();
        Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(playlist());
        // A current playlist is set, so the empty file name alone causes ERROR_SAVING.
        host.start(Audioplayer_1606585082_968b5630b2_PlaylistManager.createSaveIntent(host.app, ""));
        assertEquals("ERROR_SAVING", host.await(".broadcast.ERROR").getStringExtra(STATUS));

        // No PLAYLIST_SAVED has arrived yet in this test, so the list need not be cleared.
        host.start(Audioplayer_1606585082_968b5630b2_PlaylistManager.createSaveIntent(host.app, "saved.json"));
        host.await(".PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void cancelEndsTheLoadOrExpandOfThatInstance() {
        Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(playlist());
        // Cancel reaches the service instance Host keeps before expand does, and the expand then
        // ends cancelled.
        host.start(Audioplayer_1606585082_968b5630b2_PlaylistManager.createCancelIntent(host.app));
        host.start(expandIntent("", false));
        assertEquals("CANCELLED_EXPANDING", host.await(".broadcast.ERROR").getStringExtra(STATUS));

        host.broadcasts.clear();
        // The load started next on that same instance is reported cancelled as well.
        host.start(Audioplayer_1606585082_968b5630b2_PlaylistManager.createLoadIntent(host.app, "any.json"));
        assertEquals("CANCELLED_LOADING", host.await(".broadcast.ERROR").getStringExtra(STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1606585082_968b5630b2_PlaylistManager.readStatus(host.app));
        // After the cancel, the reader no longer reports a load or expand in progress.
        assertFalse(Audioplayer_1606585082_968b5630b2_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void statusReadersReportThePersistedStatus() {
        final String[] statuses = {"EXPANDING", "LOADING", "SAVING"};
        // Rows follow statuses; columns are isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding. For example, SAVING gives {false, false, true}, so only the saving
        // reader is true.
        final boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true}};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the readers see the new status on the next line; the
            // file name and the STATUS key must match what the manager reads.
            host.app.getSharedPreferences("com.TelriRia.Baniissa.Audioplayer_1606585082_968b5630b2.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i][0], Audioplayer_1606585082_968b5630b2_PlaylistManager.isExpanding(host.app));
            assertEquals(expected[i][1], Audioplayer_1606585082_968b5630b2_PlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(expected[i][2], Audioplayer_1606585082_968b5630b2_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void theOtherManagerExpandsAndLoadsTheSameWay() {
        PlaylistManager.setCurrentPlaylist(playlist());
        // Reuses the other manager's extras but retargets the class and action, so both managers
        // are fed the same extras.
        final Intent expand = expandIntent("other.json", true).setClass(host.app, PlaylistManager.class)
                .setAction(PlaylistManager.ACTION_EXPAND);
        host.start(expand);
        // A full action ends with itself, so the manager's own constant works as the suffix.
        host.await(PlaylistManager.BROADCAST_SAVED);
        // Expand built three tracks and gave AudioService the same object it keeps as current.
        assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Cleared so the load must rebuild the playlist from other.json.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(PlaylistManager.createLoadIntent(host.app, "other.json"));
        assertEquals("pid", host.await(PlaylistManager.BROADCAST_LOADED).getStringExtra(ID));
        assertEquals("Name", PlaylistManager.getCurrentPlaylist().name);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.playlist_titles),
                titles(PlaylistManager.getCurrentPlaylist()));
        // As with the other manager, a finished load persists FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    }
}
