package ru.syvilor.player;

/** Pure policy for decoding progress while the user intends to play. */
final class PlaybackStallGuard {

    static final long CLOCK_LIMIT_MS = 15_000L;
    static final long VIDEO_SILENCE_LIMIT_MS = 15_000L;
    static final long CLOCK_TOLERANCE_MS = 5_000L;
    static final long SAMPLE_MS = 1_000L;
    private static final long MIN_BUFFER_FOR_STALL_MS = 2_000L;
    private static final long BUFFER_LIMIT_MS = 15_000L;
    private static final long STARTUP_GRACE_MS = 15_000L;

    private long position = -1;
    private long frame = -1;
    private long audio = -1;
    private long progressAt;
    private long frameAt;
    private long armedAt = -1;
    private long bufferedAt = -1;
    private boolean wasVideo;

    /**
     * Resetting clears only the arm and buffer timers. The next playing sample re-arms and
     * refreshes the baselines.
     */
    void reset() {
        bufferedAt = -1;
        armedAt = -1;
    }

    /** @return "video_stall", "clock_stall" or empty. */
    String sample(long now, boolean playIntent, boolean videoVisible,
            long playbackPosition, long renderedVideoFrames, long renderedAudioBuffers,
            long bufferedDuration) {
        if (!playIntent) {
            reset();
            return "";
        }
        // Re-arm on the first sample, when a counter goes backwards, or when the
        // clock jumps while no decoder counters are available.
        if (armedAt < 0 || (renderedVideoFrames < frame || renderedAudioBuffers < audio)
                || (renderedVideoFrames < 0 && renderedAudioBuffers < 0
                        && Math.abs(playbackPosition - position) > CLOCK_TOLERANCE_MS)) {
            progressAt = frameAt = now;
            armedAt = now;
            position = playbackPosition;
            frame = renderedVideoFrames;
            audio = renderedAudioBuffers;
            wasVideo = videoVisible;
            bufferedAt = bufferedDuration >= MIN_BUFFER_FOR_STALL_MS ? now : -1;
            return "";
        }
        // Progress means a rendered-output counter advanced, or, without an
        // audio counter, the media clock moved forward.
        if (renderedAudioBuffers != audio || renderedVideoFrames != frame
                || (renderedAudioBuffers < 0 && (!videoVisible || renderedVideoFrames < 0)
                        && playbackPosition > position + 50L)) {
            progressAt = now;
        }
        // The video frame timer runs only while visible video keeps the same frame count, and
        // never without a frame counter.
        if (!videoVisible || !wasVideo || renderedVideoFrames < 0 || frame != renderedVideoFrames) {
            frameAt = now;
        }
        wasVideo = videoVisible;
        position = playbackPosition;
        frame = renderedVideoFrames;
        audio = renderedAudioBuffers;
        // Track since when at least the minimum amount of media has been buffered.
        if (bufferedDuration < MIN_BUFFER_FOR_STALL_MS) {
            bufferedAt = -1;
        } else if (bufferedAt < 0) {
            bufferedAt = now;
        }
        // No verdict during the grace period after arming.
        if (now - armedAt < STARTUP_GRACE_MS) {
            return "";
        }
        // Video is judged stalled when frames stay frozen for 15 s while audio or the clock
        // progressed within the last 3 s.
        if (videoVisible && now - frameAt >= VIDEO_SILENCE_LIMIT_MS
                && now - progressAt < 3_000L) {
            // Resetting after a verdict means the next verdict needs a new grace period, at least
            // 15 s later.
            reset();
            return "video_stall";
        }
        // Media is buffered but nothing has progressed for too long.
        if (bufferedAt >= 0 && now - bufferedAt >= BUFFER_LIMIT_MS
                && now - progressAt >= CLOCK_LIMIT_MS) {
            reset();
            return "clock_stall";
        }
        return "";
    }
}
