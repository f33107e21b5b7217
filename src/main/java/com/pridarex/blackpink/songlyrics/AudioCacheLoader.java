package com.pridarex.blackpink.songlyrics;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map and registers it with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE
 * as received.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME", filename);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
