/*
 * Background IntentService that loads, expands and saves playlists one queued request at a time,
 * and keeps the active playlist in a static field shared with other classes. onHandleIntent
 * dispatches on the action: LOAD reads a file through a PlaylistLoader, EXPAND builds a larger
 * playlist from the current one plus four string-array resources through a PlaylistExpander, and
 * SAVE writes the current playlist. Each status change goes through setStatus, which also stores
 * it in SharedPreferences so the static helpers can read it from any context. Results go out as
 * local broadcasts whose actions begin with getActionPrefix(), and CANCEL is acted on in
 * onStartCommand rather than in the queue.
 */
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

public class PlaylistManager extends IntentService {
   /**
    * Replaced only after a successful load or expansion, or through setCurrentPlaylist. EXPAND and
    * SAVE read it, so they need a playlist already in place.
    */
   private static Playlist currentPlaylist;
   /**
    * Set in onCreate, and every broadcast method uses it.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * runs on the worker thread, and both touch the loader and expander.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * In-memory copy of the last status, whose name broadcastError and PLAYLIST_NOT_LOADED send.
    * readStatus reads the persisted copy instead.
    */
   private volatile PlaylistStatus status;
   /**
    * Nothing here resets this, so once a CANCEL is seen, each later LOAD or EXPAND handled by this
    * instance reports cancellation.
    */
   private volatile boolean cancelled;

   /**
    * The string names IntentService's worker thread, and status stays UNKNOWN until the first
    * setStatus.
    */
   public PlaylistManager() {
      super("Audioplayer_1611577203_1ffe31f3fc_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The max age of 0 turns off the age check in loadPlaylist, so a LOAD from this intent never
    * yields STALE.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
      intent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the built playlist, or null on cancel, failed read, staleness or I/O error. Because
    * the loader is stored in the field before reading, a CANCEL arriving during readFile can mark
    * it cancelled. For example, with maxAgeMillis 86400000 and a file modified two days earlier,
    * age is 172800000, so the status becomes STALE and null is returned.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist.PlaylistLoader currentLoader = this.loader;
      Playlist playlist = null;
      if(currentLoader != null) {
         PlaylistStatus errorStatus;
         try {
            // The clock is read before the file, so the age is measured from the start of the
            // read.
            long now = System.currentTimeMillis();
            this.loader.readFile(this, fileName);
            // A cancelled or failed read skips building and leaves the status at LOADING, which
            // onHandleIntent then sends on.
            if(!this.loader.isCancelled() && !this.loader.isFailed()) {
               long age = now - this.loader.lastModified;
               // A positive maximum age rejects playlists that are too old or dated in the future.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.buildPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist here, before onHandleIntent replaces
               // currentPlaylist and broadcasts.
               AudioService.onPlaylistLoaded(playlist);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Reads the status persisted by setStatus, so callers outside the service can query it even
    * when no instance is running. It returns UNKNOWN when nothing was stored, and Enum.valueOf
    * throws IllegalArgumentException if the stored text is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
      }

      return result;
   }

   /**
    * Each broadcast action is this prefix plus a suffix such as broadcast.ERROR.
    */
   public static String getActionPrefix() {
      return "com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty file name, or an IOException from writeFile ends in
    * ERROR_SAVING and an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with
    * the file name.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // This replaces the loader field with one wrapping the playlist, and onDestroy leaves it
         // alone because the status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.writeFile(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Both copies are updated together. commit writes synchronously, so a readStatus right after
    * sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.persistStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void persistStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }

      }
   }

   /**
    * The current status name tells receivers which step failed. The file name and playlist id are
    * added only when non-null, so expansion errors carry just the id.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These read the persisted status, so they report the last state set even after the worker has
    * finished.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set here rather than in the constructor because the service Context is attached only by
      // onCreate.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader that is only writing a save is never marked cancelled; only one still reading or
      // building a load is.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isBuilding())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isExpanding() || this.expander.isBuilding())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         long maxAgeMillis;
         String fileName;
         if("com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is checked, so even a request with no file
            // name passes through it.
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME");
            // A missing extra defaults to one day. createLoadIntent always passes 0.
            maxAgeMillis = intent.getLongExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked before the result, so a playlist built just before a
               // CANCEL arrived is still discarded.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }

               // This is the only place a load replaces currentPlaylist.
               if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  loadedIntent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME", fileName);
                  loadedIntent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                  this.broadcastManager.sendBroadcast(loadedIntent);
                  return;
               }

               // Reached after STALE, NOT_FOUND, ERROR_LOADING or a failed read that left LOADING,
               // and the status name sent here tells receivers which.
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               notLoadedIntent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            // Reached when the FILENAME extra is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source != null) {
               String sourceId = source.playlistId;
               // Each resource id defaults to 0 when absent, and getStringArray(0) throws
               // Resources.NotFoundException, so senders must supply all four ids.
               int filesResId = intent.getIntExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFileName = intent.getStringExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               Playlist expanded;
               // A null file name also passes this test, so the save flag can be set with no name,
               // and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(saveFileName)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               // A CANCEL seen before this point stops the expansion before any resource is read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.playlistId);
                  expanded = null;
                  return;
               } else {
                  expanded = null;
                  if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.expander = new Playlist.PlaylistExpander(source.playlistId, source.name);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistExpander currentExpander = this.expander;
                           // The expander gets the source playlist's arrays alongside the four
                           // resource arrays passed to createPlaylist.
                           currentExpander.files = source.files;
                           currentExpander.descriptions = source.descriptions;
                           currentExpander.titles = source.titles;
                           currentExpander.trackTypes = source.trackTypes;
                           expanded = currentExpander.createPlaylist(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // Checked after building, so a CANCEL arriving mid-expansion discards whatever
               // build returned.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourceId);
                  return;
               }

               // AudioService hears of the expanded playlist before currentPlaylist is replaced
               // and PLAYLIST_EXPANDED goes out. The optional save runs after that broadcast,
               // moving the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, saveFileName);
                     return;
                  }

                  return;
               }

               // Reached when resources were unavailable or build returned null.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, sourceId);
            } else {
               // No playlist is loaded, so there is no id to report.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else {
            if("com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager.action.SAVE".equals(action)) {
               // SAVE always writes currentPlaylist, and the intent supplies only the file name.
               this.setStatus(PlaylistStatus.SAVING);
               Playlist toSave = currentPlaylist;
               fileName = intent.getStringExtra("com.pridarex.blackpink.songlyrics.PlaylistManager.extra.FILENAME");
               this.savePlaylist(toSave, fileName);
               return;
            }

            if("com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager.action.CANCEL".equals(action)) {
               // Cancellation is handled in onStartCommand.
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.pridarex.blackpink.songlyrics.Audioplayer_1611577203_1ffe31f3fc.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the cancel checks on the loader and
            // expander.
            this.stopSelf();
         }
      }

      // Every intent, CANCEL included, is still handed to IntentService's own start handling.
      return super.onStartCommand(intent, flags, startId);
   }
}
