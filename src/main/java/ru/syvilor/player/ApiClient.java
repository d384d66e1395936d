/*
 * Wraps the player's server API as asynchronous calls. Each public method queues a task on a
 * bounded executor, and that task calls requestJson to send a JSON request to a path under the
 * configured server URL and parse the JSON reply. The task then maps the reply into a result
 * object and hands it to a Callback on the main thread through postSuccess or postError. HTTP
 * failures travel as ApiException with their status, and other exceptions arrive with status 0.
 * All tasks share the volatile shutdown flag, the set of open transfers and the main-thread
 * handler; after shutdown() no new request starts and no callback is delivered.
 */
package ru.syvilor.player;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.syvilor.player.Models.BootstrapResponse;
import ru.syvilor.player.Models.ChannelItem;
import ru.syvilor.player.Models.EpgItem;
import ru.syvilor.player.Models.LiveEpgResponse;
import ru.syvilor.player.Models.PaymentInvoice;
import ru.syvilor.player.Models.UserStatus;

public final class ApiClient {
    /**
     * Fallback User-Agent, sent only when prefs is null; otherwise prefs.buildUserAgent() supplies
     * the header.
     */
    public static final String USER_AGENT = "SyviLorPlayer/1.0 (Android; Native)";

    /**
     * Cap on the response body, 8 MiB, handed to HttpTransfer.readUtf8 for every request.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    /**
     * Per-request budget given to each HttpTransfer, alongside the 10 s connect and 15 s read
     * timeouts set on the connection itself.
     */
    private static final long REQUEST_TIMEOUT_MS = 30_000L;
    /**
     * Runs every request task; when it refuses a task, submit reports a too-many-requests error
     * instead of letting the exception escape.
     */
    private final ThreadPoolExecutor executor =
            BoundedExecutors.create("api-client", 3, 32);
    /**
     * Transfers currently in flight, so shutdown() can close them from another thread; requestJson
     * adds one on entry and removes it in its finally block.
     */
    private final Set<HttpTransfer> transfers = ConcurrentHashMap.newKeySet();
    /**
     * Every callback is delivered through this handler on the main looper, so callback code runs
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PlayerPrefs prefs;
    /**
     * Set by shutdown() and never cleared; volatile because worker threads and the main thread
     * both read it.
     */
    private volatile boolean shutdown;

    /**
     * Gets at most one of onSuccess or onError per call, on the main thread; statusCode is the
     * HTTP status, a fixed code chosen by the calling method, or 0 for network, parse and
     * rejection failures.
     */
    public interface Callback<T> {
        void onSuccess(T value);
        void onError(String message, int statusCode);
    }

    public ApiClient(PlayerPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Read on every request, so a server URL changed in prefs applies to the next call without
     * recreating the client.
     */
    private String baseUrl() {
        return prefs.getServerUrl();
    }

    /**
     * A null device name is sent as "Android TV"; a reply without ok=true is reported with status
     * 400 and the server's error text, and expiresIn falls back to 900 when expires_in is absent.
     */
    public void requestTvPairCode(final String deviceName, final Callback<TvPairRequestResult> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("device_name", deviceName == null ? "Android TV" : deviceName);
                    JSONObject json = requestJson("POST", baseUrl() + "/api/player/pair/request", null, body);
                    if (!json.optBoolean("ok", false)) {
                        postError(cb, json.optString("error", "Не удалось запросить код ТВ"), 400);
                        return;
                    }
                    TvPairRequestResult r = new TvPairRequestResult();
                    r.code = json.optString("code", "");
                    r.expiresIn = json.optInt("expires_in", 900);
                    postSuccess(cb, r);
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, "Ошибка сети: " + e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * There is no ok check here: any 2xx or 3xx reply is a poll result whose status defaults to
     * pending, and token and user are filled only when the status is "paired".
     */
    public void pollTvPairCode(final String code, final Callback<TvPairPollResult> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    String url = baseUrl() + "/api/player/pair/poll?code="
                            + URLEncoder.encode(code, "UTF-8");
                    JSONObject json = requestJson("GET", url, null, null);
                    TvPairPollResult r = new TvPairPollResult();
                    r.status = json.optString("status", "pending");
                    if ("paired".equals(r.status)) {
                        r.token = json.optString("token", "");
                        r.user = UserStatus.fromJson(json.optJSONObject("user"));
                    }
                    postSuccess(cb, r);
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * The code is trimmed before sending, so surrounding spaces from input do not break the match;
     * a reply without ok=true becomes a 401 error.
     */
    public void authByCode(final String code, final Callback<AuthResult> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("mode", "code");
                    body.put("code", code == null ? "" : code.trim());
                    JSONObject json = requestJson("POST", baseUrl() + "/api/player/auth", null, body);
                    if (!json.optBoolean("ok", false)) {
                        postError(cb, json.optString("error", "Код не найден или истёк"), 401);
                        return;
                    }
                    AuthResult r = new AuthResult();
                    r.token = json.optString("token", "");
                    r.user = UserStatus.fromJson(json.optJSONObject("user"));
                    postSuccess(cb, r);
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, "Ошибка подключения к серверу: " + e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * The login is trimmed but the password is sent unchanged, and null values become empty
     * strings; a reply without ok=true becomes a 401 error.
     */
    public void authByLogin(final String login, final String password, final Callback<AuthResult> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("mode", "login");
                    body.put("login", login == null ? "" : login.trim());
                    body.put("password", password == null ? "" : password);
                    JSONObject json = requestJson("POST", baseUrl() + "/api/player/auth", null, body);
                    if (!json.optBoolean("ok", false)) {
                        postError(cb, json.optString("error", "Неверный логин или пароль"), 401);
                        return;
                    }
                    AuthResult r = new AuthResult();
                    r.token = json.optString("token", "");
                    r.user = UserStatus.fromJson(json.optJSONObject("user"));
                    postSuccess(cb, r);
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, "Ошибка подключения к серверу: " + e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * Empty category names and non-object channel entries are dropped, and server_time falls back
     * to the device clock in seconds when absent; a reply without ok=true is reported as 401.
     */
    public void fetchBootstrap(final String token, final Callback<BootstrapResponse> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = requestJson("GET", baseUrl() + "/api/player/bootstrap", token, null);
                    if (!json.optBoolean("ok", false)) {
                        postError(cb, json.optString("error", "Ошибка загрузки списка каналов"), 401);
                        return;
                    }
                    BootstrapResponse r = new BootstrapResponse();
                    r.serverTime = json.optLong("server_time", System.currentTimeMillis() / 1000L);
                    r.user = UserStatus.fromJson(json.optJSONObject("user"));
                    JSONArray cats = json.optJSONArray("categories");
                    if (cats != null) {
                        for (int i = 0; i < cats.length(); i++) {
                            String name = cats.optString(i, "");
                            if (!name.isEmpty()) r.categories.add(name);
                        }
                    }
                    JSONArray channels = json.optJSONArray("channels");
                    if (channels != null) {
                        for (int i = 0; i < channels.length(); i++) {
                            JSONObject ch = channels.optJSONObject(i);
                            if (ch != null) r.channels.add(ChannelItem.fromJson(ch));
                        }
                    }
                    postSuccess(cb, r);
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, "Не удалось загрузить каталог: " + e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * There is no ok check, so a successful reply without a programmes array yields an empty list
     * rather than an error.
     */
    public void fetchChannelEpg(final String token, final String channelId,
            final Callback<List<EpgItem>> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    String url = baseUrl() + "/api/player/epg?channel_id="
                            + URLEncoder.encode(channelId, "UTF-8");
                    JSONObject json = requestJson("GET", url, token, null);
                    List<EpgItem> list = new ArrayList<>();
                    JSONArray arr = json.optJSONArray("programmes");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o != null) list.add(EpgItem.fromJson(o));
                        }
                    }
                    postSuccess(cb, list);
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, "Не удалось загрузить телепрограмму: " + e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * Groups programmes by channel id from the epg object; keys whose value is not an array are
     * skipped, and entries for which EpgItem.fromJson returns null are dropped, so a channel can
     * map to an empty list.
     */
    public void fetchLiveEpg(final String token, final Callback<LiveEpgResponse> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    String url = baseUrl() + "/api/player/epg-live";
                    JSONObject json = requestJson("GET", url, token, null);
                    if (!json.optBoolean("ok", false)) {
                        postError(cb, json.optString("error", "EPG update failed"), 400);
                        return;
                    }

                    LiveEpgResponse out = new LiveEpgResponse();
                    out.serverTime = json.optLong("server_time", System.currentTimeMillis() / 1000L);
                    JSONObject epg = json.optJSONObject("epg");
                    if (epg != null) {
                        Iterator<String> keys = epg.keys();
                        while (keys.hasNext()) {
                            String channelId = keys.next();
                            JSONArray arr = epg.optJSONArray(channelId);
                            if (arr == null) {
                                continue;
                            }
                            List<EpgItem> programmes = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                EpgItem item = EpgItem.fromJson(arr.optJSONObject(i));
                                if (item != null) {
                                    programmes.add(item);
                                }
                            }
                            out.epgByChannel.put(channelId, programmes);
                        }
                    }
                    postSuccess(cb, out);
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * Any 2xx or 3xx reply counts as success, and the result is whatever UserStatus.fromJson makes
     * of the user field.
     */
    public void fetchAccount(final String token, final Callback<UserStatus> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = requestJson("GET", baseUrl() + "/api/player/account", token, null);
                    UserStatus user = UserStatus.fromJson(json.optJSONObject("user"));
                    postSuccess(cb, user);
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * The whole reply object, not a nested field, is parsed into the invoice; a reply without
     * ok=true becomes a 400 error.
     */
    public void createPayment(final String token, final String planCode, final String paymentType,
            final Callback<PaymentInvoice> cb) {
        submit(cb, new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("plan_code", planCode);
                    body.put("payment_type", paymentType);
                    JSONObject json = requestJson("POST", baseUrl() + "/api/player/pay", token, body);
                    if (!json.optBoolean("ok", false)) {
                        postError(cb, json.optString("error", "Ошибка создания счёта"), 400);
                        return;
                    }
                    postSuccess(cb, PaymentInvoice.fromJson(json));
                } catch (ApiException e) {
                    postError(cb, e.getMessage(), e.code);
                } catch (Exception e) {
                    postError(cb, "Ошибка создания платежа: " + e.getMessage(), 0);
                }
            }
        });
    }

    /**
     * Performs one blocking HTTP exchange on the calling worker thread and returns the parsed
     * reply. A non-empty token is sent both as X-Player-Token and as a Bearer Authorization
     * header, and a non-null body is sent as UTF-8 JSON.
     */
    private JSONObject requestJson(String method, String urlText, String token, JSONObject body) throws Exception {
        HttpTransfer transfer = new HttpTransfer(REQUEST_TIMEOUT_MS);
        // Registered before anything else, so shutdown() can find and close it while this request
        // is open.
        transfers.add(transfer);
        HttpURLConnection conn = null;
        try {
            // A task that was already running when shutdown() was called stops here instead of
            // connecting.
            if (shutdown) throw new IOException("Загрузка прервана");
            conn = (HttpURLConnection) new URL(urlText).openConnection();
            transfer.attach(conn);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", prefs != null ? prefs.buildUserAgent() : USER_AGENT);
            conn.setRequestProperty("Accept", "application/json");

            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("X-Player-Token", token);
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode needs the byte count, not the character count: each Cyrillic
                // letter in the body takes 2 bytes in UTF-8.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
            }

            transfer.beforeRead(conn, 15000);
            int code = conn.getResponseCode();
            // Bodies of 2xx and 3xx replies come from the input stream, and bodies of 4xx and 5xx
            // replies come from the error stream, so a server error message can still be parsed.
            InputStream in = code >= 200 && code < 400
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            String raw = HttpTransfer.readUtf8(conn, in, MAX_RESPONSE_BYTES,
                    transfer, 15000);
            // An empty body becomes an empty object, so callers see "ok" as false. A success body
            // that is not JSON throws JSONException and surfaces with status 0; an error body that
            // is not JSON, such as an HTML page, still reports the HTTP status below.
            JSONObject json;
            try {
                json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            } catch (JSONException e) {
                if (code < 400) throw e;
                json = new JSONObject();
            }
            // For example, a 404 with {"error":"not found"} throws ApiException("not found", 404),
            // while a 502 HTML page throws ApiException("HTTP 502", 502).
            if (code >= 400) {
                throw new ApiException(json.optString("error", "HTTP " + code), code);
            }
            return json;
        } finally {
            // Runs on every exit, success or throw, so the transfer leaves the set and the
            // connection is released even after a parse error.
            transfers.remove(transfer);
            transfer.close();
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Carries the HTTP status of a 4xx or 5xx reply, so the catch blocks pass it to onError
     * unchanged.
     */
    private static final class ApiException extends Exception {
        final int code;

        ApiException(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    /**
     * After shutdown the task is dropped with no callback at all; a rejected task gets an error
     * with status 0, which postError still suppresses if shutdown has begun.
     */
    private void submit(Callback<?> cb, Runnable task) {
        if (shutdown) {
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            postError(cb, "Ошибка сети: слишком много запросов", 0);
        }
    }

    /**
     * The flag is set first, so running tasks stop posting and new submits are ignored. Workers
     * are then interrupted, open transfers are closed, and callbacks already queued on the main
     * thread are removed.
     */
    public void shutdown() {
        shutdown = true;
        executor.shutdownNow();
        for (HttpTransfer transfer : transfers) {
            transfer.close();
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The flag is checked again on the main thread because shutdown() may run between posting and
     * delivery; removing queued callbacks alone would miss a post made just after the removal.
     */
    private <T> void postSuccess(final Callback<T> cb, final T value) {
        if (cb == null || shutdown) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!shutdown) cb.onSuccess(value);
            }
        });
    }

    /**
     * Uses the same two checks as postSuccess, before posting and again on the main thread, so an
     * error is not delivered once shutdown has been seen.
     */
    private <T> void postError(final Callback<T> cb, final String message, final int code) {
        if (cb == null || shutdown) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!shutdown) cb.onError(message, code);
            }
        });
    }

    /**
     * Pairing code to show on the TV and its lifetime as given by expires_in.
     */
    public static final class TvPairRequestResult {
        public String code;
        public int expiresIn;
    }

    /**
     * token and user stay null unless status is "paired".
     */
    public static final class TvPairPollResult {
        public String status;
        public String token;
        public UserStatus user;
    }

    /**
     * Result of both authByCode and authByLogin.
     */
    public static final class AuthResult {
        public String token;
        public UserStatus user;
    }
}
