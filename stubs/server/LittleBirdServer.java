/*
 * Stand-in for the Little Bird server, for running the app on this machine: it answers the calls
 * of LittleBirdAPI and keeps its state in memory. Needs only the JDK:
 *
 *   java stubs/server/LittleBirdServer.java [port] [childToken=childId ...]
 *
 * The port defaults to 8089, where the app's api_base_url setting points.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LittleBirdServer {
    private static final Pattern FIELD = Pattern.compile("\"?(\\w+)\"?[:=]\"?([^\",}&]*)");

    private final HttpServer mServer;
    private final Map<String, Integer> mChildIds;
    private final Map<String, Long> mSessionExpiries = new ConcurrentHashMap<>();
    /** The device that each child token is active on. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** The push-messaging token of each child id. */
    public final Map<Integer, String> pushTokens = new ConcurrentHashMap<>();

    public LittleBirdServer(int port, Map<String, Integer> childIds) throws IOException {
        mChildIds = childIds;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Map<String, Integer> childIds = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=");
            childIds.put(pair[0], Integer.parseInt(pair[1]));
        }
        new LittleBirdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, childIds).start();
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The session request comes as JSON, the other calls as form fields.
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find()) {
            fields.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long expiry = mSessionExpiries.get(authorization.replaceFirst("^Bearer ", ""));
        long now = System.currentTimeMillis() / 1000;
        int status = 200;
        String body = "";

        if (path.equals("/oauth/token")) {
            if ("client_credentials".equals(fields.get("grant_type")) && "YOUR_CLIENT_ID".equals(fields.get("client_id"))
                    && "YOUR_CLIENT_SECRET".equals(fields.get("client_secret"))) {
                String accessToken = UUID.randomUUID().toString();
                mSessionExpiries.put(accessToken, now + 3600);
                body = "{\"access_token\":\"" + accessToken + "\",\"expires_at\":" + (now + 3600) + "}";
            } else {
                status = 401;
            }
        } else if (expiry == null || expiry <= now) {
            status = 401;
        } else if (path.equals("/child/activate")) {
            String token = fields.get("token");
            String device = devices.get(token);
            if (!mChildIds.containsKey(token)) {
                status = 400;
            } else if (device == null || device.equals(fields.get("hardware_id")) || "true".equals(fields.get("confirm"))) {
                devices.put(token, fields.get("hardware_id"));
                body = "{\"child_id\":" + mChildIds.get(token) + "}";
            } else {
                status = 409;
            }
        } else if (path.equals("/child/fcm_token")) {
            pushTokens.put(Integer.parseInt(fields.get("child_id")), fields.get("fcm_token"));
            status = 204;
        } else {
            status = 404;
        }

        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
