/*
 * Each test begins from a signed-in Tv whose channel list already shows Спорт Арена, with update
 * checks off. Settings tests go through toggle, which opens the menu, enters a section, clicks the
 * given rows in order and backs out twice; DPAD_CENTER then brings the list back before the screen
 * text and the first list row's child views are inspected. The expected counts depend on the
 * server's data: five channels, one of them in the Спорт category.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel list and categories pages, the infobar and the settings that shape them. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Rebuilt by the Before method for every test, so settings changed in one test come from
     * Tv.prefs() rather than this object.
     */
    private Tv tv;

    @Before
    public void start() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        tv = Tv.startSignedIn();
        tv.untilText("Спорт Арена");
    }

    private ListView channelList() {
        return tv.find(ListView.class);
    }


    /**
     * Each row is clicked once; two BACK presses leave the section and then the menu.
     */
    private void toggle(String section, String... rows) {
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click(section);
        for (String row : rows) tv.click(row);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
    }

    @Test
    public void categoryFiltersTheListAndIsRemembered() throws Exception {
        // Five channels before filtering, one after choosing Спорт.
        assertEquals(5, channelList().getCount());
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        tv.untilText("Категории");
        tv.click("Спорт");
        assertEquals(1, channelList().getCount());
        assertEquals("Спорт", Tv.prefs().getLastCategory());
        // The first activity is torn down and a new one started without signing in, so the filter
        // seen afterwards can only come from the saved category.
        tv.controller.pause().stop().destroy();
        Tv again = Tv.start();
        again.untilText("Спорт Арена");
        assertFalse(again.screen().contains("Кинозал"));
    }

    @Test
    public void searchFindsByName() {
        // BACK first leaves the screen the Before method opened; the lowercase query must still
        // match Кинозал.
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_SEARCH);
        tv.type("кино");
        assertEquals(1, channelList().getCount());
        assertTrue(tv.screen().contains("Кинозал"));
    }

    @Test
    public void favouriteIsMarkedAndListed() {
        tv.click("Спорт Арена");
        tv.key(KeyEvent.KEYCODE_PROG_YELLOW);
        tv.untilText("★ Спорт Арена в избранном");
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT);
        tv.click("Избранное");
        assertEquals(1, channelList().getCount());
        assertTrue(tv.screen().contains("★"));
    }

    @Test
    public void infobarShowsChannelProgrammeQualityAndHides() {
        tv.click("Спорт Арена");
        // The infobar heading is the channel number, two spaces and the name.
        tv.untilText("2  Спорт Арена");
        String screen = tv.screen();
        assertTrue(screen, screen.contains("1920x1080 · 5.08 Mbps"));
        assertTrue(screen, screen.contains("Далее: "));
        // (?s) lets .* cross line breaks; the pattern needs a time range such as 12:00–13:30
        // followed by two spaces.
        assertTrue(screen, screen.matches("(?s).*\\d\\d:\\d\\d–\\d\\d:\\d\\d  .*"));
        // After 5.5 s the infobar is gone, and INFO brings it back.
        Tv.run(5_500);
        assertFalse(tv.screen().contains("2  Спорт Арена"));
        tv.key(KeyEvent.KEYCODE_INFO);
        assertTrue(tv.screen().contains("2  Спорт Арена"));
    }

    @Test
    public void channelListSettingsChangeTheList() throws Exception {
        toggle("Настройки списка каналов", "Показывать логотипы каналов", "Помечать каналы с архивом",
                "Показывать текущую передачу", "Показывать список последних", "Скрывать каналы для взрослых",
                "Сортировать каналы по алфавиту", "сразу переходить в полноэкранный", "Выделять красным");
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        String screen = tv.screen();
        assertFalse(screen, screen.contains("● АРХИВ"));
        // No ProgressBar in the first row, since the current-programme line was switched off.
        assertEquals(null, Tv.find(channelList().getChildAt(0), android.widget.ProgressBar.class));
        assertFalse(screen, screen.contains("Недавние\nНовости"));
        // The adult channel appears once its row has been clicked.
        assertTrue(screen, screen.contains("Ночной канал"));
        ImageView logo = Tv.find(channelList().getChildAt(0), ImageView.class);
        assertEquals(null, logo);
        // Sorted by name, and a pick keeps the list open.
        assertTrue(screen, screen.indexOf("Кинозал") < screen.indexOf("Первый новостной"));
        tv.click("Кинозал");
        // Spорт Арена still on screen shows the list stayed open after the pick.
        assertTrue(tv.screen().contains("Спорт Арена"));
        tv.key(KeyEvent.KEYCODE_PROG_RED);
        tv.untilText("Программа канала Кинозал");
        assertFalse(tv.screen().contains("Красным выделены"));
    }

    @Test
    public void infobarSettingsChangeTheInfobar() throws Exception {
        toggle("Настройки инфобара", "Показывать разрешение и битрейт", "Показывать следующую передачу",
                "Скрывать инфобар через");
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.click("Спорт Арена");
        tv.untilText("2  Спорт Арена");
        assertFalse(tv.screen().contains("Mbps"));
        assertFalse(tv.screen().contains("Далее: "));
        // After one click on the timeout row the saved value is 8 seconds.
        assertEquals(8, Tv.prefs().getInfobarTimeoutSec());
        Tv.run(6_000);
        // Six seconds later the infobar is still shown, past the 5.5 s after which it hid by
        // default.
        assertTrue(tv.screen().contains("2  Спорт Арена"));
    }

    @Test
    public void menuItemSettingsAndClockChangeTheScreen() {
        // Checked first, so its absence later is due to the toggle.
        assertTrue(tv.screen().contains("Подписка / QR"));
        toggle("Настройка пунктов меню", "верхнюю панель категорий", "строку поиска", "кнопку «Открыть в PiP»",
                "кнопку «Подписка / QR»");
        toggle("Настройки интерфейса", "Показывать часы");
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        String screen = tv.screen();
        assertFalse(screen, screen.contains("Открыть в PiP"));
        assertFalse(screen, screen.contains("Подписка / QR"));
        assertFalse(screen, screen.contains("Избранное\nНедавние"));
        // Matches a clock line holding only HH:MM between line breaks.
        assertFalse(screen, screen.matches("(?s).*\\n\\d\\d:\\d\\d\\n.*"));
        // No EditText means the search row is gone.
        assertEquals(null, tv.find(android.widget.EditText.class));
        toggle("Настройка пунктов меню", "нижнюю панель кнопок");
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Hiding the bottom button panel removes the guide button.
        assertFalse(tv.screen().contains("Телепрограмма"));
    }
}
