/*
 * Fills the player's info fields for one item when track info arrives, then marks the info ready
 * and opens dialog 2. A null info gives empty album, artist and year, while title and description
 * always come from the item.
 */
package com.pridarex.blackpink.songlyrics;

final class Audioplayer$17 implements TrackInfoCallback {
   final Audioplayer audioplayer;
   final AudioItem item;

   Audioplayer$17(Audioplayer audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audioplayer.removeDialog(3);
      Audioplayer.cancelInfoTimeout(this.audioplayer);
      this.audioplayer.infoTitle = this.item.title;
      if(info != null) {
         this.audioplayer.infoAlbum = info.album;
         this.audioplayer.infoArtist = info.artist;
         this.audioplayer.infoYear = info.year;
      } else {
         this.audioplayer.infoAlbum = "";
         this.audioplayer.infoArtist = "";
         this.audioplayer.infoYear = "";
      }

      this.audioplayer.infoNotes = "";
      this.audioplayer.infoDescription = this.item.description;
      // This runs after infoNotes is reset to empty, so any note it writes survives that reset.
      Audioplayer.putErrorInNotes(this.audioplayer);
      this.audioplayer.trackInfoReady = true;
      Audioplayer.removeInfoDialog(this.audioplayer);
      this.audioplayer.showDialog(2);
   }
}
