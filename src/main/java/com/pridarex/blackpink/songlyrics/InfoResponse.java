package com.pridarex.blackpink.songlyrics;

/**
 * The body of the track-info server's answer.
 */
public class InfoResponse {
    final String body;

    InfoResponse(String body) {
        this.body = body;
    }
}
