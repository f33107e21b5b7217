/*
 * Robolectric tests of AudioCacheService. setUp writes audio files into a temporary folder, serves
 * them through a TrackInfoServer on a local port, and binds the service to reach its
 * AudioCacheListener. Tests drive the cache through the listener or through intents sent by start.
 * They pump the host until an expected broadcast or state appears, then check broadcasts, item
 * states, files on disk and saved index files. Each service test first switches to a cache file of
 * its own with useFile, and the last test exercises AudioCacheMap's size limit directly.
 */
package com.pridarex.blackpink.songlyrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's broadcast actions, so CACHE + "SAVED" names the save event; EXTRA is
     * the matching prefix for intent extras.
     */
    private static final String CACHE = "com.pridarex.blackpink.songlyrics.AudioCache.broadcast.";
    private static final String EXTRA = "com.pridarex.blackpink.songlyrics.extra.";
    /**
     * Both wav files hold these bytes, so a downloaded copy can be compared byte for byte.
     */
    private static final byte[] SONG = "RIFF song bytes".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AndroidHost host = new AndroidHost();
    /**
     * Built with the seven cache actions that the tests query through last, extras and received.
     */
    private final Broadcasts broadcasts = new Broadcasts(host.app, CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
            CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE");
    private AudioCacheService service;
    private AudioCacheListener cache;
    private TrackInfoServer server;
    private String base;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        File audio = folder.newFolder("audio");
        Files.write(new File(audio, "song.wav").toPath(), SONG);
        Files.write(new File(audio, "tune.wav").toPath(), SONG);
        Files.write(new File(audio, "page.html").toPath(), "<html></html>".getBytes());
        // This port must match the one in base, and files in the audio folder are requested under
        // base.
        server = new TrackInfoServer(8765, folder.newFile("tracks.tsv"), audio);
        base = "http://127.0.0.1:8765/audio/";
        service = host.service(AudioCacheService.class);
        // onBind hands back a ServiceBinder whose getService is the listener; the cast is
        // unchecked, hence the suppression.
        cache = ((ServiceBinder<AudioCacheListener>) service.onBind(null)).getService();
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8765 for the next test's server.
        server.stop();
    }

    /**
     * The switch counts as finished when an ERROR broadcast arrives, which happens for each fresh
     * file name used here; clearing received then leaves only the broadcasts from the test's own
     * steps.
     */
    private void useFile(String filename) {
        cache.setCurrentFile(filename);
        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "ERROR") != null));
        broadcasts.received.clear();
    }

    private void start(String action, String filename) {
        // FILENAME and FROM_URI both get the argument, so one helper serves URI actions such as
        // DOWNLOAD and DELETE and file actions such as SAVE_CACHE. With null, SAVE_CACHE and
        // LOAD_CACHE act on the current file.
        host.app.startService(new Intent("com.pridarex.blackpink.songlyrics.AudioCache.action." + action, null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "FROM_URI", filename));
    }

    private void download(String uri) {
        assertTrue(cache.enqueueDownload(uri));
        // Done only when the URI is cached and no longer queued, so the next step does not race
        // the service's queue.
        assertTrue(host.runUntil(() -> cache.isCached(uri) && !service.isQueued(uri)));
    }

    /** Whether a download was started since the last pump; the intents started are dropped. */
    private boolean downloadStarted() {
        boolean started = false;
        // True if any drained intent targets FileDownloader; intents to other services are drained
        // as well.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            started |= intent.getComponent().getClassName().equals(FileDownloader.class.getName());
        }
        return started;
    }

    @Test
    public void downloadsTrackIntoCacheAndSavesIndex() throws IOException {
        useFile("c1.cache");
        List<Intent> played = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        String uri = base + "song.wav";
        // The PendingIntent is fired once the file is in place, and the test.PLAY receiver counts
        // it.
        assertTrue(cache.downloadItem(uri, false, true,
                PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)));
        // The download runs in the foreground under the audio download notification, which must be
        // stopped and removed once the download ends.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "SAVED") != null));
        String path = cache.getItemPath(uri);
        assertEquals(path, broadcasts.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).status);
        assertEquals(uri, cache.getItemKey(path));
        // A fresh download must report exactly these status changes, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                broadcasts.extras(CACHE + "STATUS_CHANGE", EXTRA + "STATUS"));
        assertEquals(1, played.size());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // Reading c1.cache back from disk proves the index was saved, not only updated in memory.
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("c1.cache")).isCached(uri));
    }

    @Test
    public void failedFetchEndsInErrorWithMessage() {
        useFile("c2.cache");
        // A name the server lacks and an HTML page must each end in ERROR, with a message naming
        // the file, the URI in the FILE extra, and no file left at the item's path.
        for (String name : new String[] {"missing.wav", "page.html"}) {
            String uri = base + name;
            start("DOWNLOAD", uri);
            assertTrue(host.runUntil(() -> cache.getItem(uri).status == CacheItem.CacheState.ERROR));
            Intent error = broadcasts.last(CACHE + "ERROR");
            String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(name));
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedOrOfflineStartsNoDownload() {
        useFile("c3.cache");
        String uri = base + "song.wav";
        download(uri);
        // A second request for a cached URI succeeds without starting FileDownloader; the
        // ALREADY_IN_CACHE broadcast comes after a pump, and the item ends READY.
        assertTrue(cache.downloadItem(uri, false, false, null));
        assertFalse(downloadStarted());
        host.pump();
        assertEquals(cache.getItemPath(uri), broadcasts.last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).status);

        // With no active network, downloadItem refuses, starts nothing and does not add the item.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadItem(base + "tune.wav", false, false, null));
        assertFalse(downloadStarted());
        assertFalse(cache.containsItem(base + "tune.wav"));
    }

    @Test
    public void cancelDownloadEndsCancelled() {
        useFile("c4.cache");
        ShadowLooper worker = Broadcasts.worker(host.service(FileDownloader.class));
        // Pausing the downloader's worker looper keeps the fetch from running until after the
        // cancel, so the cancel always lands mid-download.
        worker.pause();
        String uri = base + "song.wav";
        assertTrue(cache.downloadItem(uri, false, false, null));
        cache.cancelDownload(uri);
        host.pump();
        worker.unPause();
        assertTrue(host.runUntil(() -> cache.getItem(uri).status == CacheItem.CacheState.CANCELLED));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFileOrTellsWhyNot() {
        useFile("c5.cache");
        String song = base + "song.wav";
        String tune = base + "tune.wav";
        download(song);
        download(tune);
        File songFile = new File(cache.getItemPath(song));
        start("DELETE", song);
        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "DELETED") != null));
        assertEquals(songFile.getPath(), broadcasts.last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(songFile.exists());
        assertFalse(cache.isCached(song));

        // A folder that is not empty can't be deleted.
        File tuneFile = new File(cache.getItemPath(tune));
        assertTrue(tuneFile.delete() && new File(tuneFile, "inside").mkdirs());
        // deleteItem accepts the request. The failure arrives later as an ERROR broadcast with the
        // formatted message, and the item stays cached.
        assertTrue(cache.deleteItem(tune));
        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "ERROR") != null));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, tuneFile.getPath()),
                broadcasts.last(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isCached(tune));

        // A delete still running when the service is destroyed ends in the file's map.
        assertTrue(new File(tuneFile, "inside").delete());
        assertTrue(cache.deleteItem(tune));
        // getCache still finds the file's map by name after the service is gone.
        host.services.get(AudioCacheService.class.getName()).destroy();
        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI").equals(tune)));
        assertFalse(tuneFile.exists());
        assertFalse(AudioCacheService.getCache("c5.cache").isCached(tune));
    }

    @Test
    public void savesLoadsAndMergesIndexFiles() {
        String first = base + "first.wav";
        String second = base + "second.wav";
        // What is gathered before any file is chosen goes into the first one.
        String early = base + "early.wav";
        cache.setItemStatus(early, CacheItem.CacheState.QUEUED);
        useFile("a.cache");
        assertTrue(cache.containsItem(early));
        // Index 3, DOWNLOADED and the flag set next are all expected back after a.cache is read
        // again.
        cache.setItemIndexStatus(first, 3, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(first, true);
        start("SAVE_CACHE", null);
        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "SAVED") != null));
        // SAVE_CACHE with no file name saves the current file.
        assertEquals("a.cache", broadcasts.last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        useFile("b.cache");
        // b.cache starts without a.cache's items.
        assertFalse(cache.containsItem(first));
        cache.setItemStatus(second, CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE", "b.cache");
        assertTrue(host.runUntil(() -> host.app.getFileStreamPath("b.cache").exists()));

        // As after a restart: a.cache's map is read from its file again.
        AudioCacheService.registerCache("a.cache", null);
        cache.setCurrentFile("a.cache");
        // The file now exists, so the switch reports LOADED instead of the ERROR that useFile
        // waits for.
        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "LOADED") != null));
        CacheItem item = cache.getItem(first);
        assertEquals(3, item.index);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertFalse(cache.containsItem(second));

        // Merging pulls b.cache's entries into the current map, deletes b.cache, and keeps
        // a.cache's own items cached.
        cache.mergeCacheFile("b.cache");
        assertTrue(host.runUntil(() -> cache.containsItem(second) && !host.app.getFileStreamPath("b.cache").exists()));
        assertTrue(cache.isCached(first));

        broadcasts.received.clear();
        // LOAD_CACHE with no file name reloads the current file, a.cache.
        start("LOAD_CACHE", null);
        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "LOADED") != null));
        assertEquals("a.cache", broadcasts.last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForFormerFileIsWrittenIntoIt() throws IOException {
        useFile("old.cache");
        ShadowLooper worker = Broadcasts.worker(host.service(FileDownloader.class));
        worker.pause();
        String uri = base + "song.wav";
        assertTrue(cache.downloadItem(uri, false, false, null));
        host.pump();
        // With the worker paused, the download queued for old.cache is still unfinished when the
        // current file changes to new.cache.
        cache.setCurrentFile("new.cache");
        worker.unPause();
        assertTrue(host.runUntil(() -> broadcasts.last(CACHE + "DOWNLOADED") != null && !service.isQueued(uri)));
        // The finished download is recorded in the map and file it was requested for, not in the
        // current one.
        assertFalse(cache.containsItem(uri));
        assertTrue(AudioCacheService.getCache("old.cache").isCached(uri));
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("old.cache"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
    }

    /**
     * The map has room for two entries, and its listener logs each evicted key with its delete
     * result. After a and b are added, getItem touches a, so b becomes least recent. Adding c
     * evicts b and deletes its file, logging "b true". Adding d evicts a, whose path is a folder
     * with content, so its delete fails and "a false" is logged.
     */
    @Test
    public void fullMapDropsLeastRecentlyUsedEntryAndItsFile() throws IOException {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> told.add(key + " " + result));
        File a = folder.newFolder("a.wav");
        assertTrue(new File(a, "inside").mkdir());
        File b = folder.newFile("b.wav");
        map.setPath("a", a.getPath());
        map.setCached("a", true);
        map.setPath("b", b.getPath());
        map.setCached("b", true);
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("b"));
        assertFalse(b.exists());
        map.setStatus("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("a"));
        assertEquals(Arrays.asList("b true", "a false"), told);
        assertTrue(map.contains("c") && map.contains("d"));
    }
}
