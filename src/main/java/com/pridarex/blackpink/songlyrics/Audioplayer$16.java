/*
 * Callback for one item's track info request: a response is handed, with the player and the item,
 * to Audioplayer.handleInfoResponse, and an error only records its message on the player.
 */
package com.pridarex.blackpink.songlyrics;

final class Audioplayer$16 implements InfoRequest.Callback {
   final Audioplayer audioplayer;
   final AudioItem item;

   Audioplayer$16(Audioplayer audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onResponse(InfoResponse response) {
      Audioplayer.handleInfoResponse(this.audioplayer, this.item, response);
   }

   @Override
   public final void onError(String message, int code) {
      // Only server and connection errors keep their message. Other errors are ignored.
      if(code == InfoRequest.ERROR_SERVER || code == InfoRequest.ERROR_NO_CONNECTION) {
         this.audioplayer.lastErrorMessage = message;
      }

   }
}
