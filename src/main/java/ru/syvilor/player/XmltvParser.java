/*
 * Reads an XMLTV document event by event and builds per-channel programme guides for the given
 * playlist channels. Before reading, each distinct playlist channel becomes a Target indexed by
 * tvg-id and by three forms of its names. Each closing <channel> element is matched against those
 * indexes and linked at the strongest level found, with same-level aliases kept. Programmes that
 * pass the time filter are built once and stored in bounded ProgrammeStores; those read before
 * their <channel> wait in a pending store keyed by XMLTV id until that channel closes. At the end
 * each matched channel's entries are sorted into an EpgWindow, and cuts made by the limits are
 * reported through historyTruncated.
 */
package ru.syvilor.player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** XMLTV-парсер на XmlPullParser с сопоставлением каналов по tvg-id и именам. */
public final class XmltvParser {

    /**
     * Holds only static members, so no instance is ever created.
     */
    private XmltvParser() {}

    /** Лимиты длины текстов, окна описаний, архива и числа передач. */
    public static final class Limits {
        public final int maxTitle;
        public final int maxDesc;
        /**
         * descPastSec and descFutureSec set the window around now in which descriptions are kept;
         * parse also uses them as the base past retention and as the cutoff for programme starts.
         */
        public final long descPastSec;
        public final long descFutureSec;
        /**
         * Caps a channel's archive depth in retainedPastSec; channels declaring more days set
         * historyTruncated in parse.
         */
        public final int maxArchiveDays;
        /**
         * The per-channel cap applies to both stores; the total cap bounds the accepted store,
         * while maxPendingProgrammes bounds the store for programmes whose channel has not been
         * read yet.
         */
        public final int maxProgrammesPerChannel;
        public final int maxProgrammesTotal;
        public final int maxPendingProgrammes;

        public Limits(int maxTitle, int maxDesc, long descPastSec, long descFutureSec) {
            // Fills in 7 archive days, 512 programmes per channel, 60000 in total and 4096
            // pending.
            this(maxTitle, maxDesc, descPastSec, descFutureSec, 7, 512, 60000, 4096);
        }

        public Limits(int maxTitle, int maxDesc, long descPastSec, long descFutureSec,
                int maxArchiveDays, int maxProgrammesPerChannel,
                int maxProgrammesTotal, int maxPendingProgrammes) {
            // The description window values are not checked here; retainedPastSec and parse clamp
            // a negative past value to zero where they use it.
            if (maxTitle < 0 || maxDesc < 0 || maxArchiveDays < 0
                    || maxProgrammesPerChannel < 1 || maxProgrammesTotal < 1
                    || maxPendingProgrammes < 1) {
                throw new IllegalArgumentException("Invalid XMLTV limits");
            }
            this.maxTitle = maxTitle;
            this.maxDesc = maxDesc;
            this.descPastSec = descPastSec;
            this.descFutureSec = descFutureSec;
            this.maxArchiveDays = maxArchiveDays;
            this.maxProgrammesPerChannel = maxProgrammesPerChannel;
            this.maxProgrammesTotal = maxProgrammesTotal;
            this.maxPendingProgrammes = maxPendingProgrammes;
        }

        public static Limits standard() {
            return new Limits(120, 240, 3600, 7200);
        }

        /**
         * Shorter texts, a narrower description window, 3 archive days and smaller programme
         * counts than the four-argument defaults.
         */
        public static Limits lowRam() {
            return new Limits(80, 160, 1800, 3600, 3, 192, 16000, 1024);
        }

        /**
         * True when the programme touches the closed interval [now - past, now + future]; with now
         * 10000, past 3600 and future 7200, a programme ending at 6400 is kept and one starting at
         * 17201 is not.
         */
        public boolean keepDesc(long start, long stop, long nowSec) {
            return stop >= nowSec - descPastSec && start <= nowSec + descFutureSec;
        }
    }

    /**
     * byChannel is keyed by playlist channel id; windowEndSec starts at now plus descFutureSec and
     * is raised to the latest stop of any emitted window.
     */
    public static final class Output {
        public final Map<String, EpgWindow> byChannel = new HashMap<>();
        /**
         * Counted once per programme element that some store took when it was read; later
         * evictions do not lower it, and moving pending entries into the accepted store does not
         * add to it.
         */
        public int programmeCount;
        public int matchedChannels;
        public long windowEndSec;
        public boolean historyTruncated;
    }

    /**
     * Match strengths, where a lower number is stronger; a Target starts at 99, meaning not
     * matched yet.
     */
    private static final int LEVEL_TVG_ID = 1;
    private static final int LEVEL_EXACT_NAME = 2;
    private static final int LEVEL_NORM_NAME = 3;
    private static final int LEVEL_CORE_NAME = 4;
    /**
     * Caps how many distinct strings pool keeps for sharing.
     */
    private static final int MAX_POOL = 4096;
    static final int MAX_ALIASES_PER_TARGET = 16;
    static final int MAX_DISPLAY_NAMES = 32;
    static final int MAX_ID_LENGTH = 1024;
    static final int MAX_ALIAS_LINKS = 100_000;

    /**
     * One per distinct playlist channel id; level and xmltvIds record the best match so far and
     * every XMLTV id linked at that level.
     */
    private static final class Target {
        final Models.ChannelItem ch;
        final long windowStart;
        int level = 99;
        final Set<String> xmltvIds = new LinkedHashSet<>();

        Target(Models.ChannelItem ch, long nowSec, long descPastSec, Limits limits) {
            this.ch = ch;
            // Programmes ending at or before windowStart are not stored for this channel.
            windowStart = nowSec - retainedPastSec(ch, descPastSec, limits);
        }
    }

    /**
     * key is the store key, empty until ProgrammeStore.add gives it one.
     */
    private static final class Programme {
        final String key;
        final long start;
        final long stop;
        final String title;
        final String desc;
        final String genre;
        final String age;
        final String year;

        Programme(String key, long start, long stop, String title, String desc,
                String genre, String age, String year) {
            this.key = key;
            this.start = start;
            this.stop = stop;
            this.title = title;
            this.desc = desc;
            this.genre = genre;
            this.age = age;
            this.year = year;
        }

        /**
         * The same parsed programme can be added under several keys, and each stored copy needs
         * its own key so remove can find its per-key set.
         */
        Programme forKey(String value) {
            return new Programme(value, start, stop, title, desc, genre, age, year);
        }
    }

    /**
     * Two views of the same entries, a TreeSet per key and one across all keys, both ordered by
     * priority, so last() is always the least wanted entry to evict.
     */
    private static final class ProgrammeStore {
        boolean truncated;
        final int perChannel;
        final int total;
        final Map<String, TreeSet<Programme>> windows = new HashMap<>();
        final Comparator<Programme> priority;
        final TreeSet<Programme> all;

        ProgrammeStore(final long nowSec, int perChannel, int total) {
            this.perChannel = perChannel;
            this.total = total;
            // Rank 0 is airing now, 1 is future and 2 is past; current entries order by latest
            // start, future by earliest start and past by latest stop. With now at 1000, 900-1100
            // comes first, then 1200-1300, then 800-950, so eviction drops the oldest past first.
            // Start, stop, title and key break ties, so only entries of one key, time and title
            // compare equal.
            priority = new Comparator<Programme>() {
                private int rank(Programme value) {
                    return value.stop <= nowSec ? 2 : value.start > nowSec ? 1 : 0;
                }

                @Override public int compare(Programme a, Programme b) {
                    int rankA = rank(a), rankB = rank(b), result = Integer.compare(rankA, rankB);
                    if (result == 0) {
                        if (rankA == 1) result = Long.compare(a.start, b.start);
                        else result = rankA == 2 ? Long.compare(b.stop, a.stop) : Long.compare(b.start, a.start);
                    }
                    if (result == 0) result = Long.compare(a.start, b.start);
                    if (result == 0) result = Long.compare(a.stop, b.stop);
                    if (result == 0) result = a.title.compareTo(b.title);
                    return result == 0 ? a.key.compareTo(b.key) : result;
                }
            };
            all = new TreeSet<>(priority);
        }

        /**
         * Returns true when the entry is stored. An equal entry already under the key is kept
         * unless the new one brings a description the old one lacks. A full channel or full store
         * refuses an entry ranking no better than its last; otherwise the worst is evicted. Any
         * refusal or eviction sets truncated.
         */
        boolean add(String key, Programme item) {
            item = item.forKey(key);
            TreeSet<Programme> window = windows.get(key);
            if (window != null) {
                Programme existing = window.floor(item);
                if (existing != null && priority.compare(existing, item) == 0) {
                    if (!existing.desc.isEmpty() || item.desc.isEmpty()) return false;
                    remove(existing);
                }
            }
            // Looked up again because removing the replaced entry may have deleted an emptied set
            // from the map.
            window = windows.get(key);
            if (window != null && window.size() >= perChannel
                    && priority.compare(item, window.last()) >= 0) {
                truncated = true;
                return false;
            }
            if (all.size() >= total && priority.compare(item, all.last()) >= 0) {
                truncated = true;
                return false;
            }
            // Reached only when the new entry outranks the current worst, so evicting that worst
            // keeps the best perChannel entries.
            if (window != null && window.size() >= perChannel) {
                remove(window.last());
                truncated = true;
            }
            if (all.size() >= total) {
                remove(all.last());
                truncated = true;
            }
            // Looked up again because the evictions above may have removed this key's set once it
            // emptied.
            window = windows.get(key);
            if (window == null) {
                window = new TreeSet<>(priority);
                windows.put(key, window);
            }
            window.add(item);
            all.add(item);
            return true;
        }

        /**
         * The item must be present under its own key; an emptied per-key set is dropped so the map
         * holds no empty sets.
         */
        private void remove(Programme item) {
            all.remove(item);
            TreeSet<Programme> window = windows.get(item.key);
            window.remove(item);
            if (window.isEmpty()) windows.remove(item.key);
        }

        /**
         * Removing the entries from the global set as well frees total capacity; the list is in
         * priority order and empty when the key has none.
         */
        List<Programme> take(String key) {
            TreeSet<Programme> removed = windows.remove(key);
            if (removed == null) return Collections.emptyList();
            List<Programme> out = new ArrayList<>(removed);
            for (Programme item : out) all.remove(item);
            return out;
        }

        /**
         * Consumes the key's entries, so each key yields one window, ordered by start, then stop,
         * then title.
         */
        EpgWindow window(String key) {
            List<Programme> rows = take(key);
            Collections.sort(rows, new Comparator<Programme>() {
                @Override public int compare(Programme a, Programme b) {
                    int value = Long.compare(a.start, b.start);
                    if (value == 0) value = Long.compare(a.stop, b.stop);
                    return value == 0 ? a.title.compareTo(b.title) : value;
                }
            });
            EpgWindow window = new EpgWindow();
            for (Programme item : rows) {
                window.add(item.start, item.stop, item.title, item.desc,
                        item.genre, item.age, item.year);
            }
            return window;
        }
    }

    /**
     * Without an archive the past span is max(0, fallback); with one it is the larger of that and
     * the capped days in seconds. With 10 archive days, a limit of 7 and fallback 3600 the result
     * is max(3600, 604800) = 604800.
     */
    public static long retainedPastSec(Models.ChannelItem ch, long fallbackDescPast, Limits limits) {
        if (ch == null || !ch.hasArchive || ch.archiveDays <= 0) {
            return Math.max(0L, fallbackDescPast);
        }
        long archiveDays = Math.min(ch.archiveDays, limits.maxArchiveDays);
        return Math.max(Math.max(0L, fallbackDescPast), archiveDays * 86_400L);
    }

    /** Разбор со стандартными лимитами. */
    public static Output parse(XmlPullParser parser, List<Models.ChannelItem> channels,
                               long nowSec, long descPastSec, long descFutureSec)
            throws XmlPullParserException, IOException {
        return parse(parser, channels, nowSec, descPastSec, descFutureSec, Limits.standard());
    }

    public static Output parse(XmlPullParser parser, List<Models.ChannelItem> channels,
                               long nowSec, long descPastSec, long descFutureSec,
                               Limits limits) throws XmlPullParserException, IOException {
        Output out = new Output();
        // An empty or null channel list returns an empty result without reading the parser.
        if (channels == null || channels.isEmpty()) return out;
        if (channels.size() > 50_000) {
            throw new IOException("Слишком много каналов EPG");
        }

        // Each index maps a key to its Targets: trimmed tvg-id, lowercased name, normaliseName
        // form and normaliseCore form.
        Map<String, List<Target>> byTvg = new HashMap<>();
        Map<String, List<Target>> byName = new HashMap<>();
        Map<String, List<Target>> byNorm = new HashMap<>();
        Map<String, List<Target>> byCore = new HashMap<>();
        List<Target> all = new ArrayList<>(channels.size());
        Set<String> seen = new HashSet<>();
        long maxWindowPast = Math.max(0L, descPastSec);
        for (Models.ChannelItem ch : channels) {
            // Null entries, null ids and repeats of an id already seen are skipped, so each id
            // gets one Target.
            if (ch == null || ch.id == null || !seen.add(ch.id)) continue;
            PlaylistBudget.size(ch.id); PlaylistBudget.size(ch.name);
            PlaylistBudget.size(ch.tvgName); PlaylistBudget.size(ch.tvgId);
            Target target = new Target(ch, nowSec, descPastSec, limits);
            // The widest past span of any channel becomes the global cutoff, so programmes needed
            // by a channel with a deep archive are not filtered out before matching.
            maxWindowPast = Math.max(maxWindowPast, retainedPastSec(ch, descPastSec, limits));
            if (ch.hasArchive && ch.archiveDays > limits.maxArchiveDays) {
                out.historyTruncated = true;
            }
            all.add(target);
            String tvg = ch.tvgId == null ? "" : ch.tvgId.trim();
            if (!tvg.isEmpty()) index(byTvg, tvg, target);

            // The tvg-id is also indexed as a name, so an XMLTV id or display name equal to it
            // matches at the name levels.
            String[] names = { ch.name, ch.tvgName, tvg };
            for (String raw : names) {
                String name = raw == null ? "" : raw.trim();
                if (name.isEmpty()) continue;
                index(byName, name.toLowerCase(Locale.ROOT), target);
                String norm = normaliseName(name);
                if (!norm.isEmpty()) index(byNorm, norm, target);
                String core = normaliseCore(name);
                if (!core.isEmpty()) index(byCore, core, target);
            }
        }

        // exactByXmltvId links an XMLTV channel id to the Targets it supplies; aliasLinks is a
        // one-element array so offer can update the running link count.
        Map<String, Set<Target>> exactByXmltvId = new HashMap<>();
        int[] aliasLinks = { 0 };
        // accepted is keyed by playlist channel id; pending is keyed by XMLTV id and has its own
        // total cap.
        ProgrammeStore accepted = new ProgrammeStore(nowSec,
                limits.maxProgrammesPerChannel, limits.maxProgrammesTotal);
        ProgrammeStore pending = new ProgrammeStore(nowSec,
                limits.maxProgrammesPerChannel, limits.maxPendingProgrammes);
        // XMLTV ids whose <channel> has already closed, so later programmes for an unmatched id
        // are dropped instead of pending.
        Set<String> listed = new HashSet<>();
        Map<String, String> pool = new HashMap<>();
        // A programme is read only if it ends after minProgrammeStop and starts before
        // maxProgrammeStart.
        long minProgrammeStop = nowSec - maxWindowPast;
        long maxProgrammeStart = nowSec + descFutureSec;
        out.windowEndSec = maxProgrammeStart;

        Set<String> currentNames = new LinkedHashSet<>();
        String currentXmltvId = "";
        long ps = 0, pe = 0;
        String pt = "";

        StringBuilder cur = new StringBuilder(256);
        int cap = 0;
        boolean inProgramme = false, inChannel = false;
        // Depths tell which end tag closes the current programme, channel, rating or captured
        // field; -1 means none is open.
        int depth = 0, programmeDepth = -1, channelDepth = -1;
        int ratingDepth = -1;
        int captureDepth = -1;
        boolean inRating = false;
        String field = null;
        StringBuilder title = new StringBuilder(), subt = new StringBuilder();
        StringBuilder desc = new StringBuilder(), genre = new StringBuilder();
        StringBuilder pdate = new StringBuilder(), age = new StringBuilder();
        int categories = 0;

        int event = parser.getEventType();
        int scanned = 0;
        while (event != XmlPullParser.END_DOCUMENT) {
            scanned++;
            // Checks for interruption once every 1024 events.
            if ((scanned & 1023) == 0 && Thread.currentThread().isInterrupted()) {
                throw new IOException("Загрузка прервана");
            }
            switch (event) {
                case XmlPullParser.START_TAG: {
                    // depth rises on start tags and falls only after end-tag handling, so both
                    // events of one element see the same depth.
                    depth++;
                    String tag = parser.getName() == null ? "" : parser.getName();
                    if (inProgramme) {
                        // Only direct children are captured; for tags programmeField does not
                        // name, field is null and cap 0, so their text is ignored.
                        if (depth == programmeDepth + 1) {
                            field = programmeField(tag);
                            cur.setLength(0);
                            cap = field == null ? 0 : captureLimit(field, limits);
                            if ("rating".equals(tag)) {
                                inRating = true; ratingDepth = depth; captureDepth = depth;
                            } else {
                                captureDepth = depth;
                            }
                        } else if (inRating && depth == ratingDepth + 1 && "value".equals(tag)) {
                            cur.setLength(0); field = "age"; cap = 16;
                            captureDepth = depth;
                        }
                        break;
                    }
                    if (inChannel) {
                        // Only direct display-name children of a channel are captured, up to 256
                        // chars.
                        if (depth == channelDepth + 1 && "display-name".equals(tag)) {
                            cur.setLength(0); field = "display-name";
                            cap = 256; captureDepth = depth;
                        }
                        break;
                    }

                    if ("channel".equals(tag)) {
                        currentXmltvId = boundedId(parser.getAttributeValue(null, "id"));
                        currentNames.clear(); inChannel = true; channelDepth = depth;
                    } else if ("programme".equals(tag)) {
                        pt = boundedId(parser.getAttributeValue(null, "channel"));
                        ps = parseXmltvTime(parser.getAttributeValue(null, "start"));
                        pe = parseXmltvTime(parser.getAttributeValue(null, "stop"));
                        // A programme with no channel id, an unparsable or non-positive start, a
                        // stop not after its start, or lying outside the global window is skipped,
                        // and inProgramme stays false for its children.
                        if (!pt.isEmpty() && ps > 0 && pe > ps && pe > minProgrammeStop
                                && ps < maxProgrammeStart) {
                            title.setLength(0); subt.setLength(0);
                            desc.setLength(0); genre.setLength(0);
                            pdate.setLength(0); age.setLength(0);
                            categories = 0;
                            inRating = false;
                            inProgramme = true; programmeDepth = depth;
                        }
                    }
                    break;
                }
                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                    // Text split over several events is joined, and appending stops at cap, so a
                    // very long text costs at most cap chars.
                    if (field != null && cap > 0 && cur.length() < cap) {
                        String text = parser.getText(); int max = cap - cur.length();
                        cur.append(text, 0, Math.min(text.length(), max));
                    }
                    break;
                case XmlPullParser.END_TAG: {
                    if (field != null && depth == captureDepth) {
                        String v = cur.length() > cap
                                ? cur.substring(0, cap).trim() : cur.toString().trim();
                        if (inProgramme) {
                            // Only the first title, sub-title, desc, date and age are kept.
                            // Categories accumulate up to MAX_CATEGORY, counted as they are
                            // kept.
                            if ("title".equals(field) && title.length() == 0) title.append(v);
                            else if ("sub-title".equals(field) && subt.length() == 0) subt.append(v);
                            else if ("desc".equals(field) && desc.length() == 0) desc.append(v);
                            else if ("category".equals(field) && !v.isEmpty()) {
                                if (categories < MAX_CATEGORY) {
                                    if (genre.length() > 0) genre.append(", ");
                                    genre.append(v);
                                    categories++;
                                }
                            } else if ("date".equals(field) && pdate.length() == 0) {
                                // The date is cut to 12 chars and the age to 8 before they are
                                // stored.
                                if (v.length() > 12) v = v.substring(0, 12);
                                pdate.append(v);
                            } else if ("age".equals(field) && age.length() == 0) {
                                if (v.length() > 8) v = v.substring(0, 8);
                                age.append(v);
                            }
                        } else if (inChannel && "display-name".equals(field) && !v.isEmpty()) {
                            // At most MAX_DISPLAY_NAMES distinct names are kept; a new name beyond
                            // that sets historyTruncated, while a repeated name is ignored.
                            if (currentNames.size() < MAX_DISPLAY_NAMES) {
                                currentNames.add(v);
                            } else if (!currentNames.contains(v)) {
                                out.historyTruncated = true;
                            }
                        }
                        field = null;
                    }
                    if (inRating && depth == ratingDepth) inRating = false;
                    if (inProgramme && depth == programmeDepth) {
                        // Built once per element; null when title, sub-title and desc are all
                        // empty.
                        Programme items = programme(nowSec, limits, pool, title, subt,
                                desc, genre, pdate, age, ps, pe);
                        if (items != null) {
                            Set<Target> linked = exactByXmltvId.get(pt);
                            boolean staged = false;
                            // If no <channel> has linked this XMLTV id yet, the programme waits in
                            // `pending`, because channels may appear after their programmes. One
                            // whose <channel> was already read and linked nothing is dropped.
                            if (linked == null || linked.isEmpty()) {
                                if (!listed.contains(pt)) staged = pending.add(pt, items);
                            } else {
                                // The programme is added under every linked channel whose retained
                                // window it reaches; staged is true if any of them stored it.
                                for (Target target : linked) {
                                    if (pe > target.windowStart) {
                                        staged |= accepted.add(target.ch.id, items);
                                    }
                                }
                            }
                            if (staged) out.programmeCount++;
                        }
                        inProgramme = false;
                    } else if (inChannel && depth == channelDepth) {
                        if (!currentXmltvId.isEmpty()) {
                            listed.add(currentXmltvId);
                            // Matching happens when the channel closes, after all its display
                            // names have been read.
                            offer(currentXmltvId, currentNames, byTvg, byName, byNorm, byCore,
                                    exactByXmltvId, accepted, aliasLinks);
                        }
                        // Pending programmes for this id are taken even when nothing links them,
                        // so they are discarded instead of kept.
                        List<Programme> staged = pending.take(currentXmltvId);
                        Set<Target> linked = exactByXmltvId.get(currentXmltvId);
                        if (linked != null) {
                            for (Programme item : staged) {
                                for (Target target : linked) {
                                    if (item.stop > target.windowStart) {
                                        accepted.add(target.ch.id, item);
                                    }
                                }
                            }
                        }
                        inChannel = false;
                    }
                    depth--;
                    break;
                }
                default: break;
            }
            event = parser.next();
        }
        // Truncation in either store is reported together with the archive and display-name cuts.
        out.historyTruncated |= accepted.truncated || pending.truncated;

        // Собирает окна EPG для сопоставленных каналов.
        for (Target target : all) {
            // Only channels linked to at least one XMLTV id get a window, and a channel whose
            // entries were all evicted or never arrived is left out.
            if (target.xmltvIds.isEmpty()) continue;
            EpgWindow window = accepted.window(target.ch.id);
            if (window.size() == 0) continue;
            if (window.lastStop() > out.windowEndSec) out.windowEndSec = window.lastStop();
            out.byChannel.put(target.ch.id, window);
            out.matchedChannels++;
        }
        return out;
    }

    /**
     * The 8 extra chars let programme see that a title or description ran past its limit and add
     * an ellipsis; category gets 80 and date or rating 16.
     */
    private static int captureLimit(String field, Limits limits) {
        if ("title".equals(field) || "sub-title".equals(field)) {
            return limits.maxTitle + 8;
        }
        if ("desc".equals(field)) {
            return limits.maxDesc + 8;
        }
        if ("category".equals(field)) return MAX_CATEGORY_TEXT;
        return 16;
    }

    private static Programme programme(long nowSec, Limits limits, Map<String, String> pool,
                                       StringBuilder title, StringBuilder subt,
                                       StringBuilder desc, StringBuilder genre,
                                       StringBuilder pdate, StringBuilder age,
                                       long start, long stop) {
        // A missing title falls back to the sub-title.
        String outTitle = title.toString().trim();
        if (outTitle.isEmpty()) outTitle = subt.toString().trim();
        String outDesc = desc.toString().trim();
        if (outTitle.isEmpty() && outDesc.isEmpty()) return null;
        if (outTitle.length() > limits.maxTitle) {
            outTitle = outTitle.substring(0, limits.maxTitle) + "…";
        }
        // Descriptions are blanked outside the keepDesc window, and longer ones are cut to maxDesc
        // with an ellipsis.
        if (!limits.keepDesc(start, stop, nowSec)) {
            outDesc = "";
        } else if (outDesc.length() > limits.maxDesc) {
            outDesc = outDesc.substring(0, limits.maxDesc) + "…";
        }
        String year = pdate.toString().trim(), safeYear = "";
        // Only a four-digit year starting with 1 or 2 is kept, so "19991231" gives "1999" and
        // "0999" gives none.
        if (year.length() >= 4 && year.substring(0, 4).matches("\\d{4}")
                && year.charAt(0) >= '1' && year.charAt(0) <= '2') {
            safeYear = pool(pool, year.substring(0, 4));
        }
        return new Programme("", start, stop, pool(pool, outTitle),
                pool(pool, outDesc), pool(pool, genre.toString().trim()),
                pool(pool, age.toString().trim()), safeYear);
    }

    /**
     * Returns the shared instance for a value seen before; once MAX_POOL values are held, new
     * values are returned unshared.
     */
    private static String pool(Map<String, String> pool, String value) {
        if (value.isEmpty()) return "";
        String cached = pool.get(value);
        if (cached != null) return cached;
        if (pool.size() < MAX_POOL) pool.put(value, value);
        return value;
    }

    /**
     * Returns the tag itself for the six captured programme children and null for anything else.
     */
    private static String programmeField(String tag) {
        if ("title".equals(tag) || "sub-title".equals(tag)
                || "desc".equals(tag) || "category".equals(tag)
                || "date".equals(tag) || "rating".equals(tag)) return tag;
        return null;
    }

    /**
     * The XMLTV id is tried at all four levels and display names from the exact-name level down,
     * each candidate keeping its best level. A stronger level drops the candidate's accepted
     * programmes and old links and links this id alone. An equal level adds an alias within the
     * per-target and global caps. A refused link sets truncated, and a weaker level is ignored.
     * For a playlist "Sport HD" whose tvg-id does not match, display name "Sport" matches only by
     * core form, at level 4.
     */
    private static void offer(String xmltvId, Set<String> xmltvNames,
            Map<String, List<Target>> byTvg, Map<String, List<Target>> byName,
            Map<String, List<Target>> byNorm, Map<String, List<Target>> byCore,
            Map<String, Set<Target>> exactByXmltvId,
            ProgrammeStore accepted, int[] aliasLinks) {
        String id = xmltvId == null ? "" : xmltvId.trim();
        Map<Target, Integer> candidates = new HashMap<>();
        if (!id.isEmpty()) {
            collect(candidates, byTvg.get(id), LEVEL_TVG_ID);
            collect(candidates, byName.get(id.toLowerCase(Locale.ROOT)), LEVEL_EXACT_NAME);
            collect(candidates, byNorm.get(normaliseName(id)), LEVEL_NORM_NAME);
            collect(candidates, byCore.get(normaliseCore(id)), LEVEL_CORE_NAME);
        }
        for (String rawName : xmltvNames) {
            String name = rawName.trim();
            if (name.isEmpty()) continue;
            collect(candidates, byName.get(name.toLowerCase(Locale.ROOT)), LEVEL_EXACT_NAME);
            collect(candidates, byNorm.get(normaliseName(name)), LEVEL_NORM_NAME);
            collect(candidates, byCore.get(normaliseCore(name)), LEVEL_CORE_NAME);
        }
        for (Map.Entry<Target, Integer> entry : candidates.entrySet()) {
            Target target = entry.getKey();
            int level = entry.getValue();
            if (level < target.level) {
                // Programmes stored through the weaker ids are discarded, so later programmes come
                // only through the new link.
                accepted.take(target.ch.id);
                for (String old : target.xmltvIds) {
                    Set<Target> links = exactByXmltvId.get(old);
                    if (links == null) continue;
                    if (links.remove(target)) aliasLinks[0]--;
                    if (links.isEmpty()) exactByXmltvId.remove(old);
                }
                // With the global link cap reached, the target keeps no links and stays at its old
                // level, so a later id can still claim it.
                if (aliasLinks[0] >= MAX_ALIAS_LINKS) {
                    accepted.truncated = true;
                    continue;
                }
                target.level = level; target.xmltvIds.clear();
                target.xmltvIds.add(id); addTarget(exactByXmltvId, id, target); aliasLinks[0]++;
            } else if (level == target.level && target.xmltvIds.size() < MAX_ALIASES_PER_TARGET
                    && aliasLinks[0] < MAX_ALIAS_LINKS
                    && target.xmltvIds.add(id)) {
                addTarget(exactByXmltvId, id, target); aliasLinks[0]++;
            } else if (level == target.level && !target.xmltvIds.contains(id)) {
                accepted.truncated = true;
            }
        }
    }

    /**
     * Keeps the lowest level seen for each target across all lookups.
     */
    private static void collect(Map<Target, Integer> candidates, List<Target> targets, int level) {
        if (targets == null) return;
        for (Target target : targets) {
            Integer old = candidates.get(target);
            if (old == null || level < old) candidates.put(target, level);
        }
    }

    /**
     * Insertion order fixes the order in which parse visits a programme's targets.
     */
    private static void addTarget(Map<String, Set<Target>> out, String xmltvId, Target target) {
        Set<Target> targets = out.get(xmltvId);
        if (targets == null) {
            targets = new LinkedHashSet<>();
            out.put(xmltvId, targets);
        }
        targets.add(target);
    }

    /**
     * A target indexed under the same key twice, for example when name and tvg-name are equal, is
     * listed once.
     */
    private static void index(Map<String, List<Target>> out, String key, Target target) {
        List<Target> list = out.get(key);
        if (list == null) { list = new ArrayList<>(1); out.put(key, list); }
        if (!list.contains(target)) list.add(target);
    }

    /**
     * A null or over-long id becomes empty, which parse treats as missing.
     */
    private static String boundedId(String id) {
        return id == null || id.length() > MAX_ID_LENGTH ? "" : id.trim();
    }

    /** Нижний регистр, ё → е, удаление всех символов, кроме букв и цифр. */
    public static String normaliseName(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Ё and ё map to е; letters and digits are lowercased and kept, so "Ren-TV HD" becomes
            // "rentvhd".
            if (c == 'ё' || c == 'Ё') c = 'е';
            if (Character.isLetterOrDigit(c)) sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /** Ядро названия без токенов качества (hd, 4k и т. п.). */
    public static String normaliseCore(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        StringBuilder token = new StringBuilder();
        // Lowercasing first turns Ё into ё, so one replace covers both cases.
        String lower = s.toLowerCase(Locale.ROOT).replace('ё', 'е');
        int kept = 0;
        // The extra pass with a space flushes the last token; "Sport HD" yields "sport", and "HD"
        // alone falls back to "hd".
        for (int i = 0; i <= lower.length(); i++) {
            char c = i < lower.length() ? lower.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c)) {
                token.append(c);
            } else if (token.length() > 0) {
                String value = token.toString();
                if (!QUALITY_TOKENS.contains(value)) { out.append(value); kept++; }
                token.setLength(0);
            }
        }
        // Если остались только токены качества, используется обычная нормализация.
        return kept > 0 ? out.toString() : normaliseName(s);
    }

    private static final int MAX_CATEGORY = 3;
    private static final int MAX_CATEGORY_TEXT = 80;
    private static final Set<String> QUALITY_TOKENS = new HashSet<>();
    static {
        String[] t = { "hd", "fhd", "uhd", "sd", "4k", "8k", "2k", "hdtv", "hd+" };
        Collections.addAll(QUALITY_TOKENS, t);
    }

    /** Парсинг XMLTV timestamp yyyyMMddHHmm[ss] и смещения ±HH[:MM], Z или локального пояса. */
    public static long parseXmltvTime(String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        if (s.length() < 12) return 0;
        try {
            int y = Integer.parseInt(s.substring(0, 4));
            int mo = Integer.parseInt(s.substring(4, 6));
            int d = Integer.parseInt(s.substring(6, 8));
            int h = Integer.parseInt(s.substring(8, 10));
            int mi = Integer.parseInt(s.substring(10, 12));
            int se = 0; int p = 12;
            if (s.length() >= 14 && Character.isDigit(s.charAt(12)) && Character.isDigit(s.charAt(13))) {
                se = Integer.parseInt(s.substring(12, 14)); p = 14;
            }
            if (mo < 1 || mo > 12 || d < 1 || d > 31) return 0;
            long days = daysFromCivil(y, mo, d);
            long epoch = days * 86400L + h * 3600L + mi * 60L + se;
            while (p < s.length() && (s.charAt(p) == ' ' || s.charAt(p) == '\t')) p++;
            if (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-')) {
                int sign = s.charAt(p) == '-' ? -1 : 1;
                // Colons are removed, so "+03:00" and "+0300" both subtract 10800 seconds and
                // "-0500" adds 18000.
                String off = s.substring(p + 1).replace(":", "");
                if (off.length() >= 4) {
                    int oh = Integer.parseInt(off.substring(0, 2));
                    int om = Integer.parseInt(off.substring(2, 4));
                    return epoch - sign * (oh * 3600L + om * 60L);
                }
                return 0;
            }
            if (p < s.length() && (s.charAt(p) == 'Z' || s.charAt(p) == 'z')) return epoch;
            // Without an offset or Z, the default zone's offset is looked up at the wall-clock
            // value read as UTC and subtracted.
            TimeZone tz = TimeZone.getDefault();
            int off = tz.getOffset(epoch * 1000L);
            return epoch - off / 1000L;
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /** Число дней от 1970-01-01 для григорианской даты без локали и DateFormat. */
    static long daysFromCivil(long y, long m, long d) {
        y -= m <= 2 ? 1 : 0;
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = (y - era * 400);
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }
}
