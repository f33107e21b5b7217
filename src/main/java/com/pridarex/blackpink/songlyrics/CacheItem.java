package com.pridarex.blackpink.songlyrics;

/**
 * One entry of the audio cache index: the source URI it is keyed by, the file it is cached in,
 * its index in the playlist and its download state.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public int index = -1;
    public CacheState status = CacheState.READY;
    public boolean cached;

    CacheItem(String key) {
        this.key = key;
    }

    /** The answer for a key that is not in the index. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
