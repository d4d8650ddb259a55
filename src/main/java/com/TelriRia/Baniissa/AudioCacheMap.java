/*
 * Holds one CacheItem per URI in an access-ordered LinkedHashMap and is persisted as a JSON array
 * through toJson and fromJson, which AudioCacheSaver and AudioCacheLoader use. Every setter goes
 * through item(), which creates the entry for an unknown URI, so any setter can push the map past
 * capacity and cause an eviction. The getters never create entries and return defaults instead.
 * State changes pass through changeState, which tells the status listener. An eviction starts an
 * asynchronous file delete and tells the delete listener when that delete finishes.
 */
package com.TelriRia.Baniissa;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio items by URI, least recently used first. Past its capacity the oldest item
 * goes and its file is deleted. All methods lock the map, since the service changes it on the
 * main thread while the saver writes it on a worker thread.
 */
public class AudioCacheMap {

    /**
     * Called from FileDeleter's onPostExecute after an evicted item's file delete; success is
     * false when File.delete failed.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String filePath, boolean success);
    }

    /**
     * Has capacity 0, so any item put into it makes the size 1, which exceeds 0, and the item is
     * evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are copied to a local before the null check, so the check
     * and the call use the same object even if another thread swaps the field.
     */
    volatile AudioCacheStatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Maximum item count. With capacity 2, the third distinct URI put evicts the least recently
     * used one.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The true argument selects access order: get and put move an entry to the end, so the
        // eldest is the least recently used. containsKey and iteration do not reorder.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put. It keeps the eldest while size is at most capacity; for
                // example, at size 3 with capacity 2, the eldest is evicted and removed.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(final CacheItem item) {
        // Only a downloaded item with a non-empty path has a file to delete; other items are
        // dropped from the map without any file work.
        if (item.downloaded && item.path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onFinished(boolean success) {
                    // Read when the delete finishes rather than when eviction starts, so a
                    // listener set in between still hears of it.
                    final DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(item.key, item.path, success);
                    }
                }
            }).execute(item.path);
        }
    }

    /** The item for a URI, added when unknown. */
    private CacheItem item(String uri) {
        // Callers hold the map's lock. The get also marks the URI as most recently used, and the
        // put for a new URI may evict another item.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void changeState(CacheItem item, CacheItem.CacheState state) {
        // No notification when the state is unchanged. The listener runs while this map's lock is
        // held, because both callers are synchronized.
        if (item.state != state) {
            item.state = state;
            final AudioCacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(item.key, state);
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        // Like every setter, this adds an unknown URI as a new READY item with an empty path.
        item(uri).progress = progress;
    }

    public synchronized void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        final CacheItem item = item(uri);
        item.progress = progress;
        changeState(item, state);
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        changeState(item(uri), state);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        // Unlike contains, this get marks the URI as recently used.
        final CacheItem item = items.get(uri);
        return (item != null) && item.downloaded;
    }

    public synchronized String getPath(String uri) {
        final CacheItem item = items.get(uri);
        // "" for an unknown URI, the same as a tracked item whose path is still empty.
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * @return the path in the cache folder for the file of this URI
     */
    public String createPath(String uri) {
        // A URI without a last path segment uses "audio".
        final String segment = Uri.parse(uri).getLastPathSegment();
        // The hash is printed as 8 hex digits, so a hash of 255 gives "000000ff_song.mp3"; a
        // negative hash prints its two's-complement form, such as ffffffff. The map is not read,
        // so no lock is taken.
        final String name = String.format("%08x_%s", uri.hashCode(), (segment != null) ? segment : "audio");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * @return the app's folder for downloaded audio
     */
    public String getDirectory() {
        // Depends on AudioPlayerApp having set its instance in onCreate; the folder is not created
        // here.
        return new File(AudioPlayerApp.getContext().getFilesDir(), "audio").getPath();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        final CacheItem item = items.get(uri);
        // An unknown URI reads as READY, the same state a new CacheItem starts in.
        return (item != null) ? item.state : CacheItem.CacheState.READY;
    }

    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // A tracked URI returns the live item itself, so changes to it change the map. An unknown
        // URI gets a fresh item with key "".
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * @return the URI whose file has this name, or "" when none has
     */
    public synchronized String getKey(String fileName) {
        // Linear scan in least-recent-first order; the first item whose file name matches wins,
        // and the scan does not reorder entries.
        for (CacheItem item : items.values()) {
            if (item.path.length() > 0 && new File(item.path).getName().equals(fileName)) {
                return item.key;
            }
        }
        return "";
    }

    /**
     * Adds the items of another map, which replace items of the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's items are copied under its own lock, and the lock is released before
        // this map is locked, so the two locks are never held together.
        final List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // Each put moves the item to the most recent end and may evict. After the merge,
                // both maps share the same CacheItem objects.
                items.put(item.key, item);
            }
        }
    }

    synchronized String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        // Items are written least recent first, so fromJson's puts in array order rebuild the same
        // recency order.
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("key", item.key).put("path", item.path)
                    .put("state", item.state.name()).put("progress", item.progress)
                    .put("downloaded", item.downloaded));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json, DeleteListener deleteListener) throws JSONException {
        final JSONArray array = new JSONArray(json);
        // Capacity is read from the service at load time. If the file holds more items than that,
        // the oldest ones are evicted while loading and their downloaded files are deleted. No
        // status listener is set.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final CacheItem item = new CacheItem(o.getString("key"));
            item.path = o.getString("path");
            // valueOf needs the exact enum name that toJson wrote with name().
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
            item.downloaded = o.getBoolean("downloaded");
            map.items.put(item.key, item);
        }
        return map;
    }
}
