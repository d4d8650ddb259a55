/*
 * Each test builds one Host, which resets the local broadcast manager and records every matching
 * broadcast into a list. Tests start intents with start, then drive the work with until or await.
 * These keep delivering whatever the app started and the main looper's queued messages until a
 * condition holds or ten seconds pass. Services are kept in a map, so a later intent for the same
 * class reaches the same instance. serve and stop bracket a local HTTP server on the port in
 * SERVER; its handler counts requests and can hold a response open on the release latch.
 */
package com.TelriRia.Baniissa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts each service that the app starts, one instance a
 * class as Android keeps it, records the local broadcasts, and serves audio on this machine.
 */
class Host {
    /**
     * The port here must match the one serve binds, and serve listens only on the loopback
     * address.
     */
    static final String SERVER = "http://localhost:38497/";
    static final String AUDIO = SERVER + "tracks/";
    static final byte[] BYTES = new byte[100_000];

    static {
        // Each byte is its index mod 251, so BYTES[250] is 250 and BYTES[251] is 0 again; any copy
        // shifted by 1 to 250 bytes differs from the original.
        for (int i = 0; i < BYTES.length; i++) {
            BYTES[i] = (byte) (i % 251);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts every request the handler receives, /broken and /slow included.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Single-use: once a test or stop counts it down, every later /slow response is written
     * without waiting.
     */
    final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Grows with each start across all services and is handed to startCommand as the start id.
     */
    private int startId;

    Host() {
        // Each test is a new start of the app: the support library's broadcast manager is made
        // anew, as it is in a new process.
        try {
            // Clearing the private static mInstance makes getInstance build a new manager, so
            // receivers registered by an earlier test's Host no longer get broadcasts.
            final java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AudioCacheService.registerCache(AudioPlayerActivity.CACHE_FILE, null);
        // Runs on the main looper as each matching broadcast is delivered; appending in arrival
        // order is what lets last find the newest one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter());
    }

    /**
     * Builds the action names by pattern: five prefixes times eleven names give 55 actions, plus
     * the five playlist names under each manager's action prefix.
     */
    private static IntentFilter filter() {
        final IntentFilter filter = new IntentFilter();
        for (String prefix : new String[]{"AudioCache", "FileDownloader", "AudioCacheSaver",
                "AudioCacheLoader", "AudioCacheUpdater"}) {
            for (String name : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                    "PROGRESS", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED", "FILE_NOT_FOUND"}) {
                filter.addAction("com.TelriRia.Baniissa." + prefix + ".broadcast." + name);
            }
        }
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audioplayer_1606585082_968b5630b2_PlaylistManager.getActionPrefix() + "broadcast." + name);
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // An IntentFilter matches only if it holds every category the intent carries, so adding
        // DEFAULT admits broadcasts that set it; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // The first call for a class builds and creates the service; later calls reuse its
        // controller, so state in instance fields survives from one intent to the next.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Makes bindService hand out the cache service's binder, as Android would. */
    AudioCacheService bindCache() {
        final AudioCacheService service = service(AudioCacheService.class);
        // From here the shadow's bindService returns this binder for the cache service component,
        // so code that binds talks to the same instance that service returns.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    void start(Intent intent) {
        try {
            // The intent's component names the service class; going through service keeps one
            // instance per class.
            final Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(cls);
            // startCommand runs with flags 0 and the next start id.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers what the app started and the main looper's messages until the condition holds. */
    void until(BooleanSupplier condition) {
        // Wall-clock deadline, since services may do their work on other threads while this loop
        // polls.
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Starting a service can start others; this drains the shadow's queue, and anything
            // started while the looper idles is picked up on the next pass.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                start(i);
            }
            // Running the queued main-looper messages is where LocalBroadcastManager delivers
            // broadcasts to the recorder, so the condition sees them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test instead of looping forever; the short sleep lets background threads
            // move on between polls.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent last(String actionSuffix) {
        // Searching from the end returns the newest match, so an older broadcast with the same
        // suffix answers only if no newer one exists.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(actionSuffix)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    Intent await(String actionSuffix) {
        // last is evaluated again after until returns, so the result is the newest match at that
        // moment.
        until(() -> last(actionSuffix) != null);
        return last(actionSuffix);
    }

    /**
     * Serves BYTES as audio under /tracks/, an HTML page under /page, a server error under
     * /broken, and under /slow a first chunk, then the rest once release opens.
     */
    void serve() throws IOException {
        // A backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 38497), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            // Only /page is labelled HTML; every other path, /broken included, is sent as
            // audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is always BYTES.length, so even the 500 from /broken carries the full
            // 100,000-byte body.
            exchange.sendResponseHeaders(path.startsWith("/broken") ? 500 : 200, BYTES.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Example: /slow sends bytes 0 to 999 and flushes so the client sees them. It
                    // then waits up to 10 s and sends the other 99,000, and it sends them even if
                    // the wait timed out.
                    out.write(BYTES, 0, 1000);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(BYTES, 1000, BYTES.length - 1000);
                } else {
                    out.write(BYTES);
                }
            } catch (InterruptedException | IOException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    void stop() {
        // Counting down first frees any /slow handler blocked on release, so its response can end.
        release.countDown();
        if (server != null) {
            // stop(0) closes at once without waiting for open exchanges; the null check covers
            // tests that never called serve.
            server.stop(0);
        }
    }
}
