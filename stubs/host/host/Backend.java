// Working replacement for the app's backend server, which cannot be had here: an HTTP server on
// loopback that issues client keys and pushes them to the device, computes straight-line routes
// between two points, and serves the announcement flag it was started with.
package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loopback HTTP server whose handlers each reply with a JSON body of code, msg and data. A request
 * to /requestaccess records a fresh random key and replies, then pushes that key through Delivery
 * to the posted push_token, so the reply goes out before the key is handed on.
 * /direction/lat,lng/lat,lng needs a recorded key in the Client-Key header and returns a straight
 * line cut into steps of at most 200 metres. /notice returns the flag given at construction.
 */
public class Backend {
    /** Points of a route lie at most this far apart. */
    private static final double STEP_METRES = 200;

    /** Hands a data message to the device that holds the push token (the push service's part). */
    public interface Delivery {
        void push(String pushToken, Map<String, String> data);
    }

    private final Gson gson = new Gson();
    private final Set<String> clientKeys = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public Backend(int port, final boolean notice, final Delivery delivery) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/requestaccess", exchange -> {
            Map<?, ?> request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
            String key = UUID.randomUUID().toString();
            clientKeys.add(key);
            reply(exchange, response(0, "ok", null));
            delivery.push(String.valueOf(request.get("push_token")), Collections.singletonMap("client_key", key));
        });
        server.createContext("/direction/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            double[] origin = path.length == 4 ? parsePoint(path[2]) : null;
            double[] destination = path.length == 4 ? parsePoint(path[3]) : null;
            if (!clientKeys.contains(exchange.getRequestHeaders().getFirst("Client-Key"))) {
                reply(exchange, response(1, "invalid client key", null));
            } else if (origin == null || destination == null) {
                reply(exchange, response(2, "invalid point, expected lat,lng", null));
            } else {
                reply(exchange, response(0, "ok", Collections.singletonMap("points", line(origin, destination))));
            }
        });
        server.createContext("/notice", exchange -> reply(exchange, response(0, "ok", notice)));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private static double[] parsePoint(String text) {
        String[] parts = text.split(",");
        try {
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The straight line from origin to destination, both included, STEP_METRES apart at most. */
    private static List<Map<String, Double>> line(double[] origin, double[] destination) {
        double north = Math.toRadians(destination[0] - origin[0]) * 6371000;
        double east = Math.toRadians(destination[1] - origin[1]) * 6371000 * Math.cos(Math.toRadians((origin[0] + destination[0]) / 2));
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(north, east) / STEP_METRES));
        List<Map<String, Double>> points = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            Map<String, Double> point = new HashMap<>();
            point.put("latitude", origin[0] + (destination[0] - origin[0]) * i / steps);
            point.put("longitude", origin[1] + (destination[1] - origin[1]) * i / steps);
            points.add(point);
        }
        return points;
    }

    private static Map<String, Object> response(int code, String msg, Object data) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", code);
        response.put("msg", msg);
        response.put("data", data);
        return response;
    }

    private void reply(HttpExchange exchange, Map<String, Object> response) throws IOException {
        byte[] body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
