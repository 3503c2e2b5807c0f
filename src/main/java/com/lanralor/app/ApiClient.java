/*
 * Sends JSON and multipart requests to the API and hands each result back on the main thread. The
 * get, post, delete and postMultipart methods all go through send, which runs call on POOL and
 * posts either the JSON or the ApiException to MAIN. call does one exchange and, on a 401 for an
 * authorised request, goes through refreshed and repeats the exchange once with the new access
 * token. Refreshes from every ApiClient instance are serialised on the static REFRESH_LOCK.
 * Request bodies are Body writers rather than bytes, so a retried exchange writes the body again.
 */
package com.lanralor.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * JSON client of the LanraLor API. Requests run on a small pool and callbacks land on the main
 * thread. The base URL comes from the system property lanralor.api.
 */
public final class ApiClient {
    /**
     * Both methods run on the main thread, and send invokes exactly one of them per request.
     */
    public interface Callback { void onSuccess(JSONObject json); void onError(ApiException e); }
    /**
     * A body is written straight into the connection's stream on each exchange, so the same Body
     * can be replayed when call retries after a refresh.
     */
    private interface Body { void write(OutputStream out) throws IOException; }

    /**
     * A fixed pool of four threads shared by all clients; four requests run at once and the rest
     * wait in its queue. AppStart reads its active count and queue to tell when the app has gone
     * quiet.
     */
    static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static rather than per instance, so two clients holding the same stale token still refresh
     * one after the other.
     */
    private static final Object REFRESH_LOCK = new Object();
    private final Context context;
    private final TokenStore tokens;

    /**
     * Keeps the application context, so a client built from an activity does not hold that
     * activity.
     */
    public ApiClient(Context c) { context = c.getApplicationContext(); tokens = new TokenStore(context); }

    public TokenStore tokens() { return tokens; }

    private static String baseUrl() { String b = System.getProperty("lanralor.api", "https://app.example/api/v1/"); return b.endsWith("/") ? b : b + "/"; }

    public void get(String path, boolean auth, Callback cb) { send("GET", path, null, null, auth, cb); }
    /**
     * A null body is sent as "{}" (see json), so POST and DELETE always carry a JSON object.
     */
    public void post(String path, JSONObject body, boolean auth, Callback cb) { send("POST", path, "application/json; charset=utf-8", json(body), auth, cb); }
    public void delete(String path, JSONObject body, boolean auth, Callback cb) { send("DELETE", path, "application/json; charset=utf-8", json(body), auth, cb); }

    /**
     * The file is streamed from the ContentResolver with its display name and type, and read again
     * if the call is retried after a token refresh.
     */
    public void postMultipart(String path, Map<String, String> fields, String fileField, Uri file, boolean auth, Callback cb) {
        // A fresh random boundary per upload makes it very unlikely to appear inside the file
        // bytes.
        String boundary = "LanraLor-" + UUID.randomUUID();
        send("POST", path, "multipart/form-data; boundary=" + boundary, out -> {
            // Each text field becomes its own part, written before the file part. Keys and values
            // go in as UTF-8 without escaping.
            for (Map.Entry<String, String> f : fields.entrySet()) out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            ContentResolver cr = context.getContentResolver(); String name = displayName(cr, file); String type = cr.getType(file);
            // When the resolver knows no MIME type, the type is guessed from the file name's
            // extension; if that also fails, the header falls back to application/octet-stream.
            if (type == null) type = URLConnection.guessContentTypeFromName(name);
            // Double quotes are stripped from the file name so they cannot end the quoted filename
            // value early.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + name.replace("\"", "") + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Copies the file in 32 KiB chunks. A null stream becomes an IOException, which
            // exchange reports as a status-0 error like any other I/O failure.
            try (InputStream in = cr.openInputStream(file)) { if (in == null) throw new IOException("Файл недоступен"); byte[] buf = new byte[32 * 1024]; for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n); }
            // The leading CRLF ends the file bytes, and the trailing "--" marks the last part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }, auth, cb);
    }

    /**
     * The JSON is serialised once, when json is called, so a retry sends exactly the same bytes.
     */
    private static Body json(JSONObject body) { byte[] b = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8); return out -> out.write(b); }

    private static String displayName(ContentResolver cr, Uri file) {
        // Any failure of the query is ignored so that the URI's last path segment can serve as the
        // name instead.
        try (Cursor c = cr.query(file, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0); } catch (Exception ignored) {}
        String last = file.getLastPathSegment();
        // Falls back to "photo" when the URI has no usable last segment, so the filename header is
        // never empty.
        return last == null || last.isEmpty() ? "photo" : last;
    }

    /**
     * Does not block the caller. Errors arrive as ApiException through cb.onError, never as a
     * thrown exception.
     */
    private void send(String method, String path, String type, Body body, boolean auth, Callback cb) {
        POOL.execute(() -> {
            JSONObject result = null; ApiException error = null;
            try { result = call(method, path, type, body, auth); } catch (ApiException e) { error = e; }
            // Effectively-final copies are needed because the lambda posted to MAIN captures them.
            final JSONObject r = result; final ApiException e = error;
            MAIN.post(() -> { if (e == null) cb.onSuccess(r); else cb.onError(e); });
        });
    }

    /**
     * A 401 on an authorised call refreshes the tokens once and repeats the call; if the refresh
     * fails the caller gets the 401.
     */
    private JSONObject call(String method, String path, String type, Body body, boolean auth) throws ApiException {
        // The token used is remembered so refreshed can tell whether another thread has already
        // replaced it.
        String access = auth ? tokens.access() : null;
        try { return exchange(method, path, type, body, access); }
        catch (ApiException e) {
            // Only a 401 on an authenticated call leads to a refresh. Anything else, or a refresh
            // that fails, rethrows the original exception.
            if (!auth || e.status != 401 || !refreshed(access)) throw e;
            // The retry's own failure propagates as is; there is no second refresh.
            return exchange(method, path, type, body, tokens.access());
        }
    }

    /**
     * One refresh at a time. A call whose token another refresh has already replaced just retries
     * with the new one.
     */
    private boolean refreshed(String failedAccess) {
        // Holding the lock across the network call keeps concurrent 401s from spending the same
        // refresh token twice.
        synchronized (REFRESH_LOCK) {
            String now = tokens.access();
            // Another thread has already refreshed. For example, a call sent with token A finds
            // token B stored and just retries with B.
            if (!now.isEmpty() && !now.equals(failedAccess)) return true;
            String refresh = tokens.refresh();
            // Without a refresh token there is nothing to try, and the caller gets the 401.
            if (refresh.isEmpty()) return false;
            try {
                // Passing a null token means no Authorization header is sent. A usable answer must
                // contain a "tokens" object with a non-empty access_token.
                JSONObject t = exchange("POST", "auth/refresh.php", "application/json; charset=utf-8", json(new JSONObject().put("refresh_token", refresh)), null).optJSONObject("tokens");
                if (t == null || t.optString("access_token").isEmpty()) return false;
                tokens.save(t);
                return true;
            } catch (Exception e) { return false; }
        }
    }

    /**
     * Performs one HTTP round trip, returning the parsed JSON on success or throwing ApiException
     * with the status, the server's code and a message.
     */
    private JSONObject exchange(String method, String path, String type, Body body, String access) throws ApiException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            // Allows 15 s to connect and 30 s between reads.
            c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (access != null && !access.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + access);
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", type);
                // Chunked streaming (0 selects the default chunk size) keeps large uploads from
                // being buffered in memory to compute a length.
                if (type.startsWith("multipart/")) c.setChunkedStreamingMode(0);
                try (OutputStream out = c.getOutputStream()) { body.write(out); }
            }
            int status = c.getResponseCode();
            // At 400 and above the body comes from the error stream, which may be null; read turns
            // null into an empty string.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            JSONObject json;
            // A body that is not a JSON object leaves json null, which selects the "unclear
            // answer" message below.
            try { json = new JSONObject(read(in)); } catch (Exception notJson) { json = null; }
            // Success needs a 2xx status, a JSON object and an "ok" that is not false, where a
            // missing "ok" counts as true. So 200 with {"ok":false,"error":"x"} still throws, with
            // status 200 and message "x".
            if (status >= 200 && status < 300 && json != null && json.optBoolean("ok", true)) return json;
            String message = json == null ? "" : json.optString("error", "");
            // When the server gives no "error" text, the message tells an unparseable body apart
            // from a parsed one, and both include the status.
            if (message.isEmpty()) message = json == null ? "Сервер ответил непонятно (HTTP " + status + ")." : "Ошибка сервера (HTTP " + status + ").";
            // The code is null when the JSON lacks "code" or holds JSON null there.
            throw new ApiException(status, json == null || json.isNull("code") ? null : json.optString("code", null), message);
        } catch (ApiException e) { throw e; }
        catch (Exception e) { throw new ApiException(0, null, "Нет соединения с сервером. Проверь интернет и попробуй ещё раз."); }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; a null stream yields "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; for (int n; (n = s.read(buf)) != -1; ) out.write(buf, 0, n); return out.toString("UTF-8"); }
    }
}
