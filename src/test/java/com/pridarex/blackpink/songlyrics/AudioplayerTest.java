/*
 * Robolectric tests of the Audioplayer activity against a local TrackInfoServer started before
 * each test. The tests cover making and saving the playlist on the first launch and loading it on
 * later ones, and a grid column count that follows screen width. They also cover taps that
 * download and play depending on the autoplay setting, and long presses that show server track
 * info, including its error and time-out paths. launch waits until four tracks are shown and the
 * stored playlist status matches.
 */
package com.pridarex.blackpink.songlyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Tests run on a phone-sized screen by default, where the grid has two columns; one test overrides
 * this with a tablet size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioplayerTest {
    private final AndroidHost host = new AndroidHost();
    private TrackInfoServer server;

    @Before
    public void startServer() throws IOException {
        server = host.startServer();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private Audioplayer launch(PlaylistStatus expected) {
        ActivityController<Audioplayer> controller = host.launch();
        assertTrue(host.runUntil(() -> AndroidHost.shownTracks(controller.get()) == 4
                && Audioplayer_1611663713_33f20d302e_PlaylistManager.readStatus(host.app) == expected));
        return controller.get();
    }

    private static View cell(Audioplayer player, int position) {
        return ((RecyclerView) player.findViewById(R.id.grid)).getChildAt(position);
    }

    private static int columns(Audioplayer player) {
        return ((ColumnGridLayoutManager) ((RecyclerView) player.findViewById(R.id.grid)).getLayoutManager()).getSpanCount();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void firstStartMakesPlaylistNextStartLoadsIt() {
        Audioplayer first = launch(PlaylistStatus.SAVED);
        assertEquals("Morning Tone", ((TextView) cell(first, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("A deep tone", ((TextView) cell(first, 3).findViewById(R.id.description)).getText().toString());
        assertEquals(2, columns(first));
        assertNotNull(first.cacheService);
        assertNotNull(AudioCacheService.getCache(first.getString(R.string.audio_cache_file)));
        // Tearing the first activity down fully lets the second launch start anew and read the
        // playlist the first one saved, so FRESH is expected.
        host.activities.get(Audioplayer.class.getName()).pause().stop().destroy();

        Audioplayer second = launch(PlaylistStatus.FRESH);
        assertEquals("Night Tone", ((TextView) cell(second, 3).findViewById(R.id.title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void tabletGridHasMoreColumns() {
        assertEquals(4, columns(launch(PlaylistStatus.SAVED)));
    }

    /**
     * Native graphics lays text out for real, so the check that the settings title wraps onto more
     * than one line is meaningful.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapDownloadsAndPlaysOnlyWithAutoplayFromSettings() {
        Audioplayer player = launch(PlaylistStatus.SAVED);
        cell(player, 0).performClick();
        // Autoplay is on by default, so the first tap downloads the track and starts playback from
        // its cached path.
        assertTrue(host.runUntil(() -> player.player != null && player.player.isPlaying()));
        String path = player.cacheService.getItemPath(player.items.get(0).file);
        assertEquals(DataSource.toDataSource(path), shadowOf(player.player).getDataSource());

        shadowOf(player).clickMenuItem(R.id.settings);
        host.pump();
        SettingsActivity settings = (SettingsActivity) host.activities.get(SettingsActivity.class.getName()).get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        View row = fragment.getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.autoplay_title), title.getText().toString());
        assertTrue(title.getLineCount() > 1);
        // Tapping the first settings row turns autoplay off.
        row.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("autoplay", true));

        MediaPlayer playing = player.player;
        cell(player, 1).performClick();
        String second = player.items.get(1).file;
        assertTrue(host.runUntil(() -> player.cacheService.isCached(second)));
        host.pump();
        // With autoplay off, the second tap only caches the track, and the player object must stay
        // the same.
        assertSame(playing, player.player);
    }

    @Test
    public void longPressShowsTrackInfo() {
        Audioplayer player = launch(PlaylistStatus.SAVED);
        cell(player, 1).performLongClick();
        // A ProgressDialog is shown while the request runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(host.runUntil(() -> player.trackInfoReady));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Noon Tone", shadowOf((AlertDialog) info).getTitle().toString());
        // The message lists the three server fields, then a blank line, then the track's
        // description.
        assertEquals("Album: First Light\nArtist: Test Ensemble\nYear: 2019\n\nA bright tone", message(info));
    }

    @Test
    public void trackUnknownToServerHasEmptyInfo() {
        Audioplayer player = launch(PlaylistStatus.SAVED);
        cell(player, 3).performLongClick();
        assertTrue(host.runUntil(() -> player.trackInfoReady));
        // The server does not know track 3, so the fields stay empty but the layout is unchanged.
        assertEquals("Album: \nArtist: \nYear: \n\nA deep tone", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void unreadableAnswerToastsAndMissingServerTimesOut() {
        Audioplayer player = launch(PlaylistStatus.SAVED);
        // With the server stopped, the request fails to connect, and no_connection is kept as the
        // last error.
        server.stop();
        server = null;
        AudioItem item = player.items.get(0);
        cell(player, 0).performLongClick();
        assertTrue(host.runUntil(() -> player.lastErrorMessage.length() > 0));
        assertEquals(player.getString(R.string.no_connection), player.lastErrorMessage);

        // Audioplayer$16 is handed an HTML body directly. It cannot be parsed, so a toast reports
        // it, and no info dialog opens even after the time-out.
        new Audioplayer$16(player, item).onResponse(new InfoResponse("<html>not json</html>"));
        host.pump();
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // idleFor advances the main looper's clock by the full time-out, running anything
        // scheduled within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.INFO_TIMEOUT_MILLIS));
        assertFalse(player.trackInfoReady);

        // With no answer, dialog 2 opens after the time-out with the kept error. Only errors -1 and
        // -3 keep their message.
        cell(player, 0).performLongClick();
        assertTrue(host.runUntil(() -> player.lastErrorMessage.length() > 0));
        new Audioplayer$16(player, item).onError("ignored", -2);
        assertFalse(player.trackInfoReady);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.INFO_TIMEOUT_MILLIS));
        assertTrue(player.trackInfoReady);
        // The kept error takes the place of the blank line between the fields and the description.
        assertEquals("Album: \nArtist: \nYear: \n" + player.getString(R.string.no_connection) + "\nA high tone",
                message(ShadowDialog.getLatestDialog()));
        // Code -3 keeps its message, so lastErrorMessage becomes the text given.
        new Audioplayer$16(player, item).onError("server said no", -3);
        assertEquals("server said no", player.lastErrorMessage);
    }
}
