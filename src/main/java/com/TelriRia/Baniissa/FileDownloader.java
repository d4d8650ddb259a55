/*
 * Handles download requests one at a time on the IntentService worker thread, while cancels are
 * recorded at once in onStartCommand. A request stops if a cancel for its FROM_URI has a timestamp
 * at or after its own TIMESTAMP; this is checked before connecting and after each chunk. Every
 * broadcast copies the request's extras so receivers can match it; PROGRESS adds byte counts and
 * ERROR adds a message.
 */
package com.TelriRia.Baniissa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and broadcasts DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each with the extras of the request.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.TelriRia.Baniissa.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.TelriRia.Baniissa.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.TelriRia.Baniissa.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.TelriRia.Baniissa.extra.TIMESTAMP";

    /**
     * The time of the latest cancel for each URI; a download requested before it stops.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here on the main thread, so the cancel reaches the download that the worker runs
        // instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it stops every request stamped
            // earlier.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            // Returns without calling super, so the cancel is never queued for onHandleIntent.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        final Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (cancelTime >= requestTime);
    }

    private Intent broadcast(String name, Intent request) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        final long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final File file = new File(intent.getStringExtra("com.TelriRia.Baniissa.extra.TO_PATH"));
        // DOWNLOADING is sent for every request, including one that ends in the file-exists or
        // cancelled case.
        broadcaster.sendBroadcast(broadcast("DOWNLOADING", intent));
        // Without OVERWRITE a file already there is kept as the download.
        if (!intent.getBooleanExtra("com.TelriRia.Baniissa.extra.OVERWRITE", false) && file.exists()) {
            broadcaster.sendBroadcast(broadcast("DOWNLOADED", intent));
            return;
        }
        boolean cancelled = isCancelled(uri, requestTime);
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                final String accept = intent.getStringExtra("com.TelriRia.Baniissa.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                final int code = connection.getResponseCode();
                // Any status other than 200, redirects included, becomes an IOException. That path
                // deletes whatever is at TO_PATH, including an earlier file when OVERWRITE was
                // set.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": HTTP " + code);
                }
                final String type = connection.getContentType();
                final ArrayList<String> refused =
                        intent.getStringArrayListExtra("com.TelriRia.Baniissa.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before ';' is compared, and by exact match: "audio/mpeg;
                // charset=x" is checked as "audio/mpeg".
                if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(uri + ": unacceptable type " + type);
                }
                // getContentLength gives -1 when the length is unknown, and that -1 is sent as
                // TOTAL_BYTES.
                final long total = connection.getContentLength();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[65536];
                    long done = 0;
                    // Cancellation is tested before each read, and the loop ends when read returns
                    // -1 at the end of the stream. Each read of up to 65536 bytes sends one
                    // PROGRESS with the running total.
                    for (int n; !cancelled && ((n = in.read(buffer)) > 0); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        broadcaster.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra("com.TelriRia.Baniissa.extra.PROGRESS_BYTES", done)
                                .putExtra("com.TelriRia.Baniissa.extra.TOTAL_BYTES", total));
                        cancelled = isCancelled(uri, requestTime);
                    }
                }
            }
            if (cancelled) {
                // Also reached when a cancel came before connecting: no request is made, and the
                // file at TO_PATH is still deleted.
                file.delete();
                broadcaster.sendBroadcast(broadcast("CANCELLED", intent));
            } else {
                broadcaster.sendBroadcast(broadcast("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            file.delete();
            broadcaster.sendBroadcast(broadcast("ERROR", intent)
                    .putExtra("com.TelriRia.Baniissa.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every outcome once a connection was opened.
                connection.disconnect();
            }
        }
    }
}
