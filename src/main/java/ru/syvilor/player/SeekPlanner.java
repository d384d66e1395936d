/*
 * Computes seek targets and timeline checks for catchup playback from plain second and millisecond
 * values, without touching the player. resolve maps a requested position onto the range between
 * the catchup start and the live edge. The Xtream helpers align a source start to a whole minute
 * and give the offset into it. The remaining predicates decide whether playback has reached a
 * source end or the live edge.
 */
package ru.syvilor.player;

/**
 * Pure timeline arithmetic for Xtream catchup sources.
 */
public final class SeekPlanner {

    /** Distance before the live edge from which a seek re-enters live, in seconds. */
    public static final long LIVE_GUARD_SEC = 3L;

    /** Margin before the source end that still counts as the live edge, in seconds. */
    public static final long LIVE_TOLERANCE_SEC = 5L;

    /** Lower bound for a synthesised source length, in seconds. */
    private static final long SOURCE_MIN_SEC = 180L;

    /** Upper bound for a synthesised source length, in seconds. */
    private static final long SOURCE_MAX_SEC = 6L * 60L * 60L;

    /** Tolerance when comparing a position with the source duration. */
    private static final long SOURCE_END_TOLERANCE_MS = 5_000L;

    /** Tail added to every source window, in seconds. */
    private static final long SOURCE_TAIL_SEC = 60L;


    /**
     * Outcome of resolve: the unix-second target, plus whether it means going live or was raised
     * to the earliest edge; at most one flag is ever set.
     */
    public static final class Plan {
        public final long targetUnixSec;
        public final boolean toLive;           // true → re-enter live
        public final boolean clampedToEarliest;
        Plan(long targetUnixSec, boolean toLive, boolean clampedToEarliest) {
            this.targetUnixSec = targetUnixSec; this.toLive = toLive;
            this.clampedToEarliest = clampedToEarliest;
        }
    }

    /**
     * @param position    logical seek position (unix seconds)
     * @param earliestSec logical catchup edge (unix seconds)
     * @param liveEdgeSec active-source end (unix seconds)
     */
    public static Plan resolve(long position, long earliestSec, long liveEdgeSec) {
        // Live is tested first, so it wins even when the earliest edge lies past the guard point.
        // For example, a live edge of 1000 gives a guard of 997: position 998 yields Plan(997,
        // live), and position 500 with earliest 600 yields Plan(600, clamped).
        long guardEdge = liveEdgeSec - LIVE_GUARD_SEC;
        return position >= guardEdge
                ? new Plan(guardEdge, true, false)
                : position < earliestSec
                ? new Plan(earliestSec, false, true)
                : new Plan(position, false, false);
    }

    /** Minute-aligned start loaded for an active Xtream window. */
    public static long xtreamSourceStart(long unixSec) {
        // floorDiv rounds down for negative values too; 125 gives 120.
        return Math.floorDiv(unixSec, 60L) * 60L;
    }

    /** Exo position inside a minute-aligned source, in milliseconds. */
    public static long xtreamOffsetMs(long unixSec) {
        // For 125 the offset is 5 seconds, which is 5000 ms.
        return Math.max(0L, unixSec - xtreamSourceStart(unixSec)) * 1000L;
    }

    /** Realised source length for an Xtream catchup candidate, in seconds. */
    public static long sourceDurationSec(long streamStart, long streamEnd) {
        // A reversed range gives -60, so adding the 60-second tail yields 0, which the clamp then
        // raises to the 180-second minimum.
        long span = streamEnd >= streamStart
                ? streamEnd - streamStart
                : -60L;
        long withTail = span + SOURCE_TAIL_SEC;
        // For example, a one-hour span gives 3660 seconds, and any span over six hours is cut to
        // 21600.
        return Math.max(SOURCE_MIN_SEC, Math.min(withTail, SOURCE_MAX_SEC));
    }

    /** True when the reached position lies within the live tolerance of the source end. */
    public static boolean endedAtLiveEdge(long reachedPositionSec,
                                          long sourceEndSec) {
        // With a source end of 1000, any position from 995 counts.
        return reachedPositionSec >= sourceEndSec - LIVE_TOLERANCE_SEC;
    }

    /** True when the position is at or near the end of the source, or the duration is unknown. */
    public static boolean isAtSourceEnd(long positionMs, long durationMs) {
        if (positionMs < 0L) return false;
        // An unknown or zero duration counts as the end; with a 60000 ms duration, positions from
        // 55000 ms onward count.
        return durationMs <= 0L
                || positionMs + SOURCE_END_TOLERANCE_MS >= durationMs;
    }

    /** True for a non-live source with a known duration whose position is at or before zero. */
    public static boolean isNoopInLive(boolean inLive,
                                       long durationMs,
                                       long positionMs) {
        return durationMs > 0L && !inLive && positionMs <= 0L;
    }

    /** First movement from a zero placeholder starts at the fallback position. */
    public static long nextStep(long positionMs,
                                long fallbackPositionMs,
                                long stepMs) {
        // A zero or negative position is treated as a placeholder: position 0, fallback 30000 and
        // step 10000 give 40000, while position 5000 gives 15000.
        long base = positionMs > 0L ? positionMs : fallbackPositionMs;
        return base + stepMs;
    }

    private SeekPlanner() {}
}
