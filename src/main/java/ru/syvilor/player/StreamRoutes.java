/*
 * Decides how a channel stream should be played: first from its URL and, when that is
 * inconclusive, from the first downloaded bytes and the Content-Type. kind checks the scheme, then
 * Smooth Streaming, then the file extension. sniffKind inspects the body and the header.
 * mimeTypeFor turns a kind into a MIME type to force, and unsupportedReason gives a message for
 * the user. Every URL helper normalises its input first, so a bare address is treated as http.
 */
package ru.syvilor.player;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Stream URL classifier. Pure functions, no Android dependencies.
 */
public final class StreamRoutes {

    /**
     * Kind codes returned by both kind and sniffKind.
     */
    public static final int KIND_HLS         = 1;
    public static final int KIND_DASH        = 2;
    public static final int KIND_PROGRESSIVE = 3;
    public static final int KIND_UNSUPPORTED = 4;
    /** Supported network scheme, but the URL itself does not prove the kind. */
    public static final int KIND_UNKNOWN     = 5;

    private StreamRoutes() {}

    /** Trims a raw URL and adds http:// when the scheme is missing. */
    public static String normalise(String url) {
        String u = url == null ? "" : url.trim();
        if (u.isEmpty()) return "";
        return u.contains("://") ? u : "http://" + u;
    }

    /** Lower-case scheme of the URL, or an empty string. */
    public static String scheme(String url) {
        String n = normalise(url);
        int i = n.indexOf("://");
        // The result is empty only when the input was blank or begins with "://".
        return i < 0 ? "" : n.substring(0, i).toLowerCase(Locale.ROOT);
    }

    public static int kind(String url) {
        String n = normalise(url);
        String scheme = scheme(n);
        // Only http and https are played; any other scheme, such as rtmp or udp, is unsupported.
        if (!"http".equals(scheme) && !"https".equals(scheme))
            return KIND_UNSUPPORTED;
        if (isSmoothStreaming(n))
            return KIND_UNSUPPORTED;

        // The extension decides the kind only for known manifest or media types; anything else,
        // including no extension at all, is left for sniffing as KIND_UNKNOWN.
        String ext = extension(n);
        if ("m3u8".equals(ext) || "m3u".equals(ext))
            return KIND_HLS;
        if ("mpd".equals(ext))
            return KIND_DASH;
        if (!ext.isEmpty() && MEDIA_EXTENSIONS.contains(ext))
            return KIND_PROGRESSIVE;
        return KIND_UNKNOWN;
    }

    private static final Set<String> MEDIA_EXTENSIONS = new HashSet<>(Arrays.asList(
            "ts", "mp4", "mkv", "webm", "mov", "avi", "flv",
            "aac", "mp3", "ogg", "oga", "m4a", "wav", "ac3",
            "mpg", "mpeg", "m2ts", "mts", "vob", "3gp", "ogv", "m4v",
            "opus", "flac", "amr", "wmv", "asf"));

    /**
     * Classifies a stream from its first downloaded bytes and the Content-Type
     * header (which may be absent). The body is decoded as Latin-1, so every
     * byte maps to one char.
     */
    public static int sniffKind(String contentType, byte[] head, int length) {
        // Skip leading white-space, BOM bytes and NULs.
        int off = 0;
        // Skipping these leading bytes lets a playlist that starts with a BOM or blank lines still
        // be recognised by its first tag.
        while (off < length) {
            int b = head[off] & 0xFF;
            if (b == ' ' || b == '\t' || b == '\r' || b == '\n'
                    || b == 0xEF || b == 0xBB || b == 0xBF || b == 0)
                off++;
            else
                break;
        }
        int remaining = length - off;
        // The length check keeps startsWithIgnoreCase, which reads seven bytes, inside the buffer.
        if (remaining >= 7 && startsWithIgnoreCase(head, off, "#EXTM3U"))
            return KIND_HLS;

        // The header is checked after the body, so a playlist body wins over a misleading media
        // Content-Type.
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.contains("mpegurl"))
            return KIND_HLS;
        if (type.contains("dash+xml"))
            return KIND_DASH;
        // Unambiguous media from the header needs no body inspection.
        if (type.contains("mp2t") || type.contains("mpegvideo")
                || type.startsWith("video/") || type.startsWith("audio/"))
            return KIND_PROGRESSIVE;

        // Only the bytes after the skipped prefix are searched for the DASH root element.
        String text = new String(head, off, Math.max(0, remaining), StandardCharsets.ISO_8859_1);
        if (text.contains("<MPD"))
            return KIND_DASH;

        // Anything not recognised above is treated as progressive media.
        return KIND_PROGRESSIVE;
    }

    /** MIME type to force for the kind, or null. */
    public static String mimeTypeFor(int kind) {
        if (kind == KIND_HLS) return "application/x-mpegURL";
        if (kind == KIND_DASH) return "application/dash+xml";
        // Other kinds return null so that the player chooses the type from the content itself.
        return null;
    }

    /** Lower-case extension of the URL path, ignoring query and fragment. */
    public static String extension(String url) {
        String n = normalise(url);
        int q = n.indexOf('?');
        if (q >= 0) n = n.substring(0, q);
        int f = n.indexOf('#');
        if (f >= 0) n = n.substring(0, f);
        int slash = n.lastIndexOf('/');
        if (slash >= 0) n = n.substring(slash + 1);
        int dot = n.lastIndexOf('.');
        // A dot at the start of the last segment (a name like ".m3u8") or at its end yields no
        // extension.
        if (dot <= 0 || dot == n.length() - 1)
            return "";
        return n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    // Smooth Streaming manifests end in .ism, .ismv or .isml, or sit under an .ism/ path.
    static boolean isSmoothStreaming(String url) {
        // Lower-casing makes the suffix match case-insensitive, and cutting the query stops
        // parameters from hiding the suffix.
        String n = normalise(url).toLowerCase(Locale.ROOT);
        int q = n.indexOf('?');
        if (q >= 0) n = n.substring(0, q);
        return n.endsWith(".ism") || n.endsWith(".ismv") || n.endsWith(".isml")
                || n.contains(".ism/");
    }

    /** Human reason for KIND_UNSUPPORTED only; empty for every other kind. */
    public static String unsupportedReason(String url) {
        // Re-checking the kind keeps the message in step with exactly what kind returns.
        if (kind(url) != KIND_UNSUPPORTED)
            return "";
        String s = scheme(url);
        if (s.isEmpty())
            return "Некорректная ссылка на канал";
        if (isSmoothStreaming(url))
            return "Формат Smooth Streaming не поддерживается";
        return "Протокол «" + s + "» не поддерживается";
    }

    private static boolean startsWithIgnoreCase(byte[] b, int off, String prefix) {
        for (int i = 0; i < prefix.length(); i++) {
            // Each byte is upper-cased before the comparison, so "#extm3u" also matches.
            if (Character.toUpperCase(b[off + i]) != prefix.charAt(i))
                return false;
        }
        return true;
    }
}
