/*
 * Tests of remote keys, learned keys, touch gestures and page swipes through MainActivity's own
 * key and touch dispatch. Each test starts signed in playing sport, which sits between news (1)
 * and cinema (3) in the channel list, and preference changes made during a test take effect on the
 * next key press or gesture. untilPlaying reads the journal to confirm which channel was switched
 * to last, and overlays are checked by their visible text.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote keys, learned keys, touch gestures and page swipes through MainActivity's own dispatch. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private Tv tv;
    private PlayerPrefs prefs;

    @Before
    public void start() throws Exception {
        // Sport is set as the last channel so every test starts from channel 2, and 5.5 s of clock
        // pass after it starts before the test sends any input, as is done again after channel
        // changes below.
        prefs = Tv.prefs();
        prefs.setAutoCheckUpdates(false);
        prefs.setLastChannelId("sport");
        tv = Tv.startSignedIn();
        tv.untilJournal("channel id=sport");
        Tv.run(5_500);
    }

    /**
     * True only when the last «channel id=» entry in the journal is for this id; for example,
     * after sport then cinema, untilPlaying("sport") keeps waiting until sport is played again.
     */
    private void untilPlaying(String id) {
        tv.until("играет " + id, 10_000, () -> {
            String journal = tv.journal();
            return journal.lastIndexOf("channel id=" + id) >= 0
                    && journal.lastIndexOf("channel id=") == journal.lastIndexOf("channel id=" + id);
        });
    }

    @Test
    public void keyRowsDoWhatTheirLabelsSay() {
        // Default keys: Up goes from sport to cinema, Down returns to sport, Channel Down goes to
        // news and Channel Up returns to sport.
        tv.key(KeyEvent.KEYCODE_DPAD_UP);
        untilPlaying("cinema");
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        untilPlaying("sport");
        tv.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        untilPlaying("news");
        tv.key(KeyEvent.KEYCODE_CHANNEL_UP);
        untilPlaying("sport");
        tv.key(KeyEvent.KEYCODE_BACK);

        // With Up and Down remapped to the info bar, Down shows sport's info line instead of
        // switching channels.
        prefs.setKeyUpDownAction(PlayerPrefs.ACT_INFOBAR);
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(tv.screen().contains("2  Спорт Арена"));
        tv.key(KeyEvent.KEYCODE_BACK);

        // With OK remapped, a short press opens the recent list, while a long press opens the
        // remote settings instead, and a short press afterwards still opens the recent list.
        prefs.setKeyOkAction(PlayerPrefs.ACT_RECENT_LIST);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.untilText("Недавние каналы");
        tv.key(KeyEvent.KEYCODE_BACK);

        tv.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.untilText("Настройки кнопок пульта и жестов");
        assertFalse(tv.screen().contains("Недавние каналы"));
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.untilText("Недавние каналы");
        tv.key(KeyEvent.KEYCODE_BACK);

        // With Left and Right remapped to the guide, Right opens sport's programme.
        prefs.setKeyLeftRightAction(PlayerPrefs.ACT_EPG);
        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.untilText("Программа канала Спорт Арена");
        tv.key(KeyEvent.KEYCODE_BACK);

        // With Back set to the previous channel, two presses after switching to news return to
        // sport; with Back set to exit, two presses finish the activity.
        prefs.setKeyBackAction(PlayerPrefs.ACT_PREV_CHANNEL);
        tv.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        untilPlaying("news");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
        untilPlaying("sport");
        prefs.setKeyBackAction(PlayerPrefs.ACT_EXIT);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
        assertTrue(tv.activity.isFinishing());
    }

    @Test
    public void learnedKeysDoTheirActions() {
        // Default colour keys: blue sets the 16:9 picture format, green opens recent channels and
        // red opens the guide; Media Previous returns to the previous channel, and search filters
        // the list by the typed text.
        tv.key(KeyEvent.KEYCODE_PROG_BLUE);
        tv.untilText("Формат картинки: 16:9");
        assertEquals(VideoFit.MODE_16_9, prefs.getVideoScaleMode());
        tv.key(KeyEvent.KEYCODE_PROG_GREEN);
        tv.untilText("Недавние каналы");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_PROG_RED);
        tv.untilText("Программа канала Спорт Арена");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_CHANNEL_UP);
        untilPlaying("cinema");
        tv.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        untilPlaying("sport");
        tv.key(KeyEvent.KEYCODE_SEARCH);
        tv.type("рад");
        assertTrue(tv.screen().contains("Радио Волна"));
        assertFalse(tv.screen().contains("Кинозал"));
        tv.key(KeyEvent.KEYCODE_BACK);

        // Teach F1 the favourite action in Settings, then press it.
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click("Настройки кнопок пульта и жестов");
        tv.click("Добавить в избранное или убрать");
        tv.untilText("Назначение кнопки пульта");
        // A remote's numpad Enter is OK: it presses the focused «Очистить» and is not learned.
        tv.key(KeyEvent.KEYCODE_DPAD_DOWN);
        tv.key(KeyEvent.KEYCODE_NUMPAD_ENTER);
        // A learned code of 0 means the action has no key assigned.
        assertEquals(0, prefs.getLearnedKeyCode(PlayerPrefs.ACT_FAVORITE));
        tv.click("Добавить в избранное или убрать");
        tv.untilText("Назначение кнопки пульта");
        tv.key(KeyEvent.KEYCODE_F1);
        assertEquals(KeyEvent.KEYCODE_F1, prefs.getLearnedKeyCode(PlayerPrefs.ACT_FAVORITE));
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
        // F1 now toggles sport into favourites, and the yellow key pressed afterwards does not
        // show the removed-from-favourites message.
        tv.key(KeyEvent.KEYCODE_F1);
        tv.untilText("★ Спорт Арена в избранном");
        tv.key(KeyEvent.KEYCODE_PROG_YELLOW);
        assertFalse(tv.screen().contains("убран из избранного"));
    }

    @Test
    public void backClosesWhatIsOpenFirst() {
        // Each Back closes the overlay that is open, whether recent, guide, channel list or info
        // bar, and the activity finishes only on a Back press with nothing open.
        tv.key(KeyEvent.KEYCODE_PROG_GREEN);
        tv.key(KeyEvent.KEYCODE_BACK);
        assertFalse(tv.screen().contains("Недавние каналы"));
        tv.key(KeyEvent.KEYCODE_PROG_RED);
        tv.untilText("Программа канала");
        tv.key(KeyEvent.KEYCODE_BACK);
        assertFalse(tv.screen().contains("Программа канала"));
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.key(KeyEvent.KEYCODE_BACK);
        assertFalse(tv.screen().contains("Кинозал"));
        tv.key(KeyEvent.KEYCODE_INFO);
        tv.key(KeyEvent.KEYCODE_BACK);
        assertFalse(tv.screen().contains("2  Спорт Арена"));
        assertFalse(tv.activity.isFinishing());
        tv.key(KeyEvent.KEYCODE_BACK);
        assertTrue(tv.activity.isFinishing());
    }

    @Test
    public void touchGesturesFollowTheHint() {
        // Single taps near the top open the interface settings, the middle opens the channel list
        // and the bottom shows the info bar.
        tv.tap(900, 100, 1);
        tv.untilText("Настройки интерфейса");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.tap(900, 540, 1);
        tv.untilText("Кинозал");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.tap(900, 1000, 1);
        assertTrue(tv.screen().contains("2  Спорт Арена"));
        tv.key(KeyEvent.KEYCODE_BACK);

        // An upward swipe on the right side switches to cinema, an upward swipe on the left
        // changes brightness, a left-to-right swipe changes volume, a right-to-left swipe on the
        // right seeks back one step and a double tap there seeks forward.
        tv.swipe(1500, 800, 1500, 300);
        untilPlaying("cinema");
        Tv.run(5_500);
        tv.swipe(400, 800, 400, 300);
        tv.untilText("Яркость");
        tv.swipe(200, 500, 800, 500);
        tv.untilText("Громкость");
        tv.swipe(1700, 500, 1200, 500);
        tv.untilText(EpgText.seekLabel(-prefs.getSeekStepSec()));
        tv.tap(1500, 500, 2);
        tv.untilText(EpgText.seekLabel(prefs.getSeekStepSec()));

        // With gestures off, a tap only toggles the info bar, so the first tap shows cinema's line
        // and the second hides it.
        prefs.setTouchGestures(false);
        Tv.run(5_500);
        tv.tap(900, 100, 1);
        assertTrue(tv.screen().contains("3  Кинозал"));
        tv.tap(900, 100, 1);
        assertFalse(tv.screen().contains("3  Кинозал"));
    }

    @Test
    public void pageSwipesMoveBetweenPages() {
        // With the channel list open, rightward swipes go to categories and then to interface
        // settings, leftward swipes go back through categories, the channel list and the guide,
        // and a rightward swipe from the guide returns to the channel list.
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.swipe(300, 500, 900, 520);
        tv.untilText("Категории");
        tv.swipe(300, 500, 900, 520);
        tv.untilText("Настройки интерфейса");
        tv.swipe(1500, 500, 700, 520);
        tv.untilText("Категории");
        assertFalse(tv.screen().contains("Настройки интерфейса"));
        tv.swipe(900, 500, 300, 520);
        tv.untilText("Кинозал");
        tv.swipe(900, 500, 300, 520);
        tv.untilText("Программа канала Спорт Арена");
        tv.swipe(300, 500, 900, 520);
        tv.untilText("Кинозал");
        assertFalse(tv.screen().contains("Программа канала"));
    }
}
