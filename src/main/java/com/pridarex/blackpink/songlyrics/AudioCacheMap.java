/*
 * Keeps the cache index in a LinkedHashMap in access order, so iteration runs from the least
 * recently touched entry to the most recent. Every setter creates a missing entry through item,
 * which drops the eldest entry once the size passes capacity and deletes that entry's file if it
 * was cached. getItem also counts as a use and moves the entry to the end. Status changes reach
 * statusListener outside the lock. write and read persist the map as tab-separated lines, and
 * mergeFrom copies in another map's entries.
 */
package com.pridarex.blackpink.songlyrics;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The index of cached audio files, keyed by source URI, in least recently used order. Past its
 * capacity the least recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * With capacity 0, each entry item creates is dropped again at once, so this map keeps
     * nothing.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The true argument selects access order: get and put move an entry to the end, so the first
     * value the iterator gives is the least recently used. Every access to the map holds this
     * object's lock.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    DeleteListener deleteListener;
    AudioCacheListener.StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // Eviction happens only when a key is added: with capacity 2 holding A then B, adding
            // C removes A, the first in iteration. The new item is the one dropped only when
            // capacity is 0.
            if (items.size() > capacity) {
                Iterator<CacheItem> eldest = items.values().iterator();
                CacheItem dropped = eldest.next();
                eldest.remove();
                // Only a cached entry with a path has a file to delete; the listener gets the
                // result of File.delete, which is false when nothing was deleted.
                if (dropped.cached && dropped.path.length() > 0) {
                    boolean result = new File(dropped.path).delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(dropped.key, dropped.path, result);
                    }
                }
            }
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item;
        synchronized (this) {
            item = item(key);
            // An unchanged status returns early, so the listener hears only real changes, and it
            // is called after the lock is released.
            if (item.status == status) return;
            item.status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setIndex(String key, int index) {
        item(key).index = index;
    }

    public void setIndexAndStatus(String key, int index, CacheItem.CacheState status) {
        setIndex(key, index);
        setStatus(key, status);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a fresh CacheItem that is not stored, so getStatus, isCached and
        // getPath report READY, false and "" without creating an entry.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean contains(String key) {
        // Unlike get, containsKey does not count as a use and leaves the order unchanged.
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    /** The key whose file is at path, or "" when there is none. */
    public synchronized String getKey(String path) {
        // A linear scan; when several entries share a path, the least recently used of them is
        // returned.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) return item.key;
        }
        return "";
    }

    /** Takes in the entries of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's values are copied under its own lock, and this lock is taken only
        // afterwards, so at most one lock is held at a time.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem from : others) {
                // Entries this map already has stay as they are. New ones go through item, so
                // merging can evict this map's eldest entries once capacity is passed.
                if (!items.containsKey(from.key)) {
                    CacheItem item = item(from.key);
                    item.path = from.path;
                    item.index = from.index;
                    item.status = from.status;
                    item.cached = from.cached;
                }
            }
        }
    }

    public String getDirectory() {
        return new File(AudioplayerApplication.context.getFilesDir(), "audio").getPath();
    }

    public String createPath(String uri) {
        // A URI whose path ends in song.mp3 gives audio/song.mp3 under the app's files directory.
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
    }

    /** Writes one line an entry, eldest first: key, path, index, status and cached, tab-separated. */
    public synchronized void write(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (CacheItem item : items.values()) {
                // Status is written by its enum name, which CacheState.valueOf in read turns back
                // into the constant.
                out.write(item.key + "\t" + item.path + "\t" + item.index + "\t" + item.status + "\t"
                        + item.cached + "\n");
            }
        }
    }

    /** Reads what write wrote; FileNotFoundException when there is no such file. */
    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps empty fields at the end instead of dropping them, so the
                // count check sees every field.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) throw new IOException("Bad cache entry: " + line);
                // Lines come eldest first, so adding them in order through item rebuilds the same
                // least recently used order. A file with more lines than defaultCacheSize loses
                // its first entries, and their files are deleted if they were cached.
                CacheItem item = map.item(fields[0]);
                item.path = fields[1];
                item.index = Integer.parseInt(fields[2]);
                item.status = CacheItem.CacheState.valueOf(fields[3]);
                item.cached = Boolean.parseBoolean(fields[4]);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
