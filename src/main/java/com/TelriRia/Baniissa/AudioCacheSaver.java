/*
 * Handles each request on its worker thread. It looks up the map AudioCacheService registered for
 * the FILENAME extra, serializes it with toJson, writes it, and sends a local broadcast whose
 * action ends in SAVED or ERROR and carries FILENAME. AudioCacheUpdater subclasses this service,
 * so it shares write and also goes foreground in onCreate.
 */
package com.TelriRia.Baniissa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that file of the app's private files and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Also used by AudioCacheLoader for its request and broadcast extras.
     */
    static final String EXTRA_FILENAME = "com.TelriRia.Baniissa.extra.FILENAME";
    private static final String BROADCAST = "com.TelriRia.Baniissa.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its worker thread its own name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground on the channel that
        // AudioCacheService creates.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /**
     * MODE_PRIVATE replaces any earlier content of the file. toJson runs under the map's lock, so
     * the snapshot does not mix in concurrent changes.
     */
    static void write(Context cxt, String fileName, AudioCacheMap map) throws IOException, JSONException {
        try (OutputStream out = cxt.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        String result = "ERROR";
        // With no registered map, no file is touched and ERROR is sent.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
