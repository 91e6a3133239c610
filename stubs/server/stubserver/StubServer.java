// Stand-in for the app's servers (not reachable here): one HTTP server on this machine's
// loopback port 80 for the API host, the picture host, the page host and the version host,
// answering from stubs/data.json; stubs/hosts points the app's host names at it. API replies are
// chunked, the others carry Content-Length; text is gzipped for clients that accept gzip.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class StubServer implements HttpHandler {

    private static final int PER_PAGE = 20;
    private static HttpServer server;

    private final JsonObject data;
    private final Map<String, Set<Integer>> stars = new HashMap<>();

    private StubServer(JsonObject data) {
        this.data = data;
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("stars").entrySet()) {
            Set<Integer> ids = new LinkedHashSet<>();
            e.getValue().getAsJsonArray().forEach(id -> ids.add(id.getAsInt()));
            stars.put(e.getKey(), ids);
        }
    }

    /**
     * Starts the server unless this JVM already runs one.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 50);
        } catch (BindException e) {
            return; // started by another Robolectric sandbox of this JVM
        }
        server.createContext("/", new StubServer(data));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = decodeForm(exchange.getRequestURI().getRawQuery());
            params.putAll(decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            switch (host) {
                case "www.picshow.example":
                    reply(exchange, "application/json", api(exchange, path, params).toString().getBytes(StandardCharsets.UTF_8), true);
                    break;
                case "pic.photosite.example":
                    picture(exchange, path.substring(1));
                    break;
                case "www.photosite.example":
                    page(exchange, path);
                    break;
                case "static.example":
                    versionHost(exchange, path);
                    break;
                default:
                    notFound(exchange);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JsonObject api(HttpExchange exchange, String path, Map<String, String> params) {
        if (path.equals("/m/config")) {
            JsonObject config = new JsonObject();
            config.add("cates", data.get("cates"));
            JsonObject hosts = new JsonObject();
            hosts.addProperty("www.picshow.example", exchange.getLocalAddress().getAddress().getHostAddress());
            config.add("hosts", hosts);
            return config;
        }
        if (path.equals("/m/login")) {
            for (JsonElement u : data.getAsJsonArray("users")) {
                JsonObject user = u.getAsJsonObject();
                if (user.get("email").getAsString().equals(params.get("email"))
                        && transPassword(user.get("password").getAsString()).equals(params.get("passwd"))) {
                    JsonObject reply = result(0, "ok");
                    JsonObject out = user.deepCopy();
                    out.remove("password");
                    reply.add("user", out);
                    return reply;
                }
            }
            return result(-1, "邮箱或密码错误");
        }
        if (path.startsWith("/m/category_new/")) {
            int cate = Integer.parseInt(path.substring("/m/category_new/".length()));
            int maxid = params.containsKey("maxid") ? Integer.parseInt(params.get("maxid")) : 0;
            List<JsonArray> found = new ArrayList<>();
            for (JsonElement p : data.getAsJsonArray("pictures")) {
                JsonArray pic = p.getAsJsonArray();
                int id = pic.get(0).getAsInt();
                if ((maxid <= 0 || id < maxid) && inCategory(pic.get(1).getAsInt(), cate)) {
                    found.add(pic);
                }
            }
            found.sort((a, b) -> b.get(0).getAsInt() - a.get(0).getAsInt());
            JsonArray imgs = new JsonArray();
            found.stream().limit(PER_PAGE).forEach(pic -> imgs.add(picture(pic)));
            if (imgs.size() == 0) {
                return result(-404, "没有更多图片了");
            }
            JsonObject reply = result(0, "ok");
            reply.addProperty("count", imgs.size());
            reply.add("imgs", imgs);
            return reply;
        }
        if (path.equals("/m/get_img_byids")) {
            List<String> ids = List.of(params.getOrDefault("ids", "").split(","));
            JsonArray imgs = new JsonArray();
            for (JsonElement p : data.getAsJsonArray("pictures")) {
                if (ids.contains(p.getAsJsonArray().get(0).getAsString())) {
                    imgs.add(picture(p.getAsJsonArray()));
                }
            }
            JsonObject reply = result(0, "ok");
            reply.add("imgs", imgs);
            return reply;
        }
        if (path.equals("/m/like/sync_client")) {
            String uid = loggedInUid(exchange.getRequestHeaders().getFirst("Cookie"));
            if (uid == null) {
                return result(-1, "请先登录");
            }
            synchronized (stars) {
                Set<Integer> mine = stars.computeIfAbsent(uid, k -> new LinkedHashSet<>());
                for (String id : params.getOrDefault("ids", "").split(",")) {
                    if (!id.trim().isEmpty()) {
                        mine.add(Integer.parseInt(id.trim()));
                    }
                }
                JsonObject reply = result(0, "ok");
                JsonArray ids = new JsonArray();
                mine.forEach(id -> ids.add(String.valueOf(id)));
                reply.add("ids", ids);
                return reply;
            }
        }
        return result(-1, "unknown api " + path);
    }

    /**
     * True when the picture's category is the asked one or one of its sub-categories.
     */
    private boolean inCategory(int pictureCate, int cate) {
        if (pictureCate == cate) {
            return true;
        }
        for (JsonElement c : data.getAsJsonArray("cates")) {
            JsonObject category = c.getAsJsonObject();
            if (category.get("id").getAsInt() == pictureCate) {
                return category.get("pid").getAsInt() == cate;
            }
        }
        return false;
    }

    private String loggedInUid(String cookie) {
        Map<String, String> values = new HashMap<>();
        for (String part : String.valueOf(cookie).split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) {
                values.put(kv[0], kv[1]);
            }
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.get("id").getAsString().equals(values.get("uid"))
                    && user.get("app_session").getAsString().equals(values.get("app_sess"))) {
                return values.get("uid");
            }
        }
        return null;
    }

    private static JsonObject result(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("data", message);
        return reply;
    }

    private static JsonObject picture(JsonArray pic) {
        JsonObject img = new JsonObject();
        img.addProperty("id", pic.get(0).getAsInt());
        img.addProperty("path", pic.get(2).getAsString());
        img.addProperty("width", pic.get(3).getAsInt());
        img.addProperty("height", pic.get(4).getAsInt());
        img.addProperty("gtopic_id", pic.get(5).getAsInt());
        img.addProperty("title", pic.get(6).getAsString());
        return img;
    }

    /**
     * A JPEG in the picture's size, coloured by its id; its s_ thumbnail is the same.
     */
    private void picture(HttpExchange exchange, String path) throws IOException {
        int slash = path.lastIndexOf('/') + 1;
        String original = path.startsWith("s_", slash) ? path.substring(0, slash) + path.substring(slash + 2) : path;
        for (JsonElement p : data.getAsJsonArray("pictures")) {
            JsonArray pic = p.getAsJsonArray();
            if (pic.get(2).getAsString().equals(original)) {
                BufferedImage image = new BufferedImage(pic.get(3).getAsInt(), pic.get(4).getAsInt(), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor((pic.get(0).getAsInt() * 37 % 360) / 360f, 0.5f, 0.9f));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                reply(exchange, "image/jpeg", out.toByteArray(), false);
                return;
            }
        }
        notFound(exchange);
    }

    private void page(HttpExchange exchange, String path) throws IOException {
        String body;
        if (path.equals("/")) {
            body = "<html><body><h1>图片社区</h1><a href=\"/topic/5101\">最新帖子</a></body></html>";
        } else if (path.matches("/topic/\\d+")) {
            int topic = Integer.parseInt(path.substring("/topic/".length()));
            body = "<html><head><title>帖子" + topic + "</title></head><body><h1>帖子" + topic
                    + "</h1><a href=\"http://www.photosite.example/topic/" + (topic + 1) + "\">下一个帖子</a></body></html>";
        } else {
            notFound(exchange);
            return;
        }
        reply(exchange, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), false);
    }

    private void versionHost(HttpExchange exchange, String path) throws IOException {
        JsonObject version = data.getAsJsonObject("version");
        String updateUrl = version.get("update_url").getAsString();
        if (path.equals("/app/version_config.js")) {
            reply(exchange, "application/javascript", version.toString().getBytes(StandardCharsets.UTF_8), false);
        } else if (updateUrl.endsWith(path)) {
            // The update file goes out slowly, in 4 KiB pieces, so that its progress can be seen.
            int size = data.get("update_size").getAsInt();
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, size);
            OutputStream out = exchange.getResponseBody();
            byte[] piece = new byte[4096];
            try {
                for (int sent = 0; sent < size; sent += piece.length) {
                    out.write(piece, 0, Math.min(piece.length, size - sent));
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException | IOException e) {
                return; // the client went away
            }
            out.close();
        } else {
            notFound(exchange);
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body, boolean chunked) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (!type.startsWith("image/") && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String transPassword(String password) {
        return md5("PASSWORD_SALT" + md5(password));
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
