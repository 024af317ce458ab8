/*
 * STAND-IN for the site server (sign-in, version, position upload, map storage and level
 * metadata), which is the maker's service and cannot be had. Plain JDK HTTP server; Gson from the
 * program's jar. It accepts one site id, login and password, and keeps everything in a data folder:
 *
 *   java -cp target/dragonfly2.jar stubs/site-server/SiteServer.java PORT SITE_ID LOGIN PASSWORD DATA_DIR [VERSION]
 *
 * The newest version is VERSION, or DATA_DIR/version.json ({version, patch_url_linux, patch_url_macos}).
 * Level metadata (geofences) is read from DATA_DIR/levels/<level>.json.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    static final Gson gson = new GsonBuilder().create();
    static final Pattern SITE_PATH = Pattern.compile("/api/v1/sites/([^/]+)/(dragonfly/authentication|dragonfly/devices|dragonfly/maplist|dragonfly/maps(?:/([^/]+))?|levels/([^/]+)/metadata/?)");

    final String site, login, password, version;
    final Path data, maps;

    SiteServer(String site, String login, String password, Path data, String version) throws IOException {
        this.site = site;
        this.login = login;
        this.password = password;
        this.data = data;
        this.version = version;
        this.maps = Files.createDirectories(data.resolve("maps"));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: SiteServer PORT SITE_ID LOGIN PASSWORD DATA_DIR [VERSION]");
            System.exit(2);
        }
        SiteServer server = new SiteServer(args[1], args[2], args[3], Path.of(args[4]), args.length > 5 ? args[5] : null);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/api/v1/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, e.toString());
            }
        });
        http.start();
        System.out.println("site server stand-in on port " + args[0] + " for site " + args[1]);
    }

    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        System.out.println(method + " " + path);
        if (path.equals("/api/v1/dragonfly/version") && method.equals("GET")) {
            reply(ex, 200, latestVersion());
            return;
        }
        Matcher m = SITE_PATH.matcher(path);
        if (!m.matches() || !m.group(1).equals(site)) {
            reply(ex, 404, "{\"error\": \"unknown site or path\"}");
            return;
        }
        if (!authorized(ex)) {
            reply(ex, 401, "{\"error\": \"not authenticated\"}");
            return;
        }
        String what = m.group(2), map = m.group(3);
        if (what.equals("dragonfly/authentication") && method.equals("POST")) {
            reply(ex, 200, "{\"authenticated\": true}");
        } else if (what.equals("dragonfly/devices") && method.equals("POST")) {
            JsonArray uploads = JsonParser.parseString(body(ex)).getAsJsonArray();
            StringBuilder lines = new StringBuilder();
            uploads.forEach(u -> lines.append(u.toString()).append('\n'));
            Files.writeString(data.resolve("positions.jsonl"), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(ex, 201, "{}");
        } else if (what.equals("dragonfly/maplist") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            try (var files = Files.list(maps)) {
                for (Path p : (Iterable<Path>) files.sorted()::iterator)
                    if (p.toString().endsWith(".json"))
                        list.add(JsonParser.parseString(Files.readString(p)));
            }
            reply(ex, 200, list.toString());
        } else if (what.startsWith("levels/") && method.equals("GET")) {
            Path level = data.resolve("levels").resolve(m.group(4) + ".json");
            reply(ex, Files.exists(level) ? 200 : 404, Files.exists(level) ? Files.readString(level) : "{\"error\": \"no such level\"}");
        } else if (map == null && method.equals("POST")) {
            Map<String, byte[]> parts = multipart(ex);
            JsonObject info = JsonParser.parseString(new String(parts.get("INFO"), StandardCharsets.UTF_8)).getAsJsonObject();
            store(info, parts.get("MAP"));
            reply(ex, 201, info.toString());
        } else if (map != null && method.equals("PUT")) {
            if (!Files.exists(infoFile(map))) {
                reply(ex, 404, "{\"error\": \"no such map\"}");
                return;
            }
            Map<String, byte[]> parts = multipart(ex);
            JsonObject info = JsonParser.parseString(new String(parts.get("INFO"), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] file = parts.get("MAP");
            String newName = info.get("map_name").getAsString();
            if (!newName.equals(map)) {
                if (file == null)
                    file = Files.readAllBytes(mapFile(map));
                delete(map);
            }
            store(info, file);
            reply(ex, 200, info.toString());
        } else if (map != null && method.equals("GET")) {
            if (!Files.exists(mapFile(map))) {
                reply(ex, 404, "{\"error\": \"no such map\"}");
                return;
            }
            byte[] file = Files.readAllBytes(mapFile(map));
            ex.sendResponseHeaders(200, file.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(file);
            }
        } else if (map != null && method.equals("DELETE")) {
            reply(ex, delete(map) ? 200 : 404, "{}");
        } else {
            reply(ex, 405, "{\"error\": \"method not allowed\"}");
        }
    }

    String latestVersion() throws IOException {
        if (version != null) {
            JsonObject v = new JsonObject();
            v.addProperty("version", version);
            v.addProperty("patch_url_linux", "");
            v.addProperty("patch_url_macos", "");
            return v.toString();
        }
        Path file = data.resolve("version.json");
        return Files.exists(file) ? Files.readString(file) : "{\"version\": \"0\"}";
    }

    boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return false;
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return credentials.equals(login + ":" + password);
    }

    Path infoFile(String map) {
        return maps.resolve(safe(map) + ".json");
    }

    Path mapFile(String map) {
        return maps.resolve(safe(map) + ".osm");
    }

    static String safe(String name) {
        if (!name.matches("[A-Za-z0-9 _.@-]+") || name.startsWith("."))
            throw new IllegalArgumentException("bad map name " + name);
        return name;
    }

    void store(JsonObject info, byte[] file) throws IOException {
        String name = info.get("map_name").getAsString();
        Files.writeString(infoFile(name), info.toString());
        if (file != null)
            Files.write(mapFile(name), file);
    }

    boolean delete(String map) throws IOException {
        boolean existed = Files.deleteIfExists(infoFile(map));
        return Files.deleteIfExists(mapFile(map)) || existed;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into its parts by form field name. */
    static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String sep = new String(delimiter, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : raw.split(Pattern.quote(sep))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd)
                continue;
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
