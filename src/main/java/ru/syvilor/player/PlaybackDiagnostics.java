/*
 * Hooks into an ExoPlayer as an analytics listener and, on the given handler, samples decoder
 * counters, position, buffer and view visibility into a PlaybackStallGuard about once per second.
 * Player events, detected stalls and a summary every tenth sample go to a PlaybackJournal on disk.
 * A stall also calls the recover callback, at most once per two-minute cooldown. Events that
 * change the timeline or the video pipeline reset the guard, so it re-arms with a fresh grace
 * period. The constructor starts sampling, and close stops it and ends the journal session.
 */
package ru.syvilor.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Attaches bounded Media3 diagnostics and the stall recovery policy. */
final class PlaybackDiagnostics implements AnalyticsListener, AutoCloseable {

    /**
     * Minimum gap between recover calls, measured on SystemClock.elapsedRealtime.
     */
    private static final long RECOVERY_COOLDOWN_MS = 120_000L;

    private final ExoPlayer player;
    private final PlayerView view;
    private final Handler handler;
    /**
     * Gates stall detection: when it returns false, the guard sees no play intent and resets.
     */
    private final BooleanSupplier allowed;
    /**
     * Receives the reason the guard returns, "video_stall" or "clock_stall".
     */
    private final Consumer<String> recover;
    private final PlaybackStallGuard guard = new PlaybackStallGuard();

    final PlaybackJournal journal;
    /**
     * Sample counter that drives the summary on every tenth tick.
     */
    private int ticks;
    private long underruns;
    /**
     * offsetTotal and offsetFrames accumulate video frame processing offsets between summaries and
     * are zeroed after each summary.
     */
    private long offsetTotal;
    private long offsetFrames;
    /**
     * Starts one cooldown in the past so the first stall can recover at once. For example, with
     * now = 5000, 5000 - (-120000) = 125000, which is at least 120000.
     */
    private long lastRecovery = -RECOVERY_COOLDOWN_MS;
    private boolean closed;

    PlaybackDiagnostics(Context context, ExoPlayer player, PlayerView view,
            Handler handler, BooleanSupplier allowed, Consumer<String> recover,
            int bufferBudget) {
        this.player = player;
        this.view = view;
        this.handler = handler;
        this.allowed = allowed;
        this.recover = recover;
        // The journal lives in a diagnostics folder under the app's private files directory.
        journal = new PlaybackJournal(new File(context.getFilesDir(), "diagnostics"));
        String version = "unknown";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // The version stays "unknown".
        }
        // Session header line. Every free-text value passes through safe, so no value breaks the
        // space-separated key=value layout.
        journal.record("session version=" + safe(version)
                + " sdk=" + Build.VERSION.SDK_INT
                + " boot_count=" + Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.BOOT_COUNT, -1)
                + " device=" + safe(Build.MANUFACTURER) + '/' + safe(Build.MODEL)
                + " heap_max_kb=" + Runtime.getRuntime().maxMemory() / 1024L
                + " buffer_target_bytes=" + bufferBudget);
        // Registration and the first sample post come last, after the journal exists, since both
        // callbacks write to it.
        player.addAnalyticsListener(this);
        handler.post(sample);
    }

    /**
     * Buffer size in bytes: one eighth of the Java heap, capped at 24 MiB on low-RAM devices or 64
     * MiB otherwise, and never below 12 MiB. Example: a 256 MiB heap gives 32 MiB normally and 24
     * MiB on a low-RAM device, while a 64 MiB heap gives 8 MiB, raised to 12 MiB.
     */
    static int bufferTarget(Context context) {
        ActivityManager activity = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long maxHeap = Runtime.getRuntime().maxMemory();
        long oneEighth = maxHeap / 8L;
        long ceiling = activity != null && activity.isLowRamDevice() ? 24L * 1024 * 1024 : 64L * 1024 * 1024;
        return (int) Math.max(12L * 1024 * 1024, Math.min(ceiling, oneEighth));
    }

    /**
     * Replaces each character other than a letter, digit, underscore, dot or hyphen with an
     * underscore and truncates to 96 characters. For example, "Pixel 7 Pro" becomes "Pixel_7_Pro";
     * null becomes "unknown".
     */
    private static String safe(@Nullable String value) {
        if (value == null) {
            return "unknown";
        }
        String clean = value.replaceAll("[^A-Za-z0-9_.-]", "_");
        return clean.substring(0, Math.min(clean.length(), 96));
    }

    private final Runnable sample = new Runnable() {
        @Override public void run() {
            // A run already queued when close happens returns here without rescheduling.
            if (closed) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            DecoderCounters video = player.getVideoDecoderCounters();
            DecoderCounters audio = player.getAudioDecoderCounters();
            if (video != null) {
                // ensureUpdated makes the counter fields current before they are read.
                video.ensureUpdated();
            }
            if (audio != null) {
                audio.ensureUpdated();
            }
            // Video counts as visible only while the view and its surface are
            // shown and, for a SurfaceView, the surface is valid.
            View surface = view.getVideoSurfaceView();
            boolean visible = view.isShown() && surface != null && surface.isShown();
            if (surface instanceof SurfaceView) {
                visible &= ((SurfaceView) surface).getHolder().getSurface().isValid();
            }
            // Play intent needs both the allowed flag and actual playback. Video is judged only
            // when it is visible, has a format and has counters. A missing counter is passed as
            // -1, which the guard treats as unavailable.
            String reason = guard.sample(now, allowed.getAsBoolean() && player.isPlaying(),
                    visible && player.getVideoFormat() != null && video != null,
                    player.getCurrentPosition(),
                    video == null ? -1 : video.renderedOutputBufferCount,
                    audio == null ? -1 : audio.renderedOutputBufferCount,
                    player.getTotalBufferedDuration());
            // With one sample per SAMPLE_MS, every tenth tick writes a summary. video_early_us is
            // the mean offset per frame since the previous summary; for example, 30000 µs over 15
            // frames gives 2000.
            if ((++ticks % 10) == 0) {
                Runtime rt = Runtime.getRuntime();
                journal.record("sample uptime_ms=" + now
                        + " state=" + player.getPlaybackState()
                        + " playing=" + player.isPlaying()
                        + " pos_ms=" + player.getCurrentPosition()
                        + " buffer_ms=" + player.getTotalBufferedDuration()
                        + " vframes=" + (video == null ? -1 : video.renderedOutputBufferCount)
                        + " vdropped=" + (video == null ? -1 : video.droppedBufferCount)
                        + " audio_output_buffers=" + (audio == null ? -1 : audio.renderedOutputBufferCount)
                        + " underruns=" + underruns
                        + " video_offset_frames=" + offsetFrames
                        + " video_early_us=" + (offsetFrames == 0
                        ? "unknown" : Long.toString(offsetTotal / offsetFrames))
                        + " java_used_kb=" + (rt.totalMemory() - rt.freeMemory()) / 1024L
                        + " native_kb=" + Debug.getNativeHeapAllocatedSize() / 1024L
                        + " pss_kb=" + Debug.getPss());
                // Zeroing starts a new averaging window for the next summary.
                offsetFrames = offsetTotal = 0;
            }
            // Every detected stall is logged; recovery runs at most once per cooldown.
            if (!reason.isEmpty()) {
                journal.record(reason + " recovery="
                        + (now - lastRecovery >= RECOVERY_COOLDOWN_MS));
                if (now - lastRecovery >= RECOVERY_COOLDOWN_MS) {
                    lastRecovery = now;
                    recover.accept(reason);
                }
            }
            // Reschedules itself after every sample, including one that found a stall, until close
            // removes the callback.
            handler.postDelayed(this, PlaybackStallGuard.SAMPLE_MS);
        }
    };

    /**
     * A state change, discontinuity, new video decoder or video format change restarts the guard.
     * Seeks and pipeline changes therefore do not count as stalls, and a new grace period begins.
     */
    @Override public void onPlaybackStateChanged(EventTime time, int state) {
        guard.reset();
        journal.record("state=" + state);
    }

    @Override public void onPositionDiscontinuity(EventTime time,
            Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        guard.reset();
        journal.record("discontinuity reason=" + reason);
    }

    @Override public void onAudioDecoderInitialized(EventTime time, String decoder,
            long initMs, long elapsedMs) {
        journal.record("audio_decoder=" + safe(decoder));
    }

    @Override public void onVideoDecoderInitialized(EventTime time, String decoder,
            long initMs, long elapsedMs) {
        guard.reset();
        journal.record("video_decoder=" + safe(decoder));
    }

    @Override public void onAudioInputFormatChanged(EventTime time, Format format,
            DecoderReuseEvaluation evaluation) {
        journal.record("audio_format mime=" + safe(format.sampleMimeType)
                + " rate=" + format.sampleRate + " channels=" + format.channelCount);
    }

    @Override public void onVideoInputFormatChanged(EventTime time, Format format,
            DecoderReuseEvaluation evaluation) {
        guard.reset();
        journal.record("video_format mime=" + safe(format.sampleMimeType)
                + " width=" + format.width + " height=" + format.height
                + " fps=" + format.frameRate);
    }

    /**
     * Counted over the whole session and written as a running total in each summary.
     */
    @Override public void onAudioUnderrun(EventTime time, int bufferSize,
            long bufferSizeMs, long elapsedSinceLastFeedMs) { underruns++; }

    @Override public void onVideoFrameProcessingOffset(EventTime time,
            long totalOffsetUs, int frames) {
        offsetTotal += totalOffsetUs;
        offsetFrames += frames;
    }

    @Override public void onPlayerError(EventTime time, PlaybackException error) {
        journal.record("player_error code=" + error.errorCode);
    }

    @Override public void onAudioSinkError(EventTime time, Exception error) {
        journal.record("audio_sink_error=" + safe(error.getClass().getSimpleName()));
        // For an unexpected audio discontinuity, the expected and actual presentation times are
        // logged as well.
        if (error instanceof AudioSink.UnexpectedDiscontinuityException) {
            AudioSink.UnexpectedDiscontinuityException sink =
                    (AudioSink.UnexpectedDiscontinuityException) error;
            journal.record("audio_pts expected_us=" + sink.expectedPresentationTimeUs
                    + " actual_us=" + sink.actualPresentationTimeUs);
        }
    }

    @Override public void onAudioCodecError(EventTime time, Exception error) {
        journal.record("audio_codec_error=" + safe(error.getClass().getSimpleName()));
    }

    @Override public void onVideoCodecError(EventTime time, Exception error) {
        journal.record("video_codec_error=" + safe(error.getClass().getSimpleName()));
    }

    /**
     * Lets the owner log an event that also restarts the guard's grace period.
     */
    void mark(String event) {
        guard.reset();
        journal.record(event);
    }

    /**
     * closed is set first so a sample already dispatched stops. session_end is recorded before
     * journal.close because the journal drops records after close.
     */
    @Override public void close() {
        closed = true;
        handler.removeCallbacks(sample);
        player.removeAnalyticsListener(this);
        journal.record("session_end");
        journal.close();
    }
}
