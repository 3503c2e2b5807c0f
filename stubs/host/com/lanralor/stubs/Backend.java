// Stand-in for the LanraLor backend, whose server can't be had here: an HTTP server on 127.0.0.1 that answers every
// API path the app calls (../shared/API.md) from an in-memory state seeded from stubs/host/backend-seed.json, and serves
// /media/<name>. Started with --maintenance it answers 503 "maintenance" to every API path.
// It can't ask Google Play whether a purchase was paid, so play_billing/verify.php refuses every purchase token
// except those in paidTokens, which the stand-in keeps empty and only a test fills.
// Standalone: main(port [--maintenance]) prints its API base URL. Tests and the start run it in-process: start(0, ...).
package com.lanralor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fakes the dating app's JSON API with all data held in memory. handle turns each exchange into a
 * Req outside the lock, then runs route and the handler it picks while holding the instance's
 * monitor, so handlers read and change the maps without further locking. A returned object gains
 * ok:true, a Fail becomes its status with ok:false, and any other exception becomes a 500. Records
 * are JSONObjects keyed by ids from the single counter in id(), while relations live in
 * string-keyed maps such as "from>to" for likes and blocks. The constructor seeds everything
 * before the server starts.
 */
public final class Backend {
    /**
     * Access tokens live one hour from issue. Refresh tokens have no expiry, but each works once
     * because refreshTokens removes it. DAY bounds story visibility and is also the length of one
     * boost.
     */
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR, ACCESS_TTL = HOUR;
    /**
     * The like limit applies per UTC day, only to non-VIP users and only to likes of someone not
     * yet liked. The photo limit counts a user's own photos of every moderation status.
     */
    private static final int LIKES_PER_DAY = 50, PHOTO_LIMIT = 5;
    /**
     * Renders UTC with whole seconds and a literal Z; milliseconds are dropped, so 1000 ms and
     * 1999 ms both show second 01.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    /**
     * When true, handle answers every /api/v1/ path with 503 before parsing the request, while
     * /media/ is still served.
     */
    private final boolean maintenance;
    /**
     * Built from the port actually bound, so with port 0 it still names the chosen port; url()
     * prefixes media names with it.
     */
    private final String origin;
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter feeds ids for matches, conversations, messages, photos, stories, classifieds,
     * calls, signals, reports and registered users, so such an id is unique across all of them;
     * the first id handed out is 1001.
     */
    private int nextId = 1000;

    /**
     * locations maps a region to its array of city names, and goals maps a dating-goal key to its
     * label. Both come from the seed and are returned as they are by system/config.php.
     */
    private JSONObject locations, goals;
    /**
     * These maps are insertion-ordered, so iteration follows creation, and the list endpoints walk
     * copies backwards to return the newest first. Records are hidden with a deleted flag, except
     * photos, which are removed.
     */
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>(), matches = new LinkedHashMap<>(), messages = new LinkedHashMap<>(),
            photos = new LinkedHashMap<>(), stories = new LinkedHashMap<>(), classifieds = new LinkedHashMap<>(), calls = new LinkedHashMap<>(), gifts = new LinkedHashMap<>();
    /**
     * Billing products keyed by their id. verifyPurchase grants the vip, boost and gift kinds and
     * refuses any other kind.
     */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /**
     * Maps an access token to {user id, expiry in epoch ms}. Entries are never removed; an expired
     * one just fails in me().
     */
    private final Map<String, long[]> access = new HashMap<>();
    /**
     * refresh maps a token to a user id. likesToday maps "uid@YYYY-MM-DD" (UTC) to the likes spent
     * that day. purchases maps a purchase token to the user it was granted to. pushTokens maps a
     * device token to its current owner.
     */
    private final Map<String, Integer> refresh = new HashMap<>(), likesToday = new HashMap<>(), purchases = new HashMap<>(), pushTokens = new HashMap<>();
    /**
     * likes maps "from>to" to when the like was first given. blocks maps "blocker>blocked" to when
     * the block was made, kept in insertion order so blockList lists the oldest first.
     */
    private final Map<String, Long> likes = new HashMap<>(), blocks = new LinkedHashMap<>();
    /**
     * Maps user id to gift id to quantity. sendGift only decrements a positive count, so
     * quantities stay at zero or above, and zero entries are hidden from the inventory.
     */
    private final Map<Integer, Map<Integer, Integer>> inventory = new HashMap<>();
    /**
     * stealth holds "uid:conversationId" for chats read without receipts. reported holds
     * "kind:id:uid", so a repeat report of the same item by the same user is flagged as
     * already_reported.
     */
    private final Set<String> stealth = new HashSet<>(), reported = new HashSet<>();
    /**
     * Append-only logs. poll reads signals by call id and by signal id above the client's cursor.
     */
    private final List<JSONObject> reports = new ArrayList<>(), signals = new ArrayList<>(), sentGifts = new ArrayList<>();
    /**
     * Media bytes by generated name. mediaTypes, filled alongside by store, gives the Content-Type
     * served for the same name.
     */
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, String> mediaTypes = new HashMap<>();
    /** Purchase tokens counted as paid: always empty, except where a test adds one. */
    public final Set<String> paidTokens = ConcurrentHashMap.newKeySet();

    /** An error answer: HTTP status, error code and the Russian message. */
    private static final class Fail extends Exception {
        final int status; final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /**
     * One multipart field: its bytes between the header block and the next delimiter, and its
     * Content-Type, which is null when the field's headers carry none.
     */
    private static final class Part { String type; byte[] bytes; }

    /**
     * Parsed from the exchange before the server lock is taken. The user id is resolved lazily by
     * me() and then cached, so a handler may call me() repeatedly at the cost of one lookup.
     */
    private final class Req {
        final String method; final Map<String, String> query = new HashMap<>(); JSONObject body = new JSONObject(); final Map<String, Part> parts = new HashMap<>(); final String bearer; Integer uid;
        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            String q = ex.getRequestURI().getRawQuery();
            // Splits the raw query on & and decodes each side. A pair without = or with an empty
            // name is dropped, and a repeated name keeps its last value.
            if (q != null) for (String kv : q.split("&")) { int i = kv.indexOf('='); if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8")); }
            byte[] raw = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // A multipart body fills parts and leaves body as an empty object, so num and str then
            // see only the query. Any other non-empty body must be a JSON object or the request
            // fails with 400 bad_json, and an empty body stays {}.
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(raw, type, parts);
            else if (raw.length > 0) { try { body = new JSONObject(new String(raw, StandardCharsets.UTF_8)); } catch (JSONException e) { throw new Fail(400, "bad_json", "Некорректный JSON в запросе."); } }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Anything but a "Bearer " header gives an empty bearer, which matches no access token
            // because issued tokens are 48 hex characters.
            bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }
        int me() throws Fail {
            // The cached id skips both the lookup and the last_seen refresh on later calls within
            // the same request.
            if (uid != null) return uid;
            long[] t = access.get(bearer);
            // Rejects an unknown or expired token. Expiry is strict, so a token is accepted up to
            // and including its expiry millisecond.
            if (t == null || t[1] < now()) throw new Fail(401, "unauthorized", "Сессия истекла. Войди снова.");
            JSONObject u = users.get((int) t[0]);
            if (u == null || u.optBoolean("deleted")) throw new Fail(401, "unauthorized", "Аккаунт недоступен.");
            // Every authenticated request marks the user as seen now, which is what online()
            // reads.
            try { u.put("last_seen", now()); } catch (JSONException ignored) {}
            return uid = (int) t[0];
        }
        /**
         * The query wins over the body. A non-numeric query value such as limit=abc yields 0, as
         * does a missing key, and the limit handlers treat 0 as not given and fall back to their
         * default.
         */
        int num(String key) { String q = query.get(key); if (q != null) { try { return Integer.parseInt(q.trim()); } catch (NumberFormatException e) { return 0; } } return body.optInt(key); }
        /**
         * Reads the query first, then the JSON body. The value is trimmed and is "" when absent,
         * which the handlers use as their emptiness test.
         */
        String str(String key) { String q = query.get(key); return q != null ? q.trim() : body.optString(key, "").trim(); }
    }

    private Backend(int port, boolean maintenance, String seedPath) throws Exception {
        this.maintenance = maintenance;
        // Bound to the loopback address only; port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Seeding happens before the context is created and the server started, so no request can
        // see a half-filled state.
        seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port (0: a free one) with the seed file named by lanralor.seed or the default. */
    public static Backend start(int port, boolean maintenance) throws Exception { return new Backend(port, maintenance, System.getProperty("lanralor.seed", "stubs/host/backend-seed.json")); }

    /**
     * The origin plus api/v1/, matching the prefix that handle strips before routing.
     */
    public String apiUrl() { return origin + "api/v1/"; }

    /**
     * Stops at once, without waiting for exchanges in progress.
     */
    public void stop() { server.stop(0); }

    /** Whose device a push token is registered for (null: none), for the tests' checks. */
    public synchronized Integer pushTokenOwner(String token) { return pushTokens.get(token); }

    public static void main(String[] args) throws Exception {
        // Without arguments it listens on 8080. --maintenance is looked for anywhere in the
        // arguments, but the first argument, when present, is always parsed as the port.
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Arrays.asList(args).contains("--maintenance"));
        System.out.println(b.apiUrl());
    }

    private static long now() { return System.currentTimeMillis(); }

    private static String time(long ms) { return TIME.format(Instant.ofEpochMilli(ms)); }

    /**
     * Builds an object from alternating keys and values. A null value is stored as
     * JSONObject.NULL, so the key still appears in the JSON as null instead of being left out;
     * this is how read_at and selected come out as null.
     */
    private static JSONObject obj(Object... kv) {
        try { JSONObject o = new JSONObject(); for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]); return o; }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Synchronized on the instance, the same monitor route runs under, so ids stay unique whether
     * drawn by seeding or by handlers.
     */
    private synchronized int id() { return ++nextId; }

    // ---- seed ----

    private void seed(JSONObject s) throws Exception {
        // The order matters: users must exist before likes, and likes before messages, because a
        // seed message is only stored when its two users are matched.
        locations = s.getJSONObject("locations"); goals = s.getJSONObject("dating_goals");
        JSONArray a = s.getJSONArray("gifts"); for (int i = 0; i < a.length(); i++) gifts.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
        a = s.getJSONArray("products"); for (int i = 0; i < a.length(); i++) products.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject in = a.getJSONObject(i); int uid = in.getInt("id");
            JSONObject u = obj("id", uid, "name", in.getString("name"), "username", in.getString("username"), "email", in.getString("email"), "birth_date", in.getString("birth_date"),
                    "gender", in.optString("gender", "other"), "region", in.optString("region"), "city", in.optString("city"), "bio", in.optString("bio"), "phone", "",
                    "is_vip", in.optBoolean("is_vip"), "is_real", in.optBoolean("is_real"), "deleted", in.optBoolean("deleted"),
                    "looking_for", in.optJSONArray("looking_for") == null ? new JSONArray() : in.getJSONArray("looking_for"),
                    "dating_goals", in.optJSONArray("dating_goals") == null ? new JSONArray() : in.getJSONArray("dating_goals"),
                    "avatar", picture(in.optString("avatar")), "cover", picture(in.optString("cover")),
                    "promoted_until", in.has("promoted_hours") ? now() + in.getLong("promoted_hours") * HOUR : 0L, "last_seen", in.optBoolean("online") ? now() : 0L);
            setPassword(u, in.getString("password"));
            users.put(uid, u);
            JSONArray ph = in.optJSONArray("photos");
            // Each seed photo is approved at once, and the first one of a user is marked primary.
            for (int p = 0; ph != null && p < ph.length(); p++) { int pid = id(); photos.put(pid, obj("id", pid, "uid", uid, "media", picture(ph.getString(p)), "status", "approved", "primary", p == 0)); }
            JSONObject g = in.optJSONObject("gifts");
            // Seed gift keys are gift ids written as strings, each mapped to a quantity.
            if (g != null) for (Iterator<String> it = g.keys(); it.hasNext(); ) { String k = it.next(); inventory.computeIfAbsent(uid, x -> new HashMap<>()).put(Integer.parseInt(k), g.getInt(k)); }
        }
        // Each entry is a [from, to] pair replayed through like(), so a pair listed both ways
        // creates the match and its conversation.
        a = s.getJSONArray("likes"); for (int i = 0; i < a.length(); i++) like(a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1));
        a = s.getJSONArray("messages");
        // Messages between users without an active match are silently skipped.
        for (int i = 0; i < a.length(); i++) { JSONObject m = a.getJSONObject(i); JSONObject match = matchBetween(m.getInt("from"), m.getInt("to")); if (match != null) addMessage(match.getInt("conversation_id"), m.getInt("from"), m.getString("body"), ""); }
        a = s.getJSONArray("stories");
        // Creation times are spaced an hour apart so the last entry is newest: with three stories
        // they are three, two and one hour old. storyList hides stories older than DAY, so entries
        // more than 24 places from the end are hidden at once.
        for (int i = 0; i < a.length(); i++) { JSONObject st = a.getJSONObject(i); int sid = id(); stories.put(sid, obj("id", sid, "uid", st.getInt("user"), "media", picture(st.getString("color")), "type", "image", "caption", st.optString("caption"), "created", now() - (a.length() - i) * HOUR, "views", new JSONObject(), "reactions", new JSONObject(), "deleted", false)); }
        a = s.getJSONArray("classifieds");
        // Classifieds get the same hourly spacing, and classifiedList shows them in reverse seed
        // order.
        for (int i = 0; i < a.length(); i++) { JSONObject c = a.getJSONObject(i); int cid = id(); classifieds.put(cid, obj("id", cid, "uid", c.getInt("user"), "region", c.getString("region"), "city", c.getString("city"), "age", c.getInt("age"), "goal", c.getString("goal"), "body", c.getString("body"), "status", "published", "created", now() - (a.length() - i) * HOUR, "deleted", false)); }
    }

    /** Makes a one-colour PNG for a seed colour and returns its media name ("" for no colour). */
    private String picture(String color) throws IOException {
        // Only values starting with # make a picture. Anything else, including an empty seed
        // field, gives "", which url() turns into an empty URL.
        if (color == null || !color.startsWith("#")) return "";
        return store(png(Integer.parseInt(color.substring(1), 16), 96, 96), "image/png", ".png");
    }

    private String store(byte[] bytes, String type, String ext) {
        // A random non-negative long in hex plus the extension; the mask clears the sign bit so
        // the name has no minus.
        String name = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + ext;
        media.put(name, bytes); mediaTypes.put(name, type == null ? "application/octet-stream" : type);
        return name;
    }

    /**
     * Writes the smallest valid truecolour PNG: signature, IHDR, one IDAT and IEND. Every scanline
     * is filter byte 0 followed by w RGB triples of the same colour, so one row buffer is written
     * h times; for 96×96 that is 96 rows of 289 bytes before deflate. IHDR holds width, height,
     * bit depth 8, colour type 2 (RGB) and zero compression, filter and interlace methods.
     */
    public static byte[] png(int rgb, int w, int h) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) { byte[] row = new byte[1 + w * 3]; for (int x = 0; x < w; x++) { row[1 + x * 3] = (byte) (rgb >> 16); row[2 + x * 3] = (byte) (rgb >> 8); row[3 + x * 3] = (byte) rgb; } for (int y = 0; y < h; y++) z.write(row); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Uses the PNG chunk layout: a 4-byte big-endian data length, the 4-byte type, the data, then
     * a CRC-32 over type and data but not the length.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII); CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array()); out.write(t); out.write(data); out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * 16 random bytes become a 32-character hex salt stored beside the hash, so equal passwords of
     * two users hash differently.
     */
    private void setPassword(JSONObject u, String password) throws Exception {
        byte[] salt = new byte[16]; random.nextBytes(salt);
        String s = hex(salt); u.put("salt", s).put("pass", hash(s, password));
    }

    /**
     * Computes SHA-256 of the salt, a colon and the password, as 64 lowercase hex characters.
     * login recomputes it with the stored salt and compares strings, and catalog reuses it as a
     * plain hash.
     */
    private static String hash(String salt, String password) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8))); }

    /**
     * Writes two lowercase hex digits per byte. The mask keeps negative bytes from sign-extending,
     * so (byte) -1 gives ff.
     */
    private static String hex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02x", x & 0xff)); return sb.toString(); }

    /**
     * 24 random bytes as 48 hex characters, used for both access and refresh tokens.
     */
    private String token() { byte[] b = new byte[24]; random.nextBytes(b); return hex(b); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        // Media is served first and skips both the maintenance switch and the JSON wrapping.
        // Everything under /api/v1/ gets a JSON answer, errors included.
        int status = 200; JSONObject out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) { serveMedia(ex, path.substring(7)); return; }
            if (!path.startsWith("/api/v1/")) throw new Fail(404, "not_found", "Адрес не найден.");
            if (maintenance) throw new Fail(503, "maintenance", "Идут технические работы. Загляни чуть позже.");
            Req r = new Req(ex);
            // Only routing runs under the lock, so reading and parsing large uploads in Req does
            // not hold up other requests; the offset 8 strips "/api/v1/".
            synchronized (this) { out = route(r, path.substring(8)); }
            // Added after the handler returns, so handlers never set ok themselves.
            out.put("ok", true);
        } catch (Fail f) { status = f.status; out = obj("ok", false, "error", f.getMessage(), "code", f.code); }
        catch (Exception e) { status = 500; out = obj("ok", false, "error", "Внутренняя ошибка сервера: " + e, "code", "server_error"); }
        // Every JSON answer, failures included, is UTF-8 with an exact Content-Length.
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        byte[] b; String type;
        synchronized (this) { b = media.get(name); type = mediaTypes.get(name); }
        // Unknown names get a 404 with no body (length -1) rather than a JSON error.
        if (b == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static byte[] readAll(InputStream in) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[16384]; for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n); return out.toByteArray(); }

    private static void parseMultipart(byte[] body, String type, Map<String, Part> parts) {
        // The boundary is cut out of the Content-Type, quoted or not, and searched for as
        // CRLF--boundary. A CRLF is put in front of the body so the very first delimiter has the
        // same form as the later ones.
        byte[] sep = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2]; all[0] = '\r'; all[1] = '\n'; System.arraycopy(body, 0, all, 2, body.length);
        for (int pos = indexOf(all, sep, 0); pos >= 0; ) {
            int start = pos + sep.length;
            // Two dashes right after a delimiter mark the closing one, which ends the walk.
            if (start + 1 >= all.length || (all[start] == '-' && all[start + 1] == '-')) break;
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(all, sep, headEnd + 4);
            // A part without a blank line after its headers, or without a following delimiter,
            // ends parsing; the parts read so far are kept.
            if (next < 0) break;
            String head = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part(); p.bytes = Arrays.copyOfRange(all, headEnd + 4, next);
            // Content-Type is found case-sensitively in the part headers. Without it the part's
            // type stays null, and store falls back to application/octet-stream.
            p.type = head.matches("(?s).*Content-Type: *([^\r\n]+).*") ? head.replaceAll("(?s).*Content-Type: *([^\r\n]+).*", "$1").trim() : null;
            // Keyed by the name="..." value; a later part with the same name replaces the earlier
            // one.
            parts.put(head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1"), p);
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        // Naive search for b in a from the given offset. Returns the first match, or -1, including
        // when b is longer than the rest of a.
        outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) { for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer; return i; }
        return -1;
    }

    private JSONObject route(Req r, String path) throws Exception {
        // The switch key is the HTTP method, a space and the path after /api/v1/, for example
        // "POST auth/login.php". A known path with another method falls to the 404 default.
        switch (r.method + " " + path) {
            case "POST auth/login.php": return login(r);
            case "POST auth/register.php": return register(r);
            case "POST auth/refresh.php": return refreshTokens(r);
            case "GET system/config.php": return obj("locations", locations, "profile_options", obj("dating_goals", goals));
            case "GET me/index.php": { JSONObject u = users.get(r.me()); return obj("user", self(u), "counters", obj("daily_likes_remaining", likesRemaining(r.me()))); }
            case "GET profiles/show.php": return profile(r);
            case "POST likes/action.php": return likeAction(r);
            case "GET matches/index.php": return matchList(r);
            case "DELETE matches/delete.php": return deleteMatch(r);
            case "GET gifts/index.php": return giftInventory(r);
            case "POST gifts/send.php": return sendGift(r);
            case "GET blocks/index.php": return blockList(r);
            case "POST blocks/index.php": return block(r);
            // Removes only the caller's own block, and a missing block is not an error. Matches
            // and likes ended by the block stay gone.
            case "DELETE blocks/index.php": { blocks.remove(r.me() + ">" + r.num("target_id")); return obj(); }
            // A report needs the target to be visible, so a blocked or deleted user answers 404
            // before anything is recorded.
            case "POST reports/create.php": { visibleUser(r.me(), r.num("user_id")); return obj("id", report(r.me(), "user", r.num("user_id"), r.str("reason"), r.str("details"))); }
            case "GET chat/messages.php": return chatMessages(r);
            // The conversation is checked before the body, so someone else's conversation answers
            // 403 even with an empty message.
            case "POST chat/send.php": { JSONObject m = conversation(r, r.num("conversation_id")); if (r.str("body").isEmpty()) throw new Fail(422, "empty_message", "Сообщение пустое."); return obj("message", messageView(addMessage(m.getInt("conversation_id"), r.me(), r.str("body"), ""), r.me())); }
            case "POST chat/photo.php": return chatPhoto(r);
            case "POST chat/read.php": return markRead(r);
            case "POST chat/stealth.php": return setStealth(r);
            case "POST chat/reaction.php": return messageReaction(r);
            case "DELETE chat/message-delete.php": return deleteMessage(r);
            // already_reported is true when reported already held this key, yet a new report is
            // still added each time.
            case "POST chat/report.php": { JSONObject m = ownConversationMessage(r); return obj("already_reported", !reported.add("message:" + m.getInt("id") + ":" + r.me()), "id", report(r.me(), "message", m.getInt("id"), r.str("reason"), r.str("comment"))); }
            case "GET chat/call.php": case "POST chat/call.php": return call(r);
            case "GET stories/index.php": return storyList(r);
            // The owner's own views are not recorded. A viewer seen again only gets a newer time,
            // so the count is of distinct viewers.
            case "POST stories/view.php": { JSONObject s = story(r); if (s.getInt("uid") != r.me()) s.getJSONObject("views").put(String.valueOf(r.me()), now()); return obj("views", s.getJSONObject("views").length()); }
            case "POST stories/react.php": return storyReaction(r);
            // Deletion is a flag, so the story vanishes from lists and lookups but its record
            // stays.
            case "DELETE stories/delete.php": { JSONObject s = story(r); if (s.getInt("uid") != r.me()) throw new Fail(403, "forbidden", "Удалить можно только свою историю."); s.put("deleted", true); return obj(); }
            case "GET me/photos.php": return photoList(r.me());
            case "POST me/photos.php": return uploadPhoto(r);
            case "DELETE me/photos.php": return deletePhoto(r);
            case "GET classifieds/index.php": return classifiedList(r);
            case "POST classifieds/create.php": return createClassified(r);
            case "POST classifieds/report.php": { JSONObject c = classified(r); return obj("already_reported", !reported.add("classified:" + c.getInt("id") + ":" + r.me()), "id", report(r.me(), "classified", c.getInt("id"), r.str("reason"), r.str("comment"))); }
            case "DELETE classifieds/delete.php": { JSONObject c = classified(r); if (c.getInt("uid") != r.me()) throw new Fail(403, "forbidden", "Удалить можно только своё объявление."); c.put("deleted", true); return obj(); }
            case "GET premium/boosted.php": return boosted(r);
            case "GET play_billing/catalog.php": return catalog(r);
            case "POST play_billing/verify.php": return verifyPurchase(r);
            // Registering a token that is already held moves it to the caller, since put replaces
            // the owner.
            case "POST push/register.php": { if (r.str("token").isEmpty()) throw new Fail(422, "token_required", "Нет токена уведомлений."); pushTokens.put(r.str("token"), r.me()); return obj(); }
            // Only the owner can drop a token; anyone else gets an empty success and the token
            // stays.
            case "POST push/unregister.php": { Integer owner = pushTokens.get(r.str("token")); if (owner != null && owner == r.me()) pushTokens.remove(r.str("token")); return obj(); }
            default: throw new Fail(404, "not_found", "Метод не найден: " + r.method + " " + path);
        }
    }

    // ---- auth ----

    private JSONObject issue(int uid) throws Exception {
        // Each call makes a fresh pair. Earlier access tokens stay valid until they expire, and
        // earlier refresh tokens until they are used.
        String a = token(), f = token();
        access.put(a, new long[]{uid, now() + ACCESS_TTL}); refresh.put(f, uid);
        return obj("access_token", a, "refresh_token", f);
    }

    private JSONObject login(Req r) throws Exception {
        // The email is compared ignoring case. The password is taken from the JSON body only and
        // is not trimmed, so a password sent in the query string never matches.
        String email = r.str("email").toLowerCase();
        // Deleted accounts never log in, even with the right password.
        for (JSONObject u : users.values())
            if (u.getString("email").equalsIgnoreCase(email) && !u.optBoolean("deleted") && hash(u.getString("salt"), r.body.optString("password")).equals(u.getString("pass")))
                return obj("tokens", issue(u.getInt("id")), "user", self(u));
        throw new Fail(401, "invalid_credentials", "Неверный email или пароль.");
    }

    /**
     * Checks run in a fixed order and the first failure answers: name, username pattern, email
     * shape, password length, then uniqueness of email and username among all users including
     * deleted ones, then birth date, age, terms, gender and location.
     */
    private JSONObject register(Req r) throws Exception {
        String name = r.str("name"), username = r.str("username"), email = r.str("email").toLowerCase(), password = r.body.optString("password"), gender = r.str("gender");
        if (name.isEmpty()) throw new Fail(422, "validation", "Укажи имя.");
        // Requires at least three Latin letters, digits or underscores: "ab_1" passes, while "ab"
        // and "a-b" fail.
        if (!username.matches("[A-Za-z0-9_]{3,}")) throw new Fail(422, "validation", "Логин: не меньше 3 символов, латиница, цифры и _.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "validation", "Укажи правильный email.");
        if (password.length() < 10) throw new Fail(422, "validation", "Пароль должен быть не короче 10 символов.");
        for (JSONObject u : users.values()) {
            if (u.getString("email").equalsIgnoreCase(email)) throw new Fail(422, "email_taken", "Этот email уже зарегистрирован.");
            if (u.getString("username").equalsIgnoreCase(username)) throw new Fail(422, "username_taken", "Этот логин уже занят.");
        }
        LocalDate birth;
        try { birth = LocalDate.parse(r.str("birth_date")); } catch (Exception e) { throw new Fail(422, "validation", "Укажи дату рождения."); }
        // Counts whole years by UTC date: someone one day short of their eighteenth birthday
        // counts as 17 and is refused.
        if (Period.between(birth, LocalDate.now(ZoneOffset.UTC)).getYears() < 18) throw new Fail(422, "underage", "Регистрация доступна только с 18 лет.");
        if (!r.body.optBoolean("terms_accepted")) throw new Fail(422, "terms_required", "Нужно принять Правила использования.");
        // Only these three lowercase values are accepted.
        if (!Arrays.asList("male", "female", "other").contains(gender)) throw new Fail(422, "validation", "Укажи пол.");
        if (r.str("region").isEmpty() || r.str("city").isEmpty()) throw new Fail(422, "validation", "Укажи регион и город.");
        int uid = id();
        JSONObject u = obj("id", uid, "name", name, "username", username, "email", email, "birth_date", birth.toString(), "gender", gender, "region", r.str("region"), "city", r.str("city"), "bio", "", "phone", r.str("phone"),
                "is_vip", false, "is_real", false, "deleted", false, "looking_for", r.body.optJSONArray("looking_for") == null ? new JSONArray() : r.body.getJSONArray("looking_for"),
                "dating_goals", r.body.optJSONArray("dating_goals") == null ? new JSONArray() : r.body.getJSONArray("dating_goals"), "avatar", "", "cover", "", "promoted_until", 0L, "last_seen", now());
        setPassword(u, password);
        users.put(uid, u);
        return obj("tokens", issue(uid), "user", self(u));
    }

    private JSONObject refreshTokens(Req r) throws Exception {
        // remove makes the refresh token single-use: a second refresh with the same token answers
        // 401.
        Integer uid = refresh.remove(r.str("refresh_token"));
        if (uid == null || users.get(uid) == null || users.get(uid).optBoolean("deleted")) throw new Fail(401, "unauthorized", "Сессия истекла. Войди снова.");
        return obj("tokens", issue(uid));
    }

    // ---- people ----

    private String url(String mediaName) { return mediaName == null || mediaName.isEmpty() ? "" : origin + "media/" + mediaName; }

    /**
     * Whole years since birth by UTC date; an unparsable birth date gives 0.
     */
    private static int age(JSONObject u) { try { return Period.between(LocalDate.parse(u.getString("birth_date")), LocalDate.now(ZoneOffset.UTC)).getYears(); } catch (Exception e) { return 0; } }

    /**
     * Online means seen within the last five minutes. A last_seen of 0, as for seed users not
     * marked online, is always offline.
     */
    private static boolean online(JSONObject u) { return now() - u.optLong("last_seen") < 5 * 60_000L; }

    /**
     * The caller's own summary, with email but without online status; brief is the lighter card
     * shown to others.
     */
    private JSONObject self(JSONObject u) throws Exception {
        return obj("id", u.getInt("id"), "name", u.getString("name"), "username", u.getString("username"), "email", u.getString("email"), "age", age(u), "region", u.optString("region"), "city", u.optString("city"), "avatar_url", url(u.optString("avatar")), "is_vip", u.optBoolean("is_vip"));
    }

    private JSONObject brief(JSONObject u) throws Exception { return obj("id", u.getInt("id"), "name", u.getString("name"), "age", age(u), "username", u.getString("username"), "city", u.optString("city"), "avatar_url", url(u.optString("avatar")), "online", online(u)); }

    /**
     * Checks both "a>b" and "b>a", so blocking hides each user from the other.
     */
    private boolean blockedEitherWay(int a, int b) { return blocks.containsKey(a + ">" + b) || blocks.containsKey(b + ">" + a); }

    /** The user as another user may see them: 404 when unknown, deleted or blocked either way. */
    private JSONObject visibleUser(int viewer, int id) throws Fail {
        JSONObject u = users.get(id);
        if (u == null || u.optBoolean("deleted") || blockedEitherWay(viewer, id)) throw new Fail(404, "user_not_found", "Пользователь не найден.");
        return u;
    }

    private JSONObject profile(Req r) throws Exception {
        // Only approved photos are listed, so a user's own pending uploads show in me/photos.php
        // but not here.
        int me = r.me(), id = r.num("id"); JSONObject u = visibleUser(me, id);
        JSONArray ph = new JSONArray();
        for (JSONObject p : photos.values()) if (p.getInt("uid") == id && "approved".equals(p.getString("status"))) ph.put(obj("id", p.getInt("id"), "url", url(p.getString("media"))));
        JSONObject profile = obj("id", id, "name", u.getString("name"), "age", age(u), "username", u.getString("username"), "city", u.optString("city"), "region", u.optString("region"), "bio", u.optString("bio"),
                "avatar_url", url(u.optString("avatar")), "cover_url", url(u.optString("cover")), "is_vip", u.optBoolean("is_vip"), "is_real", u.optBoolean("is_real"), "online", online(u),
                "looking_for", u.getJSONArray("looking_for"), "dating_goals", labels(u.getJSONArray("dating_goals")));
        // relationship tells whether the caller liked this user and whether the two have an active
        // match; viewer carries the caller's VIP flag.
        return obj("profile", profile, "relationship", obj("liked_by_me", likes.containsKey(me + ">" + id), "matched", matchBetween(me, id) != null), "photos", ph, "viewer", obj("is_vip", users.get(me).optBoolean("is_vip")));
    }

    /**
     * Turns goal keys into labels; a key unknown to goals is passed through unchanged.
     */
    private JSONArray labels(JSONArray keys) { JSONArray out = new JSONArray(); for (int i = 0; i < keys.length(); i++) out.put(goals.optString(keys.optString(i), keys.optString(i))); return out; }

    /**
     * Counts by today's UTC date key, so the allowance renews at UTC midnight: 12 likes today
     * leave 38, and the result never drops below 0.
     */
    private int likesRemaining(int uid) { return Math.max(0, LIKES_PER_DAY - likesToday.getOrDefault(uid + "@" + LocalDate.now(ZoneOffset.UTC), 0)); }

    /** Records a like; a like back makes a match and its conversation. Returns whether the two are matched. */
    private boolean like(int from, int to) throws Exception {
        // putIfAbsent keeps the first like time, so repeating a like changes nothing.
        likes.putIfAbsent(from + ">" + to, now());
        if (!likes.containsKey(to + ">" + from)) return false;
        // The new match stores the earlier liker as a and the current one as b, and takes a second
        // id for its conversation. An existing active match is reused.
        if (matchBetween(from, to) == null) { int mid = id(); matches.put(mid, obj("id", mid, "a", to, "b", from, "conversation_id", id(), "active", true, "created", now())); }
        return true;
    }

    private JSONObject matchBetween(int a, int b) {
        // Linear scan over all matches, ignoring ended ones and the order of a and b.
        for (JSONObject m : matches.values()) if (m.optBoolean("active") && ((m.optInt("a") == a && m.optInt("b") == b) || (m.optInt("a") == b && m.optInt("b") == a))) return m;
        return null;
    }

    /**
     * The other side of the match: b when me is a, otherwise a.
     */
    private static int partner(JSONObject match, int me) { return match.optInt("a") == me ? match.optInt("b") : match.optInt("a"); }

    private JSONObject likeAction(Req r) throws Exception {
        int me = r.me(), target = r.num("target_id");
        // Self-likes are refused before visibility is checked, so liking yourself answers 422
        // rather than 404.
        if (target == me) throw new Fail(422, "self_like", "Нельзя поставить лайк самому себе.");
        visibleUser(me, target);
        boolean vip = users.get(me).optBoolean("is_vip");
        // Only a like of someone not yet liked costs one of the day's likes, and VIP users never
        // spend any. With 50 already spent, the next fresh like answers 429 and nothing is
        // recorded.
        boolean fresh = !likes.containsKey(me + ">" + target);
        if (!vip && fresh) {
            if (likesRemaining(me) <= 0) throw new Fail(429, "daily_like_limit", "Лимит лайков на сегодня исчерпан (" + LIKES_PER_DAY + " в сутки).");
            likesToday.merge(me + "@" + LocalDate.now(ZoneOffset.UTC), 1, Integer::sum);
        }
        return obj("matched", like(me, target), "daily_likes_remaining", likesRemaining(me));
    }

    private JSONObject matchList(Req r) throws Exception {
        // limit counts returned items, so skipped matches do not use it up; 0 or a non-number
        // means 50.
        int me = r.me(), limit = r.num("limit") > 0 ? r.num("limit") : 50; JSONArray items = new JSONArray();
        List<JSONObject> all = new ArrayList<>(matches.values());
        // Newest matches first, walking a copy of the insertion order backwards.
        for (int i = all.size() - 1; i >= 0 && items.length() < limit; i--) {
            JSONObject m = all.get(i);
            if (!m.optBoolean("active") || (m.optInt("a") != me && m.optInt("b") != me)) continue;
            JSONObject p = users.get(partner(m, me));
            // Matches with a deleted or blocked partner are hidden but stay active.
            if (p == null || p.optBoolean("deleted") || blockedEitherWay(me, p.getInt("id"))) continue;
            // The card drops the username that brief includes.
            JSONObject b = brief(p); b.remove("username");
            items.put(obj("match_id", m.getInt("id"), "conversation_id", m.getInt("conversation_id"), "profile", b));
        }
        return obj("items", items);
    }

    /** The active match behind a conversation of this user: 404 when unknown or ended, 403 for others'. */
    private JSONObject conversation(Req r, int conversationId) throws Fail {
        int me = r.me();
        // Only active matches count, so an ended conversation answers 404. The 403 for someone
        // else's conversation is given before any content is read.
        for (JSONObject m : matches.values()) if (m.optInt("conversation_id") == conversationId && m.optBoolean("active")) {
            if (m.optInt("a") != me && m.optInt("b") != me) throw new Fail(403, "forbidden", "Это не твой диалог.");
            return m;
        }
        throw new Fail(404, "not_found", "Диалог не найден.");
    }

    private void endMatch(JSONObject m) throws Exception {
        m.put("active", false);
        // Both likes are removed so the two can match again later. A new mutual like then makes a
        // new match with a new conversation, and the old messages stay unreachable because
        // conversation() skips inactive matches.
        likes.remove(m.optInt("a") + ">" + m.optInt("b")); likes.remove(m.optInt("b") + ">" + m.optInt("a"));
        // Any ringing or active call of this match ends with it.
        for (JSONObject c : calls.values()) if (c.optInt("match") == m.optInt("id") && Arrays.asList("ringing", "active").contains(c.optString("status"))) c.put("status", "ended");
    }

    private JSONObject deleteMatch(Req r) throws Exception {
        JSONObject m = conversation(r, r.num("conversation_id"));
        // match_id is optional; when given, it must be the match behind the conversation.
        if (r.num("match_id") > 0 && r.num("match_id") != m.getInt("id")) throw new Fail(422, "validation", "Матч не относится к этому диалогу.");
        endMatch(m);
        return obj();
    }

    private JSONObject giftInventory(Req r) throws Exception {
        JSONArray inv = new JSONArray();
        // Entries at zero are skipped. Each gift id is looked up in the seeded gift list for its
        // emoji and name.
        for (Map.Entry<Integer, Integer> e : inventory.getOrDefault(r.me(), new HashMap<>()).entrySet()) if (e.getValue() > 0) {
            JSONObject g = gifts.get(e.getKey()); inv.put(obj("gift_id", e.getKey(), "emoji", g.optString("emoji"), "name", g.optString("name"), "qty", e.getValue()));
        }
        return obj("inventory", inv);
    }

    private JSONObject sendGift(Req r) throws Exception {
        int me = r.me(), to = r.num("recipient_id"), gift = r.num("gift_id");
        visibleUser(me, to);
        Map<Integer, Integer> mine = inventory.computeIfAbsent(me, x -> new HashMap<>());
        // A gift can only be sent while its count is above zero. The recipient must be visible, so
        // blocked or deleted recipients answer 404 first.
        if (mine.getOrDefault(gift, 0) <= 0) throw new Fail(422, "no_gift", "Этого подарка нет в инвентаре.");
        // Takes one from the sender's stock and logs the delivery. qty_left is the count after the
        // send: 3 before gives 2.
        mine.merge(gift, -1, Integer::sum);
        sentGifts.add(obj("from", me, "to", to, "gift_id", gift, "message", r.str("message"), "created", now()));
        return obj("gift_id", gift, "qty_left", mine.get(gift));
    }

    private JSONObject blockList(Req r) throws Exception {
        int me = r.me(); JSONArray items = new JSONArray();
        // The prefix includes ">", so for user 1 the key "12>3" does not match but "1>3" does.
        for (Map.Entry<String, Long> b : blocks.entrySet()) if (b.getKey().startsWith(me + ">")) {
            JSONObject u = users.get(Integer.parseInt(b.getKey().substring(b.getKey().indexOf('>') + 1)));
            // Blocked users are listed even when deleted, and their card omits online status.
            if (u != null) { JSONObject p = brief(u); p.remove("online"); items.put(obj("profile", p, "blocked_at", time(b.getValue()))); }
        }
        return obj("items", items);
    }

    private JSONObject block(Req r) throws Exception {
        int me = r.me(), target = r.num("target_id");
        JSONObject u = users.get(target);
        // A deleted user can still be blocked; only unknown ids and the caller themselves answer
        // 404.
        if (u == null || target == me) throw new Fail(404, "user_not_found", "Пользователь не найден.");
        // Blocking twice keeps the first block time.
        blocks.putIfAbsent(me + ">" + target, now());
        // An active match between the two ends at once, and likes in both directions are dropped,
        // so unblocking later starts them from scratch.
        JSONObject m = matchBetween(me, target); if (m != null) endMatch(m);
        likes.remove(me + ">" + target); likes.remove(target + ">" + me);
        return obj();
    }

    private int report(int from, String kind, int target, String reason, String details) {
        // Reports share the global id counter and record who reported what kind of item, with the
        // free-text reason and details.
        int rid = id(); reports.add(obj("id", rid, "from", from, "kind", kind, "target", target, "reason", reason, "details", details, "created", now()));
        return rid;
    }

    // ---- chat and calls ----

    private JSONObject addMessage(int conversationId, int from, String body, String image) {
        // Messages start unread (read_at 0) with no reactions. image holds a media name, or "" for
        // text messages.
        int id = id(); JSONObject m = obj("id", id, "conv", conversationId, "from", from, "body", body, "image", image, "created", now(), "read_at", 0L, "reactions", new JSONObject(), "deleted", false);
        messages.put(id, m); return m;
    }

    private JSONObject messageView(JSONObject m, int me) throws Exception {
        Map<String, int[]> counts = new LinkedHashMap<>(); JSONObject rs = m.getJSONObject("reactions");
        // reactions maps a user id to that user's emoji. Counts are grouped per emoji in
        // first-seen order, and c[1] flags the caller's own choice: {"5": "A", "7": "A", "9": "B"}
        // seen by user 7 gives A with count 2 and mine true, then B with count 1.
        for (Iterator<String> it = rs.keys(); it.hasNext(); ) { String uid = it.next(); int[] c = counts.computeIfAbsent(rs.getString(uid), k -> new int[2]); c[0]++; if (uid.equals(String.valueOf(me))) c[1] = 1; }
        JSONArray reactions = new JSONArray(); for (Map.Entry<String, int[]> e : counts.entrySet()) reactions.put(obj("emoji", e.getKey(), "count", e.getValue()[0], "mine", e.getValue()[1] == 1));
        // read_at is JSON null while unread, and audio_url is always empty here.
        return obj("id", m.getInt("id"), "mine", m.getInt("from") == me, "body", m.optString("body"), "image_url", url(m.optString("image")), "audio_url", "", "created_at", time(m.getLong("created")),
                "read_at", m.getLong("read_at") > 0 ? time(m.getLong("read_at")) : null, "reactions", reactions);
    }

    private JSONObject chatMessages(Req r) throws Exception {
        int me = r.me(); JSONObject m = conversation(r, r.num("conversation_id")); JSONObject p = users.get(partner(m, me));
        List<JSONObject> list = new ArrayList<>();
        // Deleted messages are left out before the limit is applied.
        for (JSONObject x : messages.values()) if (x.getInt("conv") == m.getInt("conversation_id") && !x.optBoolean("deleted")) list.add(x);
        int limit = r.num("limit") > 0 ? r.num("limit") : 50; JSONArray items = new JSONArray();
        // Keeps the last limit messages, oldest first: 120 messages with limit 50 return the 71st
        // to the 120th.
        for (JSONObject x : list.subList(Math.max(0, list.size() - limit), list.size())) items.put(messageView(x, me));
        // stealth_read reports the caller's setting for this chat only while they are VIP.
        boolean vip = users.get(me).optBoolean("is_vip");
        return obj("match_id", m.getInt("id"), "partner_id", p.getInt("id"), "partner", obj("name", p.getString("name"), "avatar_url", url(p.optString("avatar")), "online", online(p), "city", p.optString("city")),
                "chat_features", obj("is_vip", vip, "stealth_read", vip && stealth.contains(me + ":" + m.getInt("conversation_id")), "audio_call", true, "video_call", true), "items", items);
    }

    private JSONObject chatPhoto(Req r) throws Exception {
        // Multipart requests carry conversation_id as a form part, since num() cannot see parts.
        JSONObject m = conversation(r, Integer.parseInt(new String(partBytes(r, "conversation_id"), StandardCharsets.UTF_8).trim()));
        Part photo = r.parts.get("photo");
        if (photo == null || photo.bytes.length == 0) throw new Fail(422, "photo_required", "Выбери фото.");
        // The photo is stored and sent at once, without the moderation status that profile photos
        // get.
        return obj("message", messageView(addMessage(m.getInt("conversation_id"), r.me(), "", store(photo.bytes, photo.type, ".img")), r.me()));
    }

    private static byte[] partBytes(Req r, String name) throws Fail { Part p = r.parts.get(name); if (p == null) throw new Fail(422, "validation", "Нет поля " + name + "."); return p.bytes; }

    private JSONObject markRead(Req r) throws Exception {
        int me = r.me(); JSONObject m = conversation(r, r.num("conversation_id")); int marked = 0;
        // A VIP with stealth on for this chat marks nothing and gets 0; a stealth entry left from
        // a former VIP period is ignored.
        boolean hidden = users.get(me).optBoolean("is_vip") && stealth.contains(me + ":" + m.getInt("conversation_id"));
        // Marks every unread message from the partner, whatever its deletion flag, and counts
        // them.
        if (!hidden) for (JSONObject x : messages.values()) if (x.getInt("conv") == m.getInt("conversation_id") && x.getInt("from") != me && x.getLong("read_at") == 0) { x.put("read_at", now()); marked++; }
        return obj("marked", marked);
    }

    private JSONObject setStealth(Req r) throws Exception {
        int me = r.me(); JSONObject m = conversation(r, r.num("conversation_id"));
        // Only VIPs may change the setting. It is read from the JSON body's enabled flag, so a
        // missing flag turns stealth off.
        if (!users.get(me).optBoolean("is_vip")) throw new Fail(403, "vip_required", "Скрытое чтение доступно только VIP.");
        String key = me + ":" + m.getInt("conversation_id");
        if (r.body.optBoolean("enabled")) stealth.add(key); else stealth.remove(key);
        return obj("enabled", stealth.contains(key));
    }

    /** A message of one of this user's active conversations. */
    private JSONObject ownConversationMessage(Req r) throws Fail {
        // Deleted messages answer 404 before the conversation check. conversation() then gives 403
        // for messages of someone else's chat and 404 for ended ones.
        JSONObject x = messages.get(r.num("message_id"));
        if (x == null || x.optBoolean("deleted")) throw new Fail(404, "not_found", "Сообщение не найдено.");
        conversation(r, x.optInt("conv"));
        return x;
    }

    private JSONObject messageReaction(Req r) throws Exception {
        JSONObject x = ownConversationMessage(r); String emoji = r.str("reaction"), me = String.valueOf(r.me());
        if (emoji.isEmpty()) throw new Fail(422, "validation", "Нет реакции.");
        JSONObject rs = x.getJSONObject("reactions");
        // Sending the caller's current emoji again removes it and a different one replaces it, so
        // each user holds at most one reaction per message.
        if (emoji.equals(rs.optString(me))) rs.remove(me); else rs.put(me, emoji);
        return obj("selected", rs.has(me) ? emoji : null);
    }

    private JSONObject deleteMessage(Req r) throws Exception {
        JSONObject x = ownConversationMessage(r);
        // Only the author may delete, and only while VIP. The message is flagged, which hides it
        // from both sides' message lists.
        if (x.getInt("from") != r.me()) throw new Fail(403, "forbidden", "Удалить можно только своё сообщение.");
        if (!users.get(r.me()).optBoolean("is_vip")) throw new Fail(403, "vip_required", "Удаление у обоих доступно только VIP.");
        x.put("deleted", true);
        return obj();
    }

    /**
     * The client-facing view of a call; the match and created time stay internal.
     */
    private JSONObject callView(JSONObject c) { return obj("id", c.optInt("id"), "status", c.optString("status"), "call_type", c.optString("type"), "caller_id", c.optInt("caller"), "callee_id", c.optInt("callee")); }

    private JSONObject call(Req r) throws Exception {
        // The config and poll actions are served only to GET. start and the per-call actions run
        // for GET and POST alike, since route sends both methods here.
        int me = r.me(); String action = r.str("action");
        // The match must be the caller's and active, and ice_servers is always empty here.
        if ("GET".equals(r.method) && "config".equals(action)) { matchOf(me, r.num("match_id")); return obj("audio_allowed", true, "video_allowed", true, "ice_servers", new JSONArray()); }
        if ("GET".equals(r.method) && "poll".equals(action)) {
            JSONObject m = matchOf(me, r.num("match_id")); JSONObject found = null;
            for (JSONObject c : calls.values()) {
                if (c.optInt("match") != m.getInt("id")) continue;
                // Ringing calls older than 45 seconds turn missed lazily, when a poll for their
                // match walks past them.
                if ("ringing".equals(c.optString("status")) && now() - c.optLong("created") > 45_000L) c.put("status", "missed");
                // With call_id given, that call is returned in any state; otherwise the last
                // ringing or active call of the match in creation order.
                if (r.num("call_id") > 0 ? c.optInt("id") == r.num("call_id") : Arrays.asList("ringing", "active").contains(c.optString("status"))) found = c;
            }
            JSONArray out = new JSONArray();
            // Only the other side's signals newer than after_signal_id are returned, so a client
            // passes the highest signal id it has seen.
            if (found != null) for (JSONObject s : signals) if (s.optInt("call") == found.optInt("id") && s.optInt("from") != me && s.optInt("id") > r.num("after_signal_id")) out.put(obj("id", s.optInt("id"), "signal_type", s.optString("type"), "payload", s.opt("payload")));
            return obj("call", found == null ? null : callView(found), "signals", out);
        }
        if ("start".equals(action)) {
            JSONObject m = matchOf(me, r.num("match_id"));
            // A match may have at most one ringing or active call; another start answers 409.
            for (JSONObject c : calls.values()) if (c.optInt("match") == m.getInt("id") && Arrays.asList("ringing", "active").contains(c.optString("status"))) throw new Fail(409, "call_busy", "Звонок уже идёт.");
            // Any call_type other than "audio" gives a video call, and the callee is the caller's
            // match partner.
            int id = id(); calls.put(id, obj("id", id, "match", m.getInt("id"), "caller", me, "callee", partner(m, me), "type", "audio".equals(r.str("call_type")) ? "audio" : "video", "status", "ringing", "created", now()));
            return obj("call_id", id);
        }
        JSONObject c = calls.get(r.num("call_id"));
        // Unknown calls and calls the caller is not part of answer the same 404.
        if (c == null || (c.optInt("caller") != me && c.optInt("callee") != me)) throw new Fail(404, "not_found", "Звонок не найден.");
        String status = c.optString("status");
        switch (action) {
            // Only the callee can accept, and only while the call rings.
            case "accept": if (c.optInt("callee") != me || !"ringing".equals(status)) throw new Fail(409, "call_state", "Звонок уже не ждёт ответа."); c.put("status", "active"); break;
            // Rejecting a ringing call is a decline for the callee and a cancel (ended) for the
            // caller.
            case "reject": if (!"ringing".equals(status)) throw new Fail(409, "call_state", "Звонок уже не ждёт ответа."); c.put("status", c.optInt("callee") == me ? "rejected" : "ended"); break;
            // Ending is idempotent: a call already rejected, missed or ended is left as it is and
            // still returned.
            case "end": if (Arrays.asList("ringing", "active").contains(status)) c.put("status", "ended"); break;
            // Signals are stored whatever the call's state, with the payload taken as it is from
            // the JSON body.
            case "signal": { int sid = id(); signals.add(obj("id", sid, "call", c.optInt("id"), "from", me, "type", r.str("signal_type"), "payload", r.body.opt("payload"))); return obj("signal_id", sid); }
            default: throw new Fail(422, "validation", "Неизвестное действие звонка.");
        }
        return obj("call", callView(c));
    }

    private JSONObject matchOf(int me, int matchId) throws Fail {
        // Looked up by match id, unlike conversation(), which searches by conversation id.
        JSONObject m = matches.get(matchId);
        if (m == null || !m.optBoolean("active") || (m.optInt("a") != me && m.optInt("b") != me)) throw new Fail(404, "not_found", "Матч не найден.");
        return m;
    }

    // ---- stories, photos, classifieds ----

    private JSONObject storyList(Req r) throws Exception {
        int me = r.me(); JSONArray items = new JSONArray(); List<JSONObject> all = new ArrayList<>(stories.values());
        // Newest first with no limit, and the caller's own stories are included.
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject s = all.get(i); JSONObject u = users.get(s.getInt("uid"));
            // Skips deleted stories, deleted or blocked authors, and stories older than DAY,
            // measured at each request.
            if (s.optBoolean("deleted") || u == null || u.optBoolean("deleted") || blockedEitherWay(me, u.getInt("id")) || now() - s.getLong("created") > DAY) continue;
            items.put(obj("id", s.getInt("id"), "user_id", u.getInt("id"), "owner", obj("id", u.getInt("id"), "name", u.getString("name"), "avatar_url", url(u.optString("avatar")), "is_vip", u.optBoolean("is_vip")),
                    "media_url", url(s.getString("media")), "media_type", s.getString("type"), "caption", s.optString("caption"), "views", s.getJSONObject("views").length(), "created_at", time(s.getLong("created"))));
        }
        return obj("items", items);
    }

    private JSONObject story(Req r) throws Fail {
        // A story whose owner is blocked or deleted answers 404 user_not_found through
        // visibleUser, after the story's own not_found check.
        JSONObject s = stories.get(r.num("story_id"));
        if (s == null || s.optBoolean("deleted")) throw new Fail(404, "not_found", "История не найдена.");
        visibleUser(r.me(), s.optInt("uid"));
        return s;
    }

    private JSONObject storyReaction(Req r) throws Exception {
        JSONObject s = story(r); String me = String.valueOf(r.me()), emoji = r.str("reaction");
        if (emoji.isEmpty()) throw new Fail(422, "validation", "Нет реакции.");
        JSONObject rs = s.getJSONObject("reactions");
        // Same toggle as for message reactions: repeating the emoji removes it and another one
        // replaces it.
        if (emoji.equals(rs.optString(me))) rs.remove(me); else rs.put(me, emoji);
        return obj("selected", rs.has(me) ? emoji : null);
    }

    private JSONObject photoList(int me) throws Exception {
        JSONArray list = new JSONArray();
        // Lists all of the user's photos in insertion order, pending ones included, and used
        // counts them all against the limit.
        for (JSONObject p : photos.values()) if (p.getInt("uid") == me) list.put(obj("id", p.getInt("id"), "url", url(p.getString("media")), "moderation_status", p.getString("status"), "is_primary", p.optBoolean("primary")));
        return obj("used", list.length(), "limit", PHOTO_LIMIT, "photos", list);
    }

    private JSONObject uploadPhoto(Req r) throws Exception {
        int me = r.me();
        // Pending photos count, so five uploads awaiting moderation block a sixth.
        if (photoList(me).getInt("used") >= PHOTO_LIMIT) throw new Fail(422, "photo_limit", "Можно загрузить не больше " + PHOTO_LIMIT + " фото.");
        Part p = r.parts.get("photo");
        if (p == null || p.bytes.length == 0) throw new Fail(422, "photo_required", "Выбери фото.");
        // New uploads wait as pending, do not appear on the public profile and are never primary.
        int id = id(); photos.put(id, obj("id", id, "uid", me, "media", store(p.bytes, p.type, ".img"), "status", "pending", "primary", false));
        return obj("photo", obj("id", id, "moderation_status", "pending"));
    }

    private JSONObject deletePhoto(Req r) throws Exception {
        JSONObject p = photos.get(r.num("id"));
        // Someone else's photo answers the same 404 as a missing one. The photo is removed
        // outright and the refreshed list returned.
        if (p == null || p.getInt("uid") != r.me()) throw new Fail(404, "not_found", "Фото не найдено.");
        photos.remove(p.getInt("id"));
        return photoList(r.me());
    }

    private JSONObject classifiedList(Req r) throws Exception {
        // Newest first; limit counts only returned items and defaults to 50.
        int me = r.me(), limit = r.num("limit") > 0 ? r.num("limit") : 50; JSONArray items = new JSONArray(); List<JSONObject> all = new ArrayList<>(classifieds.values());
        for (int i = all.size() - 1; i >= 0 && items.length() < limit; i--) {
            JSONObject c = all.get(i); JSONObject u = users.get(c.getInt("uid"));
            // Skips deleted listings and blocked authors, but not deleted authors: their listings
            // still show, without an avatar and with user_exists false.
            if (c.optBoolean("deleted") || u == null || blockedEitherWay(me, u.getInt("id"))) continue;
            // Each filter is an exact, case-sensitive match and applies only when given.
            if (!r.str("region").isEmpty() && !r.str("region").equals(c.getString("region"))) continue;
            if (!r.str("city").isEmpty() && !r.str("city").equals(c.getString("city"))) continue;
            if (!r.str("goal").isEmpty() && !r.str("goal").equals(c.getString("goal"))) continue;
            boolean exists = !u.optBoolean("deleted");
            items.put(obj("id", c.getInt("id"), "user_id", u.getInt("id"), "author", obj("name", u.getString("name"), "avatar_url", exists ? url(u.optString("avatar")) : ""), "age", c.getInt("age"), "region", c.getString("region"),
                    "city", c.getString("city"), "goal", c.getString("goal"), "body", c.getString("body"), "created_at", time(c.getLong("created")), "is_vip", u.optBoolean("is_vip"), "user_exists", exists));
        }
        return obj("items", items);
    }

    private JSONObject createClassified(Req r) throws Exception {
        int age = r.num("age"); String region = r.str("region"), city = r.str("city"), goal = r.str("goal"), body = r.str("body");
        JSONArray cities = locations.optJSONArray(region); boolean knownCity = false;
        // The city must be one of the cities listed under that region; an unknown region has no
        // list, so it fails the same way.
        for (int i = 0; cities != null && i < cities.length(); i++) knownCity |= cities.optString(i).equals(city);
        if (!knownCity) throw new Fail(422, "validation", "Выбери регион и город из списка.");
        if (!goals.has(goal)) throw new Fail(422, "validation", "Выбери цель знакомства.");
        // The age bounds are inclusive: 18 and 100 pass, 17 and 101 fail. The body length counts
        // the trimmed text.
        if (age < 18 || age > 100) throw new Fail(422, "validation", "Возраст должен быть от 18 до 100.");
        if (body.length() < 20) throw new Fail(422, "validation", "Текст объявления — минимум 20 символов.");
        // New listings are published at once, with no moderation step.
        int id = id(); classifieds.put(id, obj("id", id, "uid", r.me(), "region", region, "city", city, "age", age, "goal", goal, "body", body, "status", "published", "created", now(), "deleted", false));
        return obj("id", id, "status", "published");
    }

    private JSONObject classified(Req r) throws Fail {
        // Called only to require a session. Any signed-in user may fetch any listing by id, and
        // the callers that need ownership check it themselves.
        r.me();
        JSONObject c = classifieds.get(r.num("id"));
        if (c == null || c.optBoolean("deleted")) throw new Fail(404, "not_found", "Объявление не найдено.");
        return c;
    }

    // ---- promotion, billing ----

    private JSONObject boosted(Req r) throws Exception {
        // Users are taken in insertion order, not by promotion end, and limit defaults to 20.
        int me = r.me(), limit = r.num("limit") > 0 ? r.num("limit") : 20; JSONArray items = new JSONArray();
        for (JSONObject u : users.values()) {
            // A promotion counts while promoted_until is in the future; 0 means never promoted.
            if (items.length() >= limit || u.optBoolean("deleted") || u.optLong("promoted_until") <= now() || blockedEitherWay(me, u.getInt("id"))) continue;
            items.put(obj("id", u.getInt("id"), "name", u.getString("name"), "age", age(u), "city", u.optString("city"), "region", u.optString("region"), "avatar_url", url(u.optString("avatar")), "is_vip", u.optBoolean("is_vip"), "promoted_until", time(u.optLong("promoted_until"))));
        }
        return obj("items", items);
    }

    private JSONObject catalog(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject p : products.values()) list.put(obj("id", p.getString("id"), "title", p.getString("title"), "kind", p.getString("kind")));
        // account_tag is the first 32 hex characters of SHA-256 over "account:" plus the user id,
        // so it is the same for a user on every call; server_ready is always true.
        return obj("account_tag", hash("account", String.valueOf(r.me())).substring(0, 32), "server_ready", true, "products", list);
    }

    /** Grants a paid purchase by its product's kind, once per purchase token. */
    private JSONObject verifyPurchase(Req r) throws Exception {
        // Checks run in order: known product, token present, token paid, token owner. The product
        // id is matched exactly as sent.
        int me = r.me(); JSONObject p = products.get(r.str("product_id")); String token = r.str("purchase_token");
        if (p == null) throw new Fail(404, "unknown_product", "Неизвестный товар.");
        if (token.isEmpty()) throw new Fail(422, "validation", "Нет токена покупки.");
        if (!paidTokens.contains(token)) throw new Fail(402, "payment_not_verified", "Google Play не подтвердил оплату этой покупки");
        Integer owner = purchases.get(token);
        // A paid token binds to the first user who redeems it. Another user then gets 409, and the
        // same user gets already_granted without a second grant.
        if (owner != null && owner != me) throw new Fail(409, "purchase_taken", "Покупка уже привязана к другому аккаунту.");
        if (owner != null) return obj("granted", true, "already_granted", true, "kind", p.getString("kind"));
        purchases.put(token, me);
        JSONObject u = users.get(me);
        switch (p.getString("kind")) {
            case "vip": u.put("is_vip", true); break;
            // A boost adds a day from whichever is later, now or the current end: a promotion with
            // 5 hours left ends 29 hours from now.
            case "boost": u.put("promoted_until", Math.max(now(), u.optLong("promoted_until")) + DAY); break;
            // A gift product adds one of the gift named by its gift_id to the buyer's inventory.
            case "gift": inventory.computeIfAbsent(me, x -> new HashMap<>()).merge(p.getInt("gift_id"), 1, Integer::sum); break;
            default: throw new Fail(422, "validation", "Товар нельзя начислить.");
        }
        return obj("granted", true, "kind", p.getString("kind"), "product_id", p.getString("id"), "user", self(u));
    }
}
