/*
 * The launcher screen. It starts and binds AudioCacheService, switching it to CACHE_FILE, and asks
 * the playlist manager to load PLAYLIST_FILE. If that load fails, it builds a new playlist from
 * resource arrays and has it expanded. A tap plays the cached file or starts a download whose
 * autoplay PendingIntent returns through onNewIntent. A long press shows progress dialog 3 while a
 * background thread reads the track's tags, then fills the track fields on the main thread and
 * shows dialog 2 from them. The current track loops while dialog 2 is up.
 */
package com.TelriRia.Baniissa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: lists the playlist's tracks, plays a tapped track and
 * shows a long-pressed track's info.
 */
public class AudioPlayerActivity extends Activity {

    /**
     * Passed both to the load intent and to the expand intent.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Switched to on every service connection, including a reconnect.
     */
    static final String CACHE_FILE = "audio_cache.json";
    /**
     * Carries the track URI inside the download's autoplay intent.
     */
    private static final String EXTRA_PLAY = "com.TelriRia.Baniissa.extra.PLAY";

    /**
     * Reset to null before each long press, set by TrackLoadHandler on the loader thread, and read
     * on that thread after load returns.
     */
    String trackInfoError;
    /**
     * The track fields are filled on the main thread by TrackInfoDisplay or BlankTrackInfoDisplay,
     * then formatted by showTrackInfo().
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * True from showing dialog 2 until its dismiss listener runs.
     */
    boolean showingTrackInfo;
    /**
     * Message of dialog 2; it must be built before showDialog(2) runs onCreateDialog.
     */
    private String trackInfoText;

    /**
     * Null until the service connects and after it disconnects; each user checks for that.
     */
    private AudioCacheApi cacheApi;
    /**
     * At most one player at a time: play releases the previous one and onDestroy releases the
     * last.
     */
    private MediaPlayer player;
    private final TrackAdapter adapter = new TrackAdapter();
    private final CacheConnection connection = new CacheConnection();
    private final PlaylistReceiver receiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        final RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        tracks.setAdapter(adapter);

        final Intent cacheIntent = new Intent("com.TelriRia.Baniissa.AudioCache.action.START", null,
                this, AudioCacheService.class);
        // Started as well as bound, so the service's life is not tied only to this activity's
        // binding.
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);

        final String prefix = Audioplayer_1606585082_968b5630b2_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is requested, so the result broadcast has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(Audioplayer_1606585082_968b5630b2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // A cancel request is sent only while a load or expand is running.
        if (Audioplayer_1606585082_968b5630b2_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audioplayer_1606585082_968b5630b2_PlaylistManager.createCancelIntent(this));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * The autoplay intent of a download comes back here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String uri = intent.getStringExtra(EXTRA_PLAY);
        // Ignored when the extra is absent, the service is not connected, or the file is no longer
        // cached.
        if ((uri != null) && (cacheApi != null) && cacheApi.isCached(uri)) {
            play(cacheApi.getCachedPath(uri));
        }
    }

    private void play(String path) {
        // Each play builds a new player. prepare is synchronous, and if setDataSource or prepare
        // throws, the new player stays in the field unstarted.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void onTrackClicked(AudioItem item) {
        // A tap before the service connects does nothing.
        if (cacheApi == null) {
            return;
        }
        if (cacheApi.isCached(item.file)) {
            play(cacheApi.getCachedPath(item.file));
        } else {
            final Intent intent = new Intent(this, AudioPlayerActivity.class).putExtra(EXTRA_PLAY, item.file);
            // overwrite false and autoplay true. The request code is the URI's hash, so each track
            // has its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes its PLAY extra.
            cacheApi.download(item.file, false, true, PendingIntent.getActivity(this, item.file.hashCode(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    private void onTrackLongClicked(final AudioItem item) {
        trackInfoError = null;
        // The progress dialog shows before the background thread starts and is removed by
        // whichever runnable handles the result.
        showDialog(3);
        // "" when the service is not connected; TrackLoader is then given that empty path.
        final String path = (cacheApi != null) ? cacheApi.getCachedPath(item.file) : "";
        new Thread(() -> {
            new TrackLoader(new TrackLoadHandler(this, item)).load(path);
            // Only an error recorded by the time load returns produces the toast.
            if (trackInfoError != null) {
                runOnUiThread(new TrackInfoErrorToast(this));
            }
        }).start();
    }

    /**
     * Hands the track's tags to the info dialog on the main thread.
     */
    void showTrackInfo(AudioItem item, TrackData data) {
        // Both branches post to the UI thread, because the dialogs must be touched there.
        if (data.tags.isEmpty()) {
            runOnUiThread(new BlankTrackInfoDisplay(this, item));
            return;
        }
        // TrackInfo is always built here, so TrackInfoDisplay gets a non-null value from this
        // path; the comment field is set to "" later.
        final TrackInfo info = new TrackInfo(data.get(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                data.get(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                data.get(MediaMetadataRetriever.METADATA_KEY_YEAR));
        final TrackInfoListener listener = new TrackInfoDisplay(this, item);
        runOnUiThread(() -> listener.onTrackInfoLoaded(info));
    }

    /**
     * Drops the last track's dialog, so dialog 2 is made anew for this one.
     */
    void prepareTrackInfo() {
        removeDialog(2);
    }

    void showTrackInfo() {
        // The five values fill the track_info string in this order, so they must all be set before
        // this call, and it must run before showDialog(2).
        trackInfoText = getString(R.string.track_info, trackAlbum, trackArtist, trackYear,
                trackComment, trackDescription);
    }

    /**
     * The playing track loops while its info shows.
     */
    void setLoopPlayback() {
        if (player != null) {
            // Without a player nothing loops; dialog 2's dismiss listener turns looping off again.
            player.setLooping(true);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ids 2 and 3 are built here; any other id goes to the default.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            // Reads trackTitle and trackInfoText when the dialog is created, which is why
            // prepareTrackInfo removes the old dialog first.
            final Dialog dialog = new AlertDialog.Builder(this).setTitle(trackTitle)
                    .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(d -> {
                showingTrackInfo = false;
                if (player != null) {
                    player.setLooping(false);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is assumed to be the service's LocalBinder; its getService result serves
            // as the cache API.
            cacheApi = ((LocalBinder<AudioCacheService>) service).getService();
            cacheApi.switchCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Taps are ignored until the service reconnects.
            cacheApi = null;
        }
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching on the action's suffix separates a failed load. PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED both take the else branch.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // Sets an empty playlist named from resources before asking for the expand, which
                // fills it from the parallel resource arrays.
                Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                        getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
                startService(Audioplayer_1606585082_968b5630b2_PlaylistManager.createExpandIntent(context,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILE, true));
            } else {
                // Replaces the whole list and redraws every row.
                adapter.tracks = Audioplayer_1606585082_968b5630b2_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Empty until the first playlist broadcast arrives.
         */
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind, so a recycled row acts on the item it now shows.
            holder.itemView.setOnClickListener(v -> onTrackClicked(item));
            holder.itemView.setOnLongClickListener(v -> {
                onTrackLongClicked(item);
                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackLoadHandler implements TrackLoader.TrackLoadListener {
        final AudioPlayerActivity owner;
        final AudioItem item;

        TrackLoadHandler(AudioPlayerActivity activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackDataReceived(TrackData data) {
            // Hands the data to showTrackInfo, which posts its display step to the UI thread.
            this.owner.showTrackInfo(this.item, data);
        }

        @Override
        public final void onTrackError(String error, int errorCode) {
            // Only error codes -3 and -1 record the message; other errors leave trackInfoError
            // unchanged.
            if (errorCode == -3 || errorCode == -1) {
                this.owner.trackInfoError = error;
            }
        }
    }

    static final class TrackInfoDisplay implements TrackInfoListener {
        final AudioPlayerActivity owner;
        final AudioItem item;

        TrackInfoDisplay(AudioPlayerActivity activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. The fields are filled after
            // prepareTrackInfo and before showTrackInfo, which displays them.
            this.owner.removeDialog(3);
            // Removes the previous dialog 2 before the fields change, so the next showDialog(2)
            // builds it from the new values.
            this.owner.prepareTrackInfo();
            this.owner.trackTitle = this.item.title;
            if (trackInfo != null) {
                this.owner.trackAlbum = trackInfo.album;
                this.owner.trackArtist = trackInfo.artist;
                this.owner.trackYear = trackInfo.year;
            } else {
                this.owner.trackAlbum = "";
                this.owner.trackArtist = "";
                this.owner.trackYear = "";
            }
            // The comment is always blank, and the description comes from the playlist item, not
            // from the tags.
            this.owner.trackComment = "";
            this.owner.trackDescription = this.item.description;
            this.owner.showTrackInfo();
            this.owner.showingTrackInfo = true;
            // Looping starts before the dialog shows, and the dialog's dismiss listener stops it.
            this.owner.setLoopPlayback();
            this.owner.showDialog(2);
        }
    }

    static final class BlankTrackInfoDisplay implements Runnable {
        final AudioPlayerActivity owner;
        final AudioItem item;

        BlankTrackInfoDisplay(AudioPlayerActivity activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        /**
         * Same display steps as the track info listener, with blank album, artist, year and
         * comment, for when no metadata is available.
         */
        @Override
        public final void run() {
            this.owner.removeDialog(3);
            this.owner.prepareTrackInfo();
            this.owner.setLoopPlayback();
            this.owner.trackTitle = this.item.title;
            this.owner.trackAlbum = "";
            this.owner.trackArtist = "";
            this.owner.trackYear = "";
            this.owner.trackComment = "";
            this.owner.trackDescription = this.item.description;
            this.owner.showTrackInfo();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorToast implements Runnable {
        final AudioPlayerActivity owner;

        TrackInfoErrorToast(AudioPlayerActivity activity) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog that the long press opened.
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
