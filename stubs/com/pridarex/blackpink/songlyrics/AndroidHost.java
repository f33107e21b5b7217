package com.pridarex.blackpink.songlyrics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host, which Robolectric plays here. It hands each service that the app
 * starts its intents, as Android would (one instance a service class, kept running), hands each
 * started activity its intent (a new intent for one already running), and lets the services'
 * threads run. Its test start() is the app's start: mvn -B test -Dtest=AndroidHost [-Dqualifiers=...]
 * launches the Audioplayer twice with the stubs/ server up, prints the tracks on the screen and
 * saves the window as target/audioplayer-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
    private int startId;

    public AndroidHost() {
        // Each run is a new process: Robolectric keeps the statics of the last one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // A device plays any audio file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The server of stubs/, on the port of the app's server address; null when one is up already. */
    TrackInfoServer startServer() throws IOException {
        int port = Uri.parse(app.getString(R.string.info_server_url)).getPort();
        try {
            return new TrackInfoServer(port, new File("stubs/tracks.tsv"), new File("stubs/audio"));
        } catch (BindException e) {
            return null;
        }
    }

    /** The running instance of a service, created when first asked for. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Launches the Audioplayer as the launcher does. */
    ActivityController<Audioplayer> launch() {
        // Android creates a service when it is bound; Robolectric wants its binder before the bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
        ActivityController<Audioplayer> player = Robolectric.buildActivity(Audioplayer.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        activities.put(Audioplayer.class.getName(), player);
        return player;
    }

    private static Class<?> target(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers the intents started so far and runs what the main thread has to do. */
    void pump() {
        ShadowApplication shadow = shadowOf(app);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            service(target(intent).asSubclass(Service.class));
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            String name = intent.getComponent().getClassName();
            ActivityController<? extends Activity> running = activities.get(name);
            if (running != null && !running.get().isFinishing()) {
                running.newIntent(intent);
            } else {
                activities.put(name, Robolectric.buildActivity(target(intent).asSubclass(Activity.class), intent).setup());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until done holds or ten seconds have passed; tells whether it holds. */
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        pump();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pump();
        }
        return done.getAsBoolean();
    }

    static int shownTracks(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.grid)).getChildCount();
    }

    @Test
    public void start() throws IOException {
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null) RuntimeEnvironment.setQualifiers(qualifiers);
        TrackInfoServer server = startServer();
        try {
            for (int launch = 1; launch <= 2; launch++) {
                ActivityController<Audioplayer> player = launch();
                runUntil(() -> shownTracks(player.get()) > 0
                        && !Audioplayer_1611663713_33f20d302e_PlaylistManager.isSavingOrExpanding(app));
                RecyclerView grid = player.get().findViewById(R.id.grid);
                System.out.println("Launch " + launch + ": playlist "
                        + Audioplayer_1611663713_33f20d302e_PlaylistManager.readStatus(app) + ", "
                        + ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns");
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View cell = grid.getChildAt(i);
                    System.out.println("  " + ((TextView) cell.findViewById(R.id.title)).getText() + " - "
                            + ((TextView) cell.findViewById(R.id.description)).getText());
                }
                View window = player.get().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                File png = new File("target/audioplayer-" + launch + ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  window saved as " + png);
                player.pause().stop().destroy();
            }
        } finally {
            if (server != null) server.stop();
        }
    }
}
