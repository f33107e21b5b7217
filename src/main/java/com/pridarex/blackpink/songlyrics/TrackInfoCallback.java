package com.pridarex.blackpink.songlyrics;

public interface TrackInfoCallback {
    /** info is null when the server knows no such track. */
    void onTrackInfo(TrackInfo info);
}
