package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local stand-in for the app's backend: the token, SSO, study and content hosts on one origin, laid
 * out as ConnectionBuilder's Internal mode expects (BASE/jwt/, BASE/sso/, BASE/dsa/, BASE/content/
 * with BASE = http://127.0.0.1:PORT/api/v1/, and /study/sor/download at the root). Users, the
 * course catalog, lesson JSON and media come from the data folder; tokens and study state live in
 * memory. Public files (avatars, certificates, media) are under BASE/files/ and the certification
 * test page under BASE/ct.
 */
public final class StubServer {

    private static final String API = "/api/v1/";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String TOKEN_HEADER = "X-Dyned-Tkn";
    private static final long ZIP_ENTRY_TIME = 1735689600000L; // fixed, so a lesson zip's sha1 never changes
    private static final int COACHING_SESSIONS_TO_PASS = 4;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path dataDir;
    private final JsonObject catalog;
    private final Map<String, Lesson> lessons = new LinkedHashMap<>();
    private final Map<String, Level> levels = new LinkedHashMap<>();
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> contentFiles = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<JsonObject> studyRecords = new ArrayList<>();
    private final List<String> deletionRequests = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final int maxPointsPerLesson, passScore, maxMyLessons;
    private long tokenLifetimeMillis = 24 * 60 * 60 * 1000L;
    private int zipDownloads;
    private boolean zipsFail;
    private HttpServer http;

    private StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        catalog = JsonParser.parseString(read(dataDir.resolve("catalog.json"))).getAsJsonObject();
        maxPointsPerLesson = catalog.get("max_points_per_lesson").getAsInt();
        passScore = catalog.get("pass_score").getAsInt();
        maxMyLessons = catalog.get("max_my_lessons").getAsInt();
        loadCatalog();
        for (JsonElement e : JsonParser.parseString(read(dataDir.resolve("users.json"))).getAsJsonArray()) {
            User u = new User(e.getAsJsonObject());
            users.put(u.username, u);
        }
        contentFiles.put("dsa_rule.json", Files.readAllBytes(dataDir.resolve("dsa_rule.json")));
        for (Plan plan : plans.values()) {
            contentFiles.put("dsa_flow/" + plan.safeName + ".json", GSON.toJson(dsaFlow(plan)).getBytes(StandardCharsets.UTF_8));
            for (Level level : plan.levels) {
                for (Unit unit : level.units) {
                    contentFiles.put("study_path/" + studyPathName(plan, unit), GSON.toJson(studyPath(plan, unit)).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    // ---------------------------------------------------------------- start, stop, test accessors

    /**
     * Starts a server on 127.0.0.1; port 0 picks a free port. The data folder is the system
     * property nsa.server.data, else stubs/server/data found from the working directory upwards.
     */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(findDataDir());
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", exchange -> server.handle(exchange));
        server.http.start();
        return server;
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    /**
     * By hand: {@code StubServer [port]} serves until killed and prints its base URL;
     * {@code StubServer zip <lesson_json> <out.zip>} writes one lesson zip (used for the trial
     * assets).
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 3 && args[0].equals("zip")) {
            Path data = findDataDir();
            String name = args[1];
            Files.write(Paths.get(args[2]), lessonZip(name, Files.readAllBytes(data.resolve("lessons").resolve(name + ".json")), data.resolve("media")));
            return;
        }
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the system property nsa.server.url, e.g. http://127.0.0.1:PORT/api/v1/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API;
    }

    /** Every study record received, oldest first, each with "username" and "endpoint" added. */
    public synchronized List<JsonObject> studyRecords() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject record : studyRecords) copy.add(record.deepCopy());
        return copy;
    }

    /** Usernames that asked for account deletion, in order. */
    public synchronized List<String> accountDeletionRequests() {
        return new ArrayList<>(deletionRequests);
    }

    /** E-mail addresses that asked for a password reset, in order. */
    public synchronized List<String> passwordResetRequests() {
        return new ArrayList<>(resetRequests);
    }

    public synchronized int points(String username) {
        return users.get(username).points;
    }

    public synchronized String password(String username) {
        return users.get(username).password;
    }

    /** The last uploaded avatar, or null. */
    public synchronized byte[] avatar(String username) {
        return users.get(username).avatar;
    }

    /** Raises an alert that this user's home screen shows (study/progress/main) from now on. */
    public synchronized void raiseAlert(String username, String title, String message) {
        users.get(username).alert = alert(true, title, message);
    }

    /**
     * Adds a coaching session with this status ("completed", "booked", "not_booked", "failed") to
     * this user's live progress; a user with sessions has coaching (is_neo_live).
     */
    public synchronized void addCoachingSession(String username, String name, String status, String date) {
        users.get(username).sessions.add(map("name", name, "status", status, "date", date, "subtitle", status.replace('_', ' ')));
    }

    /** How many lesson zips were downloaded. */
    public synchronized int zipDownloads() {
        return zipDownloads;
    }

    /** While set, lesson zip downloads fail with 500. */
    public synchronized void setZipDownloadsFail(boolean fail) {
        zipsFail = fail;
    }

    /**
     * Marks every lesson step of the user's level done, which opens its mastery tests; a score of
     * 0 or more is then recorded for each of them (70+ passes, which opens the certification test).
     */
    public synchronized void completeLessons(String username, int masteryTestScore) {
        User u = users.get(username);
        for (Unit unit : level(u).units) {
            for (Item item : unit.items) u.done.add(item.key());
            if (masteryTestScore >= 0) u.mtScores.computeIfAbsent(unit.flowId, k -> new ArrayList<>()).add(masteryTestScore);
        }
    }

    /** Marks the first given number of lesson steps of the user's level done, unit by unit. */
    public synchronized void completeSteps(String username, int steps) {
        User u = users.get(username);
        for (Unit unit : level(u).units) {
            for (Item item : unit.items) if (steps-- > 0) u.done.add(item.key());
        }
    }

    /** Tokens issued from now on expire after this time (default one day). */
    public synchronized void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    /** The version app-version/android reports from now on (the catalog's is 67). */
    public synchronized void setAppVersion(int version, String versionName) {
        catalog.getAsJsonObject("app_version").addProperty("version", version);
        catalog.getAsJsonObject("app_version").addProperty("version_name", versionName);
    }

    /** The user's acl.dsa.access from now on (default 1; 0 means no access). */
    public synchronized void setAccess(String username, int access) {
        users.get(username).access = access;
    }

    private static Path findDataDir() {
        String property = System.getProperty("nsa.server.data");
        if (property != null) return Paths.get(property);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs/server/data");
            if (Files.isDirectory(candidate)) return candidate;
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dnsa.server.data");
    }

    // ---------------------------------------------------------------- data

    private static final class Lesson {
        String json, name, description, model, thumbnail;
        int steps;
        byte[] zip;
        String sha1;
    }

    private static final class Item {
        final Unit unit;
        final Lesson lesson;
        final int step, id;

        Item(Unit unit, Lesson lesson, int step, int id) {
            this.unit = unit;
            this.lesson = lesson;
            this.step = step;
            this.id = id;
        }

        String key() {
            return lesson.json + "#" + step;
        }
    }

    private static final class Unit {
        int id, flowId, pointsToTest;
        String name;
        Level level;
        Lesson masteryTest, review;
        final List<Item> items = new ArrayList<>();
    }

    private static final class Level {
        String code, name;
        final List<Unit> units = new ArrayList<>();
    }

    private static final class Plan {
        String code, name, safeName;
        final List<Level> levels = new ArrayList<>();
    }

    private static final class CtResult {
        final String levelCode, levelName, date;
        final int score;

        CtResult(String levelCode, String levelName, int score, String date) {
            this.levelCode = levelCode;
            this.levelName = levelName;
            this.score = score;
            this.date = date;
        }
    }

    private static final class MyLesson {
        int srId, step;
        String lesson, datePlayed;
    }

    private static final class Token {
        final User user;
        final long expires;

        Token(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private static final class User {
        final String username, name, email, phone, country, role, type;
        String password, planCode, levelCode;
        final List<String> steps = new ArrayList<>();
        byte[] avatar;
        int avatarVersion, srTolerance = 2, points, nextSrId = 1001, access = 1;
        float shufflerLevel = 1.0f;
        final Set<String> done = new HashSet<>();
        final Map<String, Integer> itemPoints = new HashMap<>();
        final Map<Integer, Integer> unitPoints = new HashMap<>();
        final Map<Integer, List<Integer>> mtScores = new HashMap<>();
        final List<CtResult> ctResults = new ArrayList<>();
        final List<MyLesson> myLessons = new ArrayList<>();
        final Map<String, String> played = new HashMap<>();
        final List<Object> sessions = new ArrayList<>();
        Map<String, Object> alert = alert(false, "", "");
        String repeatLesson, lastLesson;
        int repeatStep, lastStep;

        User(JsonObject o) {
            username = o.get("username").getAsString();
            password = o.get("password").getAsString();
            name = o.get("name").getAsString();
            email = o.has("email") ? o.get("email").getAsString() : username;
            phone = o.get("phone").getAsString();
            country = o.get("country_iso").getAsString();
            role = o.get("role").getAsString();
            planCode = o.get("plan").getAsString();
            levelCode = o.get("level").getAsString();
            type = o.get("type").getAsString();
            if (o.has("steps")) for (JsonElement s : o.getAsJsonArray("steps")) steps.add(s.getAsString());
            if (o.has("ct_results")) {
                for (JsonElement e : o.getAsJsonArray("ct_results")) {
                    JsonObject r = e.getAsJsonObject();
                    ctResults.add(new CtResult(r.get("level_code").getAsString(), r.get("level_name").getAsString(),
                            r.get("score").getAsInt(), r.get("date").getAsString()));
                }
            }
        }
    }

    private void loadCatalog() throws IOException {
        try (var files = Files.list(dataDir.resolve("lessons"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String json = file.getFileName().toString().replaceFirst("\\.json$", "");
                byte[] bytes = Files.readAllBytes(file);
                JsonObject o = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                Lesson lesson = new Lesson();
                lesson.json = json;
                lesson.name = o.get("lesson_name").getAsString();
                lesson.description = o.get("lesson_description").getAsString();
                lesson.model = o.get("model_lesson").getAsString();
                lesson.steps = o.getAsJsonArray("flow_lessons").size();
                JsonArray entry = o.getAsJsonArray("entry_screen");
                lesson.thumbnail = entry.size() > 0 ? entry.get(0).getAsString() : "";
                lesson.zip = lessonZip(json, bytes, dataDir.resolve("media"));
                lesson.sha1 = hex("SHA-1", lesson.zip);
                lessons.put(json, lesson);
            }
        }
        int flowId = 0, itemId = 0;
        for (JsonElement e : catalog.getAsJsonArray("levels")) {
            JsonObject o = e.getAsJsonObject();
            Level level = new Level();
            level.code = o.get("code").getAsString();
            level.name = o.get("name").getAsString();
            for (JsonElement ue : o.getAsJsonArray("units")) {
                JsonObject uo = ue.getAsJsonObject();
                Unit unit = new Unit();
                unit.id = uo.get("id").getAsInt();
                unit.flowId = ++flowId;
                unit.name = uo.get("name").getAsString();
                unit.pointsToTest = uo.get("points_to_test").getAsInt();
                unit.level = level;
                unit.masteryTest = lesson(uo.get("mastery_test").getAsString());
                unit.review = lesson(uo.get("review").getAsString());
                for (JsonElement le : uo.getAsJsonArray("lessons")) {
                    Lesson lesson = lesson(le.getAsString());
                    for (int step = 1; step <= lesson.steps; step++) unit.items.add(new Item(unit, lesson, step, ++itemId));
                }
                level.units.add(unit);
            }
            levels.put(level.code, level);
        }
        for (JsonElement e : catalog.getAsJsonArray("plans")) {
            JsonObject o = e.getAsJsonObject();
            Plan plan = new Plan();
            plan.code = o.get("code").getAsString();
            plan.name = o.get("name").getAsString();
            plan.safeName = plan.code.replace("+", "_plus").replaceAll("[^A-Za-z0-9_]", "_");
            for (JsonElement l : o.getAsJsonArray("levels")) plan.levels.add(levels.get(l.getAsString()));
            plans.put(plan.code, plan);
        }
    }

    private Lesson lesson(String json) {
        Lesson lesson = lessons.get(json);
        if (lesson == null) throw new IllegalStateException("catalog names lesson " + json + ", which data/lessons lacks");
        return lesson;
    }

    /**
     * The zip the app downloads for a lesson: the plain lesson JSON under the name
     * EntryScreenFragment asks AppUtil.decodeJson for (lower-case hex MD5 of the lesson_json value
     * plus ".5"), and every media file whose name the JSON mentions, all at the zip root.
     */
    static byte[] lessonZip(String lessonJson, byte[] json, Path mediaDir) throws IOException {
        Set<String> media = new TreeSet<>();
        collectStrings(JsonParser.parseString(new String(json, StandardCharsets.UTF_8)), media);
        media.removeIf(name -> name.isEmpty() || name.contains("/") || !Files.isRegularFile(mediaDir.resolve(name)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            putEntry(zip, md5Hex(lessonJson) + ".5", json);
            for (String name : media) putEntry(zip, name, Files.readAllBytes(mediaDir.resolve(name)));
        }
        return bytes.toByteArray();
    }

    /** A stand-in for the new APK: a zip holding the version it announces, padded to 64 KB. */
    private static byte[] apk(JsonObject version) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            putEntry(zip, "version.txt", GSON.toJson(version).getBytes(StandardCharsets.UTF_8));
            ZipEntry padding = new ZipEntry("padding.bin");
            padding.setMethod(ZipEntry.STORED);
            padding.setSize(64 * 1024);
            padding.setCrc(crc(new byte[64 * 1024]));
            padding.setTime(ZIP_ENTRY_TIME);
            zip.putNextEntry(padding);
            zip.write(new byte[64 * 1024]);
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static long crc(byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static void collectStrings(JsonElement e, Set<String> out) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) collectStrings(c, out);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) collectStrings(c.getValue(), out);
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            out.add(e.getAsString());
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ZIP_ENTRY_TIME);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final class Call {
        final HttpExchange exchange;
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        User user;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) query.putAll(parseForm(raw));
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String token = header(TOKEN_HEADER);
            Token t = token == null ? null : tokens.get(token);
            user = t != null && t.expires > System.currentTimeMillis() ? t.user : null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        Map<String, String> form() {
            return parseForm(new String(body, StandardCharsets.UTF_8));
        }

        /** Absolute URL on this server for a path below /api/v1/, from the Host the app used. */
        String url(String path) {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + port()) + API + path;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(new Call(exchange));
            }
        } catch (RuntimeException e) {
            reply = error(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The APK goes out in 8 KB pieces 250 ms apart, as over a real line, so that the app's
            // download progress can be seen.
            int piece = reply.type.equals(APK_TYPE) ? 8192 : Math.max(reply.body.length, 1);
            for (int at = 0; at < reply.body.length; at += piece) {
                if (at > 0) pause(250);
                out.write(reply.body, at, Math.min(piece, reply.body.length - at));
                out.flush();
            }
        }
    }

    private Reply route(Call c) {
        if (c.path.equals("/study/sor/download")) {
            return c.user == null ? invalidToken() : dsa(c, "study/sor/download");
        }
        if (!c.path.startsWith(API)) return error(404, "Not found: " + c.path);
        String rest = c.path.substring(API.length());
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        switch (host) {
            case "jwt":
                return jwt(c, path);
            case "sso":
                return c.user == null ? invalidToken() : sso(c, path);
            case "dsa":
                if (path.equals("app-version/android") || path.equals("study/password-reset")) return dsa(c, path);
                return c.user == null ? invalidToken() : dsa(c, path);
            case "content":
                return c.user == null ? invalidToken() : content(c, path);
            case "files":
                return files(path);
            case "ct":
                return certificationTestPage(c);
            default:
                return error(404, "Not found: " + c.path);
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object body) {
        return json(200, body);
    }

    /** DsaErrorApi-shaped error body; "error" also serves SignInResponse. */
    private static Reply error(int status, String message) {
        return json(status, map("message", message, "error", message));
    }

    private static Reply invalidToken() {
        return error(401, "Token is missing, invalid or expired");
    }

    /** Token-bearing paths that do not exist answer 500, which the app does not refresh and retry. */
    private static Reply unknown(Call c) {
        return error(500, "No such endpoint: " + c.method + " " + c.path);
    }

    private static Reply bytes(String type, byte[] body) {
        return new Reply(200, type, body);
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** Captured "*" segments when path matches pattern segment by segment, else null. */
    private static String[] match(String path, String pattern) {
        String[] p = path.split("/", -1), q = pattern.split("/", -1);
        if (p.length != q.length) return null;
        List<String> captured = new ArrayList<>();
        for (int i = 0; i < q.length; i++) {
            if (q[i].equals("*")) captured.add(p[i]);
            else if (!q[i].equals(p[i])) return null;
        }
        return captured.toArray(new String[0]);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The bytes of the multipart/form-data part with this name, or null. */
    private static byte[] multipartPart(Call c, String name) {
        String type = c.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(c.body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(c.body, delimiter, start);
            if (next < 0) return null;
            int headersEnd = indexOf(c.body, blank, start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(c.body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                if (headers.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(c.body, headersEnd + 4, next - 2);
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    // ---------------------------------------------------------------- token and SSO hosts

    private Reply jwt(Call c, String path) {
        if (!c.method.equals("POST")) return error(404, "Not found: " + c.path);
        switch (path) {
            case "token-request": {
                JsonObject body = c.json();
                User u = users.get(str(body, "username"));
                if (u == null || !u.password.equals(str(body, "password"))) {
                    return json(404, map("error", "Wrong username or password"));
                }
                return ok(map("token", issueToken(u)));
            }
            case "token-refresh": {
                Token old = tokens.get(str(c.json(), "token"));
                if (old == null) return error(401, "Unknown token, please sign in again");
                return ok(map("token", issueToken(old.user)));
            }
            case "token-verify": {
                JsonElement body = JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8));
                String token = body.isJsonPrimitive() ? body.getAsString() : str(body.getAsJsonObject(), "token");
                Token t = tokens.get(token);
                if (t == null || t.expires <= System.currentTimeMillis()) return error(401, "Token is invalid or expired");
                return ok(map("token", token));
            }
            default:
                return error(404, "Not found: " + c.path);
        }
    }

    private String issueToken(User u) {
        String token = new BigInteger(160, random).toString(16);
        tokens.put(token, new Token(u, System.currentTimeMillis() + tokenLifetimeMillis));
        return token;
    }

    private Reply sso(Call c, String path) {
        String[] m = match(path, "user/*");
        if (m == null || !c.method.equals("GET")) return unknown(c);
        User u = users.get(m[0]);
        if (u == null) return error(404, "No user " + m[0]);
        if (u != c.user && !c.user.role.equals("super_admin")) return error(403, "Token does not belong to " + m[0]);
        Plan plan = plans.get(u.planCode);
        return ok(map(
                "profile", map("name", u.name, "email", u.email, "phone", u.phone, "country_iso", u.country,
                        "avatar", avatarUrl(c, u), "intstitution", map("code", "", "description", "", "logo", "", "name", "")),
                "acl", map("dsa", map("access", List.of(u.access), "roles", List.of(u.role), "certificate_plan", plan.code,
                        "certificate_level", level(u).name, "type", u.type))));
    }

    // ---------------------------------------------------------------- study host

    private Reply dsa(Call c, String path) {
        User u = c.user;
        String method = c.method;
        String[] m;
        if (method.equals("GET")) {
            switch (path) {
                case "app-version/android": return appVersion(c);
                case "study/profile": return ok(map("data", profile(c, u)));
                case "study/progress/main": return ok(mainProgress(c, u));
                case "study/next": return nextStudy(u);
                case "step/progress": return stepProgress(u);
                case "study/sr/tolerance": return srTolerance(c, u);
                case "study/certificate/test": return certificationTest(c, u, level(u));
                case "study/certificate": return certificationReview(c, u, level(u));
                case "study/masterytest/new": return ok(masteryTest(u, currentUnit(u)));
                case "study/masterytest/lesson": return masteryTestList(c, u);
                case "study/certificate/download": return certificates(c, u, false);
                case "study/sor/download": return certificates(c, u, true);
                case "study/lesson": return ok(myLessonsData(c, u));
                case "study/mylesson": return myLessonLevels(c, u);
                case "teacher/mylesson": return teacherLevels(u);
                case "study/progress/menu": return ok(proMenuLevels(u));
                case "study/notifications": return notifications(c);
                default:
            }
            if ((m = match(path, "study/mylesson/*")) != null) return myLessonUnits(c, u, m[0]);
            if ((m = match(path, "study/mylesson/*/unit/*")) != null) return myLessonsOfUnit(c, u, m[0], m[1]);
            if ((m = match(path, "teacher/mylesson/*/unit/*")) != null) return teacherLessons(c, u, m[0], m[1]);
            if ((m = match(path, "study/next/*")) != null) return proMenuUnits(c, u, m[0]);
            if ((m = match(path, "study/next/*/unit/*")) != null) return proMenuLessons(c, u, m[0], m[1]);
            if ((m = match(path, "study/certificate/*/test")) != null) {
                Level level = levels.get(m[0]);
                return level == null ? error(500, "No level " + m[0]) : certificationTest(c, u, level);
            }
            if ((m = match(path, "study/certificate/*/review")) != null) {
                Level level = levels.get(m[0]);
                return level == null ? error(500, "No level " + m[0]) : certificationReview(c, u, level);
            }
            if ((m = match(path, "study/masterytest/*/unit/*")) != null) {
                Unit unit = unit(m[0], m[1]);
                return unit == null ? error(500, "No unit " + m[1] + " in level " + m[0]) : ok(masteryTest(u, unit));
            }
        } else if (method.equals("POST")) {
            switch (path) {
                case "study/password-reset": return passwordReset(c);
                case "study/record/new":
                case "study/record/test":
                case "study/record/menu": return studyRecord(c, u, path);
                case "study/repeat": return repeat(u);
                case "study/change-plan": return changePlan(c, u);
                case "step/change/image":
                case "study/image": return uploadAvatar(c, u, path.startsWith("step/"));
                case "step/change/password": return changePasswordStep(c, u);
                case "study/lesson/save": return saveMyLesson(u, c.json());
                case "study/lesson/delete": return deleteMyLessons(u, c.json());
                default:
            }
            if ((m = match(path, "study/sr/tolerance/*")) != null) return setSrTolerance(c, u, m[0]);
        } else if (method.equals("PATCH")) {
            // The start of study is not stored anywhere: the reply only echoes the server's
            // current time.
            if (path.equals("study/start")) return ok(map("start_study_time", now()));
            if (path.equals("study/password")) return changePassword(c, u);
            if ((m = match(path, "study/lesson/*/played")) != null) return setPlayed(c, u, m[0]);
        } else if (method.equals("DELETE") && path.equals("account")) {
            // Deletion is only recorded in deletionRequests for tests to read: the user, their
            // tokens and their data stay as they were and go on working, whatever the reply says.
            boolean repeated = deletionRequests.contains(u.username);
            deletionRequests.add(u.username);
            return ok(map("message", repeated ? "Your account deletion request was already received."
                    : "Your account deletion request has been received."));
        }
        return unknown(c);
    }

    private Reply appVersion(Call c) {
        JsonObject v = catalog.getAsJsonObject("app_version");
        List<Object> stores = new ArrayList<>();
        for (JsonElement e : v.getAsJsonArray("store")) {
            JsonObject s = e.getAsJsonObject();
            String link = str(s, "link");
            stores.add(map("name", str(s, "name"), "link", link.contains(":") ? link : c.url(link), "image_url", c.url(str(s, "image_url"))));
        }
        return ok(map("version", v.get("version").getAsInt(), "version_name", str(v, "version_name"), "store", map("zn", stores)));
    }

    private Map<String, Object> profile(Call c, User u) {
        return map("name", u.name, "email", u.email, "phone", u.phone, "avatar", avatarUrl(c, u),
                "certification_plan", plans.get(u.planCode).name, "editables_avatars", true);
    }

    private String avatarUrl(Call c, User u) {
        return c.url("files/avatar/" + md5Hex(u.username) + "?v=" + u.avatarVersion);
    }

    private Reply stepProgress(User u) {
        // The app reads 202 as "no step pending" before it reads the body, but its JSON reader
        // still needs one.
        if (u.steps.isEmpty()) return json(202, map("data", new ArrayList<>()));
        List<Object> data = new ArrayList<>();
        for (String step : u.steps) data.add(map("step_name", step, "action", step.equals("password") ? "required" : "optional"));
        return ok(map("data", data));
    }

    private Reply passwordReset(Call c) {
        String email = c.form().getOrDefault("email", "");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                // Only the address is recorded, for tests to read through passwordResetRequests;
                // no e-mail or reset link is sent, although the reply says one was.
                resetRequests.add(u.email);
                return ok(map("message", "A link to reset your password was sent to " + u.email));
            }
        }
        return error(404, "No account uses the e-mail address " + email);
    }

    private Reply changePassword(Call c, User u) {
        JsonObject body = c.json();
        if (!u.password.equals(str(body, "old_password"))) return json(400, map("message", "The old password is wrong"));
        return setPassword(u, str(body, "new_password"), str(body, "confirm_password"));
    }

    private Reply changePasswordStep(Call c, User u) {
        JsonObject body = c.json();
        Reply reply = setPassword(u, str(body, "new_password"), str(body, "confirm_password"));
        if (reply.status == 200) u.steps.remove("password");
        return reply;
    }

    private static Reply setPassword(User u, String password, String confirm) {
        if (password.length() < 6) return json(400, map("message", "The new password needs at least 6 characters"));
        if (!password.equals(confirm)) return json(400, map("message", "The new password and its confirmation differ"));
        u.password = password;
        return ok(map("message", "Your password has been changed"));
    }

    private Reply uploadAvatar(Call c, User u, boolean step) {
        byte[] image = multipartPart(c, "avatar");
        if (image == null || image.length == 0) return json(400, map("message", "The avatar part is missing"));
        u.avatar = image;
        u.avatarVersion++;
        if (step) u.steps.remove("avatar");
        return ok(map("message", "Your avatar has been updated"));
    }

    private Reply srTolerance(Call c, User u) {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonArray("sr_tolerances")) {
            JsonObject t = e.getAsJsonObject();
            list.add(map("id", t.get("id").getAsInt(), "name", str(t, "name"), "is_selected", t.get("id").getAsInt() == u.srTolerance));
        }
        return ok(map("data", map("introduce", map("video", c.url("files/media/sr_intro.mp3"), "thumbnail", c.url("files/media/sr_intro.png")),
                "sr_tolerances", list)));
    }

    private Reply setSrTolerance(Call c, User u, String id) {
        for (JsonElement e : catalog.getAsJsonArray("sr_tolerances")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                u.srTolerance = Integer.parseInt(id);
                return srTolerance(c, u);
            }
        }
        return error(500, "No speech recognition tolerance " + id);
    }

    private Map<String, Object> srTolerances(User u) {
        for (JsonElement e : catalog.getAsJsonArray("sr_tolerances")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsInt() == u.srTolerance) return map("id", u.srTolerance, "name", str(t, "name"));
        }
        return map("id", u.srTolerance, "name", "");
    }

    private Reply notifications(Call c) {
        int last = 0;
        try {
            last = Integer.parseInt(c.header("last-index"));
        } catch (NumberFormatException ignored) {
            // no or bad header: everything is new
        }
        List<Object> data = new ArrayList<>();
        for (JsonElement e : catalog.getAsJsonArray("notifications")) {
            if (e.getAsJsonObject().get("index").getAsInt() > last) data.add(e);
        }
        return ok(map("data", data));
    }

    private Reply changePlan(Call c, User u) {
        Map<String, String> form = c.form();
        Plan plan = plans.get(form.getOrDefault("plan_name", ""));
        if (plan == null) return json(400, map("message", "No plan " + form.get("plan_name")));
        for (Level level : plan.levels) {
            String name = form.getOrDefault("level_name", "");
            if (level.name.equalsIgnoreCase(name) || level.code.equalsIgnoreCase(name)) {
                u.planCode = plan.code;
                u.levelCode = level.code;
                return ok(map("data", map("sr_tolerances", srTolerances(u))));
            }
        }
        return json(400, map("message", "Plan " + plan.code + " has no level " + form.get("level_name")));
    }

    // ---------------------------------------------------------------- study progress

    private Plan plan(User u) {
        return plans.get(u.planCode);
    }

    private Level level(User u) {
        Plan plan = plan(u);
        for (Level level : plan.levels) if (level.code.equals(u.levelCode)) return level;
        return plan.levels.get(0);
    }

    private Unit unit(String levelCode, String unitId) {
        Level level = levels.get(levelCode);
        if (level != null) for (Unit unit : level.units) if (String.valueOf(unit.id).equals(unitId)) return unit;
        return null;
    }

    /** The unit of the user's level whose mastery test is not yet passed, else the last one. */
    private Unit currentUnit(User u) {
        Level level = level(u);
        for (Unit unit : level.units) if (!mtStatus(u, unit).equals("passed")) return unit;
        return level.units.get(level.units.size() - 1);
    }

    private boolean unitDone(User u, Unit unit) {
        for (Item item : unit.items) if (!u.done.contains(item.key())) return false;
        return true;
    }

    private String mtStatus(User u, Unit unit) {
        List<Integer> scores = u.mtScores.getOrDefault(unit.flowId, List.of());
        if (scores.stream().anyMatch(s -> s >= passScore)) return "passed";
        if (!scores.isEmpty()) return "failed";
        return unitDone(u, unit) ? "open" : "locked";
    }

    private int bestMtScore(User u, Unit unit) {
        return u.mtScores.getOrDefault(unit.flowId, List.of()).stream().mapToInt(Integer::intValue).max().orElse(0);
    }

    private String ctStatus(User u, Level level) {
        for (Unit unit : level.units) if (!mtStatus(u, unit).equals("passed")) return "locked";
        String status = "unlocked";
        for (CtResult r : u.ctResults) {
            if (!r.levelCode.equals(level.code)) continue;
            if (r.score >= passScore) return "passed";
            status = "failed";
        }
        return status;
    }

    private Item item(String lessonJson, int step) {
        for (Level level : levels.values())
            for (Unit unit : level.units)
                for (Item item : unit.items) if (item.lesson.json.equals(lessonJson) && item.step == step) return item;
        return null;
    }

    /** The unit that holds a lesson, searched in the user's level first. */
    private Unit unitOf(User u, Lesson lesson) {
        List<Level> order = new ArrayList<>(List.of(level(u)));
        order.addAll(levels.values());
        for (Level level : order) {
            for (Unit unit : level.units) {
                if (unit.masteryTest == lesson || unit.review == lesson) return unit;
                for (Item item : unit.items) if (item.lesson == lesson) return unit;
            }
        }
        return null;
    }

    private String stepMode(int step) {
        JsonArray modes = catalog.getAsJsonArray("step_modes");
        return step >= 1 && step <= modes.size() ? modes.get(step - 1).getAsString() : "Step " + step;
    }

    private Map<String, Object> nowPlaying(User u, Lesson lesson, int step, int id, Unit unit, String type, String mode) {
        boolean mt = lesson == unit.masteryTest;
        return map("lesson_json", lesson.json, "lesson_description", lesson.description, "studypath_id", id, "step", step,
                "lesson_mode", mode, "lesson_name", lesson.name, "lesson_model", lesson.model, "title_name", unit.name,
                "shuffler_level", 1.0f, "current_shuffler_level", u.shufflerLevel, "sr_tolerances", srTolerances(u),
                "flow_id", unit.flowId, "lesson_type", type, "lesson_type_model", mt ? lesson.model : "");
    }

    private Map<String, Object> nowPlaying(User u, Item item, String type) {
        return nowPlaying(u, item.lesson, item.step, item.id, item.unit, type, stepMode(item.step));
    }

    private Map<String, Object> masteryTestPlaying(User u, Unit unit) {
        return nowPlaying(u, unit.masteryTest, 1, 0, unit, "mastery_test", "Mastery Test");
    }

    /** The review lesson at its last step, which plays every part of it. */
    private Map<String, Object> reviewPlaying(User u, Unit unit, String type) {
        return nowPlaying(u, unit.review, unit.review.steps, 0, unit, type, "Review");
    }

    /**
     * What the user studies next: a requested repeat; else the first step not yet done in the
     * user's level, unit by unit, each unit closed by its mastery test; else the level's
     * certification test; null when the plan is finished.
     */
    private Map<String, Object> next(User u) {
        if (u.repeatLesson != null) {
            Item item = item(u.repeatLesson, u.repeatStep);
            if (item != null) return nowPlaying(u, item, "repeat_lesson");
        }
        Level level = level(u);
        for (Unit unit : level.units) {
            for (Item item : unit.items) if (!u.done.contains(item.key())) return nowPlaying(u, item, "regular");
            if (!mtStatus(u, unit).equals("passed")) return masteryTestPlaying(u, unit);
        }
        if (!ctStatus(u, level).equals("passed")) return reviewPlaying(u, level.units.get(level.units.size() - 1), "pending_exit_test");
        return null;
    }

    private Reply nextStudy(User u) {
        Map<String, Object> next = next(u);
        if (next == null) return json(404, map("status", "not ok", "message", "Every lesson of your plan is completed"));
        Unit unit = currentUnit(u);
        return ok(map("status", "ok", "message", "", "data", map("now_playing", next,
                "additional_property", additionalProperty(u, unit, 0, 0, 0, 0, next, "", false))));
    }

    private Map<String, Object> additionalProperty(User u, Unit unit, int points, int interactivity, int accuracy, int bonus,
                                                   Map<String, Object> next, String message, boolean vote) {
        int unitPoints = u.unitPoints.getOrDefault(unit.flowId, 0);
        int toPass = 0;
        for (Unit x : unit.level.units) toPass += x.pointsToTest;
        // Points still needed before this record's points, which the summary counts down from.
        Map<String, Object> summary = map("points", points, "points_remain_to_test", Math.max(0, unit.pointsToTest - unitPoints + points),
                "total_point_to_pass", toPass, "total_point_until_today", u.points, "max_points_per_unit", unit.pointsToTest,
                "is_next_to_mt", next != null && "mastery_test".equals(next.get("lesson_type")),
                "total_points_to_test", unit.pointsToTest, "AccuracyPoint", accuracy, "SRToleranceBonus", 0,
                "InteractivityPoint", interactivity, "CompletionBonus", bonus,
                "percentage", Math.min(100, points * 100 / maxPointsPerLesson), "actual_points_capped", points,
                "max_points_per_lesson", maxPointsPerLesson);
        return map("allow_repeat", u.lastLesson != null, "allow_next", next(u) != null, "is_show_animation", points > 0,
                "label", map("message", message, "info", ""), "summary", summary, "alert", alert(false, "", ""),
                "total_my_lesson", u.myLessons.size(), "max_my_lesson", maxMyLessons, "my_lesson_vote_show", vote ? 1 : 0);
    }

    private static Map<String, Object> alert(boolean show, String title, String message) {
        return map("is_show", show, "title", title, "message", message, "is_webview", false, "action", List.of());
    }

    /**
     * Stores a study record and scores it. A mastery test scores the share of its answers that
     * were right; any other lesson earns its interactivity points (capped total, else the sum of
     * the parts), accuracy points and completion bonus, capped at max_points_per_lesson, and marks
     * its step done.
     */
    private Reply studyRecord(Call c, User u, String endpoint) {
        JsonObject record = c.json();
        User named = users.get(str(record, "user_id"));
        if (u.role.equals("super_admin") && named != null) u = named; // a super admin studies for the user named
        JsonObject stored = record.deepCopy();
        stored.addProperty("username", u.username);
        stored.addProperty("endpoint", endpoint);
        studyRecords.add(stored);
        Lesson lesson = lessons.get(str(record, "lesson_code"));
        if (lesson == null) return error(500, "Unknown lesson_code " + str(record, "lesson_code"));
        Unit unit = unitOf(u, lesson);
        if (unit == null) return error(500, "Lesson " + lesson.json + " belongs to no unit");
        int step = integer(record, "step_no");
        String type = str(record, "lesson_type");
        if (record.has("shuffler_level") && record.get("shuffler_level").getAsFloat() > 0) {
            u.shufflerLevel = record.get("shuffler_level").getAsFloat();
        }
        int points = 0, interactivity = 0, accuracy = 0, bonus = 0;
        String message;
        if (lesson == unit.masteryTest) {
            int correct = integer(record, "total_answer_correct") + integer(record, "total_sr_correct");
            int total = integer(record, "total_questions") + integer(record, "total_sr_questions");
            int score = total > 0 ? Math.min(100, Math.round(100f * correct / total)) : 0;
            u.mtScores.computeIfAbsent(unit.flowId, k -> new ArrayList<>()).add(score);
            message = score >= passScore ? "Mastery test passed with " + score + "%" : "Mastery test score " + score + "%, " + passScore + "% passes";
        } else {
            interactivity = record.has("points_interactivity_capped") ? integer(record, "points_interactivity_capped") : -1;
            if (interactivity < 0) {
                interactivity = 0;
                for (String part : new String[]{"listening", "repeating", "recording", "comparing", "text", "speech", "answering"}) {
                    interactivity += Math.max(0, integer(record, "points_interactivity_" + part));
                }
            }
            accuracy = Math.max(0, integer(record, "points_accuracy"));
            bonus = Math.max(0, integer(record, "points_completion_bonus"));
            points = Math.min(maxPointsPerLesson, interactivity + accuracy + bonus);
            u.points += points;
            u.unitPoints.merge(unit.flowId, points, Integer::sum);
            if (step >= 1 && step <= lesson.steps) {
                u.done.add(lesson.json + "#" + step);
                u.itemPoints.merge(lesson.json + "#" + step, points, Math::max);
            }
            if (type.equals("repeat_lesson")) u.repeatLesson = null;
            u.lastLesson = lesson.json;
            u.lastStep = step;
            message = "You earned " + points + " points";
        }
        Map<String, Object> next = next(u);
        Map<String, Object> nowPlaying = next;
        if (nowPlaying == null) {
            Item item = item(lesson.json, step);
            nowPlaying = item != null ? nowPlaying(u, item, "regular") : masteryTestPlaying(u, unit);
        }
        boolean vote = lesson != unit.masteryTest && !u.myLessons.stream().anyMatch(x -> x.lesson.equals(lesson.json) && x.step == step);
        return ok(map("status", "ok", "message", "Study record saved", "data", map("now_playing", nowPlaying,
                "additional_property", additionalProperty(u, unit, points, interactivity, accuracy, bonus, next, message, vote))));
    }

    private Reply repeat(User u) {
        if (u.lastLesson == null) return error(500, "There is no lesson to repeat yet");
        u.repeatLesson = u.lastLesson;
        u.repeatStep = u.lastStep;
        return ok(map("status", "ok", "message", "The lesson will be repeated", "data", map("now_playing", next(u))));
    }

    private Map<String, Object> mainProgress(Call c, User u) {
        Level level = level(u);
        Plan plan = plan(u);
        Unit current = currentUnit(u);
        int toPass = 0;
        List<Object> masteryTests = new ArrayList<>();
        for (Unit unit : level.units) {
            toPass += unit.pointsToTest;
            masteryTests.add(map("score", bestMtScore(u, unit), "status", mtStatus(u, unit),
                    "points_to_unlocked_mt", Math.max(0, unit.pointsToTest - u.unitPoints.getOrDefault(unit.flowId, 0)),
                    "name", unit.name, "subtitle", "Mastery Test"));
        }
        List<Object> passed = passedCertificates(c, u, false);
        List<Object> previous = previousLevels(c, u, level);
        boolean finished = next(u) == null;
        return map("data", map(
                "certificate", map("status", ctStatus(u, level), "passed", passed, "is_ct_previous", !previous.isEmpty(), "previous_level", previous,
                        "plan_code", plan.code, "level_name", level.name, "download", !passed.isEmpty()),
                "study", map("points_until_today", u.points, "points_to_pass", toPass,
                        "points_remain_to_next_mt", Math.max(0, current.pointsToTest - u.unitPoints.getOrDefault(current.flowId, 0)),
                        "mastery_tests", masteryTests),
                "alert", u.alert,
                "additional_property", map("url", "", "url_prefix", "", "is_webview", false, "button_title", finished ? "Completed" : "Study",
                        "button_enable", !finished,
                        "my_lessons", map("button_enable", true, "button_visible", true, "remaining_time_to_lock_mylesson", 0L,
                                "is_show_no_lesson_alert", finished, "alert", alert(false, "", "")),
                        "sr_tolerances", map("button_visible", true)),
                "live", map("session_until_today", u.sessions.stream().filter(x -> ((Map<?, ?>) x).get("status").equals("completed")).count(),
                        "session_to_pass", COACHING_SESSIONS_TO_PASS, "is_neo_live", !u.sessions.isEmpty(), "point_latest_session", 0,
                        "sessions", u.sessions)));
    }

    /**
     * The levels before the current one that the user took a certification test in: each offers
     * a retake on the test page, whose link already carries the caller's token.
     */
    private List<Object> previousLevels(Call c, User u, Level current) {
        Map<String, Object> byLevel = new LinkedHashMap<>();
        for (CtResult r : u.ctResults) {
            if (r.levelCode.equals(current.code)) continue;
            byLevel.put(r.levelCode, map("button_name", "Retake " + r.levelName, "action_type", "url", "is_webview", false,
                    "url", c.url("ct?token=" + c.header(TOKEN_HEADER) + "&level=" + r.levelCode)));
        }
        return new ArrayList<>(byLevel.values());
    }

    private Map<String, Object> masteryTest(User u, Unit unit) {
        String status = mtStatus(u, unit);
        int best = bestMtScore(u, unit);
        int trials = u.mtScores.getOrDefault(unit.flowId, List.of()).size();
        String resultTitle = status.equals("passed") ? "Passed" : status.equals("failed") ? "Not passed yet" : "";
        return map("data", map("title", unit.name + " Mastery Test", "status", status,
                "result", map("percentage", best + "%", "title", resultTitle,
                        "description", trials == 0 ? "Score " + passScore + "% or more to pass." : "Best score " + best + "%, " + passScore + "% passes.",
                        "points", best),
                "history", map("title", "Attempts", "description", trials + " attempt(s)"),
                "lesson_review", reviewPlaying(u, unit, "review_mastery_test"),
                "lesson_mt", masteryTestPlaying(u, unit),
                "additional_property", map("is_mt_passed", status.equals("passed"),
                        "button_mt", status.equals("open") || status.equals("failed"), "button_review", true)));
    }

    private Reply masteryTestList(Call c, User u) {
        List<Object> data = new ArrayList<>();
        for (Level level : plan(u).levels) {
            for (Unit unit : level.units) {
                data.add(row(c, unit.masteryTest, 1, 0, unit, "mastery_test", "", bestMtScore(u, unit)));
            }
        }
        return ok(map("status", 200, "message", "", "data", data));
    }

    private Reply certificationTest(Call c, User u, Level level) {
        String status = ctStatus(u, level);
        List<CtResult> results = new ArrayList<>();
        for (CtResult r : u.ctResults) if (r.levelCode.equals(level.code)) results.add(r);
        CtResult last = results.isEmpty() ? null : results.get(results.size() - 1);
        Unit lastUnit = level.units.get(level.units.size() - 1);
        boolean open = status.equals("unlocked") || status.equals("failed");
        return ok(map("status", "ok", "message", "", "data", map("title", "Certification Test " + level.name,
                "result", map("percentage", last == null ? "" : last.score + "%", "title", last == null ? "" : status.equals("passed") ? "Passed" : "Not passed yet",
                        "description", status.equals("locked") ? "Pass every mastery test of " + level.name + " first." : "Score " + passScore + "% or more to pass."),
                "history", map("title", "History", "description", results.size() + " attempt(s)"),
                "lesson_review", reviewPlaying(u, lastUnit, "review_exit_test"),
                "additonal_property", map("url", open ? c.url("ct?token=[token]&level=" + level.code) : "", "url_prefix", "[token]",
                        "is_webview", false, "button_title", "Start the test", "button_ct", open, "is_ct_passed", status.equals("passed"),
                        "status", status, "button_review", status.equals("failed")))));
    }

    private Reply certificationReview(Call c, User u, Level level) {
        List<Object> rows = new ArrayList<>();
        for (Unit unit : level.units) {
            for (Item item : unit.items) rows.add(itemRow(c, u, item));
        }
        return ok(map("data", map("lessons", rows)));
    }

    /**
     * The certification test runs outside the app: the app opens this page with its token. Without
     * a score it shows a form; with one it records the attempt for the level (the user's level if
     * none is named), issues the certificate when the score passes and moves the user on to the
     * next level of the plan.
     */
    private Reply certificationTestPage(Call c) {
        Token token = tokens.get(c.query.getOrDefault("token", ""));
        if (token == null || token.expires <= System.currentTimeMillis()) return html(401, "Sign in again: the link's token is not valid.");
        User u = token.user;
        String code = c.query.getOrDefault("level", u.levelCode);
        CtResult earlier = null; // a retake of an earlier level, one the catalog no longer holds
        for (CtResult r : u.ctResults) if (!levels.containsKey(code) && r.levelCode.equals(code)) earlier = r;
        Level level = levels.getOrDefault(code, level(u));
        String levelCode = earlier != null ? earlier.levelCode : level.code, levelName = earlier != null ? earlier.levelName : level.name;
        String status = earlier != null ? "unlocked" : ctStatus(u, level);
        if (!status.equals("unlocked") && !status.equals("failed")) {
            return html(409, "The certification test of " + levelName + " is " + status + ".");
        }
        String score = c.query.get("score");
        if (score == null) {
            return html(200, "<form method=\"get\"><input type=\"hidden\" name=\"token\" value=\"" + c.query.get("token")
                    + "\"><input type=\"hidden\" name=\"level\" value=\"" + levelCode + "\">Certification test " + levelName
                    + ": score <input name=\"score\" type=\"number\" min=\"0\" max=\"100\"> <button>Submit</button></form>");
        }
        int value = Math.max(0, Math.min(100, Integer.parseInt(score)));
        u.ctResults.add(new CtResult(levelCode, levelName, value, now().substring(0, 10)));
        List<Level> planLevels = plan(u).levels;
        int index = planLevels.indexOf(level);
        if (earlier == null && value >= passScore && level.code.equals(u.levelCode) && index + 1 < planLevels.size()) {
            u.levelCode = planLevels.get(index + 1).code;
        }
        return html(200, "Certification test " + levelName + ": " + value + "% - " + (value >= passScore ? "passed" : "not passed") + ".");
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private List<Object> passedCertificates(Call c, User u, boolean statements) {
        List<Object> list = new ArrayList<>();
        String key = md5Hex(u.username);
        for (int i = 0; i < u.ctResults.size(); i++) {
            CtResult r = u.ctResults.get(i);
            if (!statements && r.score < passScore) continue;
            String kind = statements ? "sor" : "certificate";
            list.add(map("url", c.url("files/" + kind + "/" + key + "/" + i + ".pdf"),
                    "file_name", (statements ? "statement_of_results_" : "certificate_") + r.levelCode,
                    "message", (statements ? "Statement of results " : "Certificate ") + r.levelName + ", " + r.date,
                    "level", r.levelName, "enabled", true, "show", true, "thumbnail", c.url("files/media/certificate.png")));
        }
        return list;
    }

    private Reply certificates(Call c, User u, boolean statements) {
        return ok(map("data", List.of(map("plan_name", plan(u).name, "passed", passedCertificates(c, u, statements)))));
    }

    // ---------------------------------------------------------------- lesson lists

    private Map<String, Object> row(Call c, Lesson lesson, int step, int srId, Unit unit, String type, String datePlayed, int percentage) {
        return map("flow_id", unit.flowId, "sr_id", srId, "date_played", datePlayed, "lesson_name", lesson.name,
                "lesson_code", lesson.json, "lesson_description", lesson.description, "lesson_type", type,
                "lesson_model", lesson.model, "thumbnail", c.url("files/media/" + lesson.thumbnail), "step_no", step,
                "percentage", percentage, "lesson_index", lessonIndex(unit, lesson),
                "icon", c.url("files/media/" + lesson.thumbnail), "icon_active", c.url("files/media/" + lesson.thumbnail));
    }

    private static int lessonIndex(Unit unit, Lesson lesson) {
        List<Lesson> seen = new ArrayList<>();
        for (Item item : unit.items) if (!seen.contains(item.lesson)) seen.add(item.lesson);
        return seen.indexOf(lesson) + 1;
    }

    private Map<String, Object> itemRow(Call c, User u, Item item) {
        return row(c, item.lesson, item.step, item.id, item.unit, "regular", u.played.getOrDefault(String.valueOf(item.id), ""),
                percentage(u, item));
    }

    private int percentage(User u, Item item) {
        return Math.min(100, u.itemPoints.getOrDefault(item.key(), 0) * 100 / maxPointsPerLesson);
    }

    private Map<String, Object> myLessonRow(Call c, User u, MyLesson saved) {
        Item item = item(saved.lesson, saved.step);
        return row(c, item.lesson, item.step, saved.srId, item.unit, "regular", saved.datePlayed, percentage(u, item));
    }

    private Map<String, Object> myLessonsData(Call c, User u) {
        List<Object> rows = new ArrayList<>();
        for (MyLesson saved : u.myLessons) rows.add(myLessonRow(c, u, saved));
        return map("data", map("my_lessons", rows, "is_allow_to_edit", true,
                "alert", alert(u.myLessons.isEmpty(), "My Lessons", "Rate a lesson with a heart to keep it here."),
                "is_first_time", u.myLessons.isEmpty(), "remaining_time_to_lock_mylesson", 0L));
    }

    /** Saves the vote on the user's last studied step; save 1 also keeps that step in My Lessons. */
    private Reply saveMyLesson(User u, JsonObject body) {
        if (u.lastLesson == null) return json(400, map("message", "There is no studied lesson to save"));
        if (integer(body, "save") != 1) return ok(map("message", "Thank you for rating the lesson"));
        for (MyLesson saved : u.myLessons) {
            if (saved.lesson.equals(u.lastLesson) && saved.step == u.lastStep) return ok(map("message", "The lesson is already in My Lessons"));
        }
        if (u.myLessons.size() >= maxMyLessons) return json(400, map("message", "My Lessons is full; delete a lesson first"));
        MyLesson saved = new MyLesson();
        saved.srId = u.nextSrId++;
        saved.lesson = u.lastLesson;
        saved.step = u.lastStep;
        saved.datePlayed = "";
        u.myLessons.add(saved);
        return ok(map("message", "The lesson was saved to My Lessons"));
    }

    private Reply deleteMyLessons(User u, JsonObject body) {
        Set<Integer> ids = new HashSet<>();
        if (body.has("sr_id")) for (JsonElement e : body.getAsJsonArray("sr_id")) ids.add(e.getAsInt());
        int before = u.myLessons.size();
        u.myLessons.removeIf(x -> ids.contains(x.srId));
        int removed = before - u.myLessons.size();
        if (removed == 0) return json(400, map("message", "None of these lessons is in My Lessons"));
        return ok(map("message", removed + " lesson(s) deleted"));
    }

    /** Marks a My Lessons entry, or a catalog step a teacher plays (by its id), as played now. */
    private Reply setPlayed(Call c, User u, String srId) {
        for (MyLesson saved : u.myLessons) {
            if (String.valueOf(saved.srId).equals(srId)) {
                saved.datePlayed = now();
                Item item = item(saved.lesson, saved.step);
                return ok(map("status", "ok", "message", "", "data", map("sr_id", saved.srId, "date_played", saved.datePlayed,
                        "lesson_code", saved.lesson, "lesson_name", item.lesson.name, "lesson_description", item.lesson.description,
                        "thumbnail", c.url("files/media/" + item.lesson.thumbnail), "step_no", saved.step)));
            }
        }
        for (Level level : plan(u).levels) {
            for (Unit unit : level.units) {
                for (Item item : unit.items) {
                    if (String.valueOf(item.id).equals(srId)) {
                        u.played.put(srId, now());
                        return ok(map("status", "ok", "message", "", "data", map("sr_id", item.id, "date_played", u.played.get(srId),
                                "lesson_code", item.lesson.json, "lesson_name", item.lesson.name, "lesson_description", item.lesson.description,
                                "thumbnail", c.url("files/media/" + item.lesson.thumbnail), "step_no", item.step)));
                    }
                }
            }
        }
        return json(404, map("status", "not ok", "message", "No lesson " + srId));
    }

    private Reply myLessonLevels(Call c, User u) {
        List<Object> list = new ArrayList<>();
        for (Level level : plan(u).levels) list.add(map("code", level.code, "name", level.name, "icon", c.url("files/media/certificate.png")));
        return ok(map("data", List.of(map("name", plan(u).name, "levels", list))));
    }

    private Reply myLessonUnits(Call c, User u, String levelCode) {
        Level level = levels.get(levelCode);
        if (level == null) return error(500, "No level " + levelCode);
        List<Object> list = new ArrayList<>();
        for (Unit unit : level.units) list.add(unitRow(c, u, unit));
        return ok(map("data", list));
    }

    private Map<String, Object> unitRow(Call c, User u, Unit unit) {
        int done = 0;
        for (Item item : unit.items) if (u.done.contains(item.key())) done++;
        return map("id", unit.id, "name", unit.name, "icon", c.url("files/media/" + unit.items.get(0).lesson.thumbnail),
                "percentage", unit.items.isEmpty() ? 0 : done * 100 / unit.items.size(), "is_completed", mtStatus(u, unit).equals("passed"));
    }

    /** The unit's steps the user has studied: the lessons a Neo JR kid can play again. */
    private Reply myLessonsOfUnit(Call c, User u, String levelCode, String unitId) {
        Unit unit = unit(levelCode, unitId);
        if (unit == null) return error(500, "No unit " + unitId + " in level " + levelCode);
        List<Object> rows = new ArrayList<>();
        for (Item item : unit.items) if (u.done.contains(item.key())) rows.add(itemRow(c, u, item));
        return ok(map("status", true, "message", "", "data", rows));
    }

    private Reply teacherLevels(User u) {
        List<Object> list = new ArrayList<>();
        for (Level level : plan(u).levels) {
            List<Object> units = new ArrayList<>();
            for (Unit unit : level.units) units.add(map("id", String.valueOf(unit.id), "name", unit.name));
            list.add(map("name", level.name, "code", level.code, "units", units));
        }
        return ok(map("data", list));
    }

    private Reply teacherLessons(Call c, User u, String levelCode, String unitId) {
        Unit unit = unit(levelCode, unitId);
        if (unit == null) return error(500, "No unit " + unitId + " in level " + levelCode);
        List<Object> rows = new ArrayList<>();
        for (Item item : unit.items) rows.add(itemRow(c, u, item));
        return ok(map("status", true, "message", "", "data", rows));
    }

    // ---------------------------------------------------------------- Pro menu

    private Map<String, Object> proMenuLevels(User u) {
        List<Object> list = new ArrayList<>();
        boolean reached = true;
        for (Level level : plan(u).levels) {
            boolean current = level.code.equals(level(u).code);
            list.add(map("level_name", level.name, "level_code", level.code, "is_allowed", reached,
                    "alert", alert(!reached, reached ? "" : level.name, reached ? "" : "Finish the levels before " + level.name + " first."), "is_goal_level", current, "is_current_level", current));
            if (current) reached = false;
        }
        return map("data", map("certificate", map("plan_code", plan(u).code, "download", hasCertificate(u), "levels", list),
                "alert", alert(false, "", ""),
                "additional_property", map("button_visible", false, "message", "", "button_title", "", "button_enable", false,
                        "is_webview", false, "url", "", "url_prefix", ""),
                "sr_tolerances", map("button_visible", true)));
    }

    private boolean hasCertificate(User u) {
        return u.ctResults.stream().anyMatch(r -> r.score >= passScore);
    }

    private Reply proMenuUnits(Call c, User u, String levelCode) {
        Level level = levels.get(levelCode);
        if (level == null) return error(500, "No level " + levelCode);
        List<Object> units = new ArrayList<>();
        for (Unit unit : level.units) units.add(unitRow(c, u, unit));
        String status = ctStatus(u, level);
        boolean open = status.equals("unlocked") || status.equals("failed");
        return ok(map("data", map("units", units, "additional_property", map("button_visible", true, "button_enable", open,
                "button_title", "Certification Test", "is_webview", false,
                "message", open ? "" : "The certification test of " + level.name + " is " + status))));
    }

    private Reply proMenuLessons(Call c, User u, String levelCode, String unitId) {
        Unit unit = unit(levelCode, unitId);
        if (unit == null) return error(500, "No unit " + unitId + " in level " + levelCode);
        List<Object> lessonRows = new ArrayList<>();
        List<Lesson> seen = new ArrayList<>();
        for (Item first : unit.items) {
            if (seen.contains(first.lesson)) continue;
            seen.add(first.lesson);
            List<Object> steps = new ArrayList<>();
            Item next = null;
            int done = 0;
            for (Item item : unit.items) {
                if (item.lesson != first.lesson) continue;
                steps.add(map("mode", stepMode(item.step), "id", item.step, "is_enabled", true));
                if (u.done.contains(item.key())) done++;
                else if (next == null) next = item;
            }
            Item shown = next != null ? next : first;
            lessonRows.add(map("step", shown.step, "flow_id", unit.flowId, "sr_id", shown.id, "lesson_json", first.lesson.json,
                    "lesson_type", "regular", "lesson_type_model", "", "lesson_description", first.lesson.description,
                    "thumbnail", c.url("files/media/" + first.lesson.thumbnail), "lesson_mode", stepMode(shown.step),
                    "lesson_name", first.lesson.name, "is_completed", next == null, "lesson_index", seen.size(),
                    "studypath_id", shown.id, "shuffler_level", 1.0f, "current_shuffler_level", u.shufflerLevel,
                    "steps", steps, "percentage", done * 100 / steps.size()));
        }
        String status = mtStatus(u, unit);
        boolean open = !status.equals("locked");
        Lesson mt = unit.masteryTest;
        return ok(map("status", true, "message", "", "data", map("sr_tolerances", srTolerances(u),
                "class", map("unit_name", unit.name, "thumbnail", c.url("files/media/" + unit.items.get(0).lesson.thumbnail)),
                "lessons", lessonRows,
                "additional_property", map("button_enable", open, "is_webview", false,
                        "message", open ? "" : "Finish every lesson of " + unit.name + " first", "button_title", "Mastery Test",
                        "button_visible", true,
                        "masterytest", map("flow_id", unit.flowId, "sr_id", 0, "step", 1, "lesson_json", open ? mt.json : "",
                                "lesson_type", "mastery_test", "lesson_type_model", mt.model, "lesson_description", mt.description,
                                "thumbnail", c.url("files/media/" + mt.thumbnail), "lesson_mode", "Mastery Test",
                                "lesson_name", mt.name, "studypath_id", 0)))));
    }

    // ---------------------------------------------------------------- content host and files

    private Reply content(Call c, String path) {
        if (!c.method.equals("GET")) return unknown(c);
        User u = c.user;
        String[] m;
        if ((m = match(path, "lesson/*")) != null) {
            Lesson lesson = lessons.get(m[0]);
            if (lesson == null) return json(404, map("status", "not ok", "desc", "No lesson " + m[0]));
            return ok(checksum(c.url("content/zip/" + lesson.json + ".zip"), lesson.sha1, plan(u).code));
        }
        if ((m = match(path, "zip/*")) != null) {
            Lesson lesson = lessons.get(m[0].replaceFirst("\\.zip$", ""));
            if (lesson == null || zipsFail) return error(500, "No lesson zip " + m[0]);
            zipDownloads++;
            return bytes("application/zip", lesson.zip);
        }
        if (path.startsWith("file/")) {
            byte[] file = contentFiles.get(path.substring(5));
            return file == null ? error(500, "No file " + path) : bytes("application/json; charset=utf-8", file);
        }
        switch (path) {
            case "dsa_flow": {
                String name = "dsa_flow/" + plan(u).safeName + ".json";
                return ok(checksum(c.url("content/file/" + name), hex("SHA-1", contentFiles.get(name)), plan(u).code));
            }
            case "dsa_flow_list": {
                List<Object> list = new ArrayList<>();
                for (Plan plan : plans.values()) {
                    String name = "dsa_flow/" + plan.safeName + ".json";
                    list.add(map("sha1", hex("SHA-1", contentFiles.get(name)), "last_update", "2025-01-01 00:00:00",
                            "download_url", c.url("content/file/" + name), "status", "ok", "dsa_flow_name", plan.code,
                            "filter_my_lesson", map("step", List.of("1", "2"), "lesson_mode", "", "is_review_lesson", false)));
                }
                return ok(map("list", list));
            }
            case "dsa_rule":
                return ok(checksum(c.url("content/file/dsa_rule.json"), hex("SHA-1", contentFiles.get("dsa_rule.json")), plan(u).code));
            default:
        }
        if ((m = match(path, "study_path/*")) != null) {
            byte[] file = contentFiles.get("study_path/" + m[0]);
            if (file == null) return error(500, "No study path " + m[0]);
            return ok(checksum(c.url("content/file/study_path/" + m[0]), hex("SHA-1", file), plan(u).code));
        }
        return unknown(c);
    }

    private static Map<String, Object> checksum(String url, String sha1, String certPlan) {
        // Every checksum reply carries the same fixed last_update, so only the sha1 shows that a
        // file changed.
        return map("status", "ok", "download_url", url, "sha1", sha1, "last_update", "2025-01-01 00:00:00", "cert_plan", certPlan);
    }

    private static String studyPathName(Plan plan, Unit unit) {
        return plan.safeName + "_" + unit.level.code + "_u" + unit.id;
    }

    /** StudyPathDataMasterNew shape: one unit's steps in order. */
    private Map<String, Object> studyPath(Plan plan, Unit unit) {
        List<Object> paths = new ArrayList<>();
        for (Item item : unit.items) {
            paths.add(map("lesson_name", item.lesson.name, "lesson_description", item.lesson.description, "lesson_json", item.lesson.json,
                    "lesson_mode", stepMode(item.step), "lesson_type", "regular", "step", item.step, "review_lesson_id", 0,
                    "title_name", unit.name, "studypath_id", item.id, "shuffler_level", List.of(0, 10)));
        }
        return map("course_name", plan.name, "certification_plan", plan.code, "contents", List.of(map("unit", unit.id, "studypaths", paths)));
    }

    /** DsaFlowDataMaster shape: one DSA flow with a flow per unit of the plan. */
    private Map<String, Object> dsaFlow(Plan plan) {
        List<Object> flows = new ArrayList<>();
        for (Level level : plan.levels) {
            for (Unit unit : level.units) {
                List<Integer> index = new ArrayList<>();
                for (int i = 0; i < unit.items.size(); i++) index.add(i);
                Lesson mt = unit.masteryTest;
                flows.add(map("certification_plan_code", level.code, "module", level.name,
                        "mastery_test", List.of(map("lesson_json", mt.json, "title_name", unit.name, "lesson_description", mt.description,
                                "step", 1, "lesson_mode", "Mastery Test", "lesson_name", mt.name)),
                        // unit_id indexes the contents of the unit's study path file, which holds this unit alone
                        "unit", unit.name, "type", "regular", "certification_plan_name", level.name, "unit_id", 0,
                        "courses_name", plan.name, "flow_id", unit.flowId, "study_path", studyPathName(plan, unit),
                        "flow_index", index, "start_index", 0, "end_index", index.size() - 1,
                        "unit_completion_points_target", unit.pointsToTest, "unit_custom", ""));
            }
        }
        return map("dsa_flows", List.of(map("dsa_flow_id", 1, "flows", flows)), "dsa_version", "1", "cert_plan", plan.code);
    }

    /**
     * Public files: data/media, uploaded avatars, and certificate or statement-of-results PDFs
     * (named by the index of the test result) made on request.
     */
    private Reply files(String path) {
        String[] m;
        if ((m = match(path, "media/*")) != null) {
            Path file = dataDir.resolve("media").resolve(m[0]);
            if (m[0].isEmpty() || !Files.isRegularFile(file)) return error(404, "No file " + path);
            try {
                return bytes(mediaType(m[0]), Files.readAllBytes(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (path.equals("apk/nsa.apk")) {
            return bytes(APK_TYPE, apk(catalog.getAsJsonObject("app_version")));
        }
        if ((m = match(path, "avatar/*")) != null) {
            User u = userByKey(m[0]);
            if (u == null) return error(404, "No avatar " + m[0]);
            return u.avatar != null ? bytes("image/jpeg", u.avatar) : files("media/avatar.png");
        }
        if ((m = match(path, "certificate/*/*")) != null || (m = match(path, "sor/*/*")) != null) {
            boolean statement = path.startsWith("sor/");
            User u = userByKey(m[0]);
            String index = m[1].replaceFirst("\\.pdf$", "");
            CtResult r = u != null && index.matches("\\d+") && Integer.parseInt(index) < u.ctResults.size()
                    ? u.ctResults.get(Integer.parseInt(index)) : null;
            if (r == null || !statement && r.score < passScore) return error(404, "No document " + path);
            return bytes("application/pdf", pdf(statement ? "Statement of Results" : "Certificate of Achievement",
                    u.name, "Level " + r.levelName, "Score " + r.score + "%", "Date " + r.date));
        }
        return error(404, "No file " + path);
    }

    private User userByKey(String key) {
        for (User u : users.values()) if (md5Hex(u.username).equals(key)) return u;
        return null;
    }

    private static String mediaType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- utilities

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The same digest as AppUtil.generateMd5FromString: lower-case hex MD5 of the UTF-8 text. */
    static String md5Hex(String text) {
        return hex("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
            return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF showing the given lines. */
    private static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 20 Tf 72 720 Td 30 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
