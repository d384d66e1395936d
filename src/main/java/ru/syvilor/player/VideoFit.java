/*
 * Maps an integer frame mode to a display aspect ratio, and for the two full-screen modes to a
 * zoom factor. validMode and fromLegacy normalise stored values before use, and LABELS is indexed
 * by the mode constants.
 */
package ru.syvilor.player;

/**
 * Режимы кадра: соотношения сторон и масштаб для режимов «на весь экран».
 */
public final class VideoFit {
    public static final int MODE_AUTO = 0;
    public static final int MODE_16_9 = 1;
    public static final int MODE_4_3 = 2;
    public static final int MODE_4_3_FULL = 3;
    public static final int MODE_21_9 = 4;
    public static final int MODE_21_9_FULL = 5;
    public static final int MODE_COUNT = 6;

    public static final float RATIO_16_9 = 16f / 9f;
    public static final float RATIO_4_3 = 4f / 3f;
    public static final float RATIO_21_9 = 21f / 9f;

    public static final String[] LABELS = {
            "Авто", "16:9", "4:3", "4:3 на весь экран", "21:9", "21:9 на весь экран"
    };

    private VideoFit() { }

    /**
     * Values outside 0..5, such as -1 or 6, become MODE_AUTO.
     */
    public static int validMode(int mode) {
        return mode < MODE_AUTO || mode >= MODE_COUNT ? MODE_AUTO : mode;
    }

    /**
     * Only the old value 1 becomes 16:9; every other old value becomes auto.
     */
    public static int fromLegacy(int oldAspectRatioMode) {
        return oldAspectRatioMode == 1 ? MODE_16_9 : MODE_AUTO;
    }

    /**
     * Auto and both full-screen modes keep the source ratio; the full-screen modes change only the
     * scale, through zoomFactor.
     */
    public static float frameRatio(int mode, float originalRatio) {
        if (mode == MODE_16_9) return RATIO_16_9;
        if (mode == MODE_4_3) return RATIO_4_3;
        if (mode == MODE_21_9) return RATIO_21_9;
        return originalRatio;
    }

    /**
     * Масштаб для режимов «на весь экран». Для остальных режимов всегда возвращает 1f.
     */
    public static float zoomFactor(int mode, float viewRatio, float videoRatio) {
        float targetRatio;
        if (mode == MODE_4_3_FULL) targetRatio = RATIO_4_3;
        else if (mode == MODE_21_9_FULL) targetRatio = RATIO_21_9;
        else return 1f;
        // NaN, zero, negative or infinite ratios give no zoom.
        if (!isPositiveFinite(viewRatio) || !isPositiveFinite(videoRatio)) return 1f;

        // Heights are measured in view heights and widths in the same unit. Example: a 16:9 view
        // (1.778) with 4:3 video in MODE_4_3_FULL gives safeHeight 1 and safeWidth 1.333, so the
        // result is max(1.778/1.333, 1/1) = 1.333, enough to fill the width.
        float safeHeight = Math.min(1f, viewRatio / videoRatio);
        float safeWidth = safeHeight * videoRatio;
        if (videoRatio >= targetRatio) safeWidth = safeHeight * targetRatio;
        else safeHeight = safeWidth / targetRatio;
        return Math.max(1f, Math.max(viewRatio / safeWidth, 1f / safeHeight));
    }

    private static boolean isPositiveFinite(float value) {
        return value > 0f && value < Float.POSITIVE_INFINITY;
    }
}
