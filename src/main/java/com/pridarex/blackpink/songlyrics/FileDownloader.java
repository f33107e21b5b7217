/*
 * Downloads run one after another on the IntentService worker thread. Cancel requests are recorded
 * at once in onStartCommand on the main thread into cancelTimes, which both threads share. A
 * download checks cancelTimes before it starts and before each buffer it reads, comparing the
 * cancel time with its own TIMESTAMP. Each broadcast carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME copied from the request, so receivers can match it to their download.
 */
package com.pridarex.blackpink.songlyrics;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The action CANCEL stops the downloads of FROM_URI
 * requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.pridarex.blackpink.songlyrics.extra.";
    /**
     * Progress is broadcast at most once every 250 ms, and also when the byte count reaches the
     * content length.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // Cancel requests by URI, with the time they were made.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must not wait behind the download it stops.
        if (intent != null && "com.pridarex.blackpink.songlyrics.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel takes the current time and so stops every download of
            // that URI requested up to now; a later cancel for the same URI replaces the earlier
            // time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent ignores it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A download stops when a cancel for its URI is at or after its timestamp: with a cancel
        // at 1500, requests at 1000 or 1500 stop and one at 2000 runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String name, Intent broadcast) {
        broadcast.setAction("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            broadcast.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents with no action are download requests.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP gets 0, so any cancel recorded for its URI with a
        // non-negative time stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", new Intent());
            return;
        }
        broadcast(intent, "DOWNLOADING", new Intent());
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Codes of 400 and above become an IOException and take the ERROR path, with the code
            // and message in ERROR_MESSAGE.
            if (code >= 400) {
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters: "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, and the loop ends when read returns -1
                // at end of stream; cancelled keeps the last check's result for use after the
                // loop.
                while (!(cancelled = isCancelled(fromUri, timestamp)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastProgress = now;
                        broadcast(intent, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED", new Intent());
            } else {
                // AUTOPLAY and AUTOPLAY_INTENT are passed on only with DOWNLOADED.
                broadcast(intent, "DOWNLOADED", new Intent()
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
            }
        } catch (IOException e) {
            // Any IOException, including those from the HTTP and type checks above, deletes the
            // file at TO_PATH and sends the exception text as ERROR_MESSAGE.
            file.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
