/*
 * An IntentService that, on its worker thread, writes the map AudioCacheService has registered
 * under the intent's FILENAME to the app file of that name. It then broadcasts SAVED or ERROR
 * locally with the file name. onCreate puts the service in the foreground with a notification on
 * the audio_cache channel.
 */
package com.pridarex.blackpink.songlyrics;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's file of that name.
 * Answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate covers every intent handled until the service stops.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // ERROR is the result both when no map is registered under the name and when writing
        // fails.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.pridarex.blackpink.songlyrics.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
