/*
 * Bounds a whole HTTP operation by one deadline instead of a per-read timeout. The constructor
 * fixes a monotonic deadline and schedules expire on one shared daemon timer thread. attach
 * registers connections, detach removes them, and readUtf8 calls beforeRead before every read so
 * each read timeout fits inside the time left. When the timer fires, expire marks the operation
 * expired and disconnects every registered connection, which unblocks pending reads; close does
 * the same without the expired flag and cancels the timer. The connection set and both flags are
 * guarded by the object's monitor.
 */
package ru.syvilor.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// =============================================================================
// Таймаут всей HTTP-операции, а не только одного ожидания чтения.
// По истечении дедлайна все подключённые соединения разрываются, а таймаут
// каждого чтения ограничивается оставшимся временем.
// =============================================================================
final class HttpTransfer implements AutoCloseable {

    // =========================================================================
    // Общий таймер дедлайнов (один поток-демон).
    // =========================================================================
    private static final ScheduledThreadPoolExecutor TIMER = timer();
    private static ScheduledThreadPoolExecutor timer() {
        // A daemon thread, so pending deadlines never keep the JVM alive.
        ScheduledThreadPoolExecutor t = new ScheduledThreadPoolExecutor(1, r -> {
            Thread th = new Thread(r, "http-deadline");
            th.setDaemon(true);
            return th;
        });
        // Cancelled deadlines leave the queue at once instead of waiting out their delay.
        t.setRemoveOnCancelPolicy(true);
        return t;
    }

    // =========================================================================
    // Состояние одной операции.
    // =========================================================================
    private final Set<HttpURLConnection> connections = new HashSet<>();
    private final long deadlineNanos;
    private final ScheduledFuture<?> timeout;
    private boolean closed;
    private boolean expired;

    HttpTransfer(long timeoutMs) {
        if (timeoutMs <= 0) throw new IllegalArgumentException("timeoutMillis");
        // The deadline is compared by subtraction from nanoTime, which stays correct even if
        // nanoTime wraps.
        deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        timeout = TIMER.schedule(this::expire, timeoutMs, TimeUnit.MILLISECONDS);
    }

    synchronized void attach(HttpURLConnection connection) {
        // A late connection is disconnected here and rejected with an unchecked exception rather
        // than added to a set nobody will clean up.
        if (closed || expired || deadlineNanos - System.nanoTime() <= 0L) {
            connection.disconnect();
            throw new CancellationException("Загрузка прервана");
        }
        connections.add(connection);
    }

    synchronized void detach(HttpURLConnection connection) {
        connections.remove(connection);
    }

    synchronized void check() throws IOException {
        // Expiry is tested first, so a run past the deadline reports a timeout even if close or an
        // interrupt also happened.
        if (expired || deadlineNanos - System.nanoTime() <= 0L)
            throw new SocketTimeoutException("Превышено время загрузки");
        if (closed || Thread.currentThread().isInterrupted())
            throw new IOException("Загрузка прервана");
    }

    void beforeRead(HttpURLConnection connection, int maxTimeout) throws IOException {
        check();
        long remaining = deadlineNanos - System.nanoTime();
        // The cap is at least 1 ms because setReadTimeout(0) means wait forever; e.g. 2.5 s left
        // with maxTimeout 10000 gives 2500, while 0.3 ms left gives 1.
        int next = Math.min(maxTimeout, (int) Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)));
        connection.setReadTimeout(next);
    }

    private void expire() {
        Set<HttpURLConnection> active;
        synchronized (this) {
            if (closed) return;
            expired = true;
            // The set is copied under the lock and disconnected outside it, so a slow disconnect
            // does not block check or detach.
            active = new HashSet<>(connections);
            connections.clear();
        }
        disconnect(active);
    }

    @Override public void close() {
        Set<HttpURLConnection> active;
        synchronized (this) {
            if (closed) return;
            closed = true;
            // Passing false leaves a running expire uninterrupted; it sees closed under the same
            // lock and returns.
            timeout.cancel(false);
            active = new HashSet<>(connections);
            connections.clear();
        }
        disconnect(active);
    }

    private static void disconnect(Set<HttpURLConnection> active) {
        for (HttpURLConnection connection : active) {
            try { connection.disconnect(); } catch (Exception ignored) {}
        }
    }

    // =========================================================================
    // Чтение: не больше limit байт, переводы строк удаляются.
    // =========================================================================
    static String readUtf8(HttpURLConnection connection, InputStream input,
                           int limit, HttpTransfer transfer, int maxTimeout)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, 8192));
        // One byte more than limit lets a read reveal an over-limit body; with limit 100 and 100
        // bytes held, the next read asks for 1 byte, and any byte read throws.
        byte[] buf = new byte[Math.min(limit + 1, 8192)];
        // The checks run inside the try, so the input is closed when one of them throws.
        try (InputStream body = input) {
            transfer.check();
            // An unknown length is reported as -1 and passes this test, leaving the loop to
            // enforce the limit.
            if (connection.getContentLengthLong() > limit)
                throw new IOException("Ответ сервера слишком большой");
            if (body == null) return "";
            while (true) {
                transfer.beforeRead(connection, maxTimeout);
                int read = body.read(buf, 0, Math.min(buf.length, limit - out.size() + 1));
                transfer.check();
                if (read < 0) break;
                if (read > limit - out.size()) throw new IOException("Ответ сервера слишком большой");
                out.write(buf, 0, read);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\r", "").replace("\n", "");
    }

}
