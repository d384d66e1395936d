/*
 * Caps the memory a playlist load may use. It estimates the heap cost of parsed channels and
 * categories, and it limits line, tag and chunk length in the raw text. check charges only the
 * entries added since its previous call, tracked by two cursors, so one budget instance follows
 * one Result as it grows. reader wraps a source so that each read first re-checks that Result,
 * which lets the parser fill it while input is still streaming. Any breached limit throws
 * IOException through fail.
 */
package ru.syvilor.player;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

final class PlaylistBudget {
    static final int MAX_CHANNELS = 50_000;
    static final int MAX_CATEGORIES = 4_096;
    static final int MAX_FIELD = 16_384;
    static final long MAX_CACHE_BYTES = 64L << 20;
    /**
     * The default cap is a sixth of the JVM's max heap, clamped to 8–48 MiB; e.g. 192 MiB of max
     * memory gives 32 MiB, and 30 MiB gives 5 MiB, raised to 8 MiB.
     */
    static final long DEFAULT_HEAP_BYTES = Math.max(8L << 20,
            Math.min(48L << 20, Runtime.getRuntime().maxMemory() / 6));

    private final long maxHeap;
    /**
     * Running estimate in bytes; it only grows, because entries once charged are never refunded.
     */
    private long heap;
    /**
     * Index of the next channel not yet charged; check resumes from here, so the count stays right
     * only while channels are appended, not inserted or removed.
     */
    private int checked;
    private int categoriesChecked;

    PlaylistBudget() { this(DEFAULT_HEAP_BYTES); }

    PlaylistBudget(long maxHeapBytes) { maxHeap = maxHeapBytes; }

    void check(PlaylistParser.Result result) throws IOException {
        // Count limits are tested before any charging, so an oversized list fails at once.
        if (result.channels.size() > MAX_CHANNELS ||
                result.categories.size() > MAX_CATEGORIES) fail();
        while (checked < result.channels.size()) {
            Models.ChannelItem item = result.channels.get(checked);
            // Each channel costs a fixed 1024, plus each text field, plus an extra 2 bytes per
            // char of URL, name and category; e.g. a name "abc" adds 46 + 6.
            heap += 1024;
            for (String text : new String[]{item.id, item.name, item.category,
                    item.logo, item.streamUrl, item.tvgId, item.tvgName,
                    item.catchup, item.catchupSource, item.archiveMode,
                    item.archiveTemplate, item.xtreamExtension})
                heap += size(text);
            heap += (long) (length(item.streamUrl) + length(item.name) + length(item.category)) * 2;
            // More than 16 headers fails; each header costs twice its key and value sizes plus 96.
            if (item.requestHeaders.size() > 16) fail();
            for (java.util.Map.Entry<String, String> h : item.requestHeaders.entrySet())
                heap += (size(h.getKey()) + size(h.getValue())) * 2 + 96;
            // Tested per channel, so the loop stops at the first channel that pushes the total
            // over.
            if (heap > maxHeap) fail();
            ++checked;
        }
        // These three are only tested against MAX_FIELD; their sizes are not added to heap.
        size(result.name); size(result.epgUrl); size(result.accountNote);
        while (categoriesChecked < result.categories.size()) {
            heap += size(result.categories.get(categoriesChecked));
            ++categoriesChecked;
        }
        if (heap > maxHeap) fail();
    }

    static long size(String s) throws IOException {
        // Over-long fields fail; null and empty cost 0, otherwise 2 bytes per char plus 40, so
        // "abc" costs 46.
        if (length(s) > MAX_FIELD) fail();
        return s == null || s.isEmpty() ? 0 : s.length() * 2L + 40;
    }

    private static int length(String s) { return s == null ? 0 : s.length(); }

    private static void fail() throws IOException {
        throw new IOException("Плейлист превышает допустимый объём памяти или размер поля");
    }

    // Text playlists: limits line length. XML: limits tag length and the text between closing track tags.
    Reader reader(Reader source, PlaylistParser.Result result, boolean chunks) {
        return new FilterReader(source) {
            private final StringBuilder tag = new StringBuilder();
            private boolean inTag;
            private boolean quote;
            private char quoteChar;
            private int chunk;
            private int line;
            private int tagChars;

            // In text mode it counts chars since the last line break. In chunk mode it counts
            // chars since the last closing track tag and tracks tag boundaries, ignoring '>'
            // inside quoted attribute values.
            private void accept(char c) throws IOException {
                if (!chunks) {
                    if (c == '\n' || c == '\r') line = 0;
                    else if (++line > 32_768) fail();
                    return;
                }
                ++chunk;
                if (chunk > 131_072) fail();
                if (c == '<' && !inTag) {
                    inTag = true; tagChars = 0; tag.setLength(0);
                }
                if (!inTag) return;
                if (++tagChars > 32_768) fail();
                // Only the first 32 chars are kept, which is enough to read a closing tag's name.
                if (tag.length() < 32) tag.append(c);
                if (quote) {
                    if (c == quoteChar) quote = false;
                } else if (c == '\'' || c == '"') {
                    quote = true; quoteChar = c;
                } else if (c == '>') {
                    inTag = false;
                    String name = tag.toString().toLowerCase(Locale.ROOT);
                    if (name.startsWith("</")) {
                        // Strips "</", cuts at whitespace or '>', then drops any namespace prefix;
                        // e.g. "</xspf:track>" yields "track" and resets the chunk count. The
                        // closing tag's own chars were already counted into the chunk it ends.
                        String value = name.substring(2).split("[\\s>]", 2)[0];
                        int colon = value.indexOf(':');
                        if ("track".equals(colon >= 0 ? value.substring(colon + 1) : value)) chunk = 0;
                    }
                }
            }

            @Override public int read(char[] b, int off, int len) throws IOException {
                // Checking before each read charges the parser's progress on the shared result
                // while input still streams; reads are capped at 1024 chars, so checks come at
                // least that often.
                check(result);
                int n = in.read(b, off, Math.min(len, 1024));
                for (int i = 0; i < n; i++) accept(b[off + i]);
                return n;
            }
            @Override public int read() throws IOException {
                check(result);
                int value = in.read();
                if (value >= 0) accept((char) value);
                return value;
            }
        };
    }
}
