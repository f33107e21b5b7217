/*
 * Keeps a map of downloaded audio keyed by source URI inside an Android service, and drives
 * separate helper services that download, save, load and update cache files. It listens for their
 * local broadcasts and announces the results again as AudioCache broadcasts. Maps are named by
 * cache file and published in a static registry, so a map can be handed to a helper service by
 * name and kept across a switch of the current file. Each accepted download raises a counter
 * behind one foreground notification, and the matching reply lowers it; at zero the map is saved
 * if a status changed since the last save, and the notification is dropped. Saves and loads are
 * each tracked by one in-flight file name, and replies for any other name are ignored.
 */
package com.pridarex.blackpink.songlyrics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Registry of maps by cache file name, created on first registration and shared by every
     * instance in the process; being static, its entries outlive onDestroy for as long as the
     * process lives.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the current map belongs to; empty until the first setCurrentFile, and
     * sent with every download so the replies can be matched back through sameFile.
     */
    private String currentFilename = "";
    /**
     * lastChangeTime is stamped by every status change and after each load, lastSavedTime by each
     * matching SAVED reply; hasUnsavedChanges compares the two to decide whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private AudioCacheListener.StatusListener statusListener;
    /**
     * Number of downloads holding the foreground notification; raised in
     * showForegroundNotification, lowered in finishDownload and clamped so it stays at zero or
     * above.
     */
    private int activeDownloads;
    /**
     * Source URIs handed to FileDownloader whose outcome has not arrived yet; null rather than
     * empty when nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Names of the save and the load in flight, or empty; startSaver and startLoader refuse a
     * second run for the same name, and the saver and loader replies are honoured only when their
     * name matches.
     */
    private String savingFilename;
    private String loadingFilename;

    // Cache file to load once the running save has finished.
    private String queuedFilename = "";

    /**
     * Turns delete outcomes reported by a map into a DELETED broadcast, or into an ERROR broadcast
     * with the localized message. It is declared above cacheMap because field initializers run in
     * source order and the cacheMap initializer reads it.
     */
    private AudioCacheMap.DeleteListener deleteListener =  new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Capacity passed to every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Built at construction so the accessors work before any file is set; statusCallback is
     * declared further down and is still null at this point, so its listener is attached in
     * onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Hands a download that finished for a cache file other than the current one to
     * AudioCacheUpdater, so that file's map can record it. Does nothing unless all three strings
     * are non-empty. All extras of the downloader's broadcast are copied first, which carries
     * AUTOPLAY and AUTOPLAY_INTENT along, and the three puts then set the updater's own keys over
     * them.
     */
    private void startUpdater(String filename, String key, String path, Intent autoplay) {
        if (filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {

            Intent intent = new Intent("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (autoplay != null) {
                intent.putExtras(autoplay.getExtras());
            }
            intent.putExtra("com.pridarex.blackpink.songlyrics.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.pridarex.blackpink.songlyrics.extra.KEY", key);
            intent.putExtra("com.pridarex.blackpink.songlyrics.extra.PATH", path);
            // Started as a foreground service, so on Android O and later the updater has to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Every broadcast here goes through LocalBroadcastManager, so only receivers in this process
     * see it, and each carries CATEGORY_DEFAULT, as the filters this service registers do.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when downloadItem finds the item flagged cached with its file still on disk, instead of
     * starting a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when the downloader gave
     * no text or when a tracked save or load fails.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; only the file name tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a status change at 1500 after a SAVED reply at 1000 gives true; a later SAVED reply
     * at 2000 makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * A single builder is made lazily and reused for every notification, so content text and
     * progress stay in it between builds until set again. OnlyAlertOnce keeps the frequent
     * progress updates from alerting each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call uses the same notification id, so a second concurrent download replaces the
     * notification instead of adding one; only the counter tells how many are running.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called once for each download outcome. When the count reaches zero, the map is saved if
     * needed before the foreground state and its notification are removed, and the clamp absorbs
     * an extra call. Example: two downloads give 2, the first outcome gives 1, and the second
     * gives 0 and triggers the save.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Drops the set once it is empty, so isQueued and addPendingDownload start again from null.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isQueued(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash only when there
     * is no forward slash; a path with neither comes back whole, and null gives empty. Example:
     * "/cache/audio/song.mp3" gives "song.mp3".
     */
    static String fileNameOf(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        if (slash < 0) slash = path.lastIndexOf('\\');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Sets the flag that mergeCacheFile reads to skip a cache file, stored under "notfound_" plus
     * the name in the private AudioCacheService preferences; apply() writes in the background, and
     * null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        // Non-current cache not found; store notfound in shared preferences
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry for that name, and null or empty names are ignored; the
     * registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Null for a null or empty name, before any registration, or when the name is not registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Folds the map loaded for another cache file into the current cache and retires that file. It
     * relies on the loaded map being registered under filename, and returns false when none is,
     * when the name is empty, or when it is the current file. The loaded map receives the current
     * map's entries and then becomes the current map under currentFilename, so both sets of
     * entries end up under the current name.
     */
    private boolean mergeAndDelete(String filename) {
        boolean deleted = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            final AudioCacheMap oldCacheMap = getCache(filename);
            if (oldCacheMap != null) {
                // The listeners are moved over first, so later status changes and deletes on this
                // map report to this service.
                oldCacheMap.deleteListener = deleteListener;
                oldCacheMap.statusListener = statusCallback;
                if (oldCacheMap != cacheMap && cacheMap != null) {
                    oldCacheMap.mergeFrom(cacheMap);
                }
                cacheMap = oldCacheMap;
                registerCache(currentFilename, cacheMap);
                // The on-disk file is deleted in the background with its result ignored; the name
                // is then flagged not found, so mergeCacheFile skips it while the flag stays set,
                // and its registry entry is dropped.
                final File oldCacheFile = getFileStreamPath(filename);
                final String oldCachePath = oldCacheFile.getAbsolutePath();
                if (oldCacheFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            // the outcome of deleting the merged file is not used
                        }
                    });
                    task.execute(oldCachePath);
                }

                markNotFound(this, filename);

                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * With no map registered for filename, a fresh empty map (with loaded true, the current map)
     * becomes current at once and a loader is started to fill it. Its LOADED reply calls this
     * again with loaded true. With loaded true,
     * entries of the outgoing map are merged into the incoming one so nothing gathered before the
     * switch is lost. currentFilename is set last, and LOADED replies are accepted only for the
     * name held here.
     */
    private void switchCache(String filename, boolean loaded) {
        final AudioCacheMap newCacheMap = getCache(filename);
        if (newCacheMap == null) {
            // no cache; start new, or with loaded true keep what was gathered so far
            if (!loaded || cacheMap == null) {
                cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            // initialize
            startLoader(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusCallback;
            // The identity check stops a map from merging into itself when the registered map is
            // already the current one.
            if (loaded && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * startSaver registers the current map under the given name, replacing any map held under that
     * name, before saving it.
     */
    private void saveItem(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Saves the current cache map if it changed since the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Skips a null map, an empty name, or a name already being saved. Only one name is tracked, so
     * a save started for a different name replaces savingFilename, and AudioCacheSaverReceiver
     * then ignores the earlier save's reply. The intent carries only the name, so the map is
     * published in the registry under that name first.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
            cacheMap != null &&
            !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Uses a plain startService rather than a foreground start. A load already running for the
     * same name is not repeated; loadingFilename is cleared when the loader reports back for that
     * name, in the case of LOADED only while it is still the current file.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFilename)) return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A load started directly also satisfies a load queued behind a save for the same
            // name.
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START_NOT_STICKY below means a service killed by the
        // system is not restarted unless start requests are pending.
        String action = intent.getAction();
        if (action.equals("com.pridarex.blackpink.songlyrics.AudioCache.action.START")) {
        } else if (action.equals("com.pridarex.blackpink.songlyrics.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if there is none, the
            // empty name makes startSaver do nothing.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status changed since the last
            // SAVED reply.
            boolean onlyIfChanged = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveItem(filename);
            }
        } else if (action.equals("com.pridarex.blackpink.songlyrics.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
            // The same fallback as for saving; startLoader ignores an empty name.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.pridarex.blackpink.songlyrics.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.pridarex.blackpink.songlyrics.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI");
            // These extras pass straight to downloadItem, and AUTOPLAY_INTENT may be absent,
            // giving null.
            boolean overwrite = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pridarex.blackpink.songlyrics.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pridarex.blackpink.songlyrics.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification builder posts to the "audio_cache" channel, which has to exist on
        // Android O and later. Low importance, with lights, vibration and badge off, keeps
        // download progress quiet, and the channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared AudioCacheMap.emptyCache is replaced by a fresh map of this
        // service's own before statusCallback, now initialised, is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyCache) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered at most once per instance; onDestroy nulls each one after
        // unregistering it, matching these checks.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pridarex.blackpink.songlyrics.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pridarex.blackpink.songlyrics.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pridarex.blackpink.songlyrics.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new instance starts with no save in flight, and the loader block below does
                // the same for loads.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so replies to work still running, including the final save
        // started below, are no longer handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map under currentFilename, so it stays reachable by name after
        // the fields below are cleared.
        saveIfChanged();
        // Listeners are detached because the map can outlive the service in the static registry,
        // and its callbacks would otherwise reach a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Makes filename the current cache file; filename must be non-null. Before the switch, the
     * outgoing map is registered and saved under its old name so it can be found again. With no
     * current name yet, the map built in onCreate is kept and registered under the new name
     * (loaded true), so items gathered before a file was chosen stay. A null map goes straight to
     * switchCache with loaded false. Example: with current "a", a call with "b" registers and
     * saves "a", then switchCache("b", false) takes a registered "b" map or starts an empty one
     * and loads it.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        registerCache(currentFilename, cacheMap);
                        saveItem(currentFilename);
                    } else {
                        switchCache(filename, true);
                        return;
                    }
                }
            }
            switchCache(filename, false);
            return;
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; its LOADED reply
     * then runs mergeAndDelete. Names flagged not found and the current file are skipped, and
     * filename must be non-null. loadingFilename is not set, so this load neither blocks nor is
     * blocked by startLoader.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            // skip files already known to be missing
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME", filename);
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Each accessor reads the current map and falls back to an empty result (CacheItem.empty(),
     * false or "") when the map is null, as after onDestroy.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final String getItemPath(String fromUri) {
        String toPath = "";
        if (cacheMap != null) {
            toPath = cacheMap.getPath(fromUri);
        }
        return toPath;
    }

    public final String getItemKey(String toPath) {
        String fromUri = "";
        if (cacheMap != null) {
            fromUri = cacheMap.getKey(toPath);
        }
        return fromUri;
    }

    /**
     * The setters are silently dropped while no map is present.
     */
    public final void setItemIndex(String fromUri, int toIndex) {
        if (cacheMap != null) {
            cacheMap.setIndex(fromUri, toIndex);
        }
    }

    public final void setItemIndexStatus(String fromUri, int toIndex, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setIndexAndStatus(fromUri, toIndex, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flagged) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flagged);
        }
    }

    /**
     * Returns true when the item is already pending, already cached on disk, or handed to
     * FileDownloader; returns false when there is no map, the URI is empty, or no connection is
     * available. The foreground notification is raised before these checks, so every path that
     * starts no download must call finishDownload to balance the counter.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // already being downloaded
        if (isQueued(fromUri)) {
            // Returns before the counter is raised, so a repeated request needs no second
            // finishDownload.
            return true;
        }
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The cached flag alone is not enough: when the file is gone, the item falls through
            // and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // item already cached
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    finishDownload();
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // add item to map
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                String cacheDirectory = cacheMap.getDirectory();
                File cacheDirFile = new File(cacheDirectory);
                // The directory is created on every request; mkdirs returns false when it already
                // exists, which is ignored here.
                cacheDirFile.mkdirs();
                // The path is created and stored before the intent is built, so TO_PATH reads the
                // stored value.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                // start download service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI", fromUri);
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download and comes back in the replies,
                // where FileDownloaderReceiver compares it with currentFilename to tell whether
                // the current file has changed since.
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pridarex.blackpink.songlyrics.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always sent as false; the overwrite argument only decides whether
                // the cached check above is skipped.
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.pridarex.blackpink.songlyrics.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The URI is recorded as pending only after the service start, so isQueued is true
                // for later requests of the same URI until an outcome arrives.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Balances the counter raised above on the paths that started nothing.
        finishDownload();
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING are cancelled; the status change and counter update
     * happen when FileDownloader replies with CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // ask the download service to cancel
                Intent intent = new Intent("com.pridarex.blackpink.songlyrics.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI", fromUri);
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pridarex.blackpink.songlyrics.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Download with no overwrite and no autoplay, returning what downloadItem returns.
     */
    public final boolean enqueueDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true whenever a connection is available and the item is flagged cached, before any
     * file deletion finishes; the outcome arrives later as a DELETED or ERROR broadcast. An item
     * with an empty path returns true with nothing changed.
     */
    public final boolean deleteItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            // Captures the map in use now, so the callback updates that map even
                            // if the current map is switched before the deletion completes.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onComplete(boolean result) {
                                    if (result) {
                                        map.setCached(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            task.execute(toPath);
                        } else {
                            // The file is already gone, so the flags are cleared at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public final String getCacheDirectory() {
        String cacheDir = "";
        if (cacheMap != null) {
            cacheDir = cacheMap.getDirectory();
        }
        return cacheDir;
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Attached to each map this service makes current. Every status change stamps lastChangeTime,
     * which hasUnsavedChanges compares, and is broadcast again as STATUS_CHANGE with the enum
     * constant's name before being forwarded to statusListener when one is set.
     */
    private AudioCacheListener.StatusListener statusCallback = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(final String file, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.STATUS", status.name());
            broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FILE", file);
            localBroadcastManager.sendBroadcast(broadcast);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Handles FileDownloader replies. sameFile tells whether the download was started for the
     * cache file that is still current; a reply is also handled when the current map already holds
     * the URI, so downloads made under an earlier file still update this map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.AUDIO_CACHE_FILENAME");
            boolean sameFile = filename != null && filename.equals(currentFilename);
            // DOWNLOADING sits in its own if, apart from the chain below, and only one branch runs
            // because the actions differ; the URI is added to the pending set, where a duplicate
            // is ignored.
            if ("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentToExecute = intent.getParcelableExtra("com.pridarex.blackpink.songlyrics.extra.AUTOPLAY_INTENT");
                            if (intentToExecute != null) {
                                // A PendingIntent that has been cancelled is ignored.
                                try {
                                    intentToExecute.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isQueued false;
                        // finishDownload runs only for a download that matches the current file or
                        // was still pending.
                        boolean queuedDownload = sameFile || isQueued(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (queuedDownload) {
                            finishDownload();
                        }
                    }
                    // A download finished for another cache file is passed to AudioCacheUpdater
                    // with this broadcast's extras, whether or not the current map also took it,
                    // and the updater's SAVED reply broadcasts DOWNLOADED again.
                    if (!sameFile) {
                        String toPath = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.contains(fromUri)) {
                        // Byte counts are cast to int because setProgress takes int values, and
                        // missing extras give 0 for both. Posting with the foreground
                        // notification's id updates that notification in place.
                        long progressBytes = intent.getLongExtra("com.pridarex.blackpink.songlyrics.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.pridarex.blackpink.songlyrics.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.TO_PATH");
                        String contentText = "";
                        if (toPath != null) {
                            contentText = fileNameOf(toPath);
                        }
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                progressNotification);
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.contains(fromUri)) {
                        // The pending entry and the counter are released only for a download that
                        // matches the current file or is still pending.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (sameFile || isQueued(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.contains(fromUri)) {
                        // The downloader's ERROR_MESSAGE is passed on when present; otherwise a
                        // generic ERROR without text is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        if (sameFile || isQueued(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies for any name other than savingFilename are ignored. Each outcome clears
     * savingFilename, so a new save of that name can start, then starts the load waiting in
     * queuedFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridarex.blackpink.songlyrics.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives; a status change at or before this time no
                    // longer counts as unsaved.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pridarex.blackpink.songlyrics.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED reply with MERGE_AND_DELETE comes from mergeCacheFile and is merged into the
     * current map. Any other LOADED reply is applied only while its name is still the current
     * file, so a load overtaken by another setCurrentFile is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // The merged entries are not yet on disk under the current name, so
                            // the change time is bumped to make the next saveIfChanged write them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            // Bumped for the same reason: the map taken over by switchCache now
                            // holds entries gathered while the load ran.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.MERGE_AND_DELETE", false);
                // A missing file asked for by mergeCacheFile is flagged so it is not requested
                // again; loadingFilename is not involved.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file. A
     * reply for a pending key releases its pending entry and one count of the foreground
     * notification. Only SAVED also fires the autoplay intent and broadcasts DOWNLOADED with the
     * updater's path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentToExecute = intent.getParcelableExtra("com.pridarex.blackpink.songlyrics.extra.AUTOPLAY_INTENT");
                        if (intentToExecute != null) {
                            try {
                                intentToExecute.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    if (isQueued(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.pridarex.blackpink.songlyrics.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pridarex.blackpink.songlyrics.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }
}
