package com.pridarex.blackpink.songlyrics;

/**
 * What the track-info server knows of a track.
 */
public class TrackInfo {
    final String album;
    final String artist;
    final String year;

    TrackInfo(String album, String artist, String year) {
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
