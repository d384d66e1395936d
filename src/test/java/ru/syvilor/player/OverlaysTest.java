/*
 * Robolectric tests that drive the sign-in, subscription, recent channels and playlist screens and
 * picture-in-picture through the Tv helper, which starts the activity, clicks visible text, sends
 * keys and reads back the screen text and a playback journal. Most tests begin from signedOut or
 * signedIn, which turn off automatic update checks before the activity starts and return once a
 * landmark text is visible. Assertions combine on-screen text with PlayerPrefs and PlaylistStore
 * state and with how many times Tv.server() saw a given request path, so a test can confirm that
 * the app actually contacted the server.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Sign-in, subscription, recent channels and playlists screens; picture-in-picture. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    /**
     * Update checks are turned off before Tv.start so the preference is already in place when the
     * activity comes up, and the helper returns only after the pairing prompt is on screen, so
     * callers can act on the sign-in screen at once.
     */
    private static Tv signedOut() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.start();
        tv.untilText("Подключите экран по коду");
        return tv;
    }

    /**
     * Same setup for a signed-in start, which is ready once the catalog shows the «Спорт Арена»
     * channel.
     */
    private static Tv signedIn() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.startSignedIn();
        tv.untilText("Спорт Арена");
        return tv;
    }


    @Test
    public void pairingCodeConfirmedOnThePhoneSignsIn() throws Exception {
        Tv tv = signedOut();
        // The pairing code is shown on its own line as two groups of three digits, so screen text
        // containing "\n123 456\n" yields groups 123 and 456, which are sent below as code=123456.
        Matcher code = Pattern.compile("\\n(\\d{3}) (\\d{3})\\n").matcher("");
        // The matcher is reset to the latest screen text on every poll, and find() leaves its
        // groups set, so code.group(...) below reads the code from the poll that succeeded.
        tv.until("код экрана", 10_000, () -> code.reset(tv.screen()).find());
        // This POST plays the phone's part: it confirms the six-digit code for login syvilor,
        // after which the waiting TV is expected to sign in by itself.
        HttpURLConnection phone = (HttpURLConnection) new URL(Tv.server().base()
                + "/api/player/pair/confirm?code=" + code.group(1) + code.group(2) + "&login=syvilor").openConnection();
        phone.setRequestMethod("POST");
        assertEquals(200, phone.getResponseCode());
        // Signing in must replace the pairing screen with the catalog within 15 s and store the
        // confirming login as the username.
        tv.until("каталог после привязки", 15_000, () -> tv.screen().contains("Спорт Арена"));
        assertFalse(tv.screen().contains("Подключите экран по коду"));
        assertEquals("syvilor", Tv.prefs().getUsername());
    }

    @Test
    public void typedCodeAndLoginSignIn() throws Exception {
        Tv tv = signedOut();
        // The code field is found by its hint text, and a bad value must show the error message
        // without signing in before the valid value "syvilor" is tried.
        tv.field("Например").setText("nope");
        tv.click("Войти в SyviLor Player");
        tv.untilText("Неверный код или логин и пароль");
        tv.field("Например").setText("syvilor");
        tv.click("Войти в SyviLor Player");
        tv.untilText("Спорт Арена");

        // Clearing the token and destroying the activity makes the next start come up signed out
        // again, so the same test can then cover the login-and-password path.
        Tv.prefs().setToken("");
        tv.controller.pause().stop().destroy();
        Tv again = signedOut();
        again.click("Логин и пароль");
        again.field("Логин").setText("demo");
        again.field("Пароль").setText("demo123");
        again.click("Войти в SyviLor Player");
        again.untilText("Спорт Арена");
        assertEquals("demo", Tv.prefs().getUsername());
    }

    @Test
    public void ownPlaylistFromSignInScreenByLink() throws Exception {
        Tv tv = signedOut();
        // The own-playlist screen opens from the sign-in screen, and Back returns to a sign-in
        // screen that still shows a pairing code before the playlist is actually added.
        tv.click("Подключить свой плейлист");
        tv.untilText("Плейлисты");
        tv.key(KeyEvent.KEYCODE_BACK);
        tv.untilText("Подключите экран по коду");
        tv.until("код экрана", 10_000, () -> tv.screen().matches("(?s).*\\n\\d{3} \\d{3}\\n.*"));
        tv.click("Подключить свой плейлист");
        tv.untilText("Плейлисты");
        tv.click("+ Добавить плейлист");
        // The URL field is found by its placeholder and pointed at the server's M3U playlist.
        tv.field("https://example.com/playlist.m3u").setText(Tv.server().base() + "/playlist.m3u");
        tv.click("Сохранить и открыть");
        tv.untilText("Спорт Арена");
        assertFalse(tv.screen().contains("Подключите экран по коду"));
        // Opening the new playlist leaves sign-in and makes it active slot 1, and its guide is
        // then fetched from the epg.xml.gz address the playlist names.
        assertEquals(1, new PlaylistStore(RuntimeEnvironment.getApplication()).getActiveSlot());
        tv.until("телепрограмма плейлиста", 15_000, () -> Tv.server().hits("/epg.xml.gz") > 0);
    }

    @Test
    public void subscriptionScreenMakesAnInvoiceButStaysUnpaid() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        // A token obtained from the server for user demo makes the app start signed in as demo,
        // whose subscription screen reports it as expired.
        Tv.prefs().setToken(Tv.server().signIn("demo"));
        Tv tv = Tv.start();
        tv.untilText("Спорт Арена");
        tv.click("Подписка / QR");
        tv.untilText("⛔ Подписка истекла");
        tv.click("3 месяца (90 дней)");
        tv.click("ЮMoney");
        tv.untilText("Счёт на 200 ₽ (3 месяца (90 дней))");
        // The invoice link shown on screen is built from the server base and starts with
        // /pay/INV-.
        assertTrue(tv.screen().contains(Tv.server().base() + "/pay/INV-"));
        // The QR image is filled in after the invoice appears, so the test waits until the
        // ImageView inside PayOverlay has a drawable.
        tv.until("QR-код", 10_000, () -> Tv.find(tv.find(PayOverlay.class),
                ImageView.class).getDrawable() != null);
        tv.click("Проверить оплату и обновить");
        // After the payment check and one more second, the subscription is still expired because
        // the invoice was never paid, and Закрыть closes the screen.
        Tv.run(1_000);
        assertTrue(tv.screen().contains("⛔ Подписка истекла"));
        tv.click("Закрыть");
        assertFalse(tv.screen().contains("Подписка истекла"));
    }

    @Test
    public void recentChannelsPlayAgain() throws Exception {
        Tv tv = signedIn();
        // Plays sport, reopens the channel list with the center key, plays cinema, then opens the
        // recent list with the green key.
        tv.click("Спорт Арена");
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.click("Кинозал");
        tv.key(KeyEvent.KEYCODE_PROG_GREEN);
        tv.untilText("Недавние каналы");
        String screen = tv.screen();
        // The most recently played channel is listed first, so cinema must come before sport.
        assertTrue(screen, screen.indexOf("Кинозал") < screen.indexOf("Спорт Арена"));
        tv.click("Спорт Арена");
        // Choosing sport from the recent list plays it and closes the list, and its journal entry
        // must come after the one for cinema.
        tv.untilJournal("channel id=sport");
        assertFalse(tv.screen().contains("Недавние каналы"));
        assertTrue(tv.journal().lastIndexOf("channel id=sport") > tv.journal().lastIndexOf("channel id=cinema"));
    }

    @Test
    public void playlistsAreAddedRefreshedDeletedAndServiceReturns() throws Exception {
        Tv tv = signedIn();
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click("Плейлисты");
        // From a file.
        tv.click("+ Добавить плейлист");
        tv.click("Изменить источник");
        tv.click("Файл на устройстве");
        tv.click("Выбрать файл");
        // Writes the XSPF stub into the cache dir with {base} replaced by the server address so
        // its links point at the running server.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "home.xspf");
        Files.write(file.toPath(), new String(Files.readAllBytes(Paths.get("stubs/playlist.xspf")),
                StandardCharsets.UTF_8).replace("{base}", Tv.server().base()).getBytes(StandardCharsets.UTF_8));
        // Pressing Выбрать файл must have started a system document picker for a result, which
        // tv.pick then answers with the written file.
        Intent picker = shadowOf(tv.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        tv.pick(file);
        tv.untilText("home.xspf");
        tv.click("Сохранить и открыть");
        // The playlist's own title becomes the visible name once it is opened.
        tv.untilText("Домашний XSPF");

        // By Xtream login, then refreshed and deleted.
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click("Плейлисты");
        tv.click("+ Добавить плейлист");
        tv.click("Изменить источник");
        tv.click("Xtream Codes");
        // Xtream fields are found by their hints and filled with the server address and the
        // provider login and password.
        tv.field("https://server:8080").setText(Tv.server().base());
        tv.field("Логин провайдера").setText("xtuser");
        tv.field("Пароль провайдера").setText("xtpass");
        tv.click("Сохранить и открыть");
        tv.untilText("Ретро ТВ");
        PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
        // The Xtream playlist becomes slot 2, after the file playlist added above.
        assertEquals(2, store.getActiveSlot());

        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click("Плейлисты");
        // The request count is taken before refreshing so the wait below sees a new
        // get_live_streams call rather than the one made when the playlist was added.
        int streams = Tv.server().hits("/player_api.php?username=xtuser&password=xtpass&action=get_live_streams");
        tv.click("Обновить и открыть");
        tv.until("обновлён", 10_000, () -> Tv.server().hits(
                "/player_api.php?username=xtuser&password=xtpass&action=get_live_streams") > streams);
        tv.untilText("Ретро ТВ");

        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click("Плейлисты");
        tv.click("Удалить плейлист");
        tv.click("Удалить");
        // Deleting removes slot 2 from the store, and once the menu is closed the active slot
        // falls back to 0, the account's own service, whose header starts with «SyviLor · ».
        tv.until("удалён", 10_000, () -> store.get(2) == null);
        tv.key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, store.getActiveSlot());
        tv.untilText("SyviLor · ");

        // The file playlist can still be reopened, and choosing syvilor in the playlist list
        // switches back to slot 0.
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click("Плейлисты");
        tv.click("Домашний XSPF");
        tv.click("Сохранить и открыть");
        tv.untilText("Домашний XSPF");
        tv.key(KeyEvent.KEYCODE_MENU);
        tv.click("Плейлисты");
        tv.click("syvilor");
        tv.click("Открыть syvilor");
        tv.untilText("SyviLor · ");
        assertEquals(0, store.getActiveSlot());
    }

    @Test
    public void pictureInPictureKeepsPlaying() throws Exception {
        Tv tv = signedIn();
        tv.click("Спорт Арена");
        // Playback must have reached the journal's state=3 entry before the channel list is opened
        // and PiP is chosen.
        tv.untilJournal("state=3");
        tv.key(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.click("Открыть в PiP");
        assertTrue(tv.activity.isInPictureInPictureMode());
        // Pausing and stopping the activity as the system would in PiP must leave the player set
        // to keep playing.
        tv.controller.pause().stop();
        PlayerView view = tv.find(PlayerView.class);
        assertNotNull(view);
        assertTrue(view.getPlayer().getPlayWhenReady());
    }
}
