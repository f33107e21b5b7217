/*
 * Drives Audioplayer_1611663713_33f20d302e_PlaylistManager through intents started via AndroidHost
 * and checks the local broadcasts it answers with, which Broadcasts records. answer() reduces the
 * first new broadcast to its action suffix and STATUS extra, so most checks compare one string.
 * The tests share the manager's static current playlist, which is cleared before each test, and
 * files in the app's files directory. The cancel test pauses the service's worker looper so that
 * both requests are delivered before the held load runs.
 */
package com.pridarex.blackpink.songlyrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServiceTest {
    private static final String PREFIX = Audioplayer_1611663713_33f20d302e_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.";
    /**
     * JUnit makes a new instance for each test, so every test gets its own host and recorder; host
     * must be declared first because broadcasts registers with host.app.
     */
    private final AndroidHost host = new AndroidHost();
    /**
     * Only these five actions are recorded; any other broadcast is invisible to answer().
     */
    private final Broadcasts broadcasts = new Broadcasts(host.app, PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    @Before
    public void noCurrentPlaylist() {
        // The current playlist is static state of the manager, so a playlist from an earlier test
        // would otherwise leak into this one.
        Audioplayer_1611663713_33f20d302e_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent request(String action, String fileName) {
        // An explicit intent to the manager's class with action PREFIX + "action." + action; a
        // null fileName is stored as a null FILENAME extra.
        return new Intent(PREFIX + "action." + action, null, host.app,
                Audioplayer_1611663713_33f20d302e_PlaylistManager.class).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Starts the request and gives the service's first answer, its action and status. */
    private String answer(Intent request) {
        // Counting first makes the answer the first broadcast after this request: with two already
        // received, index 2 is read.
        int before = broadcasts.received.size();
        host.app.startService(request);
        // runUntil pumps for up to ten seconds, so the assertion fails if no broadcast arrives in
        // that time.
        assertTrue(host.runUntil(() -> broadcasts.received.size() > before));
        Intent answer = broadcasts.received.get(before);
        String status = answer.getStringExtra(EXTRA + "STATUS");
        // For example, action PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
        // "broadcast.PLAYLIST_NOT_LOADED STALE"; without a STATUS only the action suffix remains.
        return answer.getAction().substring(PREFIX.length()) + (status != null ? " " + status : "");
    }

    private void write(String fileName, String text) throws IOException {
        // getFileStreamPath resolves the name in the app's files directory, the same place that
        // the file names in requests are resolved against.
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath(fileName))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static Playlist current() {
        return Audioplayer_1611663713_33f20d302e_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void savesThenLoadsPlaylistFile() {
        Audioplayer_1611663713_33f20d302e_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                "rock", "Rock", "Rock songs", "Loud", "Guitars", "End")
                .addTrack("http://127.0.0.1:8765/audio/a.wav", "A", "first", "audio")
                .addTrack("http://127.0.0.1:8765/audio/b.wav", "B", "second", "audio").build());
        assertEquals("broadcast.PLAYLIST_SAVED", answer(request("SAVE", "rock.json")));
        // Clearing the playlist means everything checked after the load must come from rock.json.
        Audioplayer_1611663713_33f20d302e_PlaylistManager.setCurrentPlaylist(null);

        Intent load = Audioplayer_1611663713_33f20d302e_PlaylistManager.createLoadIntent(host.app, "rock.json");
        assertEquals("broadcast.PLAYLIST_LOADED", answer(load));
        // The loaded broadcast carries the playlist's id in PLAYLIST_ID.
        assertEquals("rock", broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611663713_33f20d302e_PlaylistManager.readStatus(host.app));
        assertArrayEquals(new String[] {"A", "B"}, current().titles);
        assertArrayEquals(new String[] {"first", "second"}, current().descriptions);
        assertEquals("http://127.0.0.1:8765/audio/b.wav", current().files[1]);
        assertEquals("Loud", current().subtitle);
    }

    @Test
    public void tellsWhyPlaylistWasNotLoaded() throws IOException {
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", answer(request("LOAD", "missing.json")));

        write("old.json", "{\"playlistId\":\"old\"}");
        // The file's modification time is set two days back, so it is older than the one-day limit
        // (86400000 ms) given next.
        host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE",
                answer(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        // The default age limit is one day too; createLoadIntent sets none.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", answer(request("LOAD", "old.json")));
        // The same two-day-old file loads through createLoadIntent, so that intent is not held to
        // the one-day default.
        assertEquals("broadcast.PLAYLIST_LOADED", answer(
                Audioplayer_1611663713_33f20d302e_PlaylistManager.createLoadIntent(host.app, "old.json")));

        write("bad.json", "not a playlist");
        // A file that exists but does not parse is answered with NOT_LOADED and ERROR_LOADING.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", answer(request("LOAD", "bad.json")));
        // An empty file name is answered with the ERROR broadcast instead of NOT_LOADED.
        assertEquals("broadcast.ERROR ERROR_LOADING", answer(request("LOAD", "")));
        // None of the failed loads replaced the playlist loaded from old.json.
        assertEquals("old", current().playlistId);
    }

    @Test
    public void expandsWithAppArraysAndSavesForNextLoad() {
        // A playlist without tracks; the expand request fills its tracks from the app's resource
        // arrays.
        Audioplayer_1611663713_33f20d302e_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("tones", "tones", "Tones", "Four", "Try", "Footer").build());
        Intent expand = request("EXPAND", "tones.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The first answer is EXPANDED; the save that follows broadcasts later, so the next line
        // waits for it separately.
        assertEquals("broadcast.PLAYLIST_EXPANDED", answer(expand));
        assertTrue(host.runUntil(() -> broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED") != null));
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        assertArrayEquals(titles, current().titles);
        // After expanding, the manager and AudioService hold the same playlist object.
        assertSame(current(), AudioService.playlist);

        // Reloading from tones.json checks that the save wrote the expanded tracks and the id.
        Audioplayer_1611663713_33f20d302e_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("broadcast.PLAYLIST_LOADED", answer(
                Audioplayer_1611663713_33f20d302e_PlaylistManager.createLoadIntent(host.app, "tones.json")));
        assertArrayEquals(titles, current().titles);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.track_files), current().files);
        assertEquals("tones", current().playlistId);
    }

    @Test
    public void saveNeedsPlaylistAndName() {
        // With no current playlist the save fails and creates no file.
        assertEquals("broadcast.ERROR ERROR_SAVING", answer(request("SAVE", "none.json")));
        assertFalse(host.app.getFileStreamPath("none.json").exists());
        Audioplayer_1611663713_33f20d302e_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("p", "p", "P", "", "", "").build());
        // An empty name fails too, even with a playlist set, and readStatus reports the failure
        // afterwards.
        assertEquals("broadcast.ERROR ERROR_SAVING", answer(request("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1611663713_33f20d302e_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws IOException {
        // The file exists, so the load cannot end as NOT_FOUND; only the cancel can stop it.
        write("any.json", "{\"playlistId\":\"any\"}");
        // Asking the host for the service creates it first, which gives the service its worker
        // looper.
        ShadowLooper worker = Broadcasts.worker(host.service(Audioplayer_1611663713_33f20d302e_PlaylistManager.class));
        worker.pause();
        host.app.startService(request("LOAD", "any.json"));
        host.app.startService(request("CANCEL", null));
        // Delivers both start commands while the paused worker still holds the load.
        host.pump();
        worker.unPause();
        assertTrue(host.runUntil(() -> !broadcasts.received.isEmpty()));
        // Index 0 is this test's first broadcast, because the recorder is new for each test.
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled load set no playlist.
        assertEquals(null, current());

        Audioplayer_1611663713_33f20d302e_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("p", "p", "P", "", "", "").build());
        // An EXPAND request that has only FILES_RES_ID and no file name is expected to give ERROR
        // with CANCELLED_EXPANDING.
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", answer(request("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)));
    }

    @Test
    public void statusIsReadFromAnyComponent() throws Exception {
        // A pipe holds the read back until the test writes the playlist into it.
        File pipe = host.app.getFileStreamPath("slow.json");
        // The files directory may not exist yet, and mkfifo needs it.
        pipe.getParentFile().mkdirs();
        // Opening a named pipe for reading blocks until a writer opens it, so the load stays in
        // LOADING; this needs the mkfifo command and checks that it exits with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(Audioplayer_1611663713_33f20d302e_PlaylistManager.createLoadIntent(host.app, "slow.json"));
        // readStatus takes only the application context, so the status can be read outside the
        // service.
        assertTrue(host.runUntil(() ->
                Audioplayer_1611663713_33f20d302e_PlaylistManager.readStatus(host.app) == PlaylistStatus.LOADING));
        // While a load is running, only the flag that covers loading reports true.
        assertTrue(Audioplayer_1611663713_33f20d302e_PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(Audioplayer_1611663713_33f20d302e_PlaylistManager.isExpanding(host.app));
        assertFalse(Audioplayer_1611663713_33f20d302e_PlaylistManager.isSavingOrExpanding(host.app));
        // Writing opens the pipe, which frees the blocked read.
        write("slow.json", "{\"playlistId\":\"slow\"}");
        assertTrue(host.runUntil(() -> broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED") != null));
        // Once the load has finished, the loading flag is cleared.
        assertFalse(Audioplayer_1611663713_33f20d302e_PlaylistManager.isLoadingOrExpanding(host.app));
    }
}
