package com.pridarex.blackpink.songlyrics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audioplayer_1611663713_33f20d302e.PlaylistManager processes requests related to Playlists. These include:
 * <ul>
 *  <li>Reading a playlist from local storage</li>
 *  <li>Expanding a Playlist definition, populating it with additional data from resource files</li>
 *  <li>Writing a Playlist to local storage</li>
 * </ul>
 * <p>
 *     The PlaylistManager is a {@code android.app.IntentService} that processes requests one at a time.
 *     A Cancel request signals the current load, expand or save operation to stop.
 * </p>
 * <p>
 *     The status of the most recent operation is kept in SharedPreferences,
 *     and its result is sent as a local broadcast.
 * </p>
 */
public class Audioplayer_1611663713_33f20d302e_PlaylistManager extends IntentService {
    /**
     * Every broadcast action below begins with this prefix, so receivers can build action names
     * from getActionPrefix().
     */
    private static final String BROADCAST_PREFIX = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.";
    /**
     * Shared by readStatus and saveStatus, so the status written by the worker thread can be read
     * by any component of the app.
     */
    private static final String launchPrefsName = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager";
    private static final String PREFERENCES_PLAYLIST_STATUS = "STATUS";

    private static final String action_load = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.action.LOAD";
    private static final String action_expand = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.action.EXPAND";
    private static final String action_save = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.action.SAVE";
    private static final String action_cancel = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.pridarex.blackpink.songlyrics.Audioplayer_1611663713_33f20d302e.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions; senders and receivers must use these exact
     * keys.
     */
    private static final String extra_fileName = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME";
    private static final String extra_maxAgeMillisecs = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_status = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.STATUS";
    private static final String extra_playlistId = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_filesResId = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_titlesResId = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_descResId = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_typeResId = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_save = "com.pridarex.blackpink.songlyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Used to send broadcast messages */
    private LocalBroadcastManager broadcaster;

    /** Used to access the Playlist file */
    private volatile Playlist.PlaylistLoader playlistStore;

    /** Used to expand the Playlist configuration data with metadata from associated resource files */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Status of the current operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Set to true once a Cancel request has been received */
    private volatile boolean cancelled;

    /** The most recently loaded or expanded Playlist. */
    private static Playlist currentPlaylist;


    /*
     * Methods that create Intents for service requests
     */

    /**
     * Creates a Load request.
     *
     * @param context Service Context Wrapper
     * @param fileName Name of Playlist file
     * @return Intent to be passed to startService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(context, Audioplayer_1611663713_33f20d302e_PlaylistManager.class);
        intent.setAction(action_load);
        intent.putExtra(extra_fileName, fileName);
        // A max age of zero means no age limit in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(extra_maxAgeMillisecs, 0L);
        return intent;
    }

    /**
     * @return Playlist returned by the most recent Load or Expand request
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param playlist Playlist to set as the current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the status of the most recent PlaylistManager request
     *
     * @param context Service Context Wrapper
     * @return PlaylistStatus enum value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        // This is the same preferences file that saveStatus writes, so the status survives the
        // service instance and reflects the last setStatus call.
        SharedPreferences prefs = context.getSharedPreferences(launchPrefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_PLAYLIST_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name. Only saveStatus writes this key, and it always stores name().
            value = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * For use with local broadcasts, this is the prefix to add to action names to get
     * canonical names that are unique to this playlist.
     * @return String prefix for broadcast action names
     */
    public static String getActionPrefix() {
    	return BROADCAST_PREFIX;
    }

    /**
     * Queries the status of the PlaylistManager to determine whether a Load
     * (or Expand) operation is in progress
     *
     * @param context Service Context Wrapper
     * @return True if the most recent operation is a Load or Expand operation
     * that not yet completed
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // This is the persisted status, not live state. It stays LOADING or EXPANDING until the
        // next setStatus call.
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    /**
     * Queries the status of the PlaylistManager to determine whether an Expand
     * operation is in progress
     *
     * @param context Service Context Wrapper
     * @return True if the most recent operation is an Expand operation
     * that has not yet completed
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Expand counts as well, because an Expand request may end with a save of the expanded
     * playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Constructor, invoked by the Android Service creation process
     */
    public Audioplayer_1611663713_33f20d302e_PlaylistManager() {
        // The name given here is used for the IntentService worker thread.
        super("Audioplayer_1611663713_33f20d302e_PlaylistManager");
    }

    /**
     * Invoked on service creation, creates the LocalBroadcastManager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent sends every result through broadcaster, so it must exist before the first
        // request is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if there is a playlistStore in progress, cancel it
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isBuilding()) ) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // if there is a playlistExpander in progress, cancel it
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onHandleIntent is invoked on the worker thread for each request.
     * Since onStartCommand handles the Cancel action, a cancellation is
     * seen here through the cancelled flag.
     *
     * If the intent has a Load action, read the Playlist file and broadcast
     * whether it was loaded.
     *
     * If the intent has an Expand action, populate the current Playlist with
     * data from the string-array resources given in the intent, and save it
     * afterwards if requested.
     *
     * If the intent has a Save action, save the current playlist.
     *
     * @param intent Contains the type of action in its Action field (ie, Load)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored and leave the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();

            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(extra_fileName);
                // The default is one day.
                long maxAge = intent.getLongExtra(extra_maxAgeMillisecs, DateUtils.DAY_IN_MILLIS);
                // if we don't have a filename, send an ERROR broadcast
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load returns. A playlist read before the
                    // cancel is discarded and currentPlaylist is left as it was.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Send broadcast action BROADCAST_PLAYLIST_LOADED
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a load succeeds and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(extra_fileName, fileName);
                        broadcastIntent.putExtra(extra_playlistId, playlist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // Send broadcast action BROADCAST_PLAYLIST_NOT_LOADED
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the read failed or was cancelled without
                        // an exception.
                        broadcastIntent.putExtra(extra_status, status.name());
                        broadcastIntent.putExtra(extra_fileName, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works from a snapshot of the current playlist taken when the
                // request starts.
                Playlist playlistConfig = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlistConfig != null) {
                    playlistId = playlistConfig.playlistId;
                    // A missing extra gives id 0, and Resources.getStringArray throws
                    // NotFoundException for it.
                    int filesResId = intent.getIntExtra(extra_filesResId, 0);
                    int titlesResId = intent.getIntExtra(extra_titlesResId, 0);
                    int descResId = intent.getIntExtra(extra_descResId, 0);
                    int typeResId = intent.getIntExtra(extra_typeResId, 0);

                    final String fileName = intent.getStringExtra(extra_fileName);
                    boolean save = false;
                    // A save is honored only when a file name is given. A null name still passes
                    // this test, and savePlaylist then rejects it with an error broadcast.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(extra_save, false);
                    }

                    // A cancel that arrived before the expansion started stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistConfig.playlistId);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it from another thread.
                            playlistExpander = new Playlist.PlaylistExpander(playlistConfig.playlistId, playlistConfig.name);
                            if (playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(typeResId);
                                playlistExpander.name = playlistConfig.title;
                                playlistExpander.title = playlistConfig.subtitle;
                                playlistExpander.description = playlistConfig.description;
                                playlistExpander.extras = playlistConfig.footer;

                                expandedPlaylist = playlistExpander.createPlaylist(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even if a playlist was built, so a cancelled
                    // result is never published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Send broadcast action BROADCAST_PLAYLIST_EXPANDED
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // After a successful expand, currentPlaylist holds the expanded
                        // playlist, and a later Save request writes it.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(extra_playlistId, expandedPlaylist.playlistId);
                        broadcaster.sendBroadcast(broadcastIntent);
                        if (save) {
                            // The save runs after the EXPANDED broadcast. The status then moves on
                            // to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A save writes whatever the last load, expand or setCurrentPlaylist left in
                // currentPlaylist.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(extra_fileName);
                savePlaylist(playlist, fileName);
            } else if (action_cancel.equals(action)) {
                // We do not set a status here.
                // onStartCommand already set the cancelled flag
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, before the intent is queued.
            // onHandleIntent runs requests one at a time, so it would only see the cancel after
            // the running request had finished.
            if (action_cancel.equals(action)) {
                // Only this line assigns cancelled, so it stays true for the rest of this service
                // instance.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also discards requests still waiting in the IntentService
                // queue. onDestroy then cancels any load or expand in progress.
                stopSelf();
            }
        }
        // Every intent, Cancel included, is still passed on so IntentService queues it for the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * These methods handle loading/saving Playlists.
     * Broadcast messages indicate the results of the current operation;
     * as well the results may be read by reading the shared preferences
     */

    /**
     * Loads a Playlist file from local storage. If maxAge is positive, a file
     * that is older than maxAge (or has a timestamp in the future) is treated as stale
     * and not loaded.
     *
     * @param fileName Filename of persistent Playlist
     * @param maxAge Maximum age of the file in milliseconds; zero or less for no limit
     * @return Playlist configuration data
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistStore.readFile(this, fileName);
                // If the read was cancelled or failed without an exception, the status stays
                // LOADING and null is returned.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.lastModified;
                    // A negative age (timestamp in the future) counts as stale. Example: with
                    // maxAge 86,400,000 and a file modified 90,000,000 ms ago, age exceeds maxAge
                    // and the status becomes STALE.
                    if (maxAge <= 0 || ((age >= 0) && (age <= maxAge)) ) {
                        playlist = playlistStore.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, produces an error broadcast and no write.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlistStore field now holds a writer. onDestroy does not cancel it while the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.writeFile(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /*
     * Helper methods for status and broadcast messages
     */
    /**
     * Updates the status field and writes it to SharedPreferences
     * @param newStatus New value
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read
        // status.name() right after this call.
        this.status = newStatus;
        saveStatus(PREFERENCES_PLAYLIST_STATUS, newStatus);
    }

    /**
     * Updates the shared preferences associated with the service with the
     * status of the current (or most recently completed) operation.
     * @param key Preference key
     * @param status Status of current (or most recently completed) operation.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(launchPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as the broadcast goes out.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {

        // Send broadcast action PLAYLIST_SAVED
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_fileName, fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast action BROADCAST_PLAYLIST_ERROR with additional data in the extras fields
     * @param fileName File that was being read/written (may be null)
     * @param playlistId Id of Playlist that was being expanded (may be null)
     */
    private void broadcastError(String fileName, String playlistId) {
        // Send broadcast action ERROR
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(extra_status, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(extra_fileName, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(extra_playlistId, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
