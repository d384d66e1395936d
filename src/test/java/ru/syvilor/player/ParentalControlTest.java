/*
 * Tests for the parental code: setting it from Settings, using it to lift the adult-channel
 * filter, changing it and turning it off, each through the same screens a user sees, plus direct
 * checks of ParentalControl.isValid, verify and hash. openSettings starts signed in with the
 * settings menu open, and setCode walks the create-and-repeat prompts, so it must run while that
 * menu is showing.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings → «Родительский контроль», through SettingsOverlay and PinDialogs as the app shows them. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    private static Tv openSettings() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.startSignedIn();
        tv.untilText("Спорт Арена");
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.untilText("Родительский контроль");
        return tv;
    }

    /**
     * Types the digits into the focused PIN prompt and confirms with OK.
     */
    private static void enter(Tv tv, String code) {
        tv.type(code);
        tv.click("OK");
    }

    /**
     * A new code has to be entered twice, first at the create prompt and then at the repeat
     * prompt.
     */
    private static void setCode(Tv tv, String code) {
        tv.click("Родительский контроль");
        tv.untilText("Придумайте код из 4-8 цифр");
        enter(tv, code);
        tv.untilText("Повторите код ещё раз");
        enter(tv, code);
    }

    @Test
    public void codeGuardsTheAdultChannels() throws Exception {
        Tv tv = openSettings();
        setCode(tv, "1234");
        PlayerPrefs prefs = Tv.prefs();
        assertTrue(prefs.isParentalControlOn());
        // The settings row shows the PARENTAL_ON label once a code exists.
        assertTrue(tv.screen().contains(SettingsModel.PARENTAL_ON));

        tv.click("Настройки списка каналов");
        tv.click("Скрывать каналы для взрослых");
        tv.untilText("Введите родительский код");
        // "123" is too short and only brings back the format hint, and "9999" is rejected as wrong
        // while the adult filter stays on; the correct code turns the filter off, which the test
        // waits for.
        enter(tv, "123");
        tv.untilText("Введите код из 4-8 цифр");
        enter(tv, "9999");
        tv.untilText("Неверный код");
        assertTrue(prefs.isHideAdult());
        enter(tv, "1234");
        Tv.until("фильтр 18+ снят", () -> !prefs.isHideAdult());

        // Two Back presses close the settings, and the center key opens the channel list, which
        // now includes the adult channel «Ночной канал».
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.untilText("Ночной канал");
    }

    @Test
    public void codeIsChangedThenTurnedOff() throws Exception {
        Tv tv = openSettings();
        setCode(tv, "1234");
        // The first hash is kept to show later that it still verifies the old code.
        String first = Tv.prefs().getParentalCodeHash();

        tv.click("Родительский контроль");
        tv.click("Сменить код");
        tv.untilText("Введите родительский код");
        enter(tv, "1234");
        tv.untilText("Придумайте код из 4-8 цифр");
        // The new five-digit code is entered at the create prompt and again at the repeat prompt.
        enter(tv, "56789");
        enter(tv, "56789");
        tv.untilText("Родительский код изменён");
        String changed = Tv.prefs().getParentalCodeHash();
        // The stored hash now accepts only the new code, while the earlier hash still verifies the
        // old one.
        assertTrue(ParentalControl.verify(changed, "56789"));
        assertFalse(ParentalControl.verify(changed, "1234"));
        assertTrue(ParentalControl.verify(first, "1234"));

        tv.click("Родительский контроль");
        tv.click("Отключить родительский контроль");
        enter(tv, "56789");
        tv.untilText("Родительский контроль отключён");
        // Turning the control off clears the stored hash to an empty string and the row shows
        // PARENTAL_OFF.
        assertEquals("", Tv.prefs().getParentalCodeHash());
        assertTrue(tv.screen().contains(SettingsModel.PARENTAL_OFF));
    }

    @Test
    public void onlyFourToEightDigitsAreCodes() {
        // Four and eight digits are accepted and nine are not; letters and Arabic-Indic digits are
        // rejected, null is rejected, and verify returns false for a malformed hash or a null code
        // instead of throwing.
        assertTrue(ParentalControl.isValid("0000"));
        assertTrue(ParentalControl.isValid("12345678"));
        assertFalse(ParentalControl.isValid("123456789"));
        assertFalse(ParentalControl.isValid("12a4"));
        assertFalse(ParentalControl.isValid("١٢٣٤"));
        assertFalse(ParentalControl.isValid(null));
        assertFalse(ParentalControl.verify("broken", "1234"));
        assertFalse(ParentalControl.verify(ParentalControl.hash("1234"), null));
    }
}
