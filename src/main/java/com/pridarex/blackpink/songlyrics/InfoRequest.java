/*
 * Fetches what the track-info server has on one track. run executes on its own thread and builds
 * the query URL from the server URL and the URL-encoded title. It then checks the HTTP status and
 * reads the whole body. The outcome is reported through the callback on this worker thread, not
 * the main thread: onResponse receives the body, and onError receives a localized message with
 * ERROR_SERVER or ERROR_NO_CONNECTION.
 */
package com.pridarex.blackpink.songlyrics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Asks the track-info server about one track, by title, on a thread of its own, and calls back
 * with the answer or an error.
 */
public class InfoRequest extends Thread {
    public interface Callback {
        void onResponse(InfoResponse response);

        void onError(String message, int code);
    }

    static final int ERROR_NO_CONNECTION = -1;
    static final int ERROR_SERVER = -3;

    private final Context context;
    private final String serverUrl;
    private final String title;
    private final Callback callback;

    InfoRequest(Context context, String serverUrl, String title, Callback callback) {
        // Holds the application context, so the running thread keeps no reference to the passed
        // Context when that is an Activity.
        this.context = context.getApplicationContext();
        this.serverUrl = serverUrl;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl + "?title=" + URLEncoder.encode(title, "UTF-8"))
                    .openConnection();
            int code = connection.getResponseCode();
            // Statuses of 400 and up count as server errors, and anything lower is read as a body;
            // a connection that fails throws IOException instead and ends as ERROR_NO_CONNECTION.
            if (code >= 400) {
                callback.onError(context.getString(R.string.server_error, code), ERROR_SERVER);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes the whole stream one token; an empty body has no token
                // and is passed on as "".
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                callback.onResponse(new InfoResponse(scanner.hasNext() ? scanner.next() : ""));
            }
        } catch (IOException e) {
            callback.onError(context.getString(R.string.no_connection), ERROR_NO_CONNECTION);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
