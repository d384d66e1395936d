/*
 * Turns M3U text, XSPF XML and an Xtream stream catalogue into one shared Result, with
 * detectFormat and sniffCharset looking only at the leading bytes so a caller can pick the parser
 * and decoder. Each parser builds a ChannelItem per entry and passes it to add, which gives it a
 * unique id, a 1-based number, registers its category and normalises its archive fields before
 * appending it. A Result may be filled by several calls, because numbering and id de-duplication
 * read its channels, seenEntries and categorySet.
 */
package ru.syvilor.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Разбор плейлистов M3U, XSPF и каталога Xtream в {@link Result}. Каналы добавляются в результат
 * по мере разбора, чтобы {@link PlaylistBudget} мог остановить слишком большой плейлист на ходу.
 * Поля архива (catchup, catchup-days, timeshift, tvg-rec) сводятся в archiveMode, archiveDays,
 * hasArchive и шаблон в catchupSource методом {@link #normalizeArchive}.
 */
public final class PlaylistParser {

    /**
     * Used when a channel has no group from any source; XSPF channels get it only after the whole
     * document is read, since a VLC node may still group them.
     */
    private static final String DEFAULT_CATEGORY = "Прочие";
    /** Шаблон режима shift без своей catchup-source: время начала и текущее время в запросе. */
    private static final String SHIFT_TEMPLATE = "?utc=${utc}&lutc=${lutc}";
    /**
     * Matches key=value where the value is double-quoted, single-quoted or bare up to whitespace
     * or a quote, so tvg-id="a b" group-title=News gives the pairs (tvg-id, a b) and (group-title,
     * News); a token such as -1 with no equals sign is skipped.
     */
    private static final Pattern ATTRIBUTE =
            Pattern.compile("([A-Za-z0-9_:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"']+))");

    private PlaylistParser() {}

    /** Разобранный плейлист; все поля не null. */
    public static final class Result {
        public String name = "";
        public String epgUrl = "";
        public String accountNote = "";
        /**
         * In numbering order: each channel's num is its index plus one.
         */
        public final List<Models.ChannelItem> channels = new ArrayList<>();
        /**
         * Category names in first-seen order; categorySet keeps this list free of duplicates.
         */
        public final List<String> categories = new ArrayList<>();
        /** add() возвращает true только при первой встрече категории. */
        public final Set<String> categorySet = new HashSet<>();
        /** Уже выданные id каналов; нужен только во время разбора. */
        public final Set<String> seenEntries = new HashSet<>();
    }

    // ── Формат и кодировка ─────────────────────────────────────────

    /** "xspf" по заголовку (XML-декларация, {@code <playlist}, пространство имён xspf) или по
     *  расширению имени источника, иначе "m3u". */
    public static String detectFormat(byte[] head, int len, String hintName) {
        // The length is clamped to the buffer, and ISO-8859-1 maps every byte to one char, so
        // decoding cannot fail.
        String text = new String(head, 0, Math.max(0, Math.min(len, head.length)),
                StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        // A UTF-8 BOM read as Latin-1 is these three chars; removing it and leading blanks lets
        // the "<?xml" check work, while the contains checks search the whole head.
        String start = text.replace("\u00ef\u00bb\u00bf", "").trim();
        if (start.startsWith("<?xml") || text.contains("<playlist") || text.contains("xspf.org/ns")) {
            return "xspf";
        }
        // A null hint name counts as empty, so the result is then "m3u".
        return "xspf".equals(StreamRoutes.extension(hintName == null ? "" : hintName)) ? "xspf" : "m3u";
    }

    /** Имя кодировки: по BOM, по encoding XML-декларации, UTF-8 для корректного UTF-8 (с
     *  обрезанной последней последовательностью), иначе windows-1251. */
    public static String sniffCharset(byte[] head, int len) {
        int n = Math.max(0, Math.min(len, head.length));
        // A UTF-8 BOM wins over any XML declaration.
        if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        // The two UTF-16 byte-order marks are also checked before the XML declaration.
        if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) return "UTF-16BE";
        if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) return "UTF-16LE";
        String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        // The declaration must open the head, after optional whitespace, and the name is limited
        // to the characters a charset name may use.
        Matcher declared = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']")
                .matcher(text);
        if (declared.find()) {
            try {
                // An illegal name makes isSupported throw and a legal but unsupported one returns
                // false; either way the byte check below decides.
                if (Charset.isSupported(declared.group(1))) return declared.group(1);
            } catch (IllegalArgumentException ignored) {
                // Недопустимое имя кодировки: определяем по байтам.
            }
        }
        // Pure ASCII passes as UTF-8; anything that fails UTF-8 decoding is taken as windows-1251.
        return isUtf8(head, n) ? "UTF-8" : "windows-1251";
    }

    private static boolean isUtf8(byte[] head, int n) {
        // A multi-byte sequence cut off by the end of the head still counts as valid.
        int end = n;
        // Walks back over at most three trailing bytes to find a lead byte. If the head ends with
        // E2 82, back=2 reaches lead E2, which needs 3 bytes, so end becomes n-2 and the cut
        // sequence is not decoded; if it ends with D0 B0, back=2 reaches D0, which needs 2, so end
        // stays n.
        for (int back = 1; back <= 3 && n - back >= 0; back++) {
            int b = head[n - back] & 0xFF;
            if ((b & 0xC0) == 0xC0) {
                int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : 2;
                if (back < need) end = n - back;
                break;
            }
            // A plain ASCII byte means nothing at the end is cut off, so end stays n.
            if ((b & 0xC0) != 0x80) break;
        }
        // REPORT makes decode throw on bad bytes instead of substituting a replacement char, which
        // is what turns the result into a yes or no.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            decoder.decode(ByteBuffer.wrap(head, 0, end));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    // ── M3U ────────────────────────────────────────────────────────

    public static void parseM3U(Reader reader, Result result, String baseUrl) throws IOException {
        BufferedReader in = reader instanceof BufferedReader
                ? (BufferedReader) reader : new BufferedReader(reader);
        // Attributes from every #EXTM3U line accumulate here, later keys overwriting earlier ones,
        // and act as per-channel defaults.
        Map<String, String> defaults = new HashMap<>();
        // info, name, group and headers belong to the next URL line and are reset once it is
        // consumed.
        Map<String, String> info = null;
        String name = "";
        String group = "";
        Map<String, String> headers = new LinkedHashMap<>();
        boolean first = true;
        String line;
        while ((line = in.readLine()) != null) {
            // The reader has already decoded bytes, so a BOM shows up as U+FEFF and is stripped
            // only from the first line.
            if (first && line.startsWith("\uFEFF")) line = line.substring(1);
            first = false;
            line = line.trim();
            if (line.isEmpty()) continue;
            // Directives are matched case-insensitively through upper, but substrings are cut from
            // the original line by the fixed tag lengths 7, 8 and 11.
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("#EXTM3U")) {
                Map<String, String> header = attributes(line.substring(7));
                // url-tvg is preferred over x-tvg-url, and only the first header that names a
                // guide sets epgUrl.
                String epg = first(header, "url-tvg", "x-tvg-url");
                if (!epg.isEmpty() && result.epgUrl.isEmpty()) {
                    // Several guides may be listed with commas; the first one is used.
                    result.epgUrl = resolveUrl(baseUrl, epg.split(",")[0].trim());
                }
                defaults.putAll(header);
            } else if (upper.startsWith("#EXTINF")) {
                // For #EXTINF:-1 tvg-id="a,b",Channel One the body is split at the comma after the
                // closing quote, giving the name "Channel One" and the attribute tvg-id=a,b.
                int colon = line.indexOf(':');
                String body = colon < 0 ? "" : line.substring(colon + 1);
                int comma = firstCommaOutsideQuotes(body);
                // With no comma outside quotes the name is empty and the whole body is read as
                // attributes.
                name = comma < 0 ? "" : body.substring(comma + 1).trim();
                info = attributes(comma < 0 ? body : body.substring(0, comma));
            } else if (upper.startsWith("#EXTGRP:")) {
                // The #EXTGRP group is used only when the entry has no group-title.
                group = line.substring(8).trim();
            } else if (upper.startsWith("#EXTVLCOPT:")) {
                String option = line.substring(11).trim();
                int eq = option.indexOf('=');
                // Each option is split at its first equals sign and kept in order; one with no key
                // is dropped.
                if (eq > 0) headers.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
            } else if (!line.startsWith("#")) {
                Map<String, String> attrs = info == null ? new HashMap<>() : info;
                Models.ChannelItem c = new Models.ChannelItem();
                c.streamUrl = resolveUrl(baseUrl, line);
                c.tvgId = first(attrs, "tvg-id");
                c.tvgName = first(attrs, "tvg-name");
                // The display name falls back to tvg-name, then to the resolved URL.
                c.name = !name.isEmpty() ? name : !c.tvgName.isEmpty() ? c.tvgName : c.streamUrl;
                String logo = first(attrs, "tvg-logo");
                c.logo = logo.isEmpty() ? "" : resolveUrl(baseUrl, logo);
                String category = first(attrs, "group-title");
                c.category = !category.isEmpty() ? category : !group.isEmpty() ? group : DEFAULT_CATEGORY;
                // Mode and source each fall back to the header defaults on their own.
                c.catchup = firstOr(attrs, defaults, "catchup", "catchup-type");
                c.catchupSource = firstOr(attrs, defaults, "catchup-source");
                // The channel's own archive depth, in either attribute, wins over the header's.
                boolean ownDays = !first(attrs, "catchup-days", "timeshift").isEmpty();
                c.catchupDays = number(first(ownDays ? attrs : defaults, "catchup-days"));
                c.timeshift = number(first(ownDays ? attrs : defaults, "timeshift"));
                String rec = firstOr(attrs, defaults, "tvg-rec").toLowerCase(Locale.ROOT);
                // tvg-rec counts when it is "true" or a positive integer.
                c.tvgRec = "true".equals(rec) || number(rec) > 0;
                c.requestHeaders.putAll(Models.normaliseRequestHeaders(headers));
                // The id is keyed by tvg-id when present, otherwise by display name.
                add(result, c, c.tvgId.isEmpty() ? "name:" + c.name : "tvg:" + c.tvgId);
                // Clearing the pending state keeps the next URL from inheriting this entry's name,
                // group or options.
                info = null;
                name = "";
                group = "";
                headers = new LinkedHashMap<>();
            }
        }
    }

    /**
     * Every double quote toggles the quoted state, with no escape handling; an unbalanced quote
     * hides all later commas and the result is -1.
     */
    private static int firstCommaOutsideQuotes(String text) {
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') quoted = !quoted;
            else if (ch == ',' && !quoted) return i;
        }
        return -1;
    }

    /**
     * Keys are lowercased and values trimmed; a repeated key keeps its last value.
     */
    private static Map<String, String> attributes(String text) {
        Map<String, String> out = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            out.put(m.group(1).toLowerCase(Locale.ROOT), value.trim());
        }
        return out;
    }

    /**
     * Keys are tried in order and the first non-empty value wins; "" when none is set.
     */
    private static String first(Map<String, String> attrs, String... keys) {
        for (String key : keys) {
            String value = attrs.get(key);
            if (value != null && !value.isEmpty()) return value;
        }
        return "";
    }

    /** Атрибут канала, а без него значение из заголовка #EXTM3U. */
    private static String firstOr(Map<String, String> attrs, Map<String, String> defaults, String... keys) {
        // The header is consulted only when the channel sets none of the keys.
        String own = first(attrs, keys);
        return own.isEmpty() ? first(defaults, keys) : own;
    }

    /**
     * Null, blank, non-numeric or int-overflowing text gives 0; negative numbers are returned as
     * they are.
     */
    private static int number(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ── XSPF ───────────────────────────────────────────────────────

    public static void parseXspf(XmlPullParser parser, Result result, String baseUrl)
            throws XmlPullParserException, IOException {
        // path holds the open local tag names, innermost on top; nodes holds the titles of
        // enclosing VLC nodes.
        Deque<String> path = new ArrayDeque<>();
        Deque<String> nodes = new ArrayDeque<>();
        Map<String, String> track = null;
        // byVlcId maps a track's id text to its channel so later item elements can find it;
        // ungrouped keeps the channels without an album in document order.
        Map<String, Models.ChannelItem> byVlcId = new HashMap<>();
        Set<Models.ChannelItem> ungrouped = new LinkedHashSet<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = local(parser.getName());
                if ("track".equals(tag)) track = new HashMap<>();
                if ("node".equals(tag)) nodes.push(attribute(parser, "title"));
                // Only an item inside a node is looked up, by its tid, so it resolves only against
                // tracks that appear earlier in the document.
                if ("item".equals(tag) && !nodes.isEmpty()) {
                    // VLC groups tracks in <vlc:node title="…"><vlc:item tid="…"/>.
                    Models.ChannelItem c = byVlcId.get(attribute(parser, "tid"));
                    // remove succeeds once per channel, so the first enclosing node assigns the
                    // category and channels that had an album are never regrouped.
                    if (c != null && ungrouped.remove(c) && !nodes.peek().isEmpty()) {
                        c.category = nodes.peek();
                        register(result, c.category);
                    }
                }
                // The tag is pushed after handling so that TEXT events see it as the innermost
                // open element.
                path.push(tag);
            } else if (event == XmlPullParser.TEXT) {
                String tag = path.isEmpty() ? "" : path.peek();
                String text = parser.getText() == null ? "" : parser.getText().trim();
                // Any descendant text inside a track is stored under its local tag name; only the
                // first non-empty text per tag is kept and whitespace between tags is ignored.
                if (track != null && !text.isEmpty() && !track.containsKey(tag)) track.put(tag, text);
                // A depth of 2 is playlist/title, the playlist's own name; a track title sits at
                // depth 4 (playlist, trackList, track, title).
                if ("title".equals(tag) && path.size() == 2 && result.name.isEmpty()) result.name = text;
            } else if (event == XmlPullParser.END_TAG) {
                String tag = path.isEmpty() ? "" : path.pop();
                if ("node".equals(tag) && !nodes.isEmpty()) nodes.pop();
                if ("track".equals(tag) && track != null) {
                    // A track without a location produces no channel.
                    String location = track.getOrDefault("location", "");
                    if (!location.isEmpty()) {
                        Models.ChannelItem c = new Models.ChannelItem();
                        c.streamUrl = resolveUrl(baseUrl, location);
                        c.name = track.getOrDefault("title", c.streamUrl);
                        String image = track.getOrDefault("image", "");
                        c.logo = image.isEmpty() ? "" : resolveUrl(baseUrl, image);
                        // An empty album leaves the category unregistered until a node or the
                        // default fills it in.
                        c.category = track.getOrDefault("album", "");
                        if (c.category.isEmpty()) ungrouped.add(c);
                        if (track.containsKey("id")) byVlcId.put(track.get("id"), c);
                        // XSPF ids are based on the display name alone, so tracks sharing a title
                        // get #2, #3 suffixes.
                        add(result, c, "name:" + c.name);
                    }
                    track = null;
                }
            }
        }
        // Channels still ungrouped after the document get the default category, registered now
        // unless it was seen earlier.
        for (Models.ChannelItem c : ungrouped) {
            c.category = DEFAULT_CATEGORY;
            register(result, c.category);
        }
    }

    /**
     * "vlc:node" gives "node": the text up to the first colon is dropped and the rest lowercased.
     */
    private static String local(String name) {
        String value = name == null ? "" : name;
        int colon = value.indexOf(':');
        return (colon >= 0 ? value.substring(colon + 1) : value).toLowerCase(Locale.ROOT);
    }

    /**
     * Attributes are matched by local name, ignoring any namespace prefix; "" when absent.
     */
    private static String attribute(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(local(parser.getAttributeName(i)))) return parser.getAttributeValue(i);
        }
        return "";
    }

    // ── Xtream ─────────────────────────────────────────────────────

    public static Map<String, String> xtreamCategoryNames(Iterator<Map<String, String>> categories) {
        // Entries missing an id or a name are skipped; a repeated id replaces the name but keeps
        // its first position.
        Map<String, String> names = new LinkedHashMap<>();
        while (categories.hasNext()) {
            Map<String, String> category = categories.next();
            String id = category.getOrDefault("category_id", "").trim();
            String name = category.getOrDefault("category_name", "").trim();
            if (!id.isEmpty() && !name.isEmpty()) names.put(id, name);
        }
        return names;
    }

    /** «Аккаунт активен · до 31.12.2026 · подключений 1 из 2». */
    public static String xtreamAccountNote(JSONObject userInfo) {
        if (userInfo == null) return "";
        String status = userInfo.optString("status", "").trim();
        String shown;
        // The four known statuses are translated; any other status is shown as given.
        switch (status.toLowerCase(Locale.ROOT)) {
            case "active": shown = "активен"; break;
            case "expired": shown = "истёк"; break;
            case "banned": shown = "заблокирован"; break;
            case "disabled": shown = "отключён"; break;
            default: shown = status;
        }
        StringBuilder note = new StringBuilder(shown.isEmpty() ? "Аккаунт" : "Аккаунт " + shown);
        // exp_date is read as Unix seconds; a missing, "null", non-numeric or int-overflowing
        // value gives 0 and the note says there is no expiry, and the date is formatted in the
        // default time zone.
        long expires = number(userInfo.optString("exp_date", ""));
        note.append(expires > 0
                ? " · до " + new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(expires * 1000L))
                : " · бессрочно");
        String active = userInfo.optString("active_cons", "").trim();
        String max = userInfo.optString("max_connections", "").trim();
        // The connection count appears only when a maximum is given and is not the literal "null";
        // a missing active count shows as 0.
        if (!max.isEmpty() && !"null".equals(max)) {
            note.append(" · подключений ").append(active.isEmpty() || "null".equals(active) ? "0" : active)
                    .append(" из ").append(max);
        }
        return note.toString();
    }

    public static void parseXtream(Map<String, String> categoryNames,
                                   Iterator<Map<String, String>> streams,
                                   PlaylistSlot slot, Result result) {
        while (streams.hasNext()) {
            Map<String, String> stream = streams.next();
            // A missing, non-numeric or non-positive stream_id skips the stream.
            int id = number(stream.get("stream_id"));
            if (id <= 0) continue;
            Models.ChannelItem c = new Models.ChannelItem();
            c.xtreamStreamId = id;
            c.xtreamExtension = stream.getOrDefault("container_extension", "").trim();
            c.streamUrl = slot.xtreamStreamUrl(id, c.xtreamExtension);
            c.name = stream.getOrDefault("name", "").trim();
            if (c.name.isEmpty()) c.name = "Канал " + id;
            c.logo = stream.getOrDefault("stream_icon", "").trim();
            c.tvgId = stream.getOrDefault("epg_channel_id", "").trim();
            // An unknown or missing category id maps to the default category.
            c.category = categoryNames.getOrDefault(stream.getOrDefault("category_id", "").trim(),
                    DEFAULT_CATEGORY);
            // tv_archive=1 sets the "xc" mode, which normalizeArchive turns into the Xtream
            // archive mode.
            if (number(stream.get("tv_archive")) == 1) {
                c.catchup = "xc";
                c.catchupDays = number(stream.get("tv_archive_duration"));
            }
            // The id is keyed by stream id, so a stream listed twice gets "xt:5" and "xt:5#2".
            add(result, c, "xt:" + id);
        }
    }

    // ── Общее ──────────────────────────────────────────────────────

    /** Ссылка относительно base; не бросает и не возвращает null. */
    public static String resolveUrl(String base, String value) {
        String v = value == null ? "" : value.trim();
        // Empty values, values containing "://" and a missing base are returned trimmed but
        // otherwise unchanged.
        if (v.isEmpty() || v.contains("://") || base == null || base.trim().isEmpty()) return v;
        try {
            return new URL(new URL(base.trim()), v).toExternalForm();
        } catch (Exception e) {
            return v;
        }
    }

    /** Номер, постоянный уникальный id, категория и поля архива — для каждого канала. */
    private static void add(Result result, Models.ChannelItem c, String baseId) {
        String id = baseId;
        // Repeated entries get a stable suffix in playlist order, so the id is the same next time.
        for (int n = 2; !result.seenEntries.add(id); n++) id = baseId + "#" + n;
        c.id = id;
        // Numbering continues across every call that shares this Result.
        c.num = c.numericId = result.channels.size() + 1;
        c.external = true;
        if (!c.category.isEmpty()) register(result, c.category);
        normalizeArchive(c);
        result.channels.add(c);
    }

    private static void register(Result result, String category) {
        if (result.categorySet.add(category)) result.categories.add(category);
    }

    /**
     * Сводит catchup, catchup-source, catchup-days, timeshift и tvg-rec в archiveMode ("none",
     * "xtream", "append"), archiveDays, hasArchive и шаблон в catchupSource. Повторный вызов
     * ничего не меняет.
     */
    public static void normalizeArchive(Models.ChannelItem c) {
        if (c == null) return;
        String mode = c.catchup == null ? "" : c.catchup.trim().toLowerCase(Locale.ROOT);
        String source = c.catchupSource == null ? "" : c.catchupSource.trim();
        // Days come from catchupDays, then timeshift, then the existing archiveDays, so a second
        // call keeps the value the first one stored.
        int days = c.catchupDays > 0 ? c.catchupDays : c.timeshift > 0 ? c.timeshift : Math.max(0, c.archiveDays);
        // A channel already in Xtream mode with no catchup value keeps that mode on a repeated
        // call.
        if (mode.isEmpty() && CatchupResolver.MODE_XTREAM.equals(c.archiveMode)) mode = "xc";
        // A source alone implies the default mode; days or tvg-rec alone imply shift.
        if (mode.isEmpty() && !source.isEmpty()) mode = "default";
        if (mode.isEmpty() && (days > 0 || c.tvgRec)) mode = "shift";
        String archiveMode = CatchupResolver.MODE_NONE;
        // The "xc" value and the Xtream constant both select the Xtream mode.
        if ("xc".equals(mode) || CatchupResolver.MODE_XTREAM.equals(mode)) {
            archiveMode = CatchupResolver.MODE_XTREAM;
        } else if (!mode.isEmpty() && !"none".equals(mode) && !"0".equals(mode)
                && !"false".equals(mode) && !"off".equals(mode) && !"disabled".equals(mode)) {
            // Shift without its own source gets the utc/lutc query template.
            if (source.isEmpty() && "shift".equals(mode)) source = SHIFT_TEMPLATE;
            // "append" glues a path suffix to the stream URL; query suffixes are joined by
            // CatchupResolver itself.
            if ("append".equals(mode) && !source.contains("://") && !source.startsWith("?")
                    && !source.startsWith("&") && c.streamUrl != null) {
                source = c.streamUrl.trim() + source;
            }
            // Any other enabled mode needs a non-empty source to count as append; an explicit mode
            // with no source ends as none.
            if (!source.isEmpty()) {
                archiveMode = CatchupResolver.MODE_APPEND;
                c.catchupSource = source;
            }
        }
        c.archiveMode = archiveMode;
        c.hasArchive = !CatchupResolver.MODE_NONE.equals(archiveMode);
        // Days are kept only when the channel has an archive, otherwise 0.
        c.archiveDays = c.hasArchive ? days : 0;
    }
}
