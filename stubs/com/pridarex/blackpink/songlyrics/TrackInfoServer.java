/*
 * Serves track details and audio files over HTTP on the loopback interface only. The constructor
 * turns each four-field, tab-separated line of the tracks file into a JSON object keyed by title.
 * It then starts one handler for /info and one for /audio/, and both reply through send.
 */
package com.pridarex.blackpink.songlyrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the track-info and audio server, which can't be had here. It answers on this
 * machine only:
 * GET /info?title=T  {"track":{"album":..,"artist":..,"year":..}} for a title of the tracks file
 *                    (lines of title, album, artist, year, tab-separated), {"track":null} for another;
 * GET /audio/NAME    the file NAME of the audio folder, typed by its extension; 404 when there is none.
 * Run: java stubs/com/pridarex/blackpink/songlyrics/TrackInfoServer.java PORT TRACKS_FILE AUDIO_FOLDER
 */
public class TrackInfoServer {
    private final HttpServer server;
    private final Map<String, String> tracks = new HashMap<>();
    private final File audio;

    public TrackInfoServer(int port, File tracksFile, File audio) throws IOException {
        this.audio = audio;
        for (String line : Files.readAllLines(tracksFile.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 4) {
                tracks.put(fields[0], "{\"album\":" + quote(fields[1]) + ",\"artist\":" + quote(fields[2])
                        + ",\"year\":" + quote(fields[3]) + "}");
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/info", this::info);
        server.createContext("/audio/", this::audio);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void info(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String title = query != null && query.startsWith("title=")
                ? URLDecoder.decode(query.substring(6), "UTF-8") : "";
        String track = tracks.get(title);
        send(exchange, 200, "application/json", ("{\"track\":" + (track != null ? track : "null") + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void audio(HttpExchange exchange) throws IOException {
        File file = new File(audio, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new TrackInfoServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Serving on http://127.0.0.1:" + args[0] + "/");
    }
}
