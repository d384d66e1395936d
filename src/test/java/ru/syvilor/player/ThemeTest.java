package ru.syvilor.player;

import static org.junit.Assert.assertEquals;

import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resources compiled by aapt are joined to the code: the palette overlay reaches the activity's theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    @Test
    public void bluePaletteResolvesOnTheActivityTheme() throws Exception {
        Tv.prefs().setPaletteId("blue");
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.start();
        TypedValue accent = new TypedValue();
        tv.activity.getTheme().resolveAttribute(R.attr.paletteAccent, accent, true);
        assertEquals(UiPalette.fromId("blue").accentColor, accent.data);
        TypedValue framework = new TypedValue();
        tv.activity.getTheme().resolveAttribute(android.R.attr.colorAccent, framework, true);
        assertEquals(UiPalette.fromId("blue").accentColor, framework.data);
    }
}
