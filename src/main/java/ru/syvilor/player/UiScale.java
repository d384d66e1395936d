package ru.syvilor.player;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Scales text in a view hierarchy to the user's UI-size preference.
 * The original text size of each view is remembered so repeated application
 * does not compound.
 *
 * Adapter views and their children are skipped.
 */
public final class UiScale {
    /**
     * Weak keys let discarded views be collected. WeakHashMap is unsynchronised, so all calls must
     * come from one thread.
     */
    private static final WeakHashMap<TextView, Float> BASELINE_PX = new WeakHashMap<>();

    private UiScale() { }

    public static void apply(View root, String scaleId) {
        if (root == null) return;
        scale(root, UiMetrics.scaleFactor(scaleId));
    }

    /** Call after code changes a view's text size, before reapplying the global scale. */
    public static void resized(TextView textView) { BASELINE_PX.remove(textView); }

    private static void scale(View view, float factor) {
        // Adapter views and all their rows are left at their own sizes.
        if (view instanceof AdapterView) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Float baseline = BASELINE_PX.get(textView);
            // The first size seen becomes the baseline. A later code change to the size is
            // overwritten unless resized() is called first.
            if (baseline == null) baseline = textView.getTextSize();
            BASELINE_PX.put(textView, baseline);
            // Pixel units, because the baseline from getTextSize is already in pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseline * factor);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) scale(group.getChildAt(i), factor);
        }
    }
}
