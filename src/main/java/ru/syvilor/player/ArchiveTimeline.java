/*
 * Holds a source start time and a player position, and answers EPG questions from a programme
 * array prepared by setProgrammes. setSource resets the position to zero, so the position must be
 * set again after each source change. Lookups binary-search either the programme starts or a
 * prefix maximum of their stops, which keeps the searches valid when programmes overlap. The range
 * methods combine these lookups with stream bounds, and time arithmetic goes through saturating
 * helpers so extreme values clamp to the long range instead of wrapping.
 */
package ru.syvilor.player;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Шкала архива: переводит позицию плеера в Unix-время относительно начала
 * источника и ищет по списку программ EPG передачу, ее прогресс и границы
 * интервалов перемотки.
 */
public final class ArchiveTimeline {
    /** Минимальная длина интервала перемотки вне программ, в секундах. */
    private static final long GAP_MIN_SEC = 10L * 60;

    /** Отступ от позиции в обе стороны, когда она вне программ, в секундах. */
    public static final long GAP_PAD_SEC = 30L * 60;

    public static final class SeekRange {
        public final long start;
        public final long stop;

        SeekRange(long start, long stop) {
            this.start = start;
            this.stop = stop;
        }
    }

    private static final class Programme implements Comparable<Programme> {
        final Models.EpgItem item;
        final long start;
        final long stop;

        Programme(Models.EpgItem item) {
            this.item = item;
            start = item.start;
            stop = item.stop;
        }

        @Override
        public int compareTo(Programme other) {
            return Long.compare(start, other.start);
        }
    }

    private long sourceStartUnixSec;
    private long playerPositionMs;

    private Programme[] programmes = new Programme[0];
    /**
     * maxStop[i] is the latest stop among programmes 0..i, and maxStopOwner[i] is the first index
     * reaching it; both are replaced together with programmes.
     */
    private long[] maxStop = new long[0];
    private int[] maxStopOwner = new int[0];

    public ArchiveTimeline(long sourceStartUnixSec) {
        setSource(sourceStartUnixSec);
    }

    public void setSource(long sourceStartUnixSec) {
        this.sourceStartUnixSec = sourceStartUnixSec;
        playerPositionMs = 0L;
    }

    public long sourceStartUnixSec() {
        return sourceStartUnixSec;
    }

    /** Позиция плеера в миллисекундах; отрицательная считается нулем. */
    public void setPositionMs(long positionMs) {
        playerPositionMs = Math.max(0L, positionMs);
    }

    /** Unix-время, на котором стоит плеер. */
    public long timestamp() {
        // The position is truncated to whole seconds, so 90999 ms adds 90 s.
        return add(sourceStartUnixSec, playerPositionMs / 1000L);
    }

    public long targetForDelta(long sec) {
        return add(timestamp(), sec);
    }

    public long targetForDelta(long sec, long start, long stop) {
        // If start exceeds stop, clamp returns start.
        return clamp(targetForDelta(sec), start, stop);
    }

    // Сортирует программы по началу, убирает полные дубликаты и строит
    // префиксный максимум окончаний для поиска среди перекрывающихся программ.
    public void setProgrammes(List<Models.EpgItem> items) {
        List<Programme> list = new ArrayList<>();
        if (items != null) {
            for (Models.EpgItem item : items) {
                // Null items, and items whose stop is not after their start, are dropped.
                if (item != null && item.stop > item.start) list.add(new Programme(item));
            }
        }
        Programme[] sorted = list.toArray(new Programme[0]);
        Arrays.sort(sorted);
        int len = 0;
        for (int i = 0; i < sorted.length; i++) {
            boolean duplicate = false;
            // After sorting, equal starts are adjacent, so the backward scan only walks the kept
            // run with the same start; the stable object sort keeps the first of a start-stop
            // duplicate pair in input order.
            for (int j = len - 1; j >= 0; j--) {
                if (sorted[j].start != sorted[i].start) break;
                if (sorted[j].stop == sorted[i].stop) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) sorted[len++] = sorted[i];
        }
        if (len != sorted.length) sorted = Arrays.copyOf(sorted, len);

        long[] maxStopValues = new long[sorted.length];
        int[] maxStopOwners = new int[sorted.length];
        long max = Long.MIN_VALUE;
        int owner = -1;
        for (int i = 0; i < sorted.length; i++) {
            // The strict comparison keeps the earliest index as owner when stops tie, so stops
            // 100, 60, 100 give maxStop 100, 100, 100 and owners 0, 0, 0.
            if (sorted[i].stop > max) {
                max = sorted[i].stop;
                owner = i;
            }
            maxStopValues[i] = max;
            maxStopOwners[i] = owner;
        }
        programmes = sorted;
        maxStop = maxStopValues;
        maxStopOwner = maxStopOwners;
    }

    public int size() {
        return programmes.length;
    }

    public Models.EpgItem programmeAt(long ts) {
        int index = indexAt(ts);
        return index < 0 ? null : programmes[index].item;
    }

    public Models.EpgItem currentProgramme() {
        return programmeAt(timestamp());
    }

    public int progress() {
        long now = timestamp();
        int index = indexAt(now);
        if (index < 0) return 0;
        Programme programme = programmes[index];
        return progress1000(now, programme.start, programme.stop);
    }

    public long lastStop() {
        return programmes.length == 0 ? Long.MIN_VALUE : maxStop[programmes.length - 1];
    }

    public SeekRange programmeRange(long ts, long streamStart, long streamStop) {
        // An empty or inverted stream window falls back to a one-second span at ts.
        if (streamStop <= streamStart) return nominalRange(ts);
        // ts is pulled inside the stream so that the lookup happens where playback is possible;
        // seekStop never ends before safe + 1.
        long safe = clamp(ts, streamStart, streamStop - 1);
        long seekStop = Math.max(streamStop, add(safe, 1));
        int count = programmes.length;
        int lower = lowerBound(safe);
        // lower is the first programme whose stop is after safe; if it has already started, it
        // covers safe, and its span is cut to the stream start and to seekStop.
        if (lower < count && programmes[lower].start <= safe) {
            long start = Math.max(streamStart, programmes[lower].start);
            long stop = Math.min(programmes[lower].stop, seekStop);
            return new SeekRange(start, Math.max(stop, start + 1));
        }
        // In the gap case, the owner of the prefix maximum before lower is the programme ending
        // latest before safe. With a single programme 7000-9000 and safe 10000, start is 8200,
        // which 9000 reaches, so start moves to 7000, and stop becomes target 11800.
        int previous = lower > 0 ? maxStopOwner[lower - 1] : -1;
        long start = Math.max(streamStart, sub(safe, GAP_PAD_SEC));
        long target = add(safe, GAP_PAD_SEC);
        if (previous >= 0 && programmes[previous].stop >= start) {
            start = Math.max(streamStart, programmes[previous].start);
        }
        // A programme that starts within the padding ends the gap at its start.
        long stop = lower < count && programmes[lower].start <= target
                ? programmes[lower].start : target;
        stop = Math.min(stop, seekStop);
        // Short gaps are widened backwards to GAP_MIN_SEC, but never before the stream start.
        if (stop - start < GAP_MIN_SEC) start = Math.max(streamStart, stop - GAP_MIN_SEC);
        return new SeekRange(start, Math.max(stop, start + 1));
    }

    public SeekRange rollRange(long positionSec, long duration, long seekable, long streamStart, long streamStop) {
        // When the seekable point lies between position and duration, the player's own span is
        // used; otherwise a span is built around the seekable point.
        if (duration > positionSec && seekable >= positionSec && seekable < duration) {
            return new SeekRange(positionSec, duration);
        }
        return programmeRange(seekable, streamStart, streamStop);
    }

    public long currentProgrammeStart(long ts) {
        // Takes the last programme starting at or before ts, even if it has already ended, and
        // returns Long.MIN_VALUE when there is none.
        int index = lastStartedAtOrBefore(ts);
        return index < 0 ? Long.MIN_VALUE : programmes[index].start;
    }

    public long previousProgrammeStart(long ts) {
        int index = lastStartedAtOrBefore(ts);
        while (index > 0 && programmes[index - 1].start == programmes[index].start) index--;
        return index <= 0 ? Long.MIN_VALUE : programmes[index - 1].start;
    }

    public long nextProgrammeStart(long ts) {
        int index = nextDistinctStart(lastStartedAtOrBefore(ts));
        // Yields the first start after ts, or Long.MAX_VALUE when there is none; starts 10, 20,
        // 20, 30 with ts 20 give 30.
        return index < programmes.length ? programmes[index].start : Long.MAX_VALUE;
    }

    private int nextDistinctStart(int index) {
        if (index < 0) return programmes.length == 0 ? 0 : firstStartedAfter(Long.MIN_VALUE);
        long value = programmes[index].start;
        while (++index < programmes.length && programmes[index].start == value) {
        }
        return index;
    }

    private int lastStartedAtOrBefore(long ts) {
        return firstStartedAfter(ts) - 1;
    }

    /**
     * Upper bound on start: the index of the first programme whose start is greater than ts, or
     * the length when there is no such programme.
     */
    private int firstStartedAfter(long ts) {
        int low = 0;
        int high = programmes.length;
        while (low < high) {
            int middle = low + (high - low) / 2;
            if (programmes[middle].start <= ts) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    public static int progress1000(long now, long start, long stop) {
        // Progress is in thousandths: 0 at or before start and 1000 at or after stop.
        if (stop <= start || now <= start) return 0;
        if (now >= stop) return 1000;
        long available = now - start;
        long duration = stop - start;
        // The fast path applies when the multiply cannot overflow: now 150 within 100-300 gives 50
        // * 1000 / 200 = 250. If stop - start overflows to a negative value, or available is too
        // large, BigInteger gives the exact quotient instead.
        if (duration > 0L && available <= Long.MAX_VALUE / 1000L) {
            long scaled = available * 1000L;
            return (int) (scaled / duration);
        }
        BigInteger begin = BigInteger.valueOf(start);
        BigInteger current = BigInteger.valueOf(now).subtract(begin);
        BigInteger length = BigInteger.valueOf(stop).subtract(begin);
        return current.multiply(BigInteger.valueOf(1000)).divide(length).intValue();
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private int indexAt(long ts) {
        int candidate = lowerBound(ts);
        // The candidate is the first programme whose stop is after ts, and its stop set a new
        // prefix maximum, so if it has started it covers ts; among overlapping covers, the
        // earliest-starting one wins.
        return candidate < programmes.length && programmes[candidate].start <= ts ? candidate : -1;
    }

    private int lowerBound(long ts) {
        int low = 0;
        int high = programmes.length;
        while (low < high) {
            int middle = low + (high - low) / 2;
            // maxStop is non-decreasing, which makes this binary search valid even though the
            // stops themselves are unsorted.
            if (maxStop[middle] <= ts) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    private static SeekRange nominalRange(long ts) {
        // The span shifts back at Long.MAX_VALUE so that ts + 1 does not overflow.
        if (ts == Long.MAX_VALUE) return new SeekRange(ts - 1, ts);
        return new SeekRange(ts, ts + 1);
    }

    private static long sub(long value, long sec) {
        // Negating Long.MIN_VALUE overflows, so Long.MAX_VALUE is used instead.
        return add(value, sec == Long.MIN_VALUE ? Long.MAX_VALUE : -sec);
    }

    private static long add(long value, long sec) {
        // Results saturate at the long limits instead of wrapping.
        if (sec > 0 && value > Long.MAX_VALUE - sec) return Long.MAX_VALUE;
        if (sec < 0 && value < Long.MIN_VALUE - sec) return Long.MIN_VALUE;
        return value + sec;
    }
}
