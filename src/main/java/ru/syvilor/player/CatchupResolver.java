/*
 * Turns a channel's catch-up settings into a playable archive URL for a past programme and marks
 * EPG entries that can be replayed. modeOf picks the scheme from archiveMode, then catchup and
 * catchupSource. canResolve checks that those settings are usable. resolve then builds either an
 * Xtream timeshift path from the live stream URL or a rendered placeholder template, which is
 * joined to that URL. decorateEpg adds programme timing and the archive window on top and writes
 * the result into the EpgItem. Unusable settings or times give an empty string or false.
 */
package ru.syvilor.player;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class CatchupResolver {
    public static final String MODE_NONE = "none";
    public static final String MODE_XTREAM = "xtream";
    public static final String MODE_APPEND = "append";
    /**
     * Placeholder names recognised inside ${...} or a bare {...}; any other name makes a template
     * invalid.
     */
    private static final Set<String> PLACEHOLDERS = new LinkedHashSet<>();

    static {
        PLACEHOLDERS.add("start");
        PLACEHOLDERS.add("utc");
        PLACEHOLDERS.add("end");
        PLACEHOLDERS.add("utcend");
        PLACEHOLDERS.add("duration");
        PLACEHOLDERS.add("offset");
        PLACEHOLDERS.add("lutc");
        PLACEHOLDERS.add("timestamp");
    }

    private CatchupResolver() {
    }

    public static boolean isExternal(Models.ChannelItem item) {
        return item != null && item.external;
    }

    public static void normalize(Models.ChannelItem item) {
        PlaylistParser.normalizeArchive(item);
    }

    /**
     * Xtream mode needs only a positive stream id or a parsable root. Template modes also need a
     * valid template that carries the start through ${start}, ${offset}, ${timestamp} or ${utc}; a
     * template using only ${end}, ${duration} or ${lutc} is refused.
     */
    public static boolean canResolve(Models.ChannelItem item) {
        if (!isExternal(item)) {
            return false;
        }
        String mode = modeOf(item);
        if (MODE_NONE.equals(mode)) {
            return false;
        }
        if (MODE_XTREAM.equals(mode)) {
            return item.xtreamStreamId > 0 || xtreamRoot(item.streamUrl) != null;
        }
        String template = templateOf(item);
        if (template.isEmpty()) {
            return false;
        }
        template = canonicalTemplate(template);
        if (validateTemplate(template) == null) {
            return false;
        }
        return template.contains("${start}")
                || template.contains("${offset}")
                || template.contains("${timestamp}")
                || template.contains("${utc}");
    }

    /**
     * Alias of resolve with the same arguments and result.
     */
    public static String archiveUrl(Models.ChannelItem item, long startSec, long durationSec, long nowSec) {
        return resolve(item, startSec, durationSec, nowSec);
    }

    /**
     * Times are Unix seconds; an item that cannot resolve or a start that is not positive gives an
     * empty string.
     */
    public static String resolve(Models.ChannelItem item, long startSec, long durationSec, long nowSec) {
        if (!canResolve(item)) {
            return "";
        }
        if (startSec <= 0) {
            return "";
        }
        // A zero or negative duration becomes 1 second, and a non-positive now falls back to the
        // wall clock.
        long duration = Math.max(1L, durationSec);
        long now = nowSec > 0 ? nowSec : System.currentTimeMillis() / 1000L;
        String mode = modeOf(item);
        String raw;
        // Xtream URLs are already absolute and skip location resolution, while template output may
        // be relative, such as "?utc=100", and is joined to streamUrl.
        if (MODE_XTREAM.equals(mode)) {
            raw = xtreamUrl(item, startSec, duration);
        } else {
            raw = render(templateOf(item), startSec, duration, now);
            if (raw.isEmpty()) {
                return "";
            }
            return resolveLocation(item.streamUrl, raw);
        }
        return raw;
    }

    public static boolean decorate(Models.ChannelItem item, Models.EpgItem epg, long nowSec) {
        return decorateEpg(item, epg, nowSec);
    }

    /**
     * Marks one EPG entry as replayable when the channel has archive enabled, the programme has
     * started, it lies inside the archive window and a URL can be built.
     */
    public static boolean decorateEpg(Models.ChannelItem item, Models.EpgItem epg, long nowSec) {
        if (epg == null) {
            return false;
        }
        // Cleared before any check, so an entry that no longer qualifies keeps no stale link.
        epg.hasArchive = false;
        epg.archiveUrl = "";
        if (!isExternal(item) || !item.hasArchive) {
            return false;
        }
        if (epg.start <= 0) {
            return false;
        }
        long now = nowSec > 0 ? nowSec : System.currentTimeMillis() / 1000L;
        if (epg.start > now) {
            return false;
        }
        // An archiveDays of 0 or less means no age limit; archiveDays 3 rejects programmes that
        // started more than 259200 seconds before now.
        if (item.archiveDays > 0 && now - epg.start > item.archiveDays * 86400L) {
            return false;
        }
        if (!canResolve(item)) {
            return false;
        }
        // Without a usable stop the length falls back to the EPG duration, at least 60 seconds:
        // start 1000, stop 0 and duration 30 give stop 1060.
        long stop = epg.stop > epg.start ? epg.stop : epg.start + Math.max(60L, epg.duration);
        String url = resolve(item, epg.start, stop - epg.start, now);
        if (url.isEmpty()) {
            return false;
        }
        epg.hasArchive = true;
        epg.archiveUrl = url;
        return true;
    }

    /**
     * A non-empty archiveMode wins and is returned lowercased as written; otherwise catchup
     * decides, and an off-like catchup value still yields append mode when a catchupSource is
     * present.
     */
    static String modeOf(Models.ChannelItem item) {
        if (item == null) {
            return MODE_NONE;
        }
        String archiveMode = item.archiveMode == null ? "" : item.archiveMode.trim().toLowerCase(Locale.ROOT);
        if (!archiveMode.isEmpty()) {
            return archiveMode;
        }
        String catchup = item.catchup == null ? "" : item.catchup.trim().toLowerCase(Locale.ROOT);
        if (MODE_XTREAM.equals(catchup)) {
            return MODE_XTREAM;
        }
        if (catchup.isEmpty() || MODE_NONE.equals(catchup) || "0".equals(catchup)
                || "false".equals(catchup) || "off".equals(catchup)) {
            return item.catchupSource == null || item.catchupSource.trim().isEmpty()
                    ? MODE_NONE
                    : MODE_APPEND;
        }
        // Any other catchup value is passed through as its own mode, which resolve handles like
        // append by rendering the source as a template.
        return catchup;
    }

    /**
     * Trimmed catchupSource for template modes; empty for none and xtream, so callers can test for
     * a usable template with isEmpty.
     */
    public static String templateOf(Models.ChannelItem item) {
        if (item == null) {
            return "";
        }
        String mode = modeOf(item);
        if (MODE_NONE.equals(mode) || MODE_XTREAM.equals(mode)) {
            return "";
        }
        return item.catchupSource == null ? "" : item.catchupSource.trim();
    }

    /**
     * Returns the template unchanged when each ${...} names a known placeholder and no '}' stands
     * outside one, otherwise null; a lone '$' or '{' is allowed. "?t=${utc}" passes, while
     * "?t=${x}" and "a}b" fail.
     */
    static String validateTemplate(String template) {
        if (template == null || template.isEmpty()) {
            return null;
        }
        for (int index = 0; index < template.length(); index++) {
            int open = template.indexOf("${", index);
            int close = template.indexOf('}', index);
            if (open < 0) {
                return close >= 0 ? null : template;
            }
            // A '}' before the next "${" closes nothing and makes the template invalid.
            if (close >= 0 && close < open) {
                return null;
            }
            int end = template.indexOf('}', open + 2);
            if (end < 0) {
                return null;
            }
            String name = template.substring(open + 2, end);
            if (!PLACEHOLDERS.contains(name)) {
                return null;
            }
            // Jump to the closing brace; the loop increment then resumes just after it.
            index = end;
        }
        return template;
    }

    /**
     * Rewrites a bare {name} to ${name} for known names so both spellings render alike:
     * "?s={start}&d=${duration}" becomes "?s=${start}&d=${duration}". Percent escapes, unknown
     * ${...} groups and other text are copied unchanged, and validateTemplate later rejects the
     * unknown names.
     */
    static String canonicalTemplate(String template) {
        if (template == null || template.isEmpty()) {
            return "";
        }
        StringBuilder output = new StringBuilder(template.length() + 8);
        for (int index = 0; index < template.length(); ) {
            char current = template.charAt(index);
            // A %XX escape is copied as one three-character unit.
            if (current == '%' && index + 2 < template.length()
                    && isHex(template.charAt(index + 1))
                    && isHex(template.charAt(index + 2))) {
                output.append(template, index, index + 3);
                index += 3;
                continue;
            }
            if (current == '$' && index + 1 < template.length() && template.charAt(index + 1) == '{') {
                int close = template.indexOf('}', index + 2);
                if (close >= 0) {
                    String name = template.substring(index + 2, close);
                    if (PLACEHOLDERS.contains(name)) {
                        output.append("${").append(name).append('}');
                    } else {
                        output.append(template, index, close + 1);
                    }
                    index = close + 1;
                    continue;
                }
            }
            if (current == '{') {
                int close = template.indexOf('}', index + 1);
                if (close >= 0) {
                    String name = template.substring(index + 1, close);
                    if (PLACEHOLDERS.contains(name)) {
                        output.append("${").append(name).append('}');
                        index = close + 1;
                        continue;
                    }
                    // An unknown bare {name} copies only its '{' here and scanning resumes after
                    // it, so its '}' is copied later and fails validation.
                    output.append(current);
                    index++;
                    continue;
                }
            }
            output.append(current);
            index++;
        }
        return output.toString();
    }

    private static boolean isHex(char value) {
        return value >= '0' && value <= '9'
                || value >= 'a' && value <= 'f'
                || value >= 'A' && value <= 'F';
    }

    /**
     * Canonicalises and validates again because callers pass the raw source. Dates are UTC
     * yyyyMMddHHmmss, and utc, timestamp and utcend are Unix seconds. With start 1000, duration
     * 3600 and now 4600, utcend is 4600 and offset is 3600.
     */
    private static String render(String template, long startSec, long durationSec, long nowSec) {
        String value = canonicalTemplate(template);
        if (validateTemplate(value) == null) {
            return "";
        }
        String start = format(startSec, "yyyyMMddHHmmss");
        String end = format(startSec + durationSec, "yyyyMMddHHmmss");
        // Seconds back from now, clamped at 0 for a start in the future.
        String offset = String.valueOf(Math.max(0L, nowSec - startSec));
        String result = value
                .replace("${start}", start)
                .replace("${utc}", String.valueOf(startSec))
                .replace("${end}", end)
                .replace("${utcend}", String.valueOf(startSec + durationSec))
                .replace("${duration}", String.valueOf(durationSec))
                .replace("${offset}", offset)
                .replace("${lutc}", String.valueOf(nowSec))
                .replace("${timestamp}", String.valueOf(startSec));
        // Any placeholder syntax left after substitution gives an empty result instead of a
        // half-filled URL.
        return result.contains("${") || result.contains("}") ? "" : result;
    }

    /**
     * Each call creates its own SimpleDateFormat, so no formatter instance is shared between
     * threads, and the fixed UTC zone keeps output independent of the device zone.
     */
    private static String format(long sec, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(sec * 1000L));
    }

    private static String xtreamUrl(Models.ChannelItem item, long startSec, long durationSec) {
        String url = item.streamUrl == null ? "" : item.streamUrl.trim();
        // The query is dropped first so it neither ends up in the stream name nor hides the last
        // path segment.
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        String root = xtreamRoot(url);
        if (root == null) {
            return "";
        }
        String path = url.substring(root.length());
        if (path.startsWith("/live/")) {
            // keeps the slash in front of the credentials
            path = path.substring("/live".length());
        }
        // The last '/' splits the credentials from the stream file; at index 0 there is no
        // credentials segment and no URL is built.
        int filename = path.lastIndexOf('/');
        if (filename <= 0) {
            return "";
        }
        String user = path.substring(0, filename);
        String stream = path.substring(filename + 1);
        int dot = stream.lastIndexOf('.');
        if (dot > 0) {
            stream = stream.substring(0, dot);
        }
        if (stream.isEmpty()) {
            return "";
        }
        String extension = item.xtreamExtension == null ? "" : item.xtreamExtension.trim();
        if (extension.isEmpty()) {
            extension = "m3u8";
        }
        // Rounded up to whole minutes, at least one: 61 seconds gives 2.
        long minutes = Math.max(1L, (durationSec + 59L) / 60L);
        String start = format(startSec, "yyyy-MM-dd:HH-mm");
        return root + "/timeshift" + user + "/" + minutes + "/" + start + "/" + stream + "." + extension;
    }

    private static String xtreamRoot(String value) {
        String url = value == null ? "" : value.trim();
        int schemeEnd = url.indexOf("://");
        if (schemeEnd <= 0) {
            return null;
        }
        int authorityEnd = url.indexOf('/', schemeEnd + 3);
        if (authorityEnd < 0) {
            return null;
        }
        int live = url.indexOf("/live/", authorityEnd);
        if (live >= 0) {
            return url.substring(0, live);
        }
        String path = url.substring(authorityEnd);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0) {
            path = path.substring(0, fragment);
        }
        String[] parts = path.split("/");
        if (parts.length < 4) {
            return null;
        }
        int liveSegmentIndex = parts.length - 4;
        StringBuilder root = new StringBuilder(url.substring(0, authorityEnd));
        for (int index = 1; index <= liveSegmentIndex; index++) {
            root.append('/').append(parts[index]);
        }
        return root.toString();
    }

    private static String resolveLocation(String base, String value) {
        String parent = base == null ? "" : base.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return value;
        }
        if (parent.isEmpty()) {
            return "";
        }
        int hash = parent.indexOf('#');
        String resolvedBase = hash >= 0 ? parent.substring(0, hash) : parent;
        String fragment = hash >= 0 ? parent.substring(hash) : "";
        if (value.startsWith("?") || value.startsWith("&")) {
            String query = value.substring(1);
            if (query.isEmpty()) {
                return "";
            }
            return resolvedBase + (resolvedBase.indexOf('?') >= 0 ? "&" : "?") + query + fragment;
        }
        // A protocol-relative value borrows only the base scheme, as in "http:" plus "//h2/x".
        if (lower.startsWith("//")) {
            int schemeEnd = parent.indexOf("://");
            if (schemeEnd <= 0) {
                return "";
            }
            return parent.substring(0, schemeEnd + 1) + value;
        }
        // A root-relative value replaces the whole base path, keeping the scheme and authority.
        if (value.startsWith("/")) {
            int schemeEnd = parent.indexOf("://");
            if (schemeEnd <= 0) {
                return "";
            }
            int pathStart = parent.indexOf('/', schemeEnd + 3);
            String origin = pathStart < 0 ? parent : parent.substring(0, pathStart);
            return origin + value;
        }
        // Other relative forms use java.net.URL resolution against the base; a malformed base or
        // value gives an empty string.
        try {
            return new URL(new URL(parent), value).toExternalForm();
        } catch (Exception ignored) {
            return "";
        }
    }
}
