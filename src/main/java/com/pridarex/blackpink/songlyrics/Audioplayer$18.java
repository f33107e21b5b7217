/*
 * Fills the player's info fields for one item without any fetched track info. Only the title and
 * description come from the item, and album, artist, year and notes stay empty. It then marks the
 * info ready and opens dialog 2, like the success path in Audioplayer$17.
 */
package com.pridarex.blackpink.songlyrics;

final class Audioplayer$18 implements Runnable {
   final Audioplayer audioplayer;
   final AudioItem item;

   Audioplayer$18(Audioplayer audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audioplayer.removeDialog(3);
      Audioplayer.cancelInfoTimeout(this.audioplayer);
      Audioplayer.removeInfoDialog(this.audioplayer);
      this.audioplayer.infoTitle = this.item.title;
      this.audioplayer.infoAlbum = "";
      this.audioplayer.infoArtist = "";
      this.audioplayer.infoYear = "";
      this.audioplayer.infoNotes = "";
      this.audioplayer.infoDescription = this.item.description;
      Audioplayer.putErrorInNotes(this.audioplayer);
      this.audioplayer.trackInfoReady = true;
      this.audioplayer.showDialog(2);
   }
}
