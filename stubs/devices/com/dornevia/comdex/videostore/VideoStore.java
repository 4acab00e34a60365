/*
 * Stand-in for the online store the guide videos are downloaded from (it can't be had here).
 * A small HTTP server on 127.0.0.1 that serves the .mp4 files of one folder under /videos/; the
 * app finds it through the system property DownloadService.VIDEO_STORE_URL_PROPERTY, which
 * start() sets. stubs/devices/videos/ holds placeholder files for the app's seven guide videos.
 */
package com.dornevia.comdex.videostore;

import com.dornevia.comdex.firebase.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VideoStore {

    private final File folder;
    private HttpServer server;

    public VideoStore(File folder) {
        this.folder = folder;
    }

    /** Starts serving on a free port and points the app at it; returns the base address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/videos/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/videos/".length());
                File file = new File(folder, name);
                if (!"GET".equals(exchange.getRequestMethod()) || name.contains("/")
                        || !name.endsWith(".mp4") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                exchange.sendResponseHeaders(200, file.length());
                OutputStream body = exchange.getResponseBody();
                try {
                    Files.copy(file.toPath(), body);
                } finally {
                    body.close();
                }
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/videos/";
        System.setProperty(DownloadService.VIDEO_STORE_URL_PROPERTY, base);
        return base;
    }

    public void stop() {
        System.clearProperty(DownloadService.VIDEO_STORE_URL_PROPERTY);
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
