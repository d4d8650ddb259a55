/*
 * Handles one request at a time on the IntentService worker thread. It reads the JSON cache file
 * named by the FILENAME extra, registers the parsed map with AudioCacheService under that name,
 * and reports the outcome by a local broadcast whose action is BROADCAST plus the result. The
 * MERGE_AND_DELETE flag is only echoed back here, defaulting to false.
 */
package com.TelriRia.Baniissa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads a cache file into a new map, registers it under FILENAME and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.TelriRia.Baniissa.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.TelriRia.Baniissa.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Static so that AudioCacheUpdater can reuse it; the map it builds has no delete listener.
     */
    static AudioCacheMap read(Context cxt, String fileName) throws IOException, JSONException {
        try (InputStream in = cxt.openFileInput(fileName)) {
            // The \A delimiter makes the whole stream a single token. An empty file gives "",
            // which the JSONArray parser rejects, so that request ends as ERROR.
            final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return AudioCacheMap.fromJson(scanner.hasNext() ? scanner.next() : "", null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "ERROR";
        try {
            // read runs before registerCache, so a file that fails to read or parse registers
            // nothing.
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
