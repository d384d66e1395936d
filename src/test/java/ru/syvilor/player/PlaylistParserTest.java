/*
 * Tests of playlist loading through the app's PlaylistLoader and of PlaylistParser's static
 * helpers. M3U, XSPF and Xtream sources come from Tv.server(), while a windows-1251 file is
 * written to the cache dir and later reloaded from the loader's cache. The check helper turns the
 * loader's callbacks into a synchronous result, and the assertions cover channels, categories,
 * guide address, request headers, archive modes and worked archive URLs, stable ids, and format
 * and charset detection from a playlist's first bytes.
 */
package ru.syvilor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlists from the stand-in through the app's own PlaylistLoader. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {
    /**
     * Rebuilt for every test in setUp, so no store or loader state carries over between tests.
     */
    private String base;
    private PlaylistStore store;
    private PlaylistLoader loader;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        base = Tv.server().base();
        store = new PlaylistStore(app);
        loader = new PlaylistLoader(app, store, Tv.prefs());
    }

    /**
     * One-element arrays let the anonymous callback store its result; the helper waits until a
     * result or an error arrives, ignores progress, and rethrows an error as an AssertionError
     * carrying the loader's message, which the Xtream test relies on.
     */
    private PlaylistLoader.Loaded check(PlaylistSlot slot) {
        PlaylistLoader.Loaded[] out = new PlaylistLoader.Loaded[1];
        String[] error = new String[1];
        loader.check(slot, new PlaylistLoader.Callback() {
            @Override public void onError(String message) { error[0] = message; }
            @Override public void onProgress(String message) {}
            @Override public void onResult(PlaylistSlot s, PlaylistLoader.Loaded loaded) { out[0] = loaded; }
        });
        Tv.until("проверка плейлиста", () -> out[0] != null || error[0] != null);
        if (error[0] != null) throw new AssertionError(error[0]);
        return out[0];
    }

    /**
     * Returns the first channel whose name matches exactly and fails the test when none does.
     */
    private static Models.ChannelItem byName(PlaylistParser.Result data, String name) {
        for (Models.ChannelItem c : data.channels) if (c.name.equals(name)) return c;
        throw new AssertionError("нет канала " + name);
    }

    /**
     * Collects channel ids in list order, so comparing two lists also checks that the order is the
     * same.
     */
    private static List<String> ids(PlaylistParser.Result data) {
        List<String> ids = new ArrayList<>();
        for (Models.ChannelItem c : data.channels) ids.add(c.id);
        return ids;
    }

    @Test
    public void m3uByLinkGivesChannelsGroupsGuideHeadersAndArchive() {
        PlaylistSlot slot = new PlaylistSlot();
        slot.url = base + "/playlist.m3u";
        PlaylistParser.Result data = check(slot).data;

        // Categories keep the playlist's order, the guide address comes from the playlist header,
        // and all six entries become channels.
        assertEquals(Arrays.asList("Новости", "Спорт", "Кино", "Музыка", "Взрослые 18+"), data.categories);
        assertEquals(base + "/epg.xml.gz", data.epgUrl);
        assertEquals(6, data.channels.size());

        Models.ChannelItem news = byName(data, "Первый новостной");
        // Per-channel User-Agent and Referer values from the playlist end up in requestHeaders.
        assertEquals("StandInTV/1.0", news.requestHeaders.get("User-Agent"));
        assertEquals(base + "/", news.requestHeaders.get("Referer"));
        assertEquals(CatchupResolver.MODE_APPEND, news.archiveMode);
        assertEquals(3, news.archiveDays);
        // Worked example for append mode: start 1_700_000_000, duration 1800 and now 1_700_003_600
        // give base + /archive/news/1700000000.m3u8?duration=1800&lutc=1700003600; startsWith
        // allows further parameters.
        assertTrue(CatchupResolver.archiveUrl(news, 1_700_000_000L, 1800, 1_700_003_600L)
                .startsWith(base + "/archive/news/1700000000.m3u8?duration=1800&lutc=1700003600"));

        Models.ChannelItem sport = byName(data, "Спорт Арена");
        assertEquals(base + "/logos/sport.png", sport.logo);
        // Sport's catchup template yields the live URL with utc set to the start time and lutc set
        // to now.
        assertEquals(base + "/streams/video.ts?utc=1700000000&lutc=1700003600",
                CatchupResolver.archiveUrl(sport, 1_700_000_000L, 1800, 1_700_003_600L));

        // The quoted comma stays in the tvg-name; the name is all after the first comma outside quotes.
        Models.ChannelItem cinema = byName(data, "Кинозал");
        assertEquals("Кинозал, вечер", cinema.tvgName);
        // The relative link streams/tv/cinema is resolved against the playlist URL, unlike the
        // file case below, which has no base.
        assertEquals(base + "/streams/tv/cinema", cinema.streamUrl);
        assertEquals(7, cinema.archiveDays);
        assertTrue(cinema.hasArchive);

        assertEquals("Музыка", byName(data, "Радио Волна").category);
        // A name containing a comma and quotes still parses whole and keeps its Новости group.
        assertEquals("Новости", byName(data, "Новости, \"вечер\"").category);
        // The next load gives every channel the same id, and ids are unique.
        assertEquals(ids(data), ids(check(slot).data));
        // Counting distinct ids against the channel count shows that no two channels share an id.
        assertEquals(data.channels.size(), ids(data).stream().distinct().count());
    }

    @Test
    public void xspfByLinkTakesTitleAlbumAndVlcGroups() {
        PlaylistSlot slot = new PlaylistSlot();
        slot.url = base + "/playlist.xspf";
        PlaylistParser.Result data = check(slot).data;
        // The XSPF title becomes the playlist name, and each track's group becomes its category.
        assertEquals("Домашний XSPF", data.name);
        assertEquals(Arrays.asList("Новости", "Музыка"), data.categories);
        Models.ChannelItem radio = byName(data, "Радио Волна");
        assertEquals("Музыка", radio.category);
        assertEquals(base + "/streams/radio.mp2", radio.streamUrl);
        assertEquals(base + "/logos/news.png", byName(data, "Первый новостной").logo);
    }

    @Test
    public void fileInWindows1251IsReadAndSavedSlotOpensFromCache() throws Exception {
        // The M3U stub is filled with the server address and then encoded as windows-1251, so the
        // loader has to detect a charset other than UTF-8.
        String text = new String(Files.readAllBytes(Paths.get("stubs/playlist.m3u")), StandardCharsets.UTF_8)
                .replace("{base}", base);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.m3u");
        Files.write(file.toPath(), text.getBytes(Charset.forName("windows-1251")));
        PlaylistSlot slot = new PlaylistSlot();
        slot.type = PlaylistSlot.TYPE_FILE;
        slot.fileUri = Uri.fromFile(file).toString();
        slot.fileName = "local.m3u";
        PlaylistLoader.Loaded checked = check(slot);
        assertEquals("Первый новостной", checked.data.channels.get(0).name);
        // A relative link in a file has no base to resolve against.
        assertEquals("streams/tv/cinema", byName(checked.data, "Кинозал").streamUrl);

        // acceptChecked saves the checked slot with its channel count of six, and the cache file
        // is written in the background, so the test waits until it is non-empty.
        PlaylistSlot saved = loader.acceptChecked(slot, checked);
        assertEquals(6, saved.channelCount);
        Tv.until("кэш записан", () -> PlaylistStore.cacheFile(RuntimeEnvironment.getApplication(), "playlist", saved.id).length() > 0);
        PlaylistLoader.Loaded[] cached = new PlaylistLoader.Loaded[1];
        // Loading the stored slot then returns data from the cache with the same ids, the channel
        // marked external, and its archive mode and headers intact.
        loader.load(store.get(saved.id), false, new PlaylistLoader.Callback() {
            @Override public void onError(String message) {}
            @Override public void onProgress(String message) {}
            @Override public void onResult(PlaylistSlot s, PlaylistLoader.Loaded loaded) { cached[0] = loaded; }
        });
        Tv.until("плейлист из кэша", () -> cached[0] != null);
        assertTrue(cached[0].fromCache);
        assertEquals(ids(checked.data), ids(cached[0].data));
        Models.ChannelItem news = byName(cached[0].data, "Первый новостной");
        assertTrue(news.external);
        assertEquals(CatchupResolver.MODE_APPEND, news.archiveMode);
        assertEquals("StandInTV/1.0", news.requestHeaders.get("User-Agent"));
    }

    @Test
    public void xtreamAccountGivesStreamsCategoriesNoteAndTimeshift() {
        PlaylistSlot slot = new PlaylistSlot();
        slot.type = PlaylistSlot.TYPE_XTREAM;
        // The host includes the /player_api.php path, while stream and timeshift URLs are built on
        // the server base.
        slot.host = base + "/player_api.php";
        slot.user = "xtuser";
        slot.pass = "xtpass";
        PlaylistParser.Result data = check(slot).data;
        assertEquals(6, data.channels.size());
        assertEquals("Взрослые 18+", data.categories.get(4));
        // accountNote is passed as the assertion message so a failure shows the whole note.
        assertTrue(data.accountNote, data.accountNote.startsWith("Аккаунт активен · до "));
        assertTrue(data.accountNote, data.accountNote.endsWith("подключений 0 из 2"));
        assertEquals(slot.xtreamEpgUrl(), data.epgUrl);

        Models.ChannelItem news = byName(data, "Первый новостной");
        // Xtream live streams follow base/user/pass/streamId.m3u8, here stream 1.
        assertEquals(base + "/xtuser/xtpass/1.m3u8", news.streamUrl);
        assertEquals("news", news.tvgId);
        assertEquals(CatchupResolver.MODE_XTREAM, news.archiveMode);
        assertEquals(3, news.archiveDays);
        // The 1800-second duration appears as 30 minutes in the timeshift path, followed by the
        // start time as date and time and then the stream id.
        assertEquals(base + "/timeshift/xtuser/xtpass/30/2023-11-14:22-13/1.m3u8",
                CatchupResolver.archiveUrl(news, 1_700_000_000L, 1800, 1_700_003_600L));
        assertFalse(byName(data, "Спорт Арена").hasArchive);

        // With a wrong password, check must fail with the loader's message; the
        // IllegalStateException is not caught by the AssertionError handler, so the test fails if
        // the bad password is accepted.
        slot.pass = "wrong";
        try {
            check(slot);
            throw new IllegalStateException("неверный пароль принят");
        } catch (AssertionError expected) {
            assertEquals("Неверный логин, пароль или сервер Xtream", expected.getMessage());
        }
    }

    @Test
    public void archiveFieldsAreNormalisedOnceAndAgainTheSame() throws Exception {
        PlaylistParser.Result data = new PlaylistParser.Result();
        // An inline M3U with a leading byte-order mark is parsed with an empty base.
        PlaylistParser.parseM3U(new StringReader("\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 catchup=\"append\" catchup-source=\"/arc-{utc}.ts\",A\nhttp://h/live/a.ts\n"
                + "#EXTINF:-1 catchup=\"xc\" catchup-days=\"2\",B\nhttp://h/u/p/7.ts\n"
                + "#EXTINF:-1 tvg-rec=\"1\",C\nhttp://h/c\n"
                + "#EXTINF:-1 catchup=\"default\",A\nhttp://h/a2\n"), data, "");
        Models.ChannelItem append = data.channels.get(0);
        // In append mode the relative catchup-source is joined onto the stream URL.
        assertEquals("http://h/live/a.ts/arc-{utc}.ts", append.catchupSource);
        // catchup="xc" maps to MODE_XTREAM with its catchup-days, and tvg-rec="1" alone gives
        // MODE_APPEND.
        assertEquals(CatchupResolver.MODE_XTREAM, data.channels.get(1).archiveMode);
        assertEquals(2, data.channels.get(1).archiveDays);
        assertEquals(CatchupResolver.MODE_APPEND, data.channels.get(2).archiveMode);
        // catchup without a source has nothing to play.
        assertEquals(CatchupResolver.MODE_NONE, data.channels.get(3).archiveMode);
        assertFalse(data.channels.get(3).hasArchive);
        // Two channels named A keep apart.
        assertEquals("name:A#2", data.channels.get(3).id);
        // Running normalizeArchive again on already parsed channels changes nothing, and a null
        // channel is accepted without an exception.
        for (Models.ChannelItem c : data.channels) {
            String mode = c.archiveMode, source = c.catchupSource;
            int days = c.archiveDays;
            PlaylistParser.normalizeArchive(c);
            assertEquals(mode, c.archiveMode);
            assertEquals(source, c.catchupSource);
            assertEquals(days, c.archiveDays);
        }
        PlaylistParser.normalizeArchive(null);
    }

    @Test
    public void formatAndCharsetAreToldFromTheHead() {
        byte[] xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?><playlist>".getBytes(StandardCharsets.US_ASCII);
        // An XML head wins over the .txt file name, and the charset is taken from the XML
        // declaration.
        assertEquals("xspf", PlaylistParser.detectFormat(xml, xml.length, "list.txt"));
        assertEquals("windows-1251", PlaylistParser.sniffCharset(xml, xml.length));
        byte[] m3u = "#EXTM3U\n".getBytes(StandardCharsets.US_ASCII);
        // The query string is ignored when the extension is read, and an empty head falls back to
        // the .xspf extension.
        assertEquals("m3u", PlaylistParser.detectFormat(m3u, m3u.length, "http://h/list.m3u?x=1"));
        assertEquals("xspf", PlaylistParser.detectFormat(new byte[0], 0, "http://h/list.xspf?x=1"));
        // A UTF-8 letter cut in half at the end of the head is still UTF-8.
        byte[] utf8 = "Канал".getBytes(StandardCharsets.UTF_8);
        // Dropping the last byte splits the final two-byte letter, yet the head is still judged to
        // be UTF-8.
        assertEquals("UTF-8", PlaylistParser.sniffCharset(utf8, utf8.length - 1));
        byte[] cp1251 = "Канал".getBytes(Charset.forName("windows-1251"));
        // The same word in windows-1251 bytes is not valid UTF-8 and is reported as windows-1251.
        assertEquals("windows-1251", PlaylistParser.sniffCharset(cp1251, cp1251.length));
        // A null link resolves to an empty string, and a link that cannot be resolved against a
        // broken base is returned unchanged.
        assertEquals("", PlaylistParser.resolveUrl("http://h/a/", null));
        assertEquals("::bad", PlaylistParser.resolveUrl("::not a url", "::bad"));
    }
}
