/*
 * Shows the playlist's tracks in a RecyclerView grid and ties three services together. onCreate
 * registers playlistReceiver for the playlist manager's broadcasts, starts and binds
 * AudioCacheService through connection, and asks Audioplayer_1611663713_33f20d302e_PlaylistManager
 * to load the playlist file. NOT_LOADED builds the playlist from resources; LOADED or EXPANDED
 * fills items from the manager's current playlist. A tap hands the track to the cache service with
 * a PendingIntent carrying ACTION_PLAY to this activity, which onNewIntent answers by playing the
 * cached path. A long press requests track info with a handler time-out and shows managed dialogs
 * 3 and 2.
 */
package com.pridarex.blackpink.songlyrics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: the playlist's tracks in a grid. A tap downloads a track into the audio cache and
 * plays it once it is there when autoplay is on; a long press shows the track's info.
 * No anonymous classes here: javac would name them Audioplayer$1, $2, ... beside Audioplayer$16..$19.
 */
public class Audioplayer extends AppCompatActivity {
    static final String ACTION_PLAY = "com.pridarex.blackpink.songlyrics.Audioplayer.action.PLAY";
    /**
     * Action prefix of the playlist manager; the receiver's actions and the EXPAND action are
     * built from it.
     */
    private static final String PLAYLIST = Audioplayer_1611663713_33f20d302e_PlaylistManager.getActionPrefix();
    private static final String PLAYLIST_EXTRA = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.";
    private static final String EXTRA_FROM_URI = "com.pridarex.blackpink.songlyrics.extra.FROM_URI";
    /**
     * How long requestTrackInfo waits before infoTimeout runs.
     */
    static final long INFO_TIMEOUT_MILLIS = 10000;

    /**
     * requestTrackInfo clears it; putErrorInNotes copies it into infoNotes when it holds text.
     */
    volatile String lastErrorMessage = "";
    String infoTitle = "";
    String infoAlbum = "";
    String infoArtist = "";
    String infoYear = "";
    String infoNotes = "";
    String infoDescription = "";
    /**
     * onCreateDialog builds dialog 2 only while this is true; requestTrackInfo resets it for each
     * request.
     */
    boolean trackInfoReady;

    /**
     * Main-thread handler: work posted from the info request's thread runs here, and onDestroy
     * removes everything still pending on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable infoTimeout;
    final List<AudioItem> items = new ArrayList<>();
    final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the service connects and again after it disconnects; download and onNewIntent
     * check for null.
     */
    AudioCacheListener cacheService;
    MediaPlayer player;
    final CacheConnection connection = new CacheConnection();
    final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.column_count)));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(PLAYLIST + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PLAYLIST + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load below is started, so the manager's answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent cache = new Intent("com.pridarex.blackpink.songlyrics.AudioCache.action.START", null, this,
                AudioCacheService.class);
        // Started as well as bound, so the service does not end with the unbind in onDestroy; the
        // binding delivers cacheService to connection.
        startService(cache);
        bindService(cache, connection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1611663713_33f20d302e_PlaylistManager.createLoadIntent(this,
                getString(R.string.playlist_file)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The autoplay intent of a finished download.
        if (ACTION_PLAY.equals(intent.getAction()) && cacheService != null) {
            play(cacheService.getItemPath(intent.getStringExtra(EXTRA_FROM_URI)));
        }
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks go first, so a time-out or a posted info answer cannot reach the
        // activity after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        if (player != null) player.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** No saved playlist: makes it from the app's resources, expanded and saved by the playlist service. */
    void createPlaylist() {
        // The manager's current playlist is set from the string resources. The EXPAND request then
        // passes the resource IDs of the track arrays and the file to save to.
        Audioplayer_1611663713_33f20d302e_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                getString(R.string.playlist_id), getString(R.string.playlist_name), getString(R.string.playlist_title),
                getString(R.string.playlist_subtitle), getString(R.string.playlist_description),
                getString(R.string.playlist_footer)).build());
        startService(new Intent(PLAYLIST + "action.EXPAND", null, this,
                Audioplayer_1611663713_33f20d302e_PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_file))
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    void showPlaylist(Playlist playlist) {
        items.clear();
        // A null playlist leaves the grid empty; titles and descriptions are read at the same
        // index as files, so they need at least as many entries.
        for (int i = 0; playlist != null && i < playlist.files.length; i++) {
            items.add(new AudioItem(playlist.files[i], playlist.titles[i], playlist.descriptions[i]));
        }
        adapter.notifyDataSetChanged();
    }

    /** Downloads the track into the cache; with autoplay on, plays it once it is there. */
    void download(AudioItem item) {
        if (cacheService == null) return;
        // Autoplay counts as on while the setting has never been stored.
        boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoplay", true);
        Intent play = new Intent(ACTION_PLAY, null, this, Audioplayer.class).putExtra(EXTRA_FROM_URI, item.file);
        // Extras do not tell PendingIntents apart, so the file's hashCode as request code gives
        // each track its own; FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        PendingIntent autoplayIntent = PendingIntent.getActivity(this, item.file.hashCode(), play,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        cacheService.downloadItem(item.file, false, autoplay, autoplayIntent);
    }

    void play(String path) {
        // Only one player exists at a time; the previous one is released before a new track
        // starts.
        if (player != null) player.release();
        player = new MediaPlayer();
        try {
            // prepare runs synchronously on the main thread; an IOException from setDataSource or
            // prepare is shown as a toast, and the player is left unstarted.
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** Dialog 3 while the track-info server is asked; dialog 2 with the answer or after the time-out. */
    void requestTrackInfo(AudioItem item) {
        lastErrorMessage = "";
        trackInfoReady = false;
        showDialog(3);
        // The old time-out is removed before infoTimeout is replaced, so only the latest request's
        // time-out stays pending.
        cancelInfoTimeout(this);
        infoTimeout = new Audioplayer$18(this, item);
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        // The answer is handed to the Audioplayer$16 object built here with this item.
        new InfoRequest(this, getString(R.string.info_server_url), item.title, new Audioplayer$16(this, item)).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused, which is why removeInfoDialog
        // drops dialog 2 to have it rebuilt.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // While trackInfoReady is false, id 2 falls through to the default, which returns null.
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoAlbum, infoArtist, infoYear, infoNotes,
                            infoDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on the request's thread: the answer becomes the TrackInfo handed to Audioplayer$17 on
     * the main thread (null when the server knows no such track); an answer that can't be read
     * runs Audioplayer$19 instead.
     */
    static void handleInfoResponse(final Audioplayer player, final AudioItem item, InfoResponse response) {
        TrackInfo info = null;
        try {
            // A body without a track object, or with a track that is not an object, leaves info
            // null. A missing album, artist or year throws JSONException, just as an unreadable
            // body does.
            JSONObject track = new JSONObject(response.body).optJSONObject("track");
            if (track != null) {
                info = new TrackInfo(track.getString("album"), track.getString("artist"), track.getString("year"));
            }
        } catch (JSONException e) {
            // On an unreadable answer the time-out is cancelled on the main thread before
            // Audioplayer$19 runs, so the time-out does not also fire.
            player.handler.post(() -> {
                cancelInfoTimeout(player);
                new Audioplayer$19(player).run();
            });
            return;
        }
        // info is copied into a final local so that the lambda can capture it.
        final TrackInfo answer = info;
        player.handler.post(() -> new Audioplayer$17(player, item).onTrackInfo(answer));
    }

    /** Puts a kept error message into the notes. */
    static void putErrorInNotes(Audioplayer player) {
        // An empty or null message leaves the notes as they are.
        if (player.lastErrorMessage != null && player.lastErrorMessage.length() > 0) {
            player.infoNotes = player.lastErrorMessage;
        }
    }

    /** Stops the pending time-out. */
    static void cancelInfoTimeout(Audioplayer player) {
        player.handler.removeCallbacks(player.infoTimeout);
    }

    /** Drops the old dialog 2 so that it is built anew. */
    static void removeInfoDialog(Audioplayer player) {
        player.removeDialog(2);
    }

    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on the service returning a ServiceBinder of AudioCacheListener; the
            // current cache file is set as soon as the service connects.
            cacheService = ((ServiceBinder<AudioCacheListener>) binder).getService();
            cacheService.setCurrentFile(getString(R.string.audio_cache_file));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED builds the playlist; LOADED and EXPANDED both show the manager's current
            // playlist.
            if ((PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                createPlaylist();
            } else {
                showPlaylist(Audioplayer_1611663713_33f20d302e_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The track is looked up by adapter position at tap time rather than at bind time, so
            // it follows later changes to items.
            download(items.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            requestTrackInfo(items.get(getAdapterPosition()));
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.title.setText(items.get(position).title);
            holder.description.setText(items.get(position).description);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
