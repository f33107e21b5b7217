package com.pridarex.blackpink.songlyrics;

final class Audioplayer$16 implements InfoRequest.Callback {
   final Audioplayer audioplayer;
   final AudioItem item;

   Audioplayer$16(Audioplayer audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   /**
    * Response handling goes back to the player together with the item the request was made for.
    */
   @Override
   public final void onResponse(InfoResponse response) {
      Audioplayer.handleInfoResponse(this.audioplayer, this.item, response);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep their message. Other errors are ignored.
      if(code == -3 || code == -1) {
         this.audioplayer.lastErrorMessage = message;
      }

   }
}
