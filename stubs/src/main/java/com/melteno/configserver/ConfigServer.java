/*
 * Stand-in for the ad config server (the "config/bid?" endpoint), run on this machine (127.0.0.1).
 * For each request it answers the config of the request's "country" parameter from the folder it is
 * given: ad_config_<country>.txt, else ad_config_all.txt; with neither it answers 404.
 * It keeps the query parameters of the last request.
 */
package com.melteno.configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigServer implements Closeable {
    private final HttpServer server;
    private final Path configDir;
    private volatile Map<String, String> lastParams = new LinkedHashMap<>();

    public ConfigServer(Path configDir) throws IOException {
        this.configDir = configDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config/bid", exchange -> {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            lastParams = params;
            byte[] body = configFor(params.getOrDefault("country", ""));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The URL to set as DataTransferStation.settings.configUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config/bid?";
    }

    public Map<String, String> lastParams() {
        return lastParams;
    }

    private byte[] configFor(String country) throws IOException {
        Path file = configDir.resolve("ad_config_" + country + ".txt");
        if (country.isEmpty() || !Files.isRegularFile(file)) file = configDir.resolve("ad_config_all.txt");
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
