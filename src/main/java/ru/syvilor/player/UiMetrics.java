package ru.syvilor.player;

/**
 * User-selectable layout scale backed by named presets, plus the seek step presets.
 * Android screens apply the scale factors through UiScale.
 */
public final class UiMetrics {
    public static final String SCALE_ID_100 = "100";
    public static final String SCALE_ID_115 = "115";
    public static final String SCALE_ID_130 = "130";
    public static final String DEFAULT_SCALE_ID = SCALE_ID_100;
    public static final int DEFAULT_SCALE_PERCENT = 100;
    private static final String[] SCALE_IDS = {SCALE_ID_100, SCALE_ID_115, SCALE_ID_130};
    /**
     * Kept index-aligned with SCALE_IDS: entry i is the percentage for SCALE_IDS[i].
     */
    private static final int[] SCALE_PERCENTAGES = {DEFAULT_SCALE_PERCENT, 115, 130};
    /** Seek step in seconds, chosen from a fixed set of presets. */
    public static final int DEFAULT_SEEK_STEP_SEC = 15;
    private static final int[] SEEK_STEPS_SEC = {10, 15, 30, 60};

    private UiMetrics() { }

    /** Unknown values fall back to the default scale. */
    public static String normalizeScaleId(String value) {
        if (value == null) return DEFAULT_SCALE_ID;
        String trimmed = value.trim();
        // Matching is exact after trimming and is case-sensitive, so " 115 " gives "115" and
        // "115%" gives the default.
        for (String preset : SCALE_IDS) if (preset.equals(trimmed)) return preset;
        return DEFAULT_SCALE_ID;
    }

    public static int percentForScaleId(String scaleId) {
        String id = normalizeScaleId(scaleId);
        if (SCALE_ID_115.equals(id)) return 115;
        if (SCALE_ID_130.equals(id)) return 130;
        return DEFAULT_SCALE_PERCENT;
    }

    public static String scaleIdForPercent(int percent) {
        // Only exact preset percentages match, so 120 gives "100".
        for (int i = 0; i < SCALE_PERCENTAGES.length; i++) if (SCALE_PERCENTAGES[i] == percent) return SCALE_IDS[i];
        return DEFAULT_SCALE_ID;
    }

    /** A stored canonical value wins; otherwise the legacy boolean is migrated. */
    public static String resolveScaleId(boolean hasCanonical, String stored, boolean hasLegacy, boolean legacy) {
        // A stored value that is present but invalid resolves to the default. The legacy flag is
        // not consulted.
        if (hasCanonical) return normalizeScaleId(stored);
        if (hasLegacy) return migrateLegacyLargeFont(legacy);
        return DEFAULT_SCALE_ID;
    }

    /** Legacy large-font users get the 115 preset, others the default. */
    public static String migrateLegacyLargeFont(boolean largeFont) {
        return largeFont ? SCALE_ID_115 : DEFAULT_SCALE_ID;
    }

    /** Defensive copies keep callers from mutating the presets. */
    public static String[] scalePresetIds() { return SCALE_IDS.clone(); }

    public static int[] scalePresetPercentages() { return SCALE_PERCENTAGES.clone(); }

    /** Unknown values reset to the default, then advance cyclically through the presets. */
    public static String nextScaleId(String current) {
        String normalized = normalizeScaleId(current);
        for (int i = 0; i < SCALE_IDS.length; i++) {
            // The last preset wraps around, so "130" goes to "100".
            if (SCALE_IDS[i].equals(normalized)) return SCALE_IDS[(i + 1) % SCALE_IDS.length];
        }
        return DEFAULT_SCALE_ID;
    }

    /** Values that are not a preset fall back to the default step. */
    public static int normalizeSeekStepSec(int value) {
        for (int step : SEEK_STEPS_SEC) if (step == value) return step;
        return DEFAULT_SEEK_STEP_SEC;
    }

    /** Defensive copy keeps callers from mutating the presets. */
    public static int[] seekStepPresetsSec() { return SEEK_STEPS_SEC.clone(); }

    /** Russian seek step label in seconds or whole minutes; the default step is marked as such. */
    public static String seekStepLabel(int value) {
        // Whole minutes use the minute form, so 60 gives "1 минута", 120 gives "2 минуты", 90
        // gives "90 секунд" and 15 gives "15 секунд · по умолчанию". Zero and negative values stay
        // in seconds.
        String label = value > 0 && value % 60 == 0
                ? (value / 60) + " " + russianCountForm(value / 60, "минута", "минуты", "минут")
                : value + " " + russianCountForm(value, "секунда", "секунды", "секунд");
        return value == DEFAULT_SEEK_STEP_SEC ? label + " · по умолчанию" : label;
    }

    /** Russian noun agreement for a count. */
    public static String russianCountForm(int n, String one, String few, String many) {
        int lastTwo = Math.abs(n) % 100;
        // 11 to 14 always take the many form, so 11 gives "минут" while 21 gives "минута".
        if (lastTwo >= 11 && lastTwo <= 14) return many;
        switch (Math.abs(n) % 10) {
            case 1: return one;
            case 2: case 3: case 4: return few;
            default: return many;
        }
    }

    /** Unknown values fall back to the default step before advancing cyclically through the presets. */
    public static int nextSeekStepSec(int current) {
        int normalized = normalizeSeekStepSec(current);
        for (int i = 0; i < SEEK_STEPS_SEC.length; i++) {
            // The last preset wraps around, so 60 goes to 10.
            if (SEEK_STEPS_SEC[i] == normalized) return SEEK_STEPS_SEC[(i + 1) % SEEK_STEPS_SEC.length];
        }
        return DEFAULT_SEEK_STEP_SEC;
    }

    public static float scaleFactor(String scaleId) {
        return percentForScaleId(scaleId) / 100f;
    }

    public static float scaleDp(float dp, String scaleId) { return dp * scaleFactor(scaleId); }

    public static float scaleSp(float sp, String scaleId) { return sp * scaleFactor(scaleId); }

    /**
     * Rounded to the nearest pixel: 20 px at "130" gives 26.
     */
    public static int scalePx(int px, String scaleId) { return Math.round(px * scaleFactor(scaleId)); }
}
