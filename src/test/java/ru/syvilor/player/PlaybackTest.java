/*
 * Tests of start-up and playback through MainActivity against Tv.server(): a signed-out start
 * shows a pairing code, and signed-in starts play HLS, sniffed progressive and MP2 streams, reject
 * an unsupported link with a reason, and send a playlist's own headers. Progress is read from the
 * playback journal and from how often the server saw each request path.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start and playback through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void signedOutStartShowsSignInWithAPairingCode() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.start();
        tv.untilText("Подключите экран по коду");
        tv.until("код экрана", 10_000, () -> tv.screen().matches("(?s).*\\n\\d{3} \\d{3}\\n.*"));
        // The screen may show a code fetched by the pair request or by a later poll, so either
        // request count is enough.
        assertTrue(Tv.server().hits("/api/player/pair/poll") > 0 || Tv.server().hits("/api/player/pair/request") > 0);
    }

    @Test
    public void signedInStartShowsCatalogAndPlaysTheLastChannelOverHls() throws Exception {
        PlayerPrefs prefs = Tv.prefs();
        prefs.setAutoCheckUpdates(false);
        // With news stored as the last channel, a signed-in start resumes it, and the journal must
        // show the MP2 audio decoder and state=3 while the server serves the first HLS segment.
        prefs.setLastChannelId("news");
        Tv tv = Tv.startSignedIn();
        tv.untilText("1  Первый новостной");
        tv.untilJournal("channel id=news");
        tv.untilJournal("audio_decoder=Mp2JLayerDecoder");
        tv.untilJournal("state=3");
        assertTrue(Tv.server().hits("/streams/hls/seg0.ts") > 0);
    }

    @Test
    public void progressiveSniffedAndMp2StreamsPlay() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.startSignedIn();
        tv.untilText("Кинозал");
        // A link without an extension is sniffed: the stand-in answers video/mp2t.
        tv.click("Кинозал");
        tv.untilJournal("channel id=cinema");
        tv.untilJournal("audio_format mime=audio_mpeg-L2");
        tv.untilJournal("state=3");
        // The center key reopens the channel list so the radio channel can be chosen.
        tv.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        tv.click("Радио Волна");
        tv.untilJournal("channel id=radio");
        // Splitting on the radio entry and taking part [1] checks only the journal text after
        // radio started, so cinema's earlier state=3 does not count.
        tv.until("радио играет", 20_000, () -> tv.journal().split("channel id=radio")[1].contains("state=3"));
    }

    @Test
    public void unsupportedLinkShowsItsReasonInsteadOfPlaying() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.startSignedIn();
        tv.untilText("Ретро ТВ");
        tv.click("Ретро ТВ");
        // Choosing an rtmp channel shows a toast naming the unsupported protocol instead of
        // playing it.
        tv.until("причина", 5_000, () -> "Протокол «rtmp» не поддерживается".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playlistChannelSendsItsOwnHeaders() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        // Switches the start to an M3U playlist, and the server's hit key includes the User-Agent
        // it received, so a match proves the playlist's header was sent.
        Tv.useM3uPlaylist();
        Tv tv = Tv.start();
        tv.untilText("Первый новостной");
        tv.click("Первый новостной");
        tv.untilJournal("state=3");
        assertTrue(Tv.server().hits("/streams/hls/index.m3u8 UA=StandInTV/1.0") > 0);
    }
}
