/*
 * Downloads an XMLTV programme guide for the active playlist slot, parses it into per-channel
 * EpgWindow maps, and keeps one JSON cache file per slot, checked against a hash of the guide URL
 * and a fingerprint of the channel list. activate decides whether to reset, reuse or reload.
 * beginLoad reads the cache on the worker pool, hops to the main looper to deliver it, then
 * submits a download if the cache was missing or stale. Each run takes a new runSeq value;
 * workers, posted tasks and the counting stream compare against it and drop their work once clear,
 * shutdown or a newer run has bumped it.
 */
package ru.syvilor.player;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Загрузка XMLTV-телепрограммы для активного слота плейлиста с дисковым
 * кешем на слот. Время передач хранится в секундах UTC.
 */
public final class ExtEpgEngine {
    /**
     * Receives guide updates. activate calls it directly, and the load pipeline calls it from
     * tasks posted to the main looper. An onReady with an empty map and a zero timestamp tells the
     * listener the previous guide was discarded.
     */
    public interface Listener {
        void onReady(Map<String, EpgWindow> byChannel, boolean fromCache, long refreshedAtMs, boolean manual);

        void onError(String message, boolean manual);

        void onProgress(String message);
    }

    /**
     * Default history kept behind now: 3 × 3600 = 10800 seconds. XmltvParser.retainedPastSec takes
     * it as the base for each channel's own lower boundary.
     */
    private static final long PAST_SEC = 3 * 3600L;
    /**
     * Non-manual refresh calls are ignored within 10 minutes (600,000 ms) of the last load
     * attempt.
     */
    private static final long MIN_RETRY_GAP_MS = 10 * 60_000L;
    /**
     * While nothing has loaded yet, refreshIfDue retries no sooner than 15 minutes after the last
     * attempt.
     */
    private static final long FAIL_GAP_MS = 15 * 60_000L;
    /**
     * Progress is posted about every 524,288 decoded bytes.
     */
    private static final int PROGRESS_STEP = 512 * 1024;
    /**
     * 64 MiB (67,108,864 bytes). Cache files longer than this are ignored on read, and the same
     * figure bounds both the cache reader and the cache writer.
     */
    private static final long MAX_CACHE_BYTES = 64L * 1024L * 1024L;

    private final Context ctx;
    private final PlayerPrefs prefs;
    /**
     * The constructor sets this field and the next three from whether the device reports low RAM.
     */
    private final long maxDecodedBytes;
    private final long taskTimeoutMs;
    private final XmltvParser.Limits limits;
    private final long futureSec;
    /**
     * Runs both the cache reads and the downloads. cancelInFlight clears its queue.
     */
    private final ThreadPoolExecutor executor = LoadBudget.workers("epg-loader", 1, 2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Tracks open guide connections so cancelInFlight can cancel them. download registers each
     * connection through connect and reports it closed in its finally block.
     */
    private final PlaylistLoader.Connections connections = new PlaylistLoader.Connections();
    /**
     * Volatile because worker threads read it through submit, post and the deadline check.
     */
    private volatile boolean shutdown = false;

    private Listener listener;
    private PlaylistSlot slot;
    /**
     * Resolved guide URL of the current slot. activate compares it with the new one to detect a
     * URL change.
     */
    private String activeUrl = "";
    private List<Models.ChannelItem> channels = Collections.emptyList();
    /**
     * Fingerprint of the current channel list. It is stored in the cache as "targets" and must
     * match for the cache to be reused.
     */
    private String channelKey = "";
    private Map<String, EpgWindow> current = Collections.emptyMap();
    private long refreshedAtMs = 0L;
    private long lastAttemptMs = 0L;
    /**
     * End of the loaded programme window, in UTC seconds, or 0 when unknown. The guide counts as
     * stale from 30 minutes before this point.
     */
    private long windowEndSec = 0L;
    private boolean historyTruncated = false;
    /**
     * True from beginLoad until the posted completion or error task runs. While it is true,
     * refresh and refreshIfDue do nothing.
     */
    private boolean loading = false;
    /**
     * Generation counter. beginLoad increments it and captures the value; activate (no slot),
     * clear and shutdown increment it to orphan runs already in flight.
     */
    private volatile int runSeq = 0;
    private String lastError = "";
    private String progressText = "";

    /**
     * Low-RAM devices get smaller budgets: 128 MiB instead of 256 MiB of decoded input, 2 instead
     * of 3 minutes per task, and a 6-hour instead of 12-hour future window. If the ActivityManager
     * lookup fails, the standard values are used.
     */
    public ExtEpgEngine(Context context, PlayerPrefs prefs) {
        ctx = context.getApplicationContext();
        this.prefs = prefs;
        boolean lowRam = false;
        try {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            lowRam = activityManager != null && activityManager.isLowRamDevice();
        } catch (Exception ignored) {
        }
        maxDecodedBytes = (lowRam ? 128L : 256L) * 1024L * 1024L;
        taskTimeoutMs = lowRam ? 2 * 60_000L : 3 * 60_000L;
        limits = lowRam ? XmltvParser.Limits.lowRam() : XmltvParser.Limits.standard();
        futureSec = lowRam ? 6L * 3600L : 12L * 3600L;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Picks one of three paths. With no slot or no URL, it bumps runSeq and resets everything.
     * With a different slot id or URL, it cancels, resets and reloads. Otherwise it keeps the data
     * when the channel fingerprint is unchanged and reloads only when the data is missing or
     * stale.
     */
    public void activate(PlaylistSlot activeSlot, List<Models.ChannelItem> activeChannels) {
        String oldUrl = activeUrl;
        PlaylistSlot oldSlot = slot;
        boolean sameSlot = oldSlot != null && activeSlot != null && oldSlot.id == activeSlot.id;
        slot = activeSlot;
        activeUrl = activeSlot == null ? "" : activeSlot.resolvedEpgUrl();
        channels = activeChannels == null ? Collections.<Models.ChannelItem>emptyList() : activeChannels;
        // Computed before any branch, so the same-slot path can tell whether the channel list
        // changed since the last call.
        String newChannelKey = channelKey(channels, limits);
        boolean sameChannels = newChannelKey.equals(channelKey);
        channelKey = newChannelKey;
        // Bumping runSeq here makes any running cache read or download discard its result, because
        // no new run replaces it.
        if (activeSlot == null || activeUrl.isEmpty()) {
            runSeq++;
            loading = false;
            cancelInFlight();
            current = Collections.emptyMap();
            refreshedAtMs = 0L;
            windowEndSec = 0L;
            historyTruncated = false;
            lastError = "";
            progressText = "";
            if (listener != null) {
                listener.onReady(current, false, 0L, false);
            }
            return;
        }
        // No runSeq bump is needed here, because beginLoad increments it and so supersedes the old
        // run.
        if (!sameSlot || !activeUrl.equals(oldUrl)) {
            cancelInFlight();
            current = Collections.emptyMap();
            refreshedAtMs = 0L;
            windowEndSec = 0L;
            historyTruncated = false;
            lastError = "";
            progressText = "";
            if (listener != null) {
                listener.onReady(current, false, 0L, false);
            }
            beginLoad(false);
            return;
        }
        // Programmes built for a different channel set cannot be reused. When the channels are
        // unchanged and data exists, the same map is re-announced with fromCache true.
        if (!sameChannels) {
            current = Collections.emptyMap();
            refreshedAtMs = 0L;
            windowEndSec = 0L;
            historyTruncated = false;
            if (listener != null) {
                listener.onReady(current, false, 0L, false);
            }
        } else if (refreshedAtMs > 0L && !current.isEmpty() && listener != null) {
            listener.onReady(current, true, refreshedAtMs, false);
        }
        // A load already running was started for these same channels, so nothing more is needed.
        if (sameChannels && loading) {
            return;
        }
        // Example: with a 12-hour slot, refreshedAtMs 13 hours ago makes isStale true, so the
        // running work is cancelled and a new load starts.
        if (!sameChannels || refreshedAtMs <= 0L || isStale(refreshedAtMs, windowEndSec, hours(activeSlot))) {
            cancelInFlight();
            beginLoad(false);
        }
    }

    /**
     * Example: the last attempt was 4 minutes ago, so an automatic call returns early while a
     * manual one goes ahead. Manual loads also skip the cache inside beginLoad.
     */
    public void refresh(boolean manual) {
        PlaylistSlot active = slot;
        if (active == null || loading || active.resolvedEpgUrl().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (!manual && now - lastAttemptMs < MIN_RETRY_GAP_MS) {
            return;
        }
        beginLoad(manual);
    }

    /**
     * Three triggers. The first is the slot's refresh interval since the last success. The second
     * is being inside the last 30 minutes of the window; for example, windowEndSec 72000 and
     * nowSec 70300 is past 70200. The third is a first load that has never succeeded and was last
     * tried at least 15 minutes ago.
     */
    public void refreshIfDue() {
        PlaylistSlot active = slot;
        if (active == null || loading || active.resolvedEpgUrl().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        long nowSec = now / 1000L;
        boolean byInterval = refreshedAtMs > 0L && now - refreshedAtMs >= (long) hours(slot) * 3_600_000L;
        boolean nearWindowEnd = windowEndSec > 0L && nowSec > windowEndSec - 30L * 60L;
        boolean freshBoot = refreshedAtMs == 0L && now - lastAttemptMs >= FAIL_GAP_MS;
        if (byInterval || nearWindowEnd || freshBoot) {
            refresh(false);
        }
    }

    /**
     * Only 6 and 24 are accepted as stored; any other value, such as 8 or 0, falls back to 12
     * hours.
     */
    private static int hours(PlaylistSlot value) {
        return value.epgHours == 6 || value.epgHours == 24 ? value.epgHours : 12;
    }

    /**
     * Returns the live map. This class replaces current with a new map instead of editing it.
     */
    public Map<String, EpgWindow> snapshot() {
        return current;
    }

    /**
     * Map keys are channel ids, so the tvgId argument is matched against channel.id to find that
     * channel's history boundary. An unmatched id falls back to PAST_SEC. Example: nowSec 100000
     * and past 10800 give a boundary of 89200.
     */
    public List<Models.EpgItem> programmesFor(String tvgId) {
        EpgWindow window = tvgId == null ? null : current.get(tvgId);
        if (window == null) {
            return Collections.emptyList();
        }
        long nowSec = System.currentTimeMillis() / 1000L;
        long past = PAST_SEC;
        for (Models.ChannelItem channel : channels) {
            if (channel != null && tvgId.equals(channel.id)) {
                past = XmltvParser.retainedPastSec(channel, PAST_SEC, limits);
                break;
            }
        }
        // Кеш мог быть записан раньше; показываем только то, что укладывается
        // в текущую нижнюю границу истории канала.
        return retainWindow(window, nowSec - past).all(nowSec);
    }

    /**
     * Copies into a new window and leaves the source untouched. An entry is kept only if its stop
     * is strictly after the boundary, so a programme ending exactly at the boundary is dropped.
     */
    static EpgWindow retainWindow(EpgWindow source, long pastBoundarySec) {
        EpgWindow visible = new EpgWindow();
        for (int index = 0; index < source.size(); index++) {
            if (source.stopAt(index) > pastBoundarySec) {
                visible.add(source.startAt(index), source.stopAt(index), source.titleAt(index),
                        source.descAt(index), source.genreAt(index), source.ageAt(index),
                        source.yearAt(index));
            }
        }
        return visible;
    }

    /**
     * Returns an empty string unless the last delivered guide was cut short by the history limit.
     */
    public String historyLimitText() {
        return historyTruncated
                ? "Телепрограмма загружена частично. История хранится не дольше "
                  + limits.maxArchiveDays + " дн., сначала загружаются текущие и ближайшие передачи"
                : "";
    }

    /**
     * Returns true only when the channel ended up with a current or next programme. It returns
     * false for an unknown channel or an empty window.
     */
    public boolean refillChannel(Models.ChannelItem channel, long nowSec) {
        if (channel == null || current.isEmpty()) {
            return false;
        }
        EpgWindow window = current.get(channel.id);
        if (window == null || window.size() == 0) {
            return false;
        }
        if (!window.hasCurrent(nowSec)) {
            // Текущей передачи в окне нет — прошлое в «сейчас» не подставляем.
            return false;
        }
        // applyEpgQueue receives the slice of the window around nowSec and sets the channel's now
        // and next entries.
        channel.applyEpgQueue(window.around(nowSec, 1, 2), nowSec);
        return channel.nowEpg != null || channel.nextEpg != null;
    }

    public String lastError() {
        return lastError;
    }

    /**
     * Checks in priority order: progress while loading, then a disabled or missing URL, then a
     * finished load that matched no channel, then the last refresh time, then pending versus
     * failed.
     */
    public String statusText() {
        PlaylistSlot current = slot;
        if (current == null) {
            return "";
        }
        if (loading && !progressText.isEmpty()) {
            return progressText;
        }
        if (slot.resolvedEpgUrl().isEmpty()) {
            return slot.epgMode == PlaylistSlot.EPG_NONE ? "EPG выключена" : "EPG не задана";
        }
        if (refreshedAtMs > 0L && this.current.isEmpty()) {
            return "EPG не подошла к каналам";
        }
        // The time is shown as HH:mm when the refresh happened on today's day and month, otherwise
        // as dd.MM. The day check compares both dates formatted as dd.MM.
        if (refreshedAtMs > 0L) {
            Date date = new Date(refreshedAtMs);
            SimpleDateFormat shortDate = new SimpleDateFormat("dd.MM", Locale.getDefault());
            boolean today = shortDate.format(date).equals(
                    shortDate.format(new Date()));
            String format = today ? "HH:mm" : "dd.MM";
            return "EPG " + new SimpleDateFormat(format, Locale.getDefault()).format(date)
                    + (historyTruncated ? " · загружена частично" : "");
        }
        // "EPG…" means nothing has loaded or failed yet; a recorded error switches the text to
        // unavailable.
        return lastError.isEmpty() ? "EPG…" : "EPG недоступна";
    }

    /**
     * Orphans any running load through runSeq, but does not notify the listener of the emptied
     * state.
     */
    public void clear() {
        runSeq++;
        cancelInFlight();
        slot = null;
        activeUrl = "";
        channels = Collections.emptyList();
        channelKey = "";
        current = Collections.emptyMap();
        refreshedAtMs = 0L;
        windowEndSec = 0L;
        historyTruncated = false;
        lastError = "";
        progressText = "";
        loading = false;
    }

    /**
     * After this, submit and post do nothing, so no listener callback follows.
     */
    public void shutdown() {
        shutdown = true;
        runSeq++;
        cancelInFlight();
        executor.shutdownNow();
    }

    /**
     * A rejected task is reported as a non-manual error on the main looper and also clears
     * loading, so later refreshes are not blocked.
     */
    private void submit(Runnable task) {
        if (shutdown) return;
        try {
            executor.execute(task);
        } catch (RejectedExecutionException exception) {
            post(() -> {
                loading = false;
                progressText = "";
                String message = "Загрузчик EPG занят, повторите позже";
                lastError = message;
                if (listener != null) {
                    listener.onError(message, false);
                }
            });
        }
    }

    /**
     * Drops queued tasks and cancels open connections. A task already running stops only through a
     * runSeq change or a cancelled connection.
     */
    private void cancelInFlight() {
        executor.getQueue().clear();
        connections.cancelAll();
    }

    /**
     * Captures the slot's values on the calling thread, so the worker never reads fields that
     * activate may change. The deadline's check throws once shutdown is set or a newer run starts,
     * and that aborts any step that polls it.
     */
    private void beginLoad(boolean manual) {
        String url = slot.resolvedEpgUrl();
        final int hours = hours(slot);
        final int slotId = slot.id;
        final int seq = ++runSeq;
        final LoadBudget.Deadline deadline = new LoadBudget.Deadline(taskTimeoutMs,
                () -> { if (shutdown || seq != runSeq) throw new IOException("Загрузка прервана"); });
        // Copied so later changes to channels cannot affect the parse or the cache check.
        final List<Models.ChannelItem> snapshot = new ArrayList<>(channels);
        final String targets = channelKey;
        final long started = System.currentTimeMillis();
        final String userAgent = slot.userAgent.trim().isEmpty()
                ? prefs.buildUserAgent() : slot.userAgent.trim();
        // Recorded before the task runs, so the retry gaps count from the start of the attempt
        // whether or not it succeeds.
        lastAttemptMs = started;
        loading = true;
        progressText = "EPG…";
        submit(new Runnable() {
            @Override
            public void run() {
                if (seq != runSeq) return;
                // A manual load skips the cache and always downloads.
                final Cached cached = manual ? null : readCache(slotId, url, targets, snapshot, deadline);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (seq != runSeq) return;
                        if (cached != null) {
                            deliver(cached.progs, true, cached.ts, cached.windowEndSec, cached.historyTruncated, false);
                            // A fresh cache ends the run. A stale one is still shown first, then
                            // replaced by the download submitted below.
                            if (!isStale(cached.ts, cached.windowEndSec, hours)) {
                                loading = false;
                                progressText = "";
                                return;
                            }
                        }
                        submit(new Runnable() {
                            @Override
                            public void run() {
                                if (seq != runSeq) return;
                                download(seq, slotId, url, hours, userAgent, snapshot, targets, started, manual, deadline);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Example with 12 hours: refreshed 11 hours ago with the window ending in 2 hours means fresh;
     * if the window ends in 20 minutes, it is stale.
     */
    private boolean isStale(long ts, long windowEnd, int hours) {
        long now = System.currentTimeMillis();
        if (now - ts >= (long) hours * 3_600_000L) {
            return true;
        }
        return windowEnd > 0L && now / 1000L > windowEnd - 30L * 60L;
    }

    /**
     * Runs on the main looper for load results and also clears any earlier error text.
     */
    private void deliver(Map<String, EpgWindow> progs, boolean fromCache, long ts, long windowEnd, boolean truncated, boolean manual) {
        current = progs;
        historyTruncated = truncated;
        refreshedAtMs = ts;
        windowEndSec = windowEnd;
        lastError = "";
        progressText = "";
        if (listener != null) {
            listener.onReady(progs, fromCache, ts, manual);
        }
    }

    /**
     * Runs on a worker. endSec defaults to the start time plus futureSec and is replaced by the
     * parser's own window end. Any failure, including a byte or time budget overrun, ends as an
     * error message unless the run was superseded.
     */
    private void download(final int seq, final int slotId, final String url, final int hours, final String userAgent,
                          final List<Models.ChannelItem> snapshot, final String targets,
                          final long started, final boolean manual, final LoadBudget.Deadline deadline) {
        HttpURLConnection connection = null;
        InputStream body = null;
        Map<String, EpgWindow> result = new HashMap<>();
        long startSec = started / 1000L;
        long endSec = startSec + futureSec;
        boolean truncated = false;
        String error = null;
        try {
            // Checked before and after connecting, so a superseded run stops without opening a
            // body.
            deadline.check();
            connection = PlaylistLoader.connect(url, userAgent, 10_000, 20_000, connections);
            deadline.check();
            body = PlaylistLoader.openBody(connection);
            body = unwrapGzip(body);
            // The budget wraps the stream after gzip is removed, so maxDecodedBytes limits
            // decompressed bytes. CountingInputStream sits outside the budget for progress and
            // supersede checks.
            CountingInputStream counting =
                    new CountingInputStream(new LoadBudget.Input(body, maxDecodedBytes, deadline), seq);
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            } catch (XmlPullParserException ignored) {
                // Парсер без поддержки этой возможности всё равно используется.
            }
            parser.setInput(counting, null);
            XmltvParser.Output output = XmltvParser.parse(parser, snapshot, startSec, PAST_SEC, futureSec, limits);
            deadline.check();
            // A run superseded during parsing writes no cache and posts nothing.
            if (seq != runSeq) return;
            result.putAll(output.byChannel);
            endSec = output.windowEndSec;
            truncated = output.historyTruncated;
            try {
                // The cache is written on the worker before the result is posted, using the load's
                // start time as its timestamp.
                writeCache(slotId, url, targets, result, started, endSec, truncated, deadline);
            } catch (IOException ignored) {
                // A failure while writing the cache loses only the cache; the parsed result is
                // still delivered.
            }
        } catch (Exception exception) {
            // The "superseded" IOException from CountingInputStream lands here and is dropped
            // silently.
            if (seq != runSeq) return;
            error = PlaylistLoader.describe(exception);
            // Clears the result so partly parsed data is never delivered with an error.
            result.clear();
        } finally {
            // Reports the connection closed before closing the body and disconnecting, so
            // cancelAll no longer targets it.
            if (connection != null) connections.closed(connection);
            if (body != null) try { body.close(); } catch (IOException ignored) {}
            if (connection != null) connection.disconnect();
        }
        final String finalError = error;
        if (seq != runSeq) return;
        final Map<String, EpgWindow> progs = result;
        final long finalEndSec = endSec;
        final boolean finalTruncated = truncated;
        post(new Runnable() {
            @Override
            public void run() {
                if (seq != runSeq) return;
                loading = false;
                progressText = "";
                if (finalError != null) {
                    lastError = finalError;
                    if (listener != null) {
                        listener.onError(finalError, manual);
                    }
                    return;
                }
                // refreshedAtMs becomes the start time of the load, not its finish time.
                deliver(progs, false, started, finalEndSec, finalTruncated, manual);
            }
        });
    }

    private void post(Runnable task) {
        if (shutdown) return;
        main.post(task);
    }

    private static InputStream unwrapGzip(InputStream source) throws IOException {
        // Sniffs the two gzip magic bytes and pushes them back, so either reader starts at the
        // first byte (GZIPInputStream reads the magic itself). Bytes are unread in reverse order
        // so b0 is read first again. On an empty or one-byte body the negative results are not
        // pushed back.
        PushbackInputStream pushback = new PushbackInputStream(source, 2);
        int b0 = pushback.read();
        int b1 = pushback.read();
        if (b1 >= 0) pushback.unread(b1);
        if (b0 >= 0) pushback.unread(b0);
        if (b0 == 0x1f && b1 == 0x8b) {
            return new GZIPInputStream(pushback, 8192);
        }
        return pushback;
    }

    /**
     * PlaylistStore picks the per-slot path under the "epg" name, and writeCache places its temp
     * file in the same directory.
     */
    private File cacheFile(int slotId) {
        return PlaylistStore.cacheFile(ctx, "epg", slotId);
    }

    /**
     * Produces 40 lowercase hex characters of SHA-1. Each byte is masked to 0–255, so byte -1
     * becomes "ff". If the digest fails, it falls back to the hex of String.hashCode.
     */
    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte part : digest) result.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return result.toString();
        } catch (Exception exception) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Отпечаток списка каналов и лимитов разбора; при его смене кеш
     * считается несовместимым.
     */
    static String channelKey(List<Models.ChannelItem> channelList) {
        // Always uses the standard limits; the engine itself calls the two-argument form with its
        // own limits.
        return channelKey(channelList, XmltvParser.Limits.standard());
    }

    /**
     * Sorting makes the key independent of channel order. Channels with a null entry or null id
     * are skipped. Quoting each field keeps commas inside names from merging fields. The parser
     * limits are part of the text, so changing any of them invalidates old caches.
     */
    static String channelKey(List<Models.ChannelItem> channelList, XmltvParser.Limits limits) {
        List<String> lines = new ArrayList<>(channelList.size());
        for (Models.ChannelItem channel : channelList) {
            if (channel == null || channel.id == null) continue;
            lines.add(JsonScan.quote(channel.id) + "," + JsonScan.quote(channel.tvgId) + ","
                    + JsonScan.quote(channel.name) + "," + JsonScan.quote(channel.tvgName) + ","
                    + channel.hasArchive + "," + channel.archiveDays);
        }
        Collections.sort(lines);
        StringBuilder sb = new StringBuilder("archive-v1:");
        sb.append(limits.maxArchiveDays).append(':')
                .append(limits.maxProgrammesPerChannel).append(':')
                .append(limits.maxProgrammesTotal).append(':')
                .append(limits.maxPendingProgrammes).append('\n');
        for (String line : lines) sb.append(line).append('\n');
        return hash(sb.toString());
    }

    /**
     * Any malformed content, budget overrun or exception returns null, and the caller then
     * downloads. Header fields may come in any order, so url and targets are judged only after the
     * whole file is read.
     */
    private Cached readCache(int slotId, String url, String targets, List<Models.ChannelItem> channels, LoadBudget.Check deadline) {
        File cache = cacheFile(slotId);
        if (!cache.exists() || cache.length() == 0L || cache.length() > MAX_CACHE_BYTES) return null;
        Map<String, Long> pastByChannel = new HashMap<>();
        long nowSec = System.currentTimeMillis() / 1000L;
        // Precomputes each channel's lower history boundary once, instead of once per cached
        // programme.
        for (Models.ChannelItem channel : channels) {
            if (channel == null || channel.id == null) continue;
            long past = XmltvParser.retainedPastSec(channel, PAST_SEC, limits);
            pastByChannel.put(channel.id, nowSec - past);
        }
        InputStream stream = null;
        try {
            stream = new FileInputStream(cache);
            JsonScan json = new JsonScan(new LoadBudget.Json(new InputStreamReader(
                    new BufferedInputStream(new LoadBudget.Input(stream, MAX_CACHE_BYTES, deadline), 16_384),
                    StandardCharsets.UTF_8)));
            Cached cached = new Cached();
            boolean validUrl = false;
            boolean validTargets = false;
            int totalProgrammes = 0;
            int totalChannels = 0;
            cached.progs = new HashMap<>();
            json.beginObject();
            while (json.hasNextInObject()) {
                String field = json.nextName();
                if ("url".equals(field)) {
                    validUrl = hash(url).equals(json.nextString());
                } else if ("targets".equals(field)) {
                    validTargets = targets.equals(json.nextString());
                } else if ("ts".equals(field)) {
                    cached.ts = json.nextLong();
                } else if ("window_end".equals(field)) {
                    cached.windowEndSec = json.nextLong();
                } else if ("history_limited".equals(field)) {
                    cached.historyTruncated = json.nextLong() != 0L;
                } else if ("channels".equals(field)) {
                    json.beginArray();
                    while (json.hasNextInArray()) {
                        // More than 50,000 channel entries rejects the whole cache.
                        if (++totalChannels > 50000) return null;
                        json.beginArray();
                        String tvgId = json.nextString();
                        Long pastBoundary = pastByChannel.get(tvgId);
                        EpgWindow window = new EpgWindow();
                        json.beginArray();
                        int count = 0;
                        while (json.hasNextInArray()) {
                            json.beginArray();
                            long start = json.nextLong();
                            long end = json.nextLong();
                            String cachedTitle = json.nextString();
                            String cachedDesc = json.nextString();
                            String cachedGenre = json.nextString();
                            String cachedAge = json.nextString();
                            String cachedYear = json.nextString();
                            json.endArray();
                            // An oversized text field rejects the whole file rather than one
                            // entry.
                            if (cachedTitle.length() > limits.maxTitle + 1 || cachedDesc.length() > limits.maxDesc + 1
                                    || cachedGenre.length() > 244
                                    || cachedAge.length() > 8 || cachedYear.length() > 4) return null;
                            // Every entry counts against the limits, including entries for unknown
                            // channels and entries skipped below.
                            if (++count > limits.maxProgrammesPerChannel
                                    || ++totalProgrammes > limits.maxProgrammesTotal) return null;
                            // Skips channels not in the current list, programmes that ended at or
                            // before the boundary, non-positive durations and non-positive starts.
                            if (pastBoundary == null || end <= pastBoundary || end <= start || start <= 0L) continue;
                            window.add(start, end, cachedTitle, cachedDesc, cachedGenre, cachedAge, cachedYear);
                        }
                        json.endArray();
                        json.endArray();
                        if (window.size() > 0) {
                            cached.progs.put(tvgId, window);
                        }
                    }
                    json.endArray();
                } else {
                    json.skipValue();
                }
            }
            json.endObject();
            // A mismatched URL hash or channel fingerprint discards everything that was parsed.
            return validUrl && validTargets ? cached : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (stream != null) try { stream.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Writes to a temp file in the cache directory and renames it over the cache only after a
     * complete write, so a failed or aborted write leaves the previous file in place.
     */
    private void writeCache(int slotId, String url, String targets, Map<String, EpgWindow> progs,
                            long ts, long windowEnd, boolean truncated, LoadBudget.Check deadline) throws IOException {
        File cache = cacheFile(slotId);
        File tmp = File.createTempFile("epg_" + slotId + "_", ".tmp", cache.getParentFile());
        try {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new LoadBudget.Output(new FileOutputStream(tmp), MAX_CACHE_BYTES), StandardCharsets.UTF_8), 16_384)) {
                // targets is written unquoted; it comes from hash, so it contains only hex digits.
                writer.write("{\"url\":\"" + hash(url) + "\",\"targets\":\"" + targets + "\",\"ts\":" + ts + ",\"window_end\":" + windowEnd + ",\"history_limited\":" + (truncated ? 1 : 0) + ",\"channels\":[");
                boolean first = true;
                for (Map.Entry<String, EpgWindow> entry : progs.entrySet()) {
                    // Checking per channel lets a superseded or timed-out run abort a long write.
                    deadline.check();
                    EpgWindow window = entry.getValue();
                    int count = window.size();
                    // Empty windows are skipped; the reader would drop them anyway.
                    if (count == 0) continue;
                    if (!first) writer.write(',');
                    first = false;
                    // Each channel is written as
                    // [id,[[start,stop,title,desc,genre,age,year],...]], the same order readCache
                    // reads.
                    writer.write('[');
                    writer.write(JsonScan.quote(entry.getKey()));
                    writer.write(',');
                    writer.write('[');
                    for (int index = 0; index < count; index++) {
                        if (index > 0) writer.write(',');
                        writer.write('[');
                        writer.write(Long.toString(window.startAt(index)));
                        writer.write(',');
                        writer.write(Long.toString(window.stopAt(index)));
                        writer.write(',');
                        writer.write(JsonScan.quote(window.titleAt(index)));
                        writer.write(',');
                        writer.write(JsonScan.quote(window.descAt(index)));
                        writer.write(',');
                        writer.write(JsonScan.quote(window.genreAt(index)));
                        writer.write(',');
                        writer.write(JsonScan.quote(window.ageAt(index)));
                        writer.write(',');
                        writer.write(JsonScan.quote(window.yearAt(index)));
                        writer.write(']');
                    }
                    writer.write(']');
                    writer.write(']');
                }
                writer.write("]}");
            }
            // A run superseded during writing throws here and keeps the old cache.
            deadline.check();
            if (!tmp.renameTo(cache)) {
                tmp.delete();
            }
        } finally {
            // After a successful rename the temp path no longer exists; after a failure this
            // removes the partial file.
            tmp.delete();
        }
    }

    /**
     * Holds the values read back from the cache file, in the same units as the engine's own
     * fields.
     */
    private static final class Cached {
        Map<String, EpgWindow> progs;
        long ts;
        long windowEndSec;
        boolean historyTruncated;
    }

    /**
     * An inner class so it can read runSeq and post progress. Throwing from tick aborts the XML
     * parse on its next read once the run is superseded.
     */
    private final class CountingInputStream extends FilterInputStream {
        private long total = 0L;
        /**
         * Byte total at which the next progress message is posted.
         */
        private long nextReport = PROGRESS_STEP;
        private final int seq;

        CountingInputStream(InputStream in, int seq) {
            super(in);
            this.seq = seq;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = in.read(buffer, offset, length);
            if (count > 0) tick(count);
            return count;
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            if (value >= 0) tick(1);
            return value;
        }

        private void tick(int count) throws IOException {
            if (seq != runSeq) {
                throw new IOException("superseded"); // загрузку сменила более новая
            }
            total += count;
            if (total < nextReport) return;
            // Counts from the current total, not the threshold. Example: a read that brings the
            // total to 600,000 sets the next report at 1,124,288.
            nextReport = total + PROGRESS_STEP;
            final String text = "EPG " + PlaylistLoader.formatBytes(total);
            post(new Runnable() {
                @Override
                public void run() {
                    // The progress text is dropped if a newer run started before this task ran.
                    if (seq != runSeq) return;
                    progressText = text;
                    if (listener != null) {
                        listener.onProgress(text);
                    }
                }
            });
        }
    }
}
