/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, leaving
 * every info field of the player untouched.
 */
package com.pridarex.blackpink.songlyrics;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
   final Audioplayer audioplayer;

   Audioplayer$19(Audioplayer audioplayer) {
      this.audioplayer = audioplayer;
   }

   @Override
   public final void run() {
      this.audioplayer.removeDialog(3);
      // Dialog 2 is not shown.
      Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
