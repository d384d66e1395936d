package ru.syvilor.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void paletteOverlayResolvesAccent() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        PlayerPrefs prefs = new PlayerPrefs(activity);
        prefs.setPaletteId("blue");
        UiTheme.applyFrameworkTheme(activity, prefs);
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.paletteAccent, value, true);
        assertEquals(UiPalette.fromId("blue").accentColor, value.data);
    }
}
