package com.pridarex.blackpink.songlyrics;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH, status DOWNLOADED, in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file itself) and saves that file. Answers
 * SAVED with the extras it got, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.KEY");
        Intent broadcast = new Intent("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.broadcast.SAVED");
        broadcast.putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cacheMap.setPath(key, intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
