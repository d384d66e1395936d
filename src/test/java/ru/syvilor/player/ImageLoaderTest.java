/*
 * Two paths exercise ImageLoader: one goes through the UI, opening the recent-channels overlay,
 * checking the logo's server hits and the files under the cache directory's logos folder, clearing
 * that cache from settings and reopening; the other calls load directly on a fresh ImageView.
 * Server hit counts are always compared against snapshots taken earlier in the same test, so
 * requests made before do not skew them.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Channel logos through ImageLoader: in the recent-channels rows, cached, fetched again after clearing. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Returns the first ImageView inside the overlay, or null when the overlay is not shown, which
     * is why callers test for null before getDrawable.
     */
    private static ImageView logoIn(Tv tv) {
        RecentChannelsOverlay recent = tv.find(RecentChannelsOverlay.class);
        return recent == null ? null : Tv.find(recent, ImageView.class);
    }

    @Test
    public void logoShowsInRecentRowAndIsFetchedAgainAfterClearing() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        int before = Tv.server().hits("/logos/sport.png");
        Tv tv = Tv.startSignedIn();
        tv.untilText("Спорт Арена");
        tv.click("Спорт Арена");
        tv.key(KeyEvent.KEYCODE_PROG_GREEN);
        tv.untilText("Недавние каналы");
        tv.until("логотип в строке", 15_000, () -> logoIn(tv) != null && logoIn(tv).getDrawable() != null);
        int fetched = Tv.server().hits("/logos/sport.png");
        // Exactly one request proves the logo was fetched once for this row and not repeatedly.
        assertEquals(before + 1, fetched);
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "logos").list().length > 0);

        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click("Управление настройками");
        tv.click("Очистить кэш логотипов");
        tv.untilText("Кэш логотипов очищен");
        // After clearing, the logos folder must hold no files at all, so the next display has to
        // go back to the server.
        assertEquals(0, new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "logos").list().length);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_PROG_GREEN);
        // Both a new server hit and a drawn logo are required, so a picture left in memory would
        // not pass alone.
        tv.until("логотип скачан снова", 15_000, () -> Tv.server().hits("/logos/sport.png") > fetched
                && logoIn(tv) != null && logoIn(tv).getDrawable() != null);
    }

    @Test
    public void emptyLinkClearsTheViewAndAMissingImageLeavesItEmpty() throws Exception {
        ImageLoader images = new ImageLoader(RuntimeEnvironment.getApplication());
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        images.load(Tv.server().base() + "/logos/news.png", view, false);
        Tv.until("картинка", () -> view.getDrawable() != null);
        // A null link must clear the drawable that the earlier load set.
        images.load(null, view, true);
        assertNull(view.getDrawable());
        images.load(Tv.server().base() + "/logos/none.png", view, true);
        // A missing image gets half a second and must still leave the view empty.
        Tv.run(500);
        assertNull(view.getDrawable());
        // Without caching the same picture is fetched each time.
        int fetched = Tv.server().hits("/logos/news.png");
        images.load(Tv.server().base() + "/logos/news.png", view, false);
        Tv.until("картинка снова", () -> view.getDrawable() != null);
        // Exactly one more hit for the repeated load.
        assertEquals(fetched + 1, Tv.server().hits("/logos/news.png"));
        images.shutdown();
    }
}
