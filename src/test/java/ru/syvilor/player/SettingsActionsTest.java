/*
 * Each test starts the app, opens a settings section through the menu, triggers one action by its
 * visible label, and then checks the result in stored preferences, in hit counts on the test
 * server, or in the text on screen. Several tests destroy the first activity, switch to an M3U
 * playlist and start a second one, so the same action is checked for both the signed-in service
 * and a playlist source. Preferences read through Tv.prefs() stay in place across that restart.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen's actions, handled by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActionsTest {

    /**
     * Automatic update checks are turned off before start, so the update prompt that
     * updatesAreCheckedAtStartAndByHand expects at launch does not cover the list. Waiting for
     * «Спорт Арена» makes sure the channel list is shown before callers click.
     */
    private static Tv signedIn() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.startSignedIn();
        tv.untilText("Спорт Арена");
        return tv;
    }

    /**
     * The MENU key opens the menu, and the section is picked by its label. Callers then click
     * items inside that section.
     */
    private static void section(Tv tv, String section) {
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click(section);
    }


    @Test
    public void lookScaleFormatAndSeekStepAreApplied() throws Exception {
        Tv tv = signedIn();
        TextView title = tv.find(TextView.class);
        // The size before scaling is the base for the later check. At 130%, a 20px title should
        // become about 26px, within 0.5px.
        float size = title.getTextSize();
        section(tv, "Настройки интерфейса");
        tv.click("Цветовая схема");
        tv.click("Синяя");
        TypedValue accent = new TypedValue();
        tv.activity.getTheme().resolveAttribute(R.attr.paletteAccent, accent, true);
        assertEquals(UiPalette.fromId("blue").accentColor, accent.data);
        tv.click("Масштаб интерфейса");
        tv.click("130%");
        tv.click("Шаг перемотки");
        tv.click("30 сек");
        // After the third click on «Формат картинки», the stored mode must be MODE_4_3_FULL.
        tv.click("Формат картинки");
        tv.click("Формат картинки");
        tv.click("Формат картинки");
        assertEquals(VideoFit.MODE_4_3_FULL, Tv.prefs().getVideoScaleMode());
        // Time is run first so the preview has applied the zoom before scaleX is read.
        Tv.run(200);
        PlayerView video = tv.find(PlayerView.class);
        // In the settings preview, «4:3 на весь экран» zooms the 16:9 picture.
        assertTrue(video.getScaleX() > 1.3f);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
        assertEquals(size * 1.3f, title.getTextSize(), 0.5f);
        // After a channel is chosen, the same PlayerView must be attached and laid out with
        // non-zero width before scaleX is read again. This shows the mode still holds outside the
        // preview.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.click("Первый новостной");
        tv.until("видео снова в кадре", 5_000, () -> video.getParent() != null && video.getWidth() > 0);
        assertTrue(video.getScaleX() > 1.3f);
        tv.key(KeyEvent.KEYCODE_PROG_BLUE);
        tv.untilText("Формат картинки: 21:9");
        // 1920 / (21/9) = 822.86, so the layout height must be 822 or 823 within 1px.
        assertEquals(1920 / (21f / 9f), video.getLayoutParams().height, 1f);
        // A 500px swipe to the left should seek back by the 30-second step chosen above.
        tv.swipe(1700, 500, 1200, 500);
        tv.untilText("30 сек назад");
    }

    @Test
    public void logoutInServiceShowsSignInAndInPlaylistKeepsPlaying() throws Exception {
        Tv tv = signedIn();
        tv.click("Спорт Арена");
        section(tv, "Управление настройками");
        tv.click("Выйти из аккаунта (syvilor)");
        tv.untilText("Подключите экран по коду");
        assertEquals("", Tv.prefs().getToken());
        assertNull(tv.find(PlayerView.class).getPlayer().getCurrentMediaItem());
        tv.field("Например").setText("syvilor");
        tv.click("Войти в SyviLor Player");
        tv.untilText("Спорт Арена");

        // With a playlist source, logout keeps playing (playWhenReady stays true) and offers to
        // sign back in. That offer leads to the code screen.
        tv.controller.pause().stop().destroy();
        Tv.useM3uPlaylist();
        Tv again = Tv.start();
        again.untilText("Первый новостной");
        again.click("Первый новостной");
        section(again, "Управление настройками");
        again.click("Выйти из аккаунта syvilor");
        again.untilText("Войти в аккаунт syvilor");
        assertTrue(again.find(PlayerView.class).getPlayer().getPlayWhenReady());
        again.click("Войти в аккаунт syvilor");
        again.untilText("Подключите экран по коду");
    }

    @Test
    public void refreshReloadsCatalogAndPlaylistWithGuide() throws Exception {
        Tv tv = signedIn();
        // Hits add up from the start-up load, so the count is taken first and the check uses a
        // strict "greater than" instead of an exact number.
        int bootstraps = Tv.server().hits("/api/player/bootstrap");
        section(tv, "Управление настройками");
        tv.click("Обновить список каналов и телепрограмму");
        tv.until("каталог обновлён", 10_000, () -> Tv.server().hits("/api/player/bootstrap") > bootstraps);
        assertFalse(tv.screen().contains("Управление настройками"));

        tv.controller.pause().stop().destroy();
        Tv.useM3uPlaylist();
        Tv again = Tv.start();
        again.untilText("Первый новостной");
        // (?s) lets .* span line breaks, so the regex finds a guide time such as "EPG 12:30"
        // anywhere on screen.
        again.until("телепрограмма", 15_000, () -> again.screen().matches("(?s).*EPG \\d\\d:\\d\\d.*"));
        int lists = Tv.server().hits("/playlist.m3u");
        int guides = Tv.server().hits("/epg.xml.gz");
        section(again, "Управление настройками");
        again.click("Обновить плейлист и телепрограмму");
        again.until("плейлист и телепрограмма обновлены", 15_000, () -> Tv.server().hits("/playlist.m3u") > lists
                && Tv.server().hits("/epg.xml.gz") > guides);
        again.untilText("Телепрограмма обновлена");
    }

    @Test
    public void updatesAreCheckedAtStartAndByHand() throws Exception {
        // The token is set directly instead of through signedIn, so automatic update checks stay
        // on and the prompt appears at start.
        Tv.prefs().setToken(Tv.server().signIn("syvilor"));
        Tv tv = Tv.start();
        tv.untilText("Доступно обновление SyviLor Player");
        assertTrue(tv.screen().contains("Новая версия: 1.1"));
        tv.click("Скачать и установить");
        tv.untilText("Подпись APK не совпадает с установленным приложением");
        assertTrue(Tv.server().hits("/download/syvilor-player.apk") > 0);
        // The unsigned stand-in package never reaches the installer.
        Intent started;
        // Every started activity is drained. Any ACTION_VIEW would mean the mismatched APK was
        // passed on.
        while ((started = shadowOf(tv.activity).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }

        section(tv, "Управление настройками");
        tv.click("Проверить обновления приложения сейчас");
        tv.untilText("Доступно обновление SyviLor Player");
        // After «Напомнить позже» and a restart, the prompt must not appear within a second, so
        // the postponement outlasts the activity.
        tv.click("Напомнить позже");
        tv.controller.pause().stop().destroy();
        Tv again = Tv.start();
        again.untilText("Спорт Арена");
        Tv.run(1_000);
        assertFalse(again.screen().contains("Доступно обновление"));
    }

    @Test
    public void playbackJournalIsSavedToAFile() throws Exception {
        Tv tv = signedIn();
        tv.click("Спорт Арена");
        // state=3 matches Media3's Player.STATE_READY, so the journal already holds a playing
        // session before it is saved.
        tv.untilJournal("state=3");
        section(tv, "Управление настройками");
        tv.click("Сохранить журнал воспроизведения");
        // Saving asks for a destination with ACTION_CREATE_DOCUMENT. The test answers with a file
        // in the cache directory.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(tv.activity).peekNextStartedActivityForResult().intent.getAction());
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "journal.txt");
        tv.pick(out);
        tv.untilText("Журнал воспроизведения сохранён");
        String saved = new String(Files.readAllBytes(out.toPath()));
        assertTrue(saved.contains("session version=1.0"));
        assertTrue(saved.contains("channel id=sport"));
    }

    @Test
    public void resetReturnsTheLookButKeepsTheAccount() throws Exception {
        // The hidden top category bar is why "Избранное\nНедавние" is absent before the reset and
        // present after it. The token must survive the reset.
        PlayerPrefs prefs = Tv.prefs();
        prefs.setPaletteId("rose");
        prefs.setShowClock(false);
        prefs.setShowTopCategoryBar(false);
        Tv tv = signedIn();
        assertFalse(tv.screen().contains("Избранное\nНедавние"));
        section(tv, "Управление настройками");
        tv.click("Сбросить настройки интерфейса");
        assertEquals(UiPalette.DEFAULT_ID, prefs.getPaletteId());
        assertTrue(prefs.isShowClock());
        assertFalse(prefs.getToken().isEmpty());
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen().contains("Избранное\nНедавние"));
        // A line holding only a time such as "21:05" shows the clock is back on.
        assertTrue(tv.screen().matches("(?s).*\\n\\d\\d:\\d\\d\\n.*"));
    }
}
