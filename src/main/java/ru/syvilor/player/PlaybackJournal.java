/*
 * Appends timestamped one-line events to playback.log in the given directory. When the next line
 * would push that file past 256 KiB, it is rotated to playback.previous.log, which keeps the two
 * files together bounded. All file work runs on one static daemon thread shared by every journal,
 * with a queue of 32 tasks. record and export only enqueue, and a full queue drops the work.
 * Because export runs on the same thread, it sees every line queued before it and never overlaps a
 * rotation.
 */
package ru.syvilor.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Bounded single-writer diagnostics. */
final class PlaybackJournal implements AutoCloseable {
    /**
     * Size limit for the active file before rotation, and the most copy reads from each file.
     */
    static final int MAX_FILE_BYTES = 256 * 1024;
    private final File current;
    private final File previous;
    /**
     * volatile because record and close may be called from different threads.
     */
    private volatile boolean closed;
    // One daemon writer thread with a bounded queue. Overflow is dropped.
    private static final ThreadPoolExecutor writer = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32),
            runnable -> {
                Thread thread = new Thread(runnable, "playback-journal");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    static {
        // Lets the writer thread exit after 30 seconds idle; the executor starts a new thread for
        // the next task.
        writer.allowCoreThreadTimeOut(true);
    }

    PlaybackJournal(File directory) {
        directory.mkdirs();
        current = new File(directory, "playback.log");
        previous = new File(directory, "playback.previous.log");
    }

    /** Safe to call from listener threads; overflow or after-close is dropped. */
    void record(String event) {
        if (closed) {
            return;
        }
        // Prefixes wall-clock milliseconds; CR and LF become spaces so each event stays on one
        // line. The 2048 cap counts characters, so the UTF-8 line can be longer in bytes.
        String safe = System.currentTimeMillis() + " "
                + event.replace('\n', ' ').replace('\r', ' ');
        if (safe.length() > 2048) {
            safe = safe.substring(0, 2048);
        }
        byte[] line = (safe + '\n').getBytes(StandardCharsets.UTF_8);
        try {
            writer.execute(() -> {
                try {
                    // Example: 262000 bytes on disk plus a 200-byte line exceeds 262144. The old
                    // previous file is deleted and current becomes previous, then the append
                    // creates a fresh current. If the delete or the rename fails, the line is
                    // dropped.
                    if (current.length() + line.length > MAX_FILE_BYTES) {
                        if (previous.exists() && !previous.delete()) {
                            return; // keep the active file intact
                        }
                        if (current.exists() && !current.renameTo(previous)) {
                            return;
                        }
                    }
                    try (FileOutputStream out = new FileOutputStream(current, true)) {
                        out.write(line);
                    }
                } catch (IOException ignored) {}
            });
        } catch (RejectedExecutionException shedLoad) {
            // Queue full: the line is dropped.
        }
    }

    /** Copies both files into the given stream, closes it and reports whether the copy succeeded. */
    void export(OutputStream destination, Consumer<Boolean> completion) {
      // Every path closes destination and calls completion once. On this early return and on
      // rejection it runs on the caller's thread; otherwise it runs on the writer thread.
      if (closed) {
          try { destination.close(); } catch (IOException ignored) {}
          completion.accept(false);
          return;
      }
      Runnable task = () -> {
            boolean copied = false;
            try (OutputStream out = destination) {
                // The older file is copied first, so the output is in time order.
                copy(previous, out);
                copy(current, out);
                copied = true;
            } catch (IOException ignored) {}
            completion.accept(copied);
      };
      try {
          writer.execute(task);
      } catch (RejectedExecutionException busy) {
          try { destination.close(); } catch (IOException ignored) {}
          completion.accept(false);
      }
    }

    private static void copy(File file, OutputStream out) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            // Copies at most MAX_FILE_BYTES from each file, reading in chunks of up to 8 KiB.
            for (int remaining = MAX_FILE_BYTES; remaining > 0;
                    remaining -= read) {
                read = in.read(buffer, 0, Math.min(buffer.length, remaining));
                if (read < 0) {
                    return;
                }
                out.write(buffer, 0, read);
            }
        }
    }

    /** Stops accepting new records and exports. */
    @Override public void close() {
        // Tasks already queued still run, so lines recorded before close are still written.
        closed = true;
    }
}
