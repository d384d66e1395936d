/*
 * Describes one playlist source: a remote M3U/XSPF link, a file on the device, or an Xtream Codes
 * account, along with its guide settings and cached stats. It maps to and from a flat JSON object.
 * It derives display names and labels from whichever fields the source type uses. For Xtream
 * accounts it builds API, guide and stream URLs from a normalised host plus percent-encoded
 * credentials. The public fields are mutable, so callers that keep a slot should hold a copy().
 */
package ru.syvilor.player;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistSlot {

    public static final int TYPE_URL     = 0;
    public static final int TYPE_FILE    = 1;
    public static final int TYPE_XTREAM  = 2;
    public static final int EPG_AUTO   = 0;
    public static final int EPG_CUSTOM = 1;
    public static final int EPG_NONE   = 2;

    /**
     * Path markers that signal the user pasted a full Xtream URL rather than a bare server
     * address. normaliseXtreamHost cuts the path at the earliest one found.
     */
    private static final String[] XTREAM_ENDPOINTS = {
        "/player_api.php", "/get.php", "/xmltv.php", "/panel_api.php",
        "/index.php", "/enigma2.php", "/portal.php",
        "/live/", "/movie/", "/series/", "/streaming/",
    };

    public int id = 0;
    public String name = "";
    public int type = TYPE_URL;
    public String url = "";
    public String fileUri = "";
    public String fileName = "";
    public String host = "";
    public String user = "";
    public String pass = "";
    public String userAgent = "";
    public int epgMode = EPG_AUTO;
    public String epgUrl = "";
    public int epgHours = 12;
    public String autoEpgUrl = "";
    public String accountNote = "";
    public int channelCount = 0;
    public long lastUpdateMs = 0L;

    /**
     * Field-by-field copy. Strings are immutable, so sharing their references is enough for the
     * copy to be independent.
     */
    public PlaylistSlot copy() {
        PlaylistSlot s = new PlaylistSlot();
        s.id = id;
        s.name = name;
        s.type = type;
        s.url = url;
        s.fileUri = fileUri;
        s.fileName = fileName;
        s.host = host;
        s.user = user;
        s.pass = pass;
        s.userAgent = userAgent;
        s.epgMode = epgMode;
        s.epgUrl = epgUrl;
        s.epgHours = epgHours;
        s.autoEpgUrl = autoEpgUrl;
        s.accountNote = accountNote;
        s.channelCount = channelCount;
        s.lastUpdateMs = lastUpdateMs;
        return s;
    }

    /**
     * Key names here must stay in step with fromJson. The JSONException is swallowed, so a failing
     * put leaves that key out rather than aborting the whole object.
     */
    JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("name", name);
            o.put("type", type);
            o.put("url", url);
            o.put("file_uri", fileUri);
            o.put("file_name", fileName);
            o.put("host", host);
            o.put("user", user);
            o.put("pass", pass);
            o.put("user_agent", userAgent);
            o.put("epg_mode", epgMode);
            o.put("epg_url", epgUrl);
            o.put("epg_hours", epgHours);
            o.put("auto_epg_url", autoEpgUrl);
            o.put("account_note", accountNote);
            o.put("channel_count", channelCount);
            o.put("last_update_ms", lastUpdateMs);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /**
     * Each missing or mistyped key falls back to the same default the field initialiser uses. An
     * empty object therefore yields a fresh slot.
     */
    static PlaylistSlot fromJson(JSONObject o) {
        PlaylistSlot s = new PlaylistSlot();
        s.id = o.optInt("id", 0);
        s.name = o.optString("name", "");
        s.type = o.optInt("type", TYPE_URL);
        s.url = o.optString("url", "");
        s.fileUri = o.optString("file_uri", "");
        s.fileName = o.optString("file_name", "");
        s.host = o.optString("host", "");
        s.user = o.optString("user", "");
        s.pass = o.optString("pass", "");
        s.userAgent = o.optString("user_agent", "");
        s.epgMode = o.optInt("epg_mode", EPG_AUTO);
        s.epgUrl = o.optString("epg_url", "");
        s.epgHours = o.optInt("epg_hours", 12);
        s.autoEpgUrl = o.optString("auto_epg_url", "");
        s.accountNote = o.optString("account_note", "");
        s.channelCount = o.optInt("channel_count", 0);
        s.lastUpdateMs = o.optLong("last_update_ms", 0L);
        return s;
    }

    /**
     * Joins every field that identifies where the content comes from. Two slots get equal keys
     * only when type, url, file, host and credentials all match. Name, guide settings and stats
     * are left out.
     */
    public String sourceKey() {
        return type + "\n" + url + "\n" + fileUri + "\n"
                + host + "\n" + user + "\n" + pass;
    }

    /**
     * The user's trimmed name wins. Otherwise the fallback depends on type: the file name, then
     * the last segment of fileUri; the Xtream host; or the URL's host. When that fallback is empty
     * too, a numbered label is used, with id clamped to at least 1.
     */
    public String effectiveName() {
        if (!name.trim().isEmpty()) return name.trim();
        String base;
        if (type == TYPE_FILE) {
            base = fileName.trim();
            if (base.isEmpty() && !fileUri.isEmpty()) {
                int slash = fileUri.lastIndexOf('/');
                base = slash >= 0 ? fileUri.substring(slash + 1) : fileUri;
            }
        } else if (type == TYPE_XTREAM) {
            base = hostOf(host);
        } else {
            base = hostOf(url);
        }
        return base.isEmpty() ? ("Плейлист " + Math.max(1, id)) : base;
    }

    public String typeLabel() {
        if (type == TYPE_FILE) return "Файл на устройстве";
        if (type == TYPE_XTREAM) return "Xtream Codes";
        return "M3U / XSPF по ссылке";
    }

    public String epgModeLabel() {
        if (epgMode == EPG_CUSTOM) return "Своя ссылка XMLTV";
        if (epgMode == EPG_NONE) return "Выключено";
        return "Авто (из плейлиста)";
    }

    /**
     * Returns empty when the guide is disabled. Custom mode uses the user's epgUrl; auto mode, and
     * any unrecognised epgMode, uses autoEpgUrl.
     */
    public String resolvedEpgUrl() {
        if (epgMode == EPG_NONE) return "";
        if (epgMode == EPG_CUSTOM) return epgUrl.trim();
        return autoEpgUrl.trim();
    }

    public static String normaliseXtreamHost(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return "";

        if (!s.contains("://")) s = "http://" + s;
        int schemeEnd = s.indexOf("://");
        String scheme = s.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) scheme = "http";

        String rest = s.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);

        // lastIndexOf keeps only the text after the final '@', so a password containing '@' is
        // still removed whole.
        int at = authority.lastIndexOf('@');
        if (at >= 0) authority = authority.substring(at + 1);
        authority = authority.trim();

        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int frag = path.indexOf('#');
        if (frag >= 0) path = path.substring(0, frag);

        // Markers are matched case-insensitively on a lowercased copy, but the cut is applied to
        // the original path, whose indices line up.
        String lower = path.toLowerCase(Locale.ROOT);
        int cut = -1;
        for (String marker : XTREAM_ENDPOINTS) {
            int at2 = lower.indexOf(marker);
            if (at2 >= 0 && (cut < 0 || at2 < cut)) cut = at2;
        }
        if (cut >= 0) path = path.substring(0, cut);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);

        return scheme + "://" + authority + path;
    }

    /**
     * Credentials go into query parameters here, so they use form encoding. In xtreamStreamUrl
     * they are path segments and use encodePath instead.
     */
    public String xtreamApiBase() {
        return normaliseXtreamHost(host)
                + "/player_api.php?username=" + encodeQuery(user)
                + "&password=" + encodeQuery(pass);
    }

    public String xtreamEpgUrl() {
        return normaliseXtreamHost(host) + "/xmltv.php?username="
                + encodeQuery(user) + "&password=" + encodeQuery(pass);
    }

    public String xtreamStreamUrl(int streamId, String extension) {
        return normaliseXtreamHost(host) + "/"
                + encodePath(user) + "/" + encodePath(pass) + "/"
                + streamId + extensionFor(extension);
    }

    /**
     * Anything empty, "hls", "m3u" or not 1–5 lowercase alphanumerics becomes ".m3u8". For
     * example, " TS " gives ".ts", while "mp4?x" fails the pattern and gives ".m3u8".
     */
    public static String extensionFor(String declared) {
        String ext = declared == null ? "" : declared.trim().toLowerCase(Locale.ROOT);
        if (ext.isEmpty() || "hls".equals(ext) || "m3u".equals(ext)
                || !ext.matches("[a-z0-9]{1,5}")) {
            return ".m3u8";
        }
        return "." + ext;
    }

    /**
     * Form encoding, so a space becomes '+'. Null is treated as empty.
     */
    public static String encodeQuery(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return "";
        }
    }

    /**
     * Letters, digits and "-_.~" pass through; every other char becomes its UTF-8 bytes as %XX.
     * For example, "a b" gives "a%20b" and "é" gives "%C3%A9". Unlike encodeQuery, a space is
     * never '+', which suits path segments.
     */
    static String encodePath(String value) {
        StringBuilder out = new StringBuilder();
        String v = value == null ? "" : value;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~';
            if (safe) {
                out.append(c);
                continue;
            }
            // Masking with 0xFF keeps negative bytes from sign-extending in the hex output.
            byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            for (byte b : bytes) {
                out.append(String.format(Locale.ROOT, "%%%02X", b & 0xFF));
            }
        }
        return out.toString();
    }

    public static String hostOf(String u) {
        if (u == null) return "";
        String s = u.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at + 1);
        int port = s.indexOf(':');
        if (port >= 0) s = s.substring(0, port);
        if (s.toLowerCase(Locale.ROOT).startsWith("www.")) s = s.substring(4);
        return s.trim();
    }
}
