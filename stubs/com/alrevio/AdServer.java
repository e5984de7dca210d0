// Stand-in for the ad server at http://a.adserver.example: it answers /adpick/media.json on loopback, and the JVM's proxy settings point the SDK's fixed host at it.
package com.alrevio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AdServer {

    private final HttpServer server;
    private final Set<String> placements;

    /**
     * Starts on a free loopback port with an interstitial for each of the placements, and sets
     * http.proxyHost and http.proxyPort to it.
     */
    public AdServer(String... placements) throws IOException {
        this.placements = new HashSet<>(Arrays.asList(placements));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/adpick/media.json", this::media);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void media(HttpExchange exchange) throws IOException {
        String src = param(exchange.getRequestURI().getRawQuery(), "src");
        String body = placements.contains(src)
                ? "{\"status\":\"available\",\"url\":\"http://a.adserver.example/interstitial/" + src + "\"}"
                : "{\"status\":\"unavailable\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equals(name)) {
                    return URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }
}
