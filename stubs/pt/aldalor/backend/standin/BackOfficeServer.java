/*
 * Stand-in for the back office REST server that BackOffice (APIInterface) talks to, which cannot be
 * had here. Written from APIInterface, BackOffice and the app code that reads its answers: it serves
 * only the endpoints the app's jobs call, keeps its content in memory, seeded from backoffice.json
 * beside this file, and serves the images it hands out. Plain JDK HTTP server and Gson, on 127.0.0.1.
 * From a test: BackOfficeServer.start(0).url(); from the command line: main(port).
 */
package pt.aldalor.backend.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Serves every request under one lock on the instance through handle, which sends /images/ paths
 * to stored uploads or bundled PNGs, issues bearer tokens at /api/security/token, and refuses any
 * other /api/ path without an issued token before route dispatches it. The JSON tree in data, the
 * tokens, likes, uploads and delete log are shared by all handlers and by the test hooks put and
 * delete, whose fresh LAST_UPDATE_ON stamps and logged deletes are what sync reports next. A
 * Refusal thrown anywhere becomes its status and body, and other runtime errors become a 500. IDs
 * the server assigns come from one counter that starts at the highest numeric ...ID key in the
 * seed.
 */
public final class BackOfficeServer {
    /** The store: the seed content and all that was stored since. Tests may change it in place. */
    public final JsonObject data;
    private final HttpServer http;
    private final String base;
    private final Set<String> tokens = new HashSet<>();
    private final Set<List<Object>> likes = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, JsonArray> deleted = new HashMap<>();
    private final SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private long clock;
    private int lastId;

    private BackOfficeServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        stampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String seed = new String(read(BackOfficeServer.class.getResourceAsStream("backoffice.json")), StandardCharsets.UTF_8);
        data = new JsonParser().parse(seed.replace("${server}", base)).getAsJsonObject();
        lastId = maxId(data);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 at the port given, 0 for any free one. */
    public static BackOfficeServer start(int port) throws IOException {
        return new BackOfficeServer(port);
    }

    /** The base URL for Retrofit, ending in "/api/". */
    public String url() {
        return base + "api/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a row to a table, or changes the keys given of the row with its ID; either way it syncs again. */
    public synchronized void put(String table, JsonObject row) {
        JsonObject old = find(table, row.get("ID").getAsInt());
        if (old == null) {
            data.getAsJsonArray(table).add(old = row);
            if (!row.has("CREATED_ON")) row.addProperty("CREATED_ON", now());
        } else {
            for (Map.Entry<String, JsonElement> e : row.entrySet()) old.add(e.getKey(), e.getValue());
        }
        old.addProperty("LAST_UPDATE_ON", now());
    }

    /** Removes a row; the next syncs of those who had it list it in their deletes. */
    public synchronized void delete(String table, int id) {
        JsonObject row = find(table, id);
        if (row == null) return;
        data.getAsJsonArray(table).remove(row);
        JsonObject gone = new JsonObject();
        gone.addProperty("at", now());
        gone.add("row", row);
        deleted.computeIfAbsent(table, t -> new JsonArray()).add(gone);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (path.startsWith("/images/")) {
                image(exchange, path.substring(8));
                return;
            }
            if (!path.startsWith("/api/")) throw new Refusal(404, "not found");
            path = path.substring(5);
            if (path.equals("security/token")) {
                answer = token(form(body));
            } else {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
                    throw new Refusal(401, message("Authorization has been denied for this request."));
                answer = route(path, query, body);
            }
        } catch (Refusal r) {
            code = r.code;
            answer = r.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            answer = message("An error has occurred.");
        }
        byte[] out = answer == null ? new byte[0] : (answer instanceof String ? (String) answer : new Gson().toJson(answer)).getBytes(StandardCharsets.UTF_8);
        boolean text = answer instanceof String && !((String) answer).startsWith("{");
        exchange.getResponseHeaders().set("Content-Type", text ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        send(exchange, code, out);
    }

    private Object route(String path, Map<String, String> q, String body) {
        String user = q.get("user_id");
        switch (path) {
            case "User/GetUpdatePriority/21": return priority(Integer.parseInt(q.get("version")));
            case "Info/GetUpdatesAndDeletesHighlights/21":
                return sync("infos", q, r -> bool(r, "HIGHLIGHTED") && (q.get("tag") == null || q.get("tag").equals(str(r, "TAG"))));
            case "Info/GetUpdatesAndDeletes/21": return sync("infos", q, r -> sameTheme(str(r, "CATEGORY"), q.get("theme")));
            case "Info/GetUpdatesAndDeletesSubcategories/21": return sync("subcategories", q, r -> sameTheme(str(r, "THEME"), q.get("theme")));
            case "Agenda/GetUpdatesAndDeletes/21": return sync("agenda", q, r -> true);
            case "InterestPoint/GetUpdatesAndDeletes/21": return sync("points", q, r -> bool(r, "APPROVED") || user != null && user.equals(str(r, "USERID")));
            case "User/Register2": return register(json(body));
            case "User/Login": return login(json(body));
            case "User/RecoverPassword/21":
                if (userByEmail(q.get("email")) == null) throw new Refusal(404, message("User not found"));
                return null;
            case "User/UpdateUserPicture": return picture(json(body));
            case "User/GetLikesByUser/21": return likesOf(Integer.parseInt(user));
            case "User/GetAllUsers/21": return allUsers();
            case "Info/PostLike": return like("infos", json(body), true);
            case "Info/PostDislike": return like("infos", json(body), false);
            case "Agenda/PostLike": return like("agenda", json(body), true);
            case "Agenda/PostDislike": return like("agenda", json(body), false);
            case "InterestPoint/PostInterestPoint/21": return capture(json(body), null, true);
            case "InterestPoint/EditPostInterestPoint/21": return capture(json(body), q.get("pointId"), "true".equals(q.get("editImage")));
            default: throw new Refusal(404, "not found");
        }
    }

    /** The password grant for the service account kept in the data file. */
    private JsonObject token(Map<String, String> f) {
        JsonObject account = data.getAsJsonObject("account");
        if (!"password".equals(f.get("grant_type")) || !str(account, "username").equals(f.get("username")) || !str(account, "password").equals(f.get("password")))
            throw new Refusal(400, "{\"error\":\"invalid_grant\"}");
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("expires_in", 1800);
        return out;
    }

    /** 0 up to date, 1 normal, 2 critical (below "critical"), 3 forced (below "minimum"). */
    private int priority(int version) {
        JsonObject v = data.getAsJsonObject("versions");
        if (version >= v.get("latest").getAsInt()) return 0;
        if (version < v.get("minimum").getAsInt()) return 3;
        return version < v.get("critical").getAsInt() ? 2 : 1;
    }

    /**
     * Rows of a table that match and changed after "date", oldest change first, one page of
     * "records" rows in the language asked; the deletes since "date" come with the first page.
     */
    private JsonObject sync(String table, Map<String, String> q, Predicate<JsonObject> keep) {
        String since = stamp(q.getOrDefault("date", ""));
        int page = Integer.parseInt(q.getOrDefault("page", "0")), records = Integer.parseInt(q.getOrDefault("records", "100"));
        String lang = "pt".equalsIgnoreCase(q.get("lang")) ? "pt" : "en";
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(table)) {
            JsonObject row = e.getAsJsonObject();
            if (stamp(str(row, "LAST_UPDATE_ON")).compareTo(since) > 0 && keep.test(row)) rows.add(row);
        }
        rows.sort(Comparator.comparing((JsonObject r) -> stamp(str(r, "LAST_UPDATE_ON"))).thenComparingInt(r -> r.get("ID").getAsInt()));
        JsonArray updates = new JsonArray();
        for (int i = page * records; i < Math.min(rows.size(), (page + 1) * records); i++) updates.add(localize(rows.get(i), lang));
        JsonArray deletes = new JsonArray();
        for (JsonElement e : page == 0 ? deleted.getOrDefault(table, new JsonArray()) : new JsonArray()) {
            JsonObject gone = e.getAsJsonObject();
            if (str(gone, "at").compareTo(since) > 0 && keep.test(gone.getAsJsonObject("row"))) {
                JsonObject d = new JsonObject();
                d.add("DELETED_ID", gone.getAsJsonObject("row").get("ID"));
                deletes.add(d);
            }
        }
        JsonObject out = new JsonObject();
        out.add("updates", updates);
        out.add("deletes", deletes);
        out.addProperty("date", now() + "Z");
        return out;
    }

    private JsonObject register(JsonObject b) {
        String email = email(str(b, "Email"));
        if (userByEmail(email) != null) throw new Refusal(400, message("Email already in use."));
        JsonObject user = newUser(email, str(b, "Name"), str(b, "Picture"), str(b, "Login_Type"));
        user.addProperty("Password", str(b, "Password"));
        user.addProperty("OPT1", str(b, "OPT1"));
        user.addProperty("OPT2", str(b, "OPT2"));
        return shown(user);
    }

    /** An email login checks the password; a social one signs in, or creates, the user of that email. */
    private JsonObject login(JsonObject b) {
        String email = email(str(b, "email"));
        JsonObject user = userByEmail(email);
        if (bool(b, "social_network")) {
            if (user == null) user = newUser(email, str(b, "name"), str(b, "picture"), str(b, "login_type"));
        } else if (user == null) {
            throw new Refusal(404, "not found");
        } else if (!Objects.equals(str(user, "Password"), str(b, "password"))) {
            throw new Refusal(400, message("Invalid Password"));
        }
        return shown(user);
    }

    private JsonPrimitive picture(JsonObject b) {
        JsonObject user = find("users", b.get("USER_ID").getAsInt());
        if (user == null) throw new Refusal(404, message("User not found"));
        String link = upload("user-" + str(user, "User_ID"), str(b, "PICTURE"));
        user.addProperty("Picture", link);
        return new JsonPrimitive(link);
    }

    private JsonObject likesOf(int user) {
        JsonObject out = new JsonObject();
        out.add("AGENDAS", new JsonArray());
        out.add("INFOS", new JsonArray());
        for (List<Object> like : likes) {
            if (like.get(2).equals(user)) out.getAsJsonArray(like.get(0).equals("agenda") ? "AGENDAS" : "INFOS").add((Integer) like.get(1));
        }
        return out;
    }

    /** Records or removes the user's like of an item and answers the item's like count. */
    private int like(String table, JsonObject b, boolean on) {
        int user = b.get("user_id").getAsInt(), id = b.get("info_id").getAsInt();
        JsonObject item = find(table, id);
        if (item == null || find("users", user) == null) throw new Refusal(404, message("Item or user not found"));
        List<Object> like = Arrays.asList(table, id, user);
        int count = item.has("LIKES") ? item.get("LIKES").getAsInt() : 0;
        if (on ? likes.add(like) : likes.remove(like)) count += on ? 1 : -1;
        item.addProperty("LIKES", count);
        return count;
    }

    /**
     * A capture makes a point of its user, not approved yet, with the species id in OPT2 and a
     * title per language; an edit (pointId) changes that user's point, and its image when asked.
     */
    private Object capture(JsonObject b, String pointId, boolean newImage) {
        int user = b.get("USER_ID").getAsInt();
        if (find("users", user) == null) throw new Refusal(404, message("User not found"));
        JsonObject point;
        if (pointId == null) {
            point = new JsonObject();
            point.addProperty("ID", ++lastId);
            point.addProperty("USERID", user);
            point.addProperty("APPROVED", false);
            point.addProperty("CREATED_ON", now());
            data.getAsJsonArray("points").add(point);
        } else {
            point = find("points", Integer.parseInt(pointId));
            if (point == null || point.get("USERID").getAsInt() != user) throw new Refusal(404, message("Point not found"));
        }
        point.addProperty("THEMEID", str(b, "THEME"));
        point.addProperty("LATITUDE", str(b, "LATITUDE"));
        point.addProperty("LONGITUDE", str(b, "LONGITUDE"));
        point.addProperty("MARKER", str(b, "MARKER"));
        JsonObject title = new JsonObject();
        for (JsonElement e : b.getAsJsonArray("Languages")) {
            JsonObject language = e.getAsJsonObject();
            title.addProperty(str(language, "LANGUAGE").toLowerCase(), str(language, "NAME"));
            point.addProperty("OPT1", str(language, "OPT1"));
            point.addProperty("OPT2", str(language, "OPT2"));
        }
        point.add("TITLE", title);
        if (newImage) {
            JsonObject image = new JsonObject();
            image.addProperty("ID", ++lastId);
            image.addProperty("SOURCE_LINK", upload("capture-" + str(point, "ID"), str(b, "IMAGE")));
            JsonArray images = new JsonArray();
            images.add(image);
            point.add("IMAGES", images);
        }
        point.addProperty("LAST_UPDATE_ON", now());
        return null;
    }

    /** Keeps a Base64 picture (line breaks allowed) and returns the URL it is served at. */
    private String upload(String name, String base64) {
        if (base64 == null || base64.isEmpty()) throw new Refusal(400, message("No image"));
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        String file = name + "-" + (++lastId) + (bytes.length > 1 && bytes[1] == 'P' ? ".png" : ".jpg");
        uploads.put(file, bytes);
        return base + "images/" + file;
    }

    private void image(HttpExchange exchange, String name) throws IOException {
        byte[] bytes = uploads.get(name);
        if (bytes == null && name.matches("[\\w-]+\\.png")) {
            InputStream in = BackOfficeServer.class.getResourceAsStream("images/" + name);
            if (in != null) bytes = read(in);
        }
        if (bytes == null) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
        send(exchange, 200, bytes);
    }

    private JsonObject newUser(String email, String name, String picture, String loginType) {
        JsonObject user = new JsonObject();
        user.addProperty("User_ID", ++lastId);
        user.addProperty("Email", email);
        user.addProperty("Name", name);
        user.addProperty("Picture", picture == null || picture.isEmpty() ? null : picture);
        user.addProperty("Login_Type", loginType);
        user.addProperty("IS_PUBLIC", false);
        data.getAsJsonArray("users").add(user);
        return user;
    }

    /** The users of the event, for the network list. */
    private JsonArray allUsers() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("users")) out.add(shown(e.getAsJsonObject()));
        return out;
    }

    /** The user as answered: all but the password. */
    private static JsonObject shown(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("Password");
        return out;
    }

    private static String email(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) throw new Refusal(400, message("Invalid email"));
        return email;
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (email != null && email.equalsIgnoreCase(str(e.getAsJsonObject(), "Email"))) return e.getAsJsonObject();
        }
        return null;
    }

    /** The row of a table with that ID ("User_ID" for users), or null. */
    private JsonObject find(String table, int id) {
        for (JsonElement e : data.getAsJsonArray(table)) {
            JsonElement key = e.getAsJsonObject().get(table.equals("users") ? "User_ID" : "ID");
            if (key != null && key.getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** A copy with each {"pt": ..., "en": ...} value turned into the one of that language. */
    private static JsonElement localize(JsonElement e, String lang) {
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(localize(x, lang));
            return out;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject();
        if (o.size() > 0 && o.keySet().stream().allMatch(k -> k.equals("pt") || k.equals("en")))
            return o.has(lang) ? o.get(lang) : o.entrySet().iterator().next().getValue();
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> x : o.entrySet()) out.add(x.getKey(), localize(x.getValue(), lang));
        return out;
    }

    private static int maxId(JsonElement e) {
        int max = 0;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) max = Math.max(max, maxId(x));
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            boolean id = x.getKey().endsWith("ID") && x.getValue().isJsonPrimitive() && x.getValue().getAsJsonPrimitive().isNumber();
            max = Math.max(max, id ? x.getValue().getAsInt() : maxId(x.getValue()));
        }
        return max;
    }

    /** The current time as "yyyy-MM-ddTHH:mm:ss.SSS" in UTC, later at every call. */
    private String now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return stampFormat.format(new Date(clock));
    }

    /** A server date cut to the same form as now(), so that dates compare as text. */
    private static String stamp(String date) {
        String s = date == null ? "" : date.replace("Z", "");
        return s.length() == 19 ? s + ".000" : s.substring(0, Math.min(s.length(), 23));
    }

    private static boolean sameTheme(String a, String b) {
        return a != null && b != null && strip(a).equalsIgnoreCase(strip(b));
    }

    private static String strip(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonObject json(String body) {
        try {
            return new JsonParser().parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, message("Invalid request"));
        }
    }

    private static String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", text);
        return o.toString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null || text.isEmpty()) return out;
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An answer other than 200: its status and body. */
    private static final class Refusal extends RuntimeException {
        final int code;
        final String body;

        Refusal(int code, String body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException {
        BackOfficeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Back office stand-in at " + server.url() + " (run the app with -Dbackoffice.url=" + server.url() + ")");
    }
}
