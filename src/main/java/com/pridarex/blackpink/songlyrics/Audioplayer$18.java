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
      Audioplayer.access$5300(this.audioplayer);
      Audioplayer.access$5500(this.audioplayer);
      this.audioplayer.infoTitle = this.item.title;
      this.audioplayer.infoAlbum = "";
      this.audioplayer.infoArtist = "";
      this.audioplayer.infoYear = "";
      this.audioplayer.infoNotes = "";
      this.audioplayer.infoDescription = this.item.description;
      Audioplayer.access$5100(this.audioplayer);
      this.audioplayer.trackInfoReady = true;
      this.audioplayer.showDialog(2);
   }
}
