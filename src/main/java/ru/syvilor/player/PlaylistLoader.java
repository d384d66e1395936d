/*
 * Loads channel playlists for numbered slots on a background executor and reports progress,
 * results and errors on the main looper. The public entry points capture the current cancel epoch
 * and queue a task keyed by slot id and source hash. Each task goes through fetch, which reads a
 * file, an Xtream JSON API or an HTTP URL depending on the slot type. The body is streamed through
 * CountingInputStream into PlaylistParser and checked against PlaylistBudget. fetchInto then
 * writes the cache and slot metadata under a lock on the store, but only while the stored slot
 * still has the same source hash. cancelLoads bumps the epoch and disconnects registered
 * connections, so running tasks fail at their next check and later results, progress and ordinary
 * errors are dropped.
 */
package ru.syvilor.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Загрузка и разбор плейлиста в фоновом потоке. Результат, прогресс и ошибки отдаются
 * в главный поток через {@link Callback}.
 *
 * <p>Источник плейлиста (см. {@link PlaylistSlot#type}): интернет-ссылка, выбранный файл
 * или аккаунт Xtream.</p>
 */
public final class PlaylistLoader {

    /** Кэш плейлиста «устарел» через 12 часов. */
    private static final long STALE_MS = 12L * 3600_000L;

    /**
     * Every method is invoked from a Runnable posted to the main looper Handler. One load call can
     * produce onResult twice: first with the cached copy, then with fresh data when that copy is
     * older than STALE_MS. After cancelLoads, onResult, onProgress and ordinary onError messages
     * from the earlier epoch are suppressed, but the interruption notice is still posted.
     */
    public interface Callback {
        /** Сообщение об ошибке загрузки (на главном потоке). */
        void onError(String message);
        /** Промежуточное сообщение о прогрессе загрузки (на главном потоке). */
        void onProgress(String message);
        /** Вызывается на главном потоке с успешно загруженным плейлистом. */
        void onResult(PlaylistSlot slot, Loaded loaded);
    }

    /** Результат загрузки: данные плейлиста, момент загрузки и флаг «из кэша». */
    public static final class Loaded {
        /**
         * Parsed playlist; when fromCache is true it is whatever PlaylistCache.read returned for
         * this slot's source hash.
         */
        public final PlaylistParser.Result data;
        /**
         * Wall-clock milliseconds of the fetch; for cached data it is the timestamp stored with
         * the cache entry, which load compares against STALE_MS.
         */
        public final long fetchedAtMs;
        /** {@code true}, если данные отданы из кэша, а не принесены с сервера в этот вызов. */
        public final boolean fromCache;
        Loaded(PlaylistParser.Result data, long fetchedAtMs, boolean fromCache) {
            this.data = data; this.fetchedAtMs = fetchedAtMs; this.fromCache = fromCache;
        }
    }

    /** Через сколько прочитанных байт сообщать о промежуточном прогрессе. */
    private static final int PROGRESS_STEP = 200 * 1024;
    /** Объём заголовка для магии, BOM и чтения {@code encoding} XML-декларации. */
    private static final int HEAD = 8192;
    /**
     * Cap of 64 MiB (67,108,864 bytes) per source; CountingInputStream enforces it on every
     * stream, and readBody also checks its buffer against it.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;
    private static final String FILE_REPICK = "Не удалось открыть файл. Выберите его заново в настройках плейлиста";
    private static final String INTERRUPTED = "Загрузка прервана";
    private static final String SLOT_CHANGED = "Настройки плейлиста изменились во время загрузки";
    private static final String EMPTY_PLAYLIST = "В плейлисте не найдено ни одного канала";

    /**
     * Runs every task, including the deferred cache write in acceptChecked; submit turns a
     * rejection into a false return instead of an exception.
     */
    private final ThreadPoolExecutor executor =
            LoadBudget.workers("playlist-loader", 1, 8);
    /**
     * Bound to the main looper, so every callback Runnable posted through it runs on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context ctx;
    private final PlaylistStore store;
    private final PlayerPrefs prefs;
    /**
     * Registry of the HTTP connections currently open for this loader, shared by all worker tasks;
     * cancelLoads disconnects whatever it holds.
     */
    private final Connections connections = new Connections();
    /**
     * Generation number: a task remembers the value at submission, and any later cancelLoads
     * increments it, which makes ensureActive throw and the post helpers drop that task's
     * callbacks.
     */
    private volatile int cancelEpoch = 0;
    private volatile boolean shutdown = false;
    /**
     * Keys of the form slotId:sourceHash for tasks that are queued or running; a second request
     * for the same slot and source is refused, while a changed source gives a new key.
     */
    private final Set<String> pendingLoads =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public PlaylistLoader(Context context, PlaylistStore store, PlayerPrefs prefs) {
        // Only the application context is kept, so the loader does not hold on to the component
        // that created it.
        this.ctx = context.getApplicationContext();
        this.store = store;
        this.prefs = prefs;
    }

    /**
     * Cancellation point used before each connection, on every stream read and before saving. It
     * throws the private Cancelled, an IOException, when the epoch is outdated, the loader is shut
     * down or the worker was interrupted, which shutdownNow does.
     */
    private void ensureActive(int epoch) throws Cancelled {
        if (epoch != cancelEpoch || shutdown || Thread.currentThread().isInterrupted()) {
            throw new Cancelled();
        }
    }

    private boolean submit(Runnable runnable) {
        try {
            executor.execute(runnable);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * The wrapper removes the key in finally whether the task returns or throws; on rejection the
     * key is removed at once, otherwise the slot would stay blocked. Example: slot 3 with hash
     * ab12… gives key 3:ab12…, and a second load of slot 3 while the first runs gets the "already
     * running" error.
     */
    private void submitLoad(
            PlaylistSlot slot, Callback callback, int epoch, Runnable runnable) {
        String key = slot.id + ":" + sourceHash(slot);
        if (!pendingLoads.add(key)) {
            postError("Загрузка этого плейлиста уже выполняется", callback, epoch);
            return;
        }
        if (!submit(() -> {
            try {
                runnable.run();
            } finally {
                pendingLoads.remove(key);
            }
        })) {
            pendingLoads.remove(key);
            postError("Загрузчик занят, повторите позже", callback, epoch);
        }
    }

    /**
     * Загружает плейлист {@code slot}: сначала отдаёт кэш, если он есть; если кэша нет
     * или он устарел (12 часов) — загружает заново с сервера/из файла. Результат придёт
     * через {@link Callback} на главном потоке.
     */
    public void load(PlaylistSlot slot, boolean forceNetwork, Callback cb) {
        // The epoch is read on the calling thread, so a cancelLoads issued after this call but
        // before the task starts still cancels it.
        final int epoch = cancelEpoch;
        submitLoad(slot, cb, epoch, new Runnable() {
            @Override public void run() {
                try {
                    ensureActive(epoch);
                    Loaded cached = forceNetwork ? null : readCache(slot);
                    if (cached != null) {
                        postResult(slot, cached, cb, epoch);
                        // Example: a cache fetched 13 hours ago is posted first, then this age
                        // check fails (13 h is not under 12 h) and fetchInto delivers fresh data
                        // or an error; a 2-hour-old cache ends the task here.
                        if (System.currentTimeMillis() - cached.fetchedAtMs < STALE_MS) {
                            return; // Кэш свежий, сеть не нужна.
                        }
                    }
                    fetchInto(slot, cb, epoch);
                } catch (Cancelled ignored) {
                    // Only the first ensureActive can throw here, since readCache swallows its
                    // errors and fetchInto reports its own failures through report.
                    postInterrupted(cb);
                }
            }
        });
    }

    /** Всегда качает с сервера/с диска, игнорируя кэш (принудительное обновление). */
    public void refresh(PlaylistSlot slot, Callback cb) {
        final int epoch = cancelEpoch;
        submitLoad(slot, cb, epoch, new Runnable() {
            @Override public void run() {
                try {
                    ensureActive(epoch);
                    // Unlike load, no cached result is posted first, even when the cache is fresh.
                    fetchInto(slot, cb, epoch);
                } catch (Cancelled ignored) {
                    postInterrupted(cb);
                }
            }
        });
    }

    /**
     * Проверяет источник, не меняя сохранённые настройки и кэш.
     * Колбэк возвращает несохранённый результат; вызывающий экран
     * принимает его явно через {@link #acceptChecked(PlaylistSlot, Loaded)}.
     */
    public void check(PlaylistSlot slot, Callback cb) {
        final int epoch = cancelEpoch;
        submitLoad(slot, cb, epoch, new Runnable() {
            @Override public void run() {
                try {
                    ensureActive(epoch);
                    // Shares fetch with the other entry points but writes neither cache nor store
                    // and does not compare against the stored slot, because the slot being checked
                    // may not be saved yet.
                    PlaylistParser.Result data = fetch(slot, progress(cb, epoch), epoch);
                    // Re-checked after parsing so that a load cancelled while parsing finished is
                    // not reported as a success.
                    ensureActive(epoch);
                    if (data.channels.isEmpty()) {
                        throw new IOException("В плейлисте не найдено ни одного канала");
                    }
                    postResult(slot, new Loaded(data, System.currentTimeMillis(), false), cb, epoch);
                } catch (Exception e) {
                    report(e, cb, epoch);
                }
            }
        });
    }

    /**
     * Сохраняет проверенный источник и в фоне пишет результат проверки в кэш,
     * если источник слота к тому времени не изменился.
     */
    public PlaylistSlot acceptChecked(PlaylistSlot checked, Loaded loaded) {
        // Works on a copy so the caller's slot is left unchanged. An id of 0 means a new slot and
        // takes store.firstFreeId(); only ids 1 to 5 are accepted, so any other value fails before
        // anything is saved.
        PlaylistSlot candidate = checked.copy();
        if (candidate.id == 0) candidate.id = store.firstFreeId();
        if (candidate.id <= 0 || candidate.id > 5) {
            throw new IllegalStateException("Нет свободного места для плейлиста");
        }
        // Without a loaded result only the settings are saved; an empty channel list is rejected
        // before the save, so no slot is stored with zero channels from a check.
        if (loaded != null) {
            if (loaded.data.channels.isEmpty()) {
                throw new IllegalArgumentException(EMPTY_PLAYLIST);
            }
            applyMetadata(candidate, loaded.data, loaded.fetchedAtMs);
        }
        store.save(candidate);
        if (loaded != null) {
            // The hash comes from the saved candidate so the deferred writer can tell whether the
            // source changed again before it runs; under the store lock, a deleted or changed slot
            // skips the cache write.
            final String sourceHash = sourceHash(candidate);
            // The boolean from submit is ignored: if the executor rejects the task, the settings
            // stay saved and the cache is simply not written.
            submit(new Runnable() {
                @Override public void run() {
                    synchronized (store) {
                        PlaylistSlot current = store.get(candidate.id);
                        if (current != null && sourceHash.equals(sourceHash(current))) {
                            writeCache(current, loaded.data, loaded.fetchedAtMs);
                        }
                    }
                }
            });
        }
        return candidate;
    }

    /** Переносит данные успешной проверки в слот, не затирая введённое пользователем имя. */
    private static void applyMetadata(
            PlaylistSlot slot, PlaylistParser.Result data, long fetchedAtMs) {
        // Only a blank name is replaced by the playlist's own name; the EPG URL, channel count,
        // update time and account note are always overwritten, even with empty values.
        if (slot.name.trim().isEmpty()) slot.name = data.name;
        slot.autoEpgUrl = data.epgUrl;
        slot.channelCount = data.channels.size();
        slot.lastUpdateMs = fetchedAtMs;
        slot.accountNote = data.accountNote;
    }

    /**
     * Отменяет текущие и ещё не начавшиеся загрузки и разрывает открытые соединения;
     * их колбэки больше не вызываются.
     */
    public void cancelLoads() {
        // Bumping the epoch before disconnecting means a worker whose read fails because of the
        // disconnect already sees the new epoch, so report shows the interruption notice rather
        // than a network error.
        cancelEpoch++;
        connections.cancelAll();
    }

    /** Останавливает фоновый поток насовсем. */
    public void shutdown() {
        // The flag is set first so the post helpers stop posting before shutdownNow interrupts the
        // worker; later submissions are rejected.
        shutdown = true;
        cancelLoads();
        executor.shutdownNow();
    }

    private void fetchInto(PlaylistSlot slot, Callback cb, int epoch) {
        // The slot's source as it stood when the request began; the store is compared against it
        // twice, so a source edited during a slow download is not overwritten with data for the
        // old source.
        String sourceHash = sourceHash(slot);
        try {
            PlaylistParser.Result data = fetch(slot, progress(cb, epoch), epoch);
            ensureActive(epoch);
            if (data.channels.isEmpty()) {
                throw new IOException(EMPTY_PLAYLIST);
            }
            // Unlocked pre-check: if the slot was deleted meanwhile, its cache file is removed and
            // the load fails as deleted.
            PlaylistSlot latest = store.get(slot.id);
            if (latest == null) {
                PlaylistStore.cacheFile(ctx, "playlist", slot.id).delete();
                throw new IOException("Плейлист удалён");
            }
            if (!sourceHash(latest).equals(sourceHash)) {
                throw new IOException(SLOT_CHANGED);
            }
            long fetchedAt = System.currentTimeMillis();
            PlaylistSlot saveSlot;
            // The checks are repeated under the lock because the store may change after the
            // pre-check; acceptChecked's cache writer takes the same lock, so the two cache writes
            // for a slot never overlap.
            synchronized (store) {
                ensureActive(epoch);
                saveSlot = store.get(slot.id);
                if (saveSlot == null || !sourceHash(saveSlot).equals(sourceHash)) {
                    throw new IOException(SLOT_CHANGED);
                }
                writeCache(saveSlot, data, fetchedAt);
                // Metadata is applied to the slot re-read under the lock rather than to the slot
                // passed in, so the saved object starts from the store's latest state.
                applyMetadata(saveSlot, data, fetchedAt);
                store.save(saveSlot);
            }
            postResult(saveSlot, new Loaded(data, fetchedAt, false), cb, epoch);
        } catch (Exception e) {
            report(e, cb, epoch);
        }
    }

    /**
     * A socket error caused by cancelLoads arrives here as an ordinary IOException; the epoch test
     * keeps it from being shown as a network failure.
     */
    private void report(Exception e, Callback cb, int epoch) {
        if (e instanceof Cancelled || epoch != cancelEpoch) postInterrupted(cb);
        else postError(describe(e), cb, epoch);
    }

    /** Тянет плейлист с сервера или читает файл — в зависимости от {@code slot.type}. */
    private PlaylistParser.Result fetch(PlaylistSlot slot, SourceProgress progress, int epoch)
            throws Exception {
        // A non-blank slot User-Agent wins after trimming, otherwise prefs supplies the default;
        // the same trimmed value feeds sourceHash, so changing it counts as a source change.
        String ua = slot.userAgent.trim().isEmpty() ? prefs.buildUserAgent()
                : slot.userAgent.trim();

        PlaylistParser.Result data;
        // Any type other than a file or Xtream is treated as a URL.
        if (slot.type == PlaylistSlot.TYPE_FILE) {
            data = fetchFile(slot, progress, epoch);
        } else if (slot.type == PlaylistSlot.TYPE_XTREAM) {
            data = fetchXtream(slot, ua, progress, epoch);
        } else {
            data = fetchUrl(slot.url, ua, progress, epoch);
        }

        // An unnamed result takes the slot's display name. The budget is checked on the final
        // result, and seenEntries is emptied here for Xtream results too, which parseStream never
        // sees.
        if (data.name.isEmpty()) data.name = slot.effectiveName();
        new PlaylistBudget().check(data);
        data.seenEntries.clear();
        return data;
    }

    /** Загружает плейлист по HTTP/HTTPS с поддержкой gzip и ручными редиректами. */
    private PlaylistParser.Result fetchUrl(String rawUrl, String ua,
                                           SourceProgress progress, int epoch)
            throws Exception {
        // Only http and https pass after normalisation; any other scheme fails before a connection
        // is opened.
        String url = StreamRoutes.normalise(rawUrl);
        String scheme = StreamRoutes.scheme(url);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IOException("Ссылка должна начинаться с http:// или https://");
        }

        HttpURLConnection conn = open(url, ua, epoch);
        try {
            // The final connection's URL is the address after redirects, so relative entries
            // resolve against where the body came from; the original URL serves only as the format
            // hint.
            return parseStream(openBody(conn), url, conn.getURL().toExternalForm(),
                    progress, epoch);
        } finally {
            // Unregistering before disconnecting keeps a concurrent cancelAll from seeing this
            // connection again.
            release(conn);
            conn.disconnect();
        }
    }

    private PlaylistParser.Result fetchFile(PlaylistSlot slot, SourceProgress progress,
                                            int epoch) throws Exception {
        ensureActive(epoch);
        // An empty URI, a denied permission, a missing document and a null stream all map to the
        // same message, which asks the user to pick the file again.
        if (slot.fileUri.isEmpty()) throw new IOException(FILE_REPICK);
        InputStream in;
        try {
            in = ctx.getContentResolver().openInputStream(Uri.parse(slot.fileUri));
        } catch (SecurityException e) {
            throw new IOException(FILE_REPICK);
        } catch (FileNotFoundException e) {
            throw new IOException(FILE_REPICK);
        }
        if (in == null) throw new IOException(FILE_REPICK);
        try {
            return parseStream(in, slot.fileName, "", progress, epoch); // У файла нет базового URL.
        } finally {
            in.close();
        }
    }

    /** Получает каталог Xtream и потоково разбирает каналы, не храня JSON целиком. */
    private PlaylistParser.Result fetchXtream(PlaylistSlot slot, String ua,
                                              SourceProgress progress, int epoch)
            throws Exception {
        ensureActive(epoch);
        // Host and user must be non-blank before any request is made.
        if (slot.host.trim().isEmpty() || slot.user.trim().isEmpty()) {
            throw new IOException("Укажите сервер, логин и пароль");
        }
        String apiBase = slot.xtreamApiBase();

        progress.onStep("Проверка аккаунта…");
        HttpURLConnection accountConn = open(apiBase, ua, epoch);
        JSONObject userInfo;
        try {
            // The account request uses the API base without an action; its body is read whole
            // through readBody, and only the user_info member is kept.
            userInfo = readJsonObject(accountConn, progress, epoch).optJSONObject("user_info");
        } finally {
            release(accountConn);
            accountConn.disconnect();
        }
        // A missing auth field defaults to 1 and passes; any other value, or no user_info at all,
        // counts as a login failure. Example: {"user_info":{"auth":0}} fails, {"user_info":{}}
        // passes.
        if (userInfo == null || userInfo.optInt("auth", 1) != 1) {
            throw new IOException("Неверный логин, пароль или сервер Xtream");
        }
        progress.onStep("Категории…");
        HttpURLConnection categoryConn =
                open(apiBase + "&action=get_live_categories", ua, epoch);
        Map<String, String> categories;
        try {
            try {
                // Categories are streamed object by object up to PlaylistBudget.MAX_CATEGORIES;
                // the null result switches boundedObjects to its per-field size estimate instead
                // of the playlist budget.
                categories = PlaylistParser.xtreamCategoryNames(boundedObjects(
                        objects(categoryConn, progress, epoch), PlaylistBudget.MAX_CATEGORIES, null));
            } catch (IllegalStateException e) {
                throw unwrap(e);
            }
        } finally {
            release(categoryConn);
            categoryConn.disconnect();
        }

        progress.onStep("Каналы…");
        PlaylistParser.Result result = new PlaylistParser.Result();
        result.name = PlaylistSlot.hostOf(slot.host);
        result.accountNote = PlaylistParser.xtreamAccountNote(userInfo);
        // xmltv_url is resolved against apiBase so a relative path becomes absolute; when the
        // result is blank, the slot's own Xtream EPG URL is used.
        result.epgUrl = PlaylistParser.resolveUrl(apiBase, userInfo.optString("xmltv_url", ""));
        if (result.epgUrl.trim().isEmpty()) result.epgUrl = slot.xtreamEpgUrl();

        HttpURLConnection liveConn = open(apiBase + "&action=get_live_streams", ua, epoch);
        try {
            // Live streams are capped at 200,000 objects, and because result is passed, the
            // playlist budget is checked before each object, so oversized data stops mid-stream
            // rather than after the download.
            PlaylistParser.parseXtream(categories,
                    boundedObjects(objects(liveConn, progress, epoch), 200_000, result),
                    slot, result);
            new PlaylistBudget().check(result);
        } catch (IllegalStateException e) {
            throw unwrap(e);
        } finally {
            release(liveConn);
            liveConn.disconnect();
        }

        return result;
    }

    /**
     * Iterator methods cannot throw checked exceptions, so boundedObjects tunnels IOExceptions
     * through IllegalStateException. This returns the original IOException, including a Cancelled
     * one, so report still recognises cancellation; any other cause keeps only the message.
     */
    private static IOException unwrap(IllegalStateException error) {
        Throwable cause = error.getCause();
        if (cause instanceof IOException) return (IOException) cause;
        return new IOException(error.getMessage());
    }

    /** Перегрузка с таймаутами по умолчанию и без регистрации соединения. */
    static HttpURLConnection connect(String raw, String ua) throws Exception {
        // Defaults: 10 s to connect, 20 s per read, and no connection registry.
        return connect(raw, ua, 10000, 20000, null);
    }

    static HttpURLConnection connect(String raw, String ua, int connectMs, int readMs)
            throws Exception {
        return connect(raw, ua, connectMs, readMs, null);
    }

    /** Перегрузка без дополнительных заголовков. */
    static HttpURLConnection connect(String raw, String ua, int connectMs,
            int readMs, ConnectionWatch watch) throws Exception {
        return connect(raw, ua, Collections.emptyMap(), connectMs, readMs, watch);
    }

    /**
     * Открывает HTTP/HTTPS-соединение, следуя редиректам вручную, чтобы корректно
     * обработать URL вида {@code http→https} и относительные пути. Запрашивает gzip.
     * Бросает {@link IOException} с уже локализованным сообщением об HTTP-ошибке.
     */
    static HttpURLConnection connect(String raw, String ua, Map<String, String> extraHeaders,
            int connectMs, int readMs, ConnectionWatch watch) throws Exception {
        String target = raw;
        for (int redirects = 0; redirects < 6; redirects++) {
            HttpURLConnection conn =
                    (HttpURLConnection) new URL(target).openConnection();
            // Registration happens before the request, so cancelAll can disconnect a connection
            // still blocked connecting or waiting for the status line.
            if (watch != null) watch.opened(conn);
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            if (ua != null && !ua.isEmpty()) conn.setRequestProperty("User-Agent", ua);
            for (Map.Entry<String, String> header :
                    Models.normaliseRequestHeaders(extraHeaders).entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // These are set after the extra headers, so they replace same-named entries; gzip is
            // requested explicitly and decoded by openBody.
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            int status;
            try {
                status = conn.getResponseCode();
            } catch (IOException e) {
                // A connection that failed is unregistered and closed like any other ended hop.
                if (watch != null) watch.closed(conn);
                conn.disconnect();
                throw e;
            }
            // Any 3xx is treated as a redirect; one without Location, such as a 304, fails as
            // "HTTP 304".
            if (status >= 300 && status < 400) {
                String location = conn.getHeaderField("Location");
                if (watch != null) watch.closed(conn);
                conn.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new IOException("HTTP " + status);
                }
                target = new URL(new URL(target), location).toString();
                continue;
            }
            // Error statuses are closed and unregistered here, so callers only ever receive a
            // status below 300.
            if (status >= 400) {
                if (watch != null) watch.closed(conn);
                conn.disconnect();
                throw new IOException(httpMessage(status));
            }
            // The returned connection stays registered with the watch; the caller must unregister
            // and disconnect it.
            return conn;
        }
        throw new IOException("Слишком много перенаправлений");
    }

    private HttpURLConnection open(String raw, String ua, int epoch) throws Exception {
        // Adds the loader's registry and epoch to connect: the returned connection is registered
        // in connections and must go through release and disconnect in the caller.
        ensureActive(epoch);
        HttpURLConnection conn = connect(raw, ua, 10000, 20000, connections);
        if (epoch != cancelEpoch) { // Закрывает гонку между проверкой и регистрацией.
            connections.closed(conn);
            conn.disconnect();
            throw new Cancelled();
        }
        return conn;
    }

    private void release(HttpURLConnection conn) {
        connections.closed(conn);
    }

    /** Открывает тело ответа с распаковкой gzip, если {@code Content-Encoding: gzip}. */
    static InputStream openBody(HttpURLConnection conn) throws IOException {
        InputStream raw = conn.getInputStream();
        String enc = conn.getContentEncoding();
        // Content-Encoding is matched case-insensitively and as a substring, so "GZIP" or "x-gzip"
        // also trigger decompression with an 8 KiB buffer.
        if (enc != null && enc.toLowerCase(Locale.ROOT).contains("gzip")) {
            return new GZIPInputStream(raw, 8192);
        }
        return raw;
    }

    /** Понятное пользователю сообщение для HTTP-кода ошибки. */
    static String httpMessage(int status) {
        if (status == 403) return "HTTP 403 (доступ запрещён, попробуйте указать User-Agent)";
        if (status == 401) return "HTTP 401 (требуется авторизация)";
        if (status == 404) return "HTTP 404 (не найдено)";
        if (status == 429) return "HTTP 429 (слишком много запросов)";
        return "HTTP " + status;
    }

    /** Читает ответ целиком с лимитом размера. */
    private String readBody(HttpURLConnection conn, SourceProgress progress, int epoch)
            throws IOException {
        // Bytes pass CountingInputStream, for progress, cancellation and the 64 MiB cap, and then
        // LoadBudget.Input with its own limit argument.
        CountingInputStream input =
                new CountingInputStream(openBody(conn), progress, epoch);
        InputStream in = new LoadBudget.Input(input, 262144L, null);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // Reading stops at the first call that returns zero or less, not only at -1; the
            // buffer is also held to MAX_BYTES.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_BYTES) {
                    throw new IOException("Ответ сервера слишком большой");
                }
            }
            // Decoded as UTF-8 whatever the response headers say.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private JSONObject readJsonObject(HttpURLConnection conn, SourceProgress progress,
                                      int epoch) throws Exception {
        String body = readBody(conn, progress, epoch).trim();
        // After trimming, the body must start with '{'; an empty body, an HTML error page or a
        // JSON array all fail with the same message before JSONObject is tried.
        if (body.isEmpty() || body.charAt(0) != '{') {
            throw new IOException("Неверный ответ сервера");
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException("Неверный ответ сервера");
        }
    }

    private Iterator<Map<String, String>> objects(HttpURLConnection conn,
                                                  SourceProgress progress, int epoch)
            throws IOException {
        // Streams rather than buffers: a 64 KiB buffer under CountingInputStream, decoded as UTF-8
        // and fed through LoadBudget.Json into JsonScan. The connection must stay open until the
        // iterator is exhausted.
        CountingInputStream input = new CountingInputStream(
                new BufferedInputStream(openBody(conn), 65536), progress, epoch);
        return new JsonScan(new LoadBudget.Json(
                new InputStreamReader(input, StandardCharsets.UTF_8))).objects();
    }

    /**
     * Allows exactly maxItems items: with maxItems 2, a third hasNext that finds more input
     * throws. With a result, the playlist budget is checked before each item; without one, key and
     * value sizes plus an estimated 96 bytes per field are summed and must stay under a quarter of
     * PlaylistBudget.DEFAULT_HEAP_BYTES.
     */
    private static Iterator<Map<String, String>> boundedObjects(
            Iterator<Map<String, String>> source, int maxItems,
            PlaylistParser.Result result) {
        PlaylistBudget budget = new PlaylistBudget();
        return new Iterator<Map<String, String>>() {
            private int count;
            private long fieldBytes;
            @Override public boolean hasNext() {
                try {
                    if (result != null) budget.check(result);
                    boolean hasNext = source.hasNext();
                    if (hasNext && count >= maxItems) {
                        throw new IOException("Слишком много записей плейлиста");
                    }
                    return hasNext;
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            @Override public Map<String, String> next() {
                // next calls hasNext first, so the count and budget checks also apply to callers
                // that skip hasNext.
                if (!hasNext()) throw new NoSuchElementException();
                count++;
                Map<String, String> next = source.next();
                try {
                    for (Map.Entry<String, String> e : next.entrySet()) {
                        long size = PlaylistBudget.size(e.getKey())
                                + PlaylistBudget.size(e.getValue());
                        if (result == null) fieldBytes += size + 96L; // оценка накладных расходов на поле
                    }
                    if (result == null
                            && fieldBytes > PlaylistBudget.DEFAULT_HEAP_BYTES / 4L) {
                        throw new IOException(
                                "Категории превышают допустимый объём памяти");
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                return next;
            }
        };
    }

    /**
     * Разбирает поток в {@link PlaylistParser.Result}: формат (XSPF или M3U) определяется
     * по заголовку потока и имени источника. Поток разбирается однократно, без {@code reset}.
     */
    private PlaylistParser.Result parseStream(InputStream raw, String hintName,
                                              String baseUrl, SourceProgress progress, int epoch)
            throws Exception {
        // Заголовок читается в буфер и возвращается в поток, reset не нужен.
        PushbackInputStream in = new PushbackInputStream(raw, HEAD);
        // Reads until HEAD bytes or end of stream, since one read may return fewer; a shorter
        // source just gives a shorter head. The bytes are pushed back, so the parser sees the
        // stream from its first byte.
        byte[] head = new byte[HEAD];
        int headLen = 0;
        while (headLen < head.length) {
            int r = in.read(head, headLen, head.length - headLen);
            if (r < 0) break;
            headLen += r;
        }
        in.unread(head, 0, headLen);

        // Counting starts after the pushback, so head bytes are counted once, when the parser
        // rereads them; the initial head read is neither counted nor checked for cancellation.
        CountingInputStream counted = new CountingInputStream(in, progress, epoch);
        PlaylistParser.Result result = new PlaylistParser.Result();
        PlaylistBudget budget = new PlaylistBudget();
        String format = PlaylistParser.detectFormat(head, headLen, hintName);
        if ("xspf".equals(format)) {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace support is requested but optional; a parser that rejects the feature is
            // used as is.
            try {
                parser.setFeature(
                        XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            } catch (XmlPullParserException ignored) {}
            String encoding = PlaylistParser.sniffCharset(head, headLen);
            parser.setInput(budget.reader(new InputStreamReader(
                    counted, Charset.forName(encoding)), result, true));
            try {
                PlaylistParser.parseXspf(parser, result, baseUrl);
            } catch (XmlPullParserException badXml) {
                // Malformed XML becomes an IOException carrying the same text that describe gives
                // for XmlPullParserException.
                throw new IOException("Файл повреждён: не удалось разобрать XML");
            }
        } else {
            // M3U is the fallback for any format other than xspf.
            String encoding = PlaylistParser.sniffCharset(head, headLen);
            PlaylistParser.parseM3U(budget.reader(
                    new InputStreamReader(counted, Charset.forName(encoding)), result, false),
                    result, baseUrl);
        }
        budget.check(result);
        result.seenEntries.clear();
        return result;
    }

    /**
     * Extends IOException so it passes through stream and parser code declared to throw
     * IOException; report and unwrap rely on the type to tell cancellation apart from failure.
     */
    private static final class Cancelled extends IOException {}

    /**
     * opened is called right after a connection object is created, before any request; closed is
     * called when that hop ends or the caller releases it.
     */
    interface ConnectionWatch {
        void closed(HttpURLConnection connection);
        void opened(HttpURLConnection connection);
    }

    static final class Connections implements ConnectionWatch {
        /**
         * A concurrent set, because workers register and unregister while another thread may call
         * cancelAll.
         */
        private final Set<HttpURLConnection> open =
                Collections.newSetFromMap(new ConcurrentHashMap<>());
        @Override public void opened(HttpURLConnection connection) {
            open.add(connection);
        }
        @Override public void closed(HttpURLConnection connection) {
            open.remove(connection);
        }
        void cancelAll() {
            // Disconnects a snapshot after clearing the set, and ignores disconnect errors so one
            // failure does not stop the rest.
            List<HttpURLConnection> connections = new ArrayList<>(open);
            open.clear();
            for (HttpURLConnection connection : connections) {
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Считает фактически прочитанные байты, ограничивает их объём и прерывает чтение
     * после отмены загрузки.
     */
    private final class CountingInputStream extends FilterInputStream {
        private final SourceProgress prog;
        private final int epoch;
        private long total = 0;
        /**
         * First report at 204,800 bytes (200 KiB).
         */
        private long nextReport = PROGRESS_STEP;

        CountingInputStream(InputStream in, SourceProgress prog, int epoch) {
            super(in);
            this.prog = prog;
            this.epoch = epoch;
        }

        @Override public int read(byte[] buf, int off, int len) throws IOException {
            // Checked before the blocking read, so a cancelled task stops at its next read even if
            // the stream still has data.
            ensureActive(epoch);
            int n = in.read(buf, off, len);
            if (n > 0) tick(n);
            return n;
        }

        @Override public int read() throws IOException {
            ensureActive(epoch);
            int value = in.read();
            if (value >= 0) tick(1);
            return value;
        }

        /**
         * Example with 16 KiB reads: total first reaches 204,800 or more on the 13th read, at
         * 212,992, which is reported, and the next report waits for 417,792. A total above
         * 67,108,864 fails, including on the read that crosses it.
         */
        private void tick(int n) throws IOException {
            ensureActive(epoch);
            total += n;
            if (total > MAX_BYTES) throw new IOException("Файл слишком большой");
            if (total >= nextReport) {
                nextReport = total + PROGRESS_STEP;
                prog.onBytes(total);
            }
        }
    }

    /** Получатель прогресса загрузки: прочитанные байты и текущий шаг. */
    private interface SourceProgress {
        void onBytes(long bytesRead);
        void onStep(String message);
    }

    /** Передаёт прогресс загрузки в {@link Callback#onProgress} на главном потоке. */
    private SourceProgress progress(Callback cb, int epoch) {
        // Byte counts become formatted text; both kinds go through postProgress, so they are
        // dropped after cancellation.
        return new SourceProgress() {
            @Override public void onBytes(long bytes) {
                postProgress(formatBytes(bytes), cb, epoch);
            }
            @Override public void onStep(String message) {
                postProgress(message, cb, epoch);
            }
        };
    }

    /** Форматирует байты в МБ / КБ с русскими суффиксами — для UI. */
    static String formatBytes(long b) {
        // Examples: 1,572,864 bytes gives 1.5 МБ, with the decimal separator of the default
        // locale; 150 MiB gives 150 МБ; 1,048,575 gives 1023 КБ through integer division; 500
        // gives 0 КБ.
        if (b >= 1024 * 1024) {
            // МБ — один знак после запятой (от 100 МБ — целое)
            double mb = b / (1024.0 * 1024);
            if (mb >= 100) return String.format(
                    Locale.getDefault(), "%.0f МБ", mb);
            return String.format(Locale.getDefault(), "%.1f МБ", mb);
        }
        // КБ — целое
        return String.format(Locale.getDefault(), "%d КБ", b / 1024);
    }

    /** Превращает техническое исключение в понятное пользователю сообщение на русском. */
    static String describe(Exception e) {
        // Specific exception types are checked first. An IOException with text goes through
        // networkMessage, one without text becomes a generic network error, and anything else
        // shows only its class name, such as "Ошибка: NullPointerException".
        if (e instanceof org.xmlpull.v1.XmlPullParserException) {
            return "Файл повреждён: не удалось разобрать XML";
        }
        if (e instanceof UnknownHostException) return "Не удалось найти сервер (проверьте адрес)";
        if (e instanceof SocketTimeoutException) return "Время ожидания ответа истекло";
        if (e instanceof SSLException) return "SSL-соединение не установлено (попробуйте http:// или другой адрес)";
        if (e instanceof JSONException) return "Не удалось разобрать плейлист";
        if (e instanceof MalformedURLException) return "Неверная ссылка";
        String msg = e.getMessage();
        if (e instanceof IOException && msg != null && !msg.isEmpty()) {
            return networkMessage(msg);
        }
        if (e instanceof IOException) return "Ошибка сети";
        return "Ошибка: " + e.getClass().getSimpleName();
    }

    /**
     * Переводит типовые английские сетевые сообщения на русский;
     * уже локализованные сообщения остаются как есть.
     */
    static String networkMessage(String raw) {
        // Case-insensitive substring checks run in a fixed order and the first match wins, so
        // "failed to connect to host after 10000ms" hits the first rule, not the timeout rule.
        String m = raw.toLowerCase(Locale.ROOT);
        if (m.contains("failed to connect")) return "Не удалось подключиться к серверу";
        if (m.contains("connection refused") || m.contains("econnrefused")) {
            return "Сервер отклонил соединение";
        }
        if (m.contains("connection reset") || m.contains("connection abort")
                || m.contains("econnreset") || m.contains("broken pipe")) {
            return "Сервер оборвал соединение";
        }
        if (m.contains("unexpected end of file") || m.contains("unexpected end of stream")
                || m.contains("premature eof")) {
            return "Сервер оборвал ответ";
        }
        if (m.contains("timed out") || m.contains("timeout")) return "Время ожидания ответа истекло";
        if (m.contains("network is unreachable") || m.contains("no route to host")
                || m.contains("network unreachable")) {
            return "Сеть недоступна";
        }
        if (m.contains("permission denied")) {
            return "Соединение запрещено (проверьте VPN или файрвол)";
        }
        if (m.contains("unexpected response code") || m.contains("invalid http response")) {
            return "Сервер ответил не по HTTP";
        }
        // Text containing any Cyrillic character (U+0400 to U+04FF) is returned unchanged, so
        // messages thrown here, such as the HTTP 403 text, pass through; "HTTP 500" has neither
        // and becomes "Ошибка сети (HTTP 500)".
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '\u0400' && c <= '\u04ff') return raw;
        }
        return "Ошибка сети (" + raw + ")";
    }

    /** SHA-1 от ключа источника и заданного в слоте User-Agent (если он указан). */
    static String sourceHash(PlaylistSlot slot) {
        // Serves as the pending-load key part, the cache check value and the change test in
        // fetchInto. A blank User-Agent adds nothing, so it hashes like an absent one. The output
        // is 40 lowercase hex characters; if SHA-1 is unavailable, the String hashCode in hex is
        // used instead.
        String raw = slot.sourceKey();
        String userAgent = slot.userAgent == null ? "" : slot.userAgent.trim();
        if (!userAgent.isEmpty()) raw += "\n" + userAgent;
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            byte[] hash = d.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format(
                    Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(raw.hashCode());
        }
    }

    /** Путь к кэш-файлу плейлиста слота. */
    private File cacheFile(int id) {
        return PlaylistStore.cacheFile(ctx, "playlist", id);
    }

    /** Читает кэш; {@code null}, если кэша нет или его не удалось прочитать. */
    private Loaded readCache(PlaylistSlot slot) {
        try {
            // The slot's current source hash is passed to PlaylistCache.read; any exception, such
            // as a corrupt file, counts as no cache, so load then fetches.
            PlaylistCache.Entry entry = PlaylistCache.read(cacheFile(slot.id), sourceHash(slot));
            return entry == null ? null : new Loaded(entry.data, entry.timestamp, true);
        } catch (Exception ignored) { return null; }
    }

    /** Пишет плейлист в кэш; ошибка записи не фатальна — свежий плейлист всё равно уже загружен. */
    private void writeCache(PlaylistSlot slot, PlaylistParser.Result data, long timestampMs) {
        try {
            // The entry is stored under the given slot's source hash, which is what readCache
            // later asks for.
            PlaylistCache.write(cacheFile(slot.id), sourceHash(slot), data, timestampMs);
        } catch (IOException ignored) {}
    }

    private void postResult(PlaylistSlot slot, Loaded loaded, Callback cb, int epoch) {
        // Posting is skipped only for a missing callback or after shutdown; the epoch is compared
        // on the main thread at delivery time, because cancelLoads may run between the post and
        // its execution.
        if (cb == null || shutdown) return;
        main.post(new Runnable() {
            @Override public void run() {
                if (epoch == cancelEpoch) cb.onResult(slot, loaded);
            }
        });
    }

    private void postError(String message, Callback cb, int epoch) {
        // The epoch is checked both before posting and again on the main thread, for the same
        // reason as in postResult.
        if (cb == null || shutdown || epoch != cancelEpoch) return;
        main.post(new Runnable() {
            @Override public void run() {
                if (epoch == cancelEpoch) cb.onError(message);
            }
        });
    }

    private void postProgress(String message, Callback cb, int epoch) {
        if (cb == null || shutdown || epoch != cancelEpoch) return;
        main.post(new Runnable() {
            @Override public void run() {
                if (epoch == cancelEpoch) cb.onProgress(message);
            }
        });
    }

    private void postInterrupted(Callback cb) {
        // Neither side checks the epoch, so the interruption notice reaches the callback even for
        // a cancelled task; only a null callback or shutdown suppresses it.
        if (cb == null || shutdown) return;
        main.post(new Runnable() {
            @Override public void run() { cb.onError(INTERRUPTED); }
        });
    }

    /**
     * Определяет отображаемое имя файла по {@link Uri} через колонку {@code _display_name},
     * а если провайдер его не отдал — по последнему сегменту пути.
     */
    public String resolveFileName(Uri uri) {
        // A null URI gives an empty string. A blank or missing display name, a null cursor or any
        // query exception falls back to the last path segment, and a missing segment also gives an
        // empty string.
        if (uri == null) return "";
        try {
            Cursor c = ctx.getContentResolver().query(uri, new String[]{"_display_name"},
                    null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String name = c.getString(0);
                        if (name != null && !name.trim().isEmpty()) return name.trim();
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception ignored) {}
        String seg = uri.getLastPathSegment();
        return seg != null ? seg : "";
    }
}
