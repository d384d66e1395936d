/*
 * These tests drive the app through a Tv harness with remote-control keys and clicks, then prove
 * what happened from two witnesses: the app's journal text and the test server's per-path hit
 * counts. lastArchiveStart reads the newest archive start out of the journal, channel finds a
 * ChannelItem in the channel ListView by id, and item builds EpgItem rows that are fed straight to
 * applyEpgQueue. Each test turns off automatic update checks before starting, and the playlist
 * tests choose their playlist before Tv.start so the app loads it from the outset.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The programme guide, now/next, playlist XMLTV, archive playback and seeking. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /** The start of the last archive source the journal names. */
    private static long lastArchiveStart(Tv tv) {
        // The regex captures the digits after start=, and the loop keeps overwriting, so the last
        // match wins; with "start=100 … start=200" in the journal the result is 200, and -1 means
        // no archive line yet.
        Matcher m = Pattern.compile("archive id=\\S+ start=(\\d+)").matcher(tv.journal());
        long start = -1;
        while (m.find()) start = Long.parseLong(m.group(1));
        return start;
    }

    private static Models.ChannelItem channel(Tv tv, String id) {
        ListView list = tv.find(ListView.class);
        // Walks the adapter through getItemAtPosition rather than the visible rows, so channels
        // scrolled off screen are still found; an unknown id fails the test with an
        // AssertionError.
        for (int i = 0; i < list.getCount(); i++) {
            Models.ChannelItem c = (Models.ChannelItem) list.getItemAtPosition(i);
            if (c.id.equals(id)) return c;
        }
        throw new AssertionError("нет канала " + id);
    }

    @Test
    public void serviceArchivePlaysAndSteppingReturnsToLive() throws Exception {
        PlayerPrefs prefs = Tv.prefs();
        prefs.setAutoCheckUpdates(false);
        prefs.setLastChannelId("news");
        Tv tv = Tv.startSignedIn();
        tv.untilJournal("channel id=news");
        tv.key(KeyEvent.KEYCODE_PROG_RED);
        tv.untilText("● В ЭФИРЕ");
        assertTrue(tv.screen().contains("Архив за 3 дн."));
        tv.click("▶ АРХИВ");
        tv.untilJournal("archive id=news start=");
        long start = lastArchiveStart(tv);
        // The start read from the journal must appear in the requested path, which ties the server
        // request to the programme the app chose.
        tv.until("запись с сервера", 10_000, () -> Tv.server().hits("/archive/news/" + start + ".m3u8") > 0);
        tv.untilText("позади эфира");

        tv.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        tv.untilText(EpgText.seekLabel(prefs.getSeekStepSec()));
        // Next programme, and again, up to the live edge.
        tv.until("снова прямой эфир", 20_000, () -> {
            // lastIndexOf gives -1 for an absent entry, so live counts only once a channel line
            // follows the latest archive line; until then each pass presses fast-forward once
            // more.
            String journal = tv.journal();
            if (journal.lastIndexOf("channel id=news") > journal.lastIndexOf("archive id=news")) return true;
            tv.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
            return false;
        });
        // From live, the previous programme plays from its start.
        int archives = tv.journal().split("archive id=news").length;
        // split length is occurrences plus one; only its growth after REWIND is compared, so the
        // offset does not matter.
        tv.key(KeyEvent.KEYCODE_MEDIA_REWIND);
        tv.until("предыдущая передача", 10_000, () -> tv.journal().split("archive id=news").length > archives);
        // The new archive start must lie more than a minute before now, i.e. an earlier programme
        // rather than the current moment.
        assertTrue(lastArchiveStart(tv) < System.currentTimeMillis() / 1000L - 60);
    }

    private static Models.EpgItem item(String title, long start, long stop) {
        Models.EpgItem item = new Models.EpgItem();
        item.title = title;
        item.start = start;
        item.stop = stop;
        return item;
    }

    @Test
    public void nowAndNextMoveOnWithTime() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv tv = Tv.startSignedIn();
        tv.untilText("Спорт Арена");
        Models.ChannelItem sport = channel(tv, "sport");
        long now = System.currentTimeMillis() / 1000L;
        // The first programme stops one wall-clock second after now, so the 1.5 s real sleep
        // carries the clock past it before the harness runs for 10.5 s and the next title must
        // show.
        sport.applyEpgQueue(Arrays.asList(item("Уходящая передача", now - 60, now + 1),
                item("Следующая передача", now + 1, now + 3600),
                item("Поздняя передача", now + 3600, now + 7200)), now);
        assertEquals("Уходящая передача", sport.nowEpg.title);
        Thread.sleep(1500);
        Tv.run(10_500);
        tv.untilText("Следующая передача");

        // When a queue runs dry, the service is asked for the live programmes.
        int live = Tv.server().hits("/api/player/epg-live");
        now = System.currentTimeMillis() / 1000L;
        // A single item that ends in a second leaves the queue empty, which should trigger an
        // epg-live request counted against the snapshot live.
        sport.applyEpgQueue(Arrays.asList(item("Последняя", now - 60, now + 1)), now);
        Thread.sleep(1500);
        Tv.run(10_500);
        tv.until("epg-live", 10_000, () -> Tv.server().hits("/api/player/epg-live") > live);
        // Refilled means at least two queued programmes and a current one set.
        tv.until("очередь пополнена", 10_000, () -> sport.epgQueue.size() >= 2 && sport.nowEpg != null);
    }

    @Test
    public void playlistGuideComesFromXmltvAndPlaysCatchupTemplate() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        Tv.useM3uPlaylist();
        Tv tv = Tv.start();
        tv.untilText("Первый новостной");
        // The guide counts as loaded only when the playlist channel tvg:news gets a current
        // programme.
        tv.until("XMLTV загружена", 15_000, () -> channel(tv, "tvg:news").nowEpg != null);
        assertTrue(Tv.server().hits("/epg.xml.gz") > 0);
        tv.click("Первый новостной");
        tv.key(KeyEvent.KEYCODE_PROG_RED);
        tv.untilText("Архив за 3 дн. · выберите прошедшую передачу");
        tv.click("▶ АРХИВ");
        tv.untilJournal("archive id=tvg:news");
        // The template's {utc} gives the start in Unix seconds (17…), not as a date (20…).
        tv.until("шаблон архива", 10_000, () -> Tv.server().hits("/archive/news/1") > 0);
    }

    @Test
    public void xtreamGuideFromCustomLinkPlaysTimeshift() throws Exception {
        Tv.prefs().setAutoCheckUpdates(false);
        // An Xtream slot aimed at the test server with a custom XMLTV link, so the guide comes
        // from that link instead of the provider.
        PlaylistSlot slot = new PlaylistSlot();
        slot.type = PlaylistSlot.TYPE_XTREAM;
        slot.host = Tv.server().base();
        slot.user = "xtuser";
        slot.pass = "xtpass";
        slot.epgMode = PlaylistSlot.EPG_CUSTOM;
        slot.epgUrl = Tv.server().base() + "/epg.xml";
        Tv.usePlaylist(slot);
        Tv tv = Tv.start();
        tv.untilText("Кинозал");
        tv.until("свой XMLTV", 15_000, () -> channel(tv, "xt:3").nowEpg != null);
        assertTrue(Tv.server().hits("/epg.xml ") > 0);
        tv.click("Кинозал");
        tv.key(KeyEvent.KEYCODE_PROG_RED);
        tv.untilText("▶ АРХИВ");
        tv.click("▶ АРХИВ");
        tv.untilJournal("archive id=xt:3");
        // The timeshift path carries the slot's user and password, showing the archive link was
        // built from the slot credentials.
        tv.until("timeshift", 10_000, () -> Tv.server().hits("/timeshift/xtuser/xtpass/") > 0);
    }
}
