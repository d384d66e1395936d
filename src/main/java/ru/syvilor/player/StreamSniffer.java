package ru.syvilor.player;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * Detects the kind of a stream URL from its Content-Type and first bytes.
 *
 * Results are memoised in a bounded LRU keyed by URL plus normalised request headers. A positive
 * cached value is a confirmed kind, a negative one is an unconfirmed fallback. Concurrent requests
 * for the same key share one probe, and callbacks are posted through {@code post} (the main looper
 * by default). When too many keys or callbacks are pending, callers get an immediate answer instead.
 */
public final class StreamSniffer {
    /**
     * Cap on callbacks waiting across all keys; past it, resolve answers at once instead of
     * queueing.
     */
    private static final int MAX_CALLBACKS = 64;
    /**
     * Cap on distinct keys with a probe in flight. A caller joining an existing key needs no new
     * slot.
     */
    private static final int MAX_PENDING = 17;
    /**
     * LRU size limit. The eldest entry is evicted when the 2049th key is added.
     */
    private static final int MAX_ENTRIES = 2048;

    /** Callback invoked through the post executor. */
    public interface Callback { void onSniffed(String url, int kind, boolean confirmed); }
    interface Probe { int sniff(String url, Map<String, String> headers, HttpTransfer transfer)
        throws Exception; }

    /** Probe shared by every caller waiting on the same key. */
    private static final class Pending {
        final List<Callback> callbacks = new ArrayList<>();
        final HttpTransfer transfer = new HttpTransfer(15000L);
    }

    private final ThreadPoolExecutor executor = BoundedExecutors.create(
            "stream-sniffer", 1, 16);
    private final Consumer<Runnable> post;
    private final Probe probe;
    /**
     * Guarded by this object's monitor, as are callbackCount, cancelGeneration and the cache.
     */
    private final Map<String, Pending> waiting = new HashMap<>();
    private int callbackCount;
    /**
     * Bumped by cancelPending so that a deliver loop already running sees the change and stops.
     */
    private long cancelGeneration;
    /**
     * Volatile because shutdown() writes it under the lock while other threads may read it.
     */
    private volatile boolean shutdown;

    public StreamSniffer() { this(new Handler(Looper.getMainLooper())::post, StreamSniffer::sniff); }

    StreamSniffer(Consumer<Runnable> post, Probe probe) {
        this.post = post;
        this.probe = probe;
    }

    public synchronized int cachedKind(String url) { return cachedKind(url, Collections.emptyMap()); }

    public synchronized int cachedKind(String url, Map<String, String> headers) {
        Integer kind = cache.get(probeKey(url, headers));
        // The sign only marks confirmation, so callers get the bare kind. A missing entry gives
        // -1.
        return kind == null ? -1 : Math.abs(kind);
    }

    public synchronized boolean isConfirmed(String url) { return isConfirmed(url, Collections.emptyMap()); }

    public synchronized boolean isConfirmed(String url, Map<String, String> headers) {
        Integer cached = cache.get(probeKey(url, headers));
        return cached != null && cached > 0;
    }

    public synchronized void remember(String url, int streamType) { remember(url, streamType, Collections.emptyMap()); }

    public synchronized void remember(String url, int streamType, Map<String, String> headers) {
        // Only positive kinds are stored, so a remembered value always counts as confirmed and
        // replaces an unconfirmed one. Zero, negative and null-URL calls are ignored.
        if (url != null && streamType > 0) cache.put(probeKey(url, headers), streamType);
    }

    /** Replaces an unconfirmed cached kind with its alternative (HLS becomes progressive, anything
     * else becomes HLS) and stores it as confirmed. Returns -1 when there is no unconfirmed entry. */
    public synchronized int flip(String url) { return flip(url, Collections.emptyMap()); }

    public synchronized int flip(String url, Map<String, String> headers) {
        String key = probeKey(url, headers);
        Integer current = cache.get(key);
        // Missing or already-confirmed entries are left alone. The flipped value is stored
        // positive, so a second flip returns -1.
        if (current == null || current >= 0) return -1;
        int alternate = Math.abs(current) == StreamRoutes.KIND_HLS
                ? StreamRoutes.KIND_PROGRESSIVE : StreamRoutes.KIND_HLS;
        cache.put(key, alternate);
        return alternate;
    }

    /** Cache key: the URL followed by the normalised headers, sorted by name, one per line. */
    private static String probeKey(String url, Map<String, String> headers) {
        // A null URL is keyed the same as an empty one.
        StringBuilder key = new StringBuilder(url == null ? "" : url);
        for (Map.Entry<String, String> header : new TreeMap<>(
                Models.normaliseRequestHeaders(headers)).entrySet()) {
            key.append('\n').append(header.getKey().toLowerCase(Locale.ROOT)).append(':')
               .append(header.getValue());
        }
        return key.toString();
    }

    /**
     * Access order is true, so every get, including cachedKind and isConfirmed, counts as a use
     * for eviction.
     */
    private final LinkedHashMap<String, Integer> cache = new LinkedHashMap<String, Integer>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    /** User-Agent-only convenience overload. */
    public void resolve(String url, String userAgent, Callback cb) {
        Map<String, String> headers = new HashMap<>();
        if (userAgent != null && !userAgent.isEmpty()) headers.put("User-Agent", userAgent);
        resolve(url, headers, cb);
    }

    /** Cached results are delivered asynchronously; otherwise a probe is started or joined. When the
     * limits are reached the callback is answered at once with kind 3, unconfirmed. */
    public synchronized void resolve(String url, Map<String, String> headers, Callback cb) {
        if (cb == null || shutdown) return;
        // Normalised once, so the cache key and the headers sent by the probe come from the same
        // map.
        Map<String, String> normalized = Models.normaliseRequestHeaders(headers);
        String key = probeKey(url, normalized);
        Integer cached = cache.get(key);
        if (cached != null) {
            enqueueCached(url, key, cached, cb);
            return;
        }

        Pending joined = waiting.get(key);
        // Over a limit the callback runs synchronously on the caller's thread, while this lock is
        // held.
        if (callbackCount >= MAX_CALLBACKS || (joined == null && waiting.size() >= MAX_PENDING)) {
            cb.onSniffed(url, 3, false);
            return;
        }
        if (joined != null) { joined.callbacks.add(cb); callbackCount++; return; }
        Pending created = new Pending();
        created.callbacks.add(cb);
        callbackCount++;
        waiting.put(key, created);

        try {
            // The probe runs outside the lock. Any exception leaves the result at -1, which
            // deliver stores as unconfirmed 3.
            executor.execute(() -> {
                int result = -1;
                try {
                    created.transfer.check();
                    result = probe.sniff(url, normalized, created.transfer);
                    created.transfer.check();
                } catch (Exception ignored) { } finally { created.transfer.close(); }
                int finalResult = result;
                synchronized (StreamSniffer.this) {
                    // Identity check: if cancelPending dropped this Pending, or a newer one took
                    // the key, the result is discarded.
                    if (waiting.get(key) != created || shutdown) return;
                    post.accept(() -> deliver(url, key, created, finalResult));
                }
            });
        } catch (RejectedExecutionException queueSaturated) {
            // On rejection, delivery happens synchronously, inside resolve and under the lock. -1
            // becomes a cached unconfirmed 3.
            deliver(url, key, created, -1);
            created.transfer.close();
        }
    }

    /** Delivers a cached result through the same pending/post path as a network probe. */
    private void enqueueCached(String url, String key, int result, Callback cb) {
        Pending joined = waiting.get(key);
        if (callbackCount >= MAX_CALLBACKS || (joined == null && waiting.size() >= MAX_PENDING)) {
            cb.onSniffed(url, Math.abs(result), result > 0);
            return;
        }
        if (joined != null) { joined.callbacks.add(cb); callbackCount++; return; }
        Pending pending = new Pending();
        // A cached answer needs no network, so its transfer is closed at once.
        pending.transfer.close();
        pending.callbacks.add(cb);
        callbackCount++;
        waiting.put(key, pending);
        // Posted even when cached, so on this path the callback never runs inside resolve. Later
        // callers for the key join this Pending.
        post.accept(() -> deliver(url, key, pending, result));
    }

    /** Opens the URL, reads up to 512 bytes and classifies them together with the Content-Type. */
    private static int sniff(String url, Map<String, String> headers, HttpTransfer transfer) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = PlaylistLoader.connect(url, headers.get("User-Agent"), headers, 5000, 5000,
                    new PlaylistLoader.ConnectionWatch() {
                        @Override public void opened(HttpURLConnection connection) { transfer.attach(connection); }
                        @Override public void closed(HttpURLConnection connection) { transfer.detach(connection); }
                    });
            byte[] head = new byte[512];
            try (InputStream is = conn.getInputStream()) {
                int n = 0;
                while (n < head.length) {
                    // Each read gets a 5000 ms budget. A short stream stops at end of data, so n
                    // may be below 512.
                    transfer.beforeRead(conn, 5000);
                    int r = is.read(head, n, head.length - n);
                    transfer.check();
                    if (r < 0) break;
                    n += r;
                }
                return StreamRoutes.sniffKind(conn.getContentType(), head, n);
            }
        } finally { if (conn != null) { transfer.detach(conn); conn.disconnect(); } }
    }

    /** Drops all waiting callbacks, closes active transfers and removes queued probes. */
    public synchronized void cancelPending() {
        // This must happen before the maps are cleared, so a deliver loop already in progress
        // stops after its current callback.
        cancelGeneration++;
        for (Pending pending : waiting.values()) {
            pending.callbacks.clear();
            pending.transfer.close();
        }
        waiting.clear();
        callbackCount = 0;
        // Cached values are kept; only probes that have not started yet are removed.
        executor.getQueue().clear();
    }

    private synchronized void deliver(String url, String key, Pending pending, int result) {
        if (shutdown || waiting.get(key) != pending) return;
        waiting.remove(key);
        // The count is released before callbacks run, so a callback that calls resolve sees the
        // freed slots.
        callbackCount -= pending.callbacks.size();
        // A failed or inconclusive probe is stored as an unconfirmed kind 3.
        if (!cache.containsKey(key)) cache.put(key, result > 0 ? result : -3);
        int shared = cache.get(key);
        // A copy is taken because pending.callbacks is cleared before the callbacks run.
        List<Callback> ready = new ArrayList<>(pending.callbacks);
        pending.callbacks.clear();
        long generation = cancelGeneration;
        for (Callback cb : ready) {
            // A callback may cancel or shut down the sniffer; stop delivering if it did.
            if (shutdown || generation != cancelGeneration) break;
            cb.onSniffed(url, Math.abs(shared), shared > 0);
        }
    }

    /** Cancels all pending work and stops the executor. */
    public synchronized void shutdown() {
        // Set before cancelling, so a probe that finishes concurrently sees shutdown and posts
        // nothing.
        shutdown = true;
        cancelPending();
        executor.shutdownNow();
    }
}
