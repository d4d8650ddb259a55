/*
 * Runs on the worker thread inherited from AudioCacheSaver, including its foreground notification.
 * It takes the map registered for the AUDIO_CACHE_FILENAME extra, or the map read from that file,
 * or a new empty map when the file is absent. It marks KEY as downloaded at PATH and writes the
 * map back. The outcome broadcast copies every extra of the request.
 */
package com.TelriRia.Baniissa;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was made for (its registered map, else the
 * file) and saves that file; broadcasts SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String ACTION_SET_DOWNLOADED = "com.TelriRia.Baniissa.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.TelriRia.Baniissa.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without writing or broadcasting.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra("com.TelriRia.Baniissa.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.TelriRia.Baniissa.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            // A registered map is updated in place, so the service sees the change at once. A map
            // read from the file is only written back.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts empty; any other read or parse failure goes to
                    // the catch below and the result is ERROR.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.TelriRia.Baniissa.extra.PATH"));
            map.setDownloaded(key, true);
            // On a registered map this may notify its status listener. A map from read has no
            // status listener, so this call notifies nobody.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            write(this, fileName, map);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
