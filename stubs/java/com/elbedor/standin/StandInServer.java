/*
 * Stand-in for the maker's servers, which can't be had: one small HTTP server on 127.0.0.1 for
 * the hub API (under /api/2/), the map downloads (/v5_android/<zip>), the article downloads
 * (/<wiki zip>), the SIM white-list and the hub's pictures (/images/). Downloads and the hub's
 * data (nearby maps, pictures, old-id look-ups) are files in stubs/server/. The hub part issues
 * and checks tokens and keeps users, their features and their events in memory; users start with
 * no feature, and only a caller of grantFeature adds one. It refuses every voucher. The app is
 * pointed at it by the system property elbedor.server (Const.serverUrl).
 */
package com.elbedor.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {

    private static final long ACCESS_TOKEN_SECONDS = 3600;

    private final File dataDir;
    private final JsonObject hubData;
    private final HttpServer server;
    private final Gson gson = new Gson();

    private final AtomicLong nextUserId = new AtomicLong(1000);
    private final Map<Long, Map<String, JsonObject>> features = new ConcurrentHashMap<>();
    private final Map<Long, List<JsonObject>> events = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokenExpiry = new ConcurrentHashMap<>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> deviceTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> installationTokens = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private volatile boolean down;
    private volatile long chunkDelayMillis;

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.hubData = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "hub.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ------------------------------------------------------------ calls for tests and the start

    /**
     * While down, every request is answered with 503.
     */
    public void setDown(boolean down) {
        this.down = down;
    }

    /**
     * Downloads are sent in chunks of 512 bytes with this pause before each chunk.
     */
    public void setDownloadChunkDelay(long millis) {
        this.chunkDelayMillis = millis;
    }

    public void grantFeature(long userId, String key, String stringValue) {
        JsonObject feature = new JsonObject();
        feature.addProperty("key", key);
        feature.addProperty("stringValue", stringValue);
        userFeatures(userId).put(key, feature);
    }

    public void revokeFeature(long userId, String key) {
        userFeatures(userId).remove(key);
    }

    /**
     * Every access token given out so far is refused from now on.
     */
    public void expireAccessTokens() {
        for (String token : accessTokenExpiry.keySet()) {
            accessTokenExpiry.put(token, 0L);
        }
    }

    public List<JsonObject> getEvents(long userId) {
        return events.containsKey(userId) ? new ArrayList<>(events.get(userId)) : Collections.<JsonObject>emptyList();
    }

    /**
     * How often a path (without the query) was asked for, e.g. "/api/2/oauth/token", or with a
     * method, e.g. "HEAD /v5_android/vienna.ulmbin.zip".
     */
    public int getRequestCount(String path) {
        AtomicInteger count = requests.get(path);
        return count != null ? count.get() : 0;
    }

    private Map<String, JsonObject> userFeatures(long userId) {
        Map<String, JsonObject> map = features.get(userId);
        if (map == null) {
            map = new LinkedHashMap<>();
            features.put(userId, Collections.synchronizedMap(map));
            map = features.get(userId);
        }
        return map;
    }

    // ------------------------------------------------------------ requests

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        requests.computeIfAbsent(exchange.getRequestMethod() + " " + path, p -> new AtomicInteger()).incrementAndGet();
        try {
            if (down) {
                send(exchange, 503, null);
            } else if (path.startsWith("/api/2/")) {
                hub(exchange, path.substring("/api/2/".length()));
            } else {
                file(exchange, path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        File file = new File(dataDir, path.substring(1)).getCanonicalFile();
        if (path.contains("..") || !file.getPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile() || path.equals("/hub.json")) {
            send(exchange, 404, null);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < body.length; offset += 512) {
                    pause();
                    out.write(body, offset, Math.min(512, body.length - offset));
                    out.flush();
                }
            } catch (IOException e) {
                // the client gave up the download
            }
        }
    }

    private void hub(HttpExchange exchange, String call) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (call) {
            case "oauth/token":
                token(exchange);
                return;
            case "device/token": {
                String token = UUID.randomUUID().toString();
                deviceTokens.put(token, true);
                sendJson(exchange, object("deviceToken", token));
                return;
            }
            case "appinstallation/token": {
                if (!deviceTokens.containsKey(header(exchange, "Elbedor-Device-Token"))) {
                    send(exchange, 403, null);
                    return;
                }
                String token = UUID.randomUUID().toString();
                installationTokens.put(token, true);
                sendJson(exchange, object("appInstallationToken", token));
                return;
            }
            default:
                break;
        }
        Long userId = authorizedUser(exchange);
        if (userId == null) {
            send(exchange, 403, null);
            return;
        }
        if (call.equals("user/profile")) {
            JsonObject profile = new JsonObject();
            JsonObject user = new JsonObject();
            user.addProperty("id", userId);
            user.addProperty("name", "Traveller " + userId);
            user.addProperty("gender", 0);
            user.addProperty("noOfDevices", 1);
            profile.add("user", user);
            JsonArray list = new JsonArray();
            for (JsonObject feature : new ArrayList<>(userFeatures(userId).values())) {
                list.add(feature);
            }
            profile.add("features", list);
            sendJson(exchange, profile);
        } else if (call.equals("events")) {
            JsonObject body = readJson(exchange);
            List<JsonObject> stored = events.computeIfAbsent(userId, u -> Collections.synchronizedList(new ArrayList<JsonObject>()));
            for (JsonElement event : body.getAsJsonObject("body").getAsJsonArray("ev")) {
                stored.add(event.getAsJsonObject());
            }
            JsonObject receipt = new JsonObject();
            receipt.addProperty("timestamp", System.currentTimeMillis() / 1000);
            sendJson(exchange, receipt);
        } else if (call.equals("maps/nearby")) {
            nearby(exchange, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        } else if (call.matches("poi/\\d+/images")) {
            JsonArray images = images("poiImages", call.split("/")[1]);
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : images.size();
            JsonArray limited = new JsonArray();
            for (int i = 0; i < Math.min(limit, images.size()); i++) {
                limited.add(images.get(i));
            }
            JsonObject response = new JsonObject();
            response.add("images", limited);
            sendJson(exchange, response);
        } else if (call.matches("booking/\\d+/images")) {
            JsonObject hotel = new JsonObject();
            hotel.add("images", images("bookingImages", call.split("/")[1]));
            JsonArray hotels = new JsonArray();
            hotels.add(hotel);
            JsonObject response = new JsonObject();
            response.add("hotels", hotels);
            sendJson(exchange, response);
        } else if (call.equals("voucher/redeem")) {
            send(exchange, 404, null);
        } else if (call.equals("ids/unique")) {
            JsonObject known = hubData.getAsJsonObject("uniqueIds");
            JsonArray result = new JsonArray();
            for (JsonElement id : readJson(exchange).getAsJsonArray("elbedorIds")) {
                JsonElement ids = known.get(id.getAsString());
                result.add(ids != null ? ids : new JsonArray());
            }
            JsonObject response = new JsonObject();
            response.add("uniqueIds", result);
            sendJson(exchange, response);
        } else {
            send(exchange, 404, null);
        }
    }

    /**
     * Without an Authorization header a new anonymous user is made; "Refresh <token>" gives a
     * known user new tokens, an unknown refresh token is refused.
     */
    private void token(HttpExchange exchange) throws IOException {
        String authorization = header(exchange, "Authorization");
        long userId;
        if (authorization == null) {
            userId = nextUserId.incrementAndGet();
        } else if (authorization.startsWith("Refresh ") && refreshTokens.containsKey(authorization.substring(8))) {
            userId = refreshTokens.get(authorization.substring(8));
        } else {
            send(exchange, 403, null);
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        accessTokenExpiry.put(access, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000);
        refreshTokens.put(refresh, userId);
        JsonObject response = new JsonObject();
        response.addProperty("accessToken", access);
        response.addProperty("refreshToken", refresh);
        response.addProperty("userId", userId);
        response.addProperty("expiresIn", ACCESS_TOKEN_SECONDS);
        sendJson(exchange, response);
    }

    /**
     * The user of a valid, unexpired access token sent with known device and installation tokens.
     */
    private Long authorizedUser(HttpExchange exchange) {
        String authorization = header(exchange, "Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring(7);
        Long expiry = accessTokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()
                || !deviceTokens.containsKey(String.valueOf(header(exchange, "Elbedor-Device-Token")))
                || !installationTokens.containsKey(String.valueOf(header(exchange, "Elbedor-AppInstallation-Token")))) {
            return null;
        }
        return accessTokens.get(token);
    }

    /**
     * The guides within 600 km, nearest first.
     */
    private void nearby(HttpExchange exchange, double lat, double lon) throws IOException {
        List<Object[]> found = new ArrayList<>();
        for (JsonElement e : hubData.getAsJsonArray("nearbyMaps")) {
            JsonObject map = e.getAsJsonObject();
            double km = distanceKm(lat, lon, map.get("lat").getAsDouble(), map.get("lon").getAsDouble());
            if (km <= 600) {
                found.add(new Object[]{km, map.get("mapId").getAsInt()});
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JsonArray maps = new JsonArray();
        for (Object[] map : found) {
            maps.add(object("mapId", map[1]));
        }
        JsonObject response = new JsonObject();
        response.add("nearbyMaps", maps);
        sendJson(exchange, response);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonArray images(String kind, String id) {
        JsonElement images = hubData.getAsJsonObject(kind).get(id);
        if (images == null) {
            return new JsonArray();
        }
        return JsonParser.parseString(images.toString().replace("{server}", getBaseUrl())).getAsJsonArray();
    }

    // ------------------------------------------------------------ plumbing

    private void pause() {
        try {
            Thread.sleep(chunkDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /**
     * Only a body labelled as JSON is read; any other request is refused.
     */
    private static JsonObject readJson(HttpExchange exchange) {
        if (!String.valueOf(header(exchange, "Content-Type")).startsWith("application/json")) {
            throw new IllegalArgumentException("the body is not labelled as JSON");
        }
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, gson.toJsonTree(value));
        return o;
    }

    private void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An error carries its status as text, so that clients find a body to read.
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null && status >= 400) {
            body = String.valueOf(status).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
