package com.pridarex.blackpink.songlyrics;

/**
 * A track of the playlist: the address of its file on the audio server, its title and description.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;

    AudioItem(String file, String title, String description) {
        this.file = file;
        this.title = title;
        this.description = description;
    }
}
