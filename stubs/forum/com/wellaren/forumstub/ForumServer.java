/*
 * Stand-in for the forum's server, which is not here: a small JDK-only HTTP server on 127.0.0.1
 * that answers the app's forum client (plain JSON of its own) from the data it is given: forum
 * info, login, the signed-in user, config, statistics counted from the data, and avatars.
 * Run: java stubs/forum/com/wellaren/forumstub/ForumServer.java PORT stubs/forum/forum-data.properties
 */
package com.wellaren.forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

public final class ForumServer {
    private final Data data;
    private final HttpServer server;
    /** Session token to {secret, user id}. */
    private final Map<String, String[]> sessions = new HashMap<>();

    /** The data is read at each request, so a caller may change it while the server runs. */
    public ForumServer(int port, Properties data) throws IOException {
        this.data = new Data(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        ForumServer forum = new ForumServer(Integer.parseInt(args[0]), data).start();
        System.out.println("Forum stand-in on http://127.0.0.1:" + forum.getPort());
    }

    public ForumServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static final class Data {
        final Properties values;

        Data(Properties values) {
            this.values = values;
        }

        String get(String key) {
            return values.getProperty(key);
        }

        String[] list(String key) {
            String value = values.getProperty(key, "").trim();
            return value.isEmpty() ? new String[0] : value.split(",");
        }

        int count(String prefix) {
            int n = 0;
            for (String key : values.stringPropertyNames()) {
                n += key.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> reply = new LinkedHashMap<>();
        int status = 200;
        if (path.equals("/forum")) {
            Map<String, Object> forum = new LinkedHashMap<>();
            forum.put("signUpEnabled", data.get("forum.signUpEnabled"));
            forum.put("peopleVisible", data.get("forum.peopleVisible"));
            for (String flag : new String[]{"search", "privateMessages", "conversations", "offline"}) {
                forum.put(flag, Boolean.parseBoolean(data.get("forum." + flag)));
            }
            reply.put("data", forum);
        } else if (path.equals("/login") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String userId = null;
            for (String id : data.list("users")) {
                if (data.get("user." + id + ".name").equals(form.get("user"))) {
                    userId = id;
                }
            }
            if (userId != null && data.get("user." + userId + ".password").equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                String secret = UUID.randomUUID().toString();
                sessions.put(token, new String[]{secret, userId});
                Map<String, Object> session = new LinkedHashMap<>();
                session.put("token", token);
                session.put("secret", secret);
                reply.put("data", session);
            } else {
                status = 401;
                reply.put("message", "Wrong user name or password");
            }
        } else if (path.equals("/user")) {
            String[] session = sessions.get(exchange.getRequestHeaders().getFirst("X-Session-Token"));
            if (session != null && session[0].equals(exchange.getRequestHeaders().getFirst("X-Session-Secret"))) {
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", session[1]);
                user.put("name", data.get("user." + session[1] + ".name"));
                String avatar = data.get("user." + session[1] + ".avatar");
                if (avatar != null) {
                    user.put("avatarUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + avatar);
                }
                reply.put("data", user);
            } else {
                status = 401;
                reply.put("message", "Not signed in");
            }
        } else if (path.equals("/config")) {
            Map<String, Object> config = new LinkedHashMap<>();
            for (String key : data.values.stringPropertyNames()) {
                if (key.startsWith("config.")) {
                    config.put(key.substring("config.".length()), data.get(key));
                }
            }
            reply.put("data", config);
        } else if (path.equals("/statistics")) {
            Set<String> authors = new HashSet<>();
            for (String key : data.values.stringPropertyNames()) {
                if (key.startsWith("post.")) {
                    authors.add(data.get(key).split(":")[1]);
                }
            }
            int guests = Integer.parseInt(data.values.getProperty("guests", "0"));
            Map<String, Object> statistics = new LinkedHashMap<>();
            statistics.put("totalThreads", data.count("thread."));
            statistics.put("totalPosts", data.count("post."));
            statistics.put("totalMembers", data.list("users").length);
            statistics.put("activeMembers", authors.size());
            statistics.put("totalOnline", data.list("online").length + guests);
            statistics.put("guestOnline", guests);
            reply.put("data", statistics);
        } else if (path.matches("/avatar/\\w+\\.png")) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(path.hashCode() % 360 / 360f, 0.6f, 0.8f);
            for (int i = 0; i < 48 * 48; i++) {
                image.setRGB(i % 48, i / 48, rgb);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        } else {
            status = 404;
            reply.put("message", "No such page: " + path);
        }
        reply.put("success", status == 200);
        send(exchange, status, "application/json", json(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }
}
