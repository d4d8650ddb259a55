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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: lists the playlist's tracks, plays a tapped track and
 * shows a long-pressed track's info.
 */
public class AudioPlayerActivity extends Activity {

    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    private static final String EXTRA_PLAY = "com.TelriRia.Baniissa.extra.PLAY";

    String trackInfoError;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean showingTrackInfo;
    private String trackInfoText;

    private AudioCacheApi cacheApi;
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
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);

        final String prefix = Audioplayer_1606585082_968b5630b2_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(Audioplayer_1606585082_968b5630b2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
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
        if ((uri != null) && (cacheApi != null) && cacheApi.isCached(uri)) {
            play(cacheApi.getCachedPath(uri));
        }
    }

    private void play(String path) {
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
        if (cacheApi == null) {
            return;
        }
        if (cacheApi.isCached(item.file)) {
            play(cacheApi.getCachedPath(item.file));
        } else {
            final Intent intent = new Intent(this, AudioPlayerActivity.class).putExtra(EXTRA_PLAY, item.file);
            cacheApi.download(item.file, false, true, PendingIntent.getActivity(this, item.file.hashCode(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    private void onTrackLongClicked(final AudioItem item) {
        trackInfoError = null;
        showDialog(3);
        final String path = (cacheApi != null) ? cacheApi.getCachedPath(item.file) : "";
        new Thread(() -> {
            new TrackLoader(new AudioPlayerActivity$16(this, item)).load(path);
            if (trackInfoError != null) {
                runOnUiThread(new AudioPlayerActivity$19(this));
            }
        }).start();
    }

    /**
     * Hands the track's tags to the info dialog on the main thread.
     */
    void showTrackInfo(AudioItem item, TrackData data) {
        if (data.tags.isEmpty()) {
            runOnUiThread(new AudioPlayerActivity$18(this, item));
            return;
        }
        final TrackInfo info = new TrackInfo(data.get(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                data.get(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                data.get(MediaMetadataRetriever.METADATA_KEY_YEAR));
        final TrackInfoListener listener = new AudioPlayerActivity$17(this, item);
        runOnUiThread(() -> listener.onTrackInfoLoaded(info));
    }

    /**
     * Drops the last track's dialog, so dialog 2 is made anew for this one.
     */
    void prepareTrackInfo() {
        removeDialog(2);
    }

    void showTrackInfo() {
        trackInfoText = getString(R.string.track_info, trackAlbum, trackArtist, trackYear,
                trackComment, trackDescription);
    }

    /**
     * The playing track loops while its info shows.
     */
    void setLoopPlayback() {
        if (player != null) {
            player.setLooping(true);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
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
            cacheApi = ((LocalBinder<AudioCacheService>) service).getService();
            cacheApi.switchCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheApi = null;
        }
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                Audioplayer_1606585082_968b5630b2_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                        getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
                startService(Audioplayer_1606585082_968b5630b2_PlaylistManager.createExpandIntent(context,
                        R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, PLAYLIST_FILE, true));
            } else {
                adapter.tracks = Audioplayer_1606585082_968b5630b2_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(v -> onTrackClicked(item));
            holder.itemView.setOnLongClickListener(v -> {
                onTrackLongClicked(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
