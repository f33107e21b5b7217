package com.pridarex.blackpink.songlyrics;

/**
 * Keeps the playlist that the playlist service last loaded or expanded.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
