/*
 * Saves a parsed playlist Result to a JSON file and loads it back, tagged with the source it came
 * from and a timestamp. write serialises through a temporary file in the target's directory, which
 * is then renamed over the target. read streams the JSON with JsonScan, rebuilds channels through
 * decode, and returns null instead of throwing when the file is empty, too large, lacks a channels
 * array, has an unsupported version or belongs to another source. Both sides run PlaylistBudget
 * checks and byte caps, so an oversized playlist is neither written nor loaded.
 */
package ru.syvilor.player;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class PlaylistCache {
    /**
     * Pairs a loaded Result with the "ts" value stored in the file, or 0 if that key was absent.
     */
    static final class Entry {
        final PlaylistParser.Result data;
        final long timestamp;

        Entry(PlaylistParser.Result data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }

    static Entry read(File file, String source) throws IOException {
        // A size outside 1 byte to 64 MiB means no cache rather than an error; the stream is also
        // capped at the same byte count while reading.
        if (file.length() <= 0 || file.length() > PlaylistBudget.MAX_CACHE_BYTES) return null;
        try (Reader reader = new LoadBudget.Json(new InputStreamReader(new BufferedInputStream(
                new LoadBudget.Input(new FileInputStream(file),
                        PlaylistBudget.MAX_CACHE_BYTES, null)), StandardCharsets.UTF_8))) {
            JsonScan json = new JsonScan(reader);
            int version = 0;
            String src = "";
            long ts = 0;
            PlaylistParser.Result result = new PlaylistParser.Result();
            // One budget follows this result through the whole parse, so each check charges only
            // newly added channels and categories.
            PlaylistBudget budget = new PlaylistBudget();
            // Records that a channels key was seen; a file without it is rejected even if it is
            // otherwise valid.
            boolean channels = false;
            json.beginObject();
            while (json.hasNextInObject()) {
                switch (json.nextName()) {
                    case "version": version = (int) json.nextLong(); break;
                    case "src": src = json.nextString(); break;
                    case "ts": ts = json.nextLong(); break;
                    case "name": result.name = json.nextString(); break;
                    case "epg_url": result.epgUrl = json.nextString(); break;
                    case "account_note": result.accountNote = json.nextString(); break;
                    case "categories":
                        json.beginArray();
                        int categories = 0;
                        while (json.hasNextInArray()) {
                            // The count includes empty and duplicate entries, which categorySet
                            // drops, so the cap bounds work done rather than stored categories.
                            if (++categories > PlaylistBudget.MAX_CATEGORIES) throw new IOException("Слишком много категорий");
                            String category = json.nextString();
                            if (!category.isEmpty() && result.categorySet.add(category))
                                result.categories.add(category);
                            budget.check(result);
                        }
                        json.endArray();
                        break;
                    case "channels":
                        channels = true;
                        json.beginArray();
                        while (json.hasNextInArray()) {
                            if (result.channels.size() >= PlaylistBudget.MAX_CHANNELS) throw new IOException("Слишком много каналов");
                            // Fields are collected first so that decode can apply defaults.
                            // Non-string values are kept as raw JSON text, e.g. 42 becomes "42"
                            // and true becomes "true"; JSON null is dropped, so that key counts as
                            // absent.
                            Map<String, String> f = new LinkedHashMap<>();
                            Map<String, String> h = new LinkedHashMap<>();
                            json.beginObject();
                            while (json.hasNextInObject()) {
                                String k = json.nextName();
                                if ("headers".equals(k)) h = json.readObject();
                                else if (json.isString()) f.put(k, json.nextString());
                                else { String raw = json.nextRaw(); if (!"null".equals(raw)) f.put(k, raw); }
                            }
                            json.endObject();
                            // The 1-based position is the fallback channel number when "n" is
                            // missing or not an integer.
                            result.channels.add(decode(f, h, result.channels.size() + 1));
                            budget.check(result);
                        }
                        json.endArray();
                        break;
                    default: json.skipValue();
                }
            }
            json.endObject();
            budget.check(result);
            // Validation happens only after the whole file is parsed and budget-checked. Version 2
            // files are accepted, but their archive settings pass through normalizeArchive;
            // version 3 is what write produces.
            if (!channels || version < 2 || version > 3 || !source.equals(src)) return null;
            if (version == 2) {
                for (Models.ChannelItem c : result.channels) PlaylistParser.normalizeArchive(c);
            }
            return new Entry(result, ts);
        }
    }

    private static String value(Map<String, String> values, String key) {
        return values.getOrDefault(key, "");
    }

    /**
     * A missing key gives "", which parseInt rejects, so the fallback is used; "3.0" or a number
     * outside int range also falls back.
     */
    private static int number(Map<String, String> values, String key, int fallback) {
        try { return Integer.parseInt(value(values, key)); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    private static boolean flag(Map<String, String> values, String key) {
        // Matches both a JSON boolean true, kept as raw text, and the string "true".
        return "true".equals(value(values, key));
    }

    private static Models.ChannelItem decode(Map<String, String> f, Map<String, String> h,
                                             int position) {
        Models.ChannelItem c = new Models.ChannelItem();
        c.id = value(f, "id");
        c.num = c.numericId = number(f, "n", position);
        c.name = value(f, "name");
        // Unlike value, only an absent key gets the fixed default category; a stored empty string
        // stays empty.
        c.category = f.getOrDefault("cat", "\u041f\u0440\u043e\u0447\u0438\u0435");
        c.logo = value(f, "logo");
        c.streamUrl = value(f, "url");
        c.tvgId = value(f, "tid");
        c.tvgName = value(f, "tname");
        c.catchup = value(f, "cu");
        c.catchupSource = value(f, "cus");
        c.catchupDays = number(f, "cd", 0);
        c.archiveMode = value(f, "am");
        c.archiveDays = number(f, "ad", 0);
        c.hasArchive = flag(f, "ha");
        c.archiveTemplate = value(f, "at");
        c.timeshift = number(f, "shift", 0);
        c.tvgRec = flag(f, "rec");
        c.xtreamStreamId = number(f, "xid", 0);
        c.xtreamExtension = value(f, "xext");
        // Every channel loaded from cache is marked external.
        c.external = true;
        c.requestHeaders.putAll(Models.normaliseRequestHeaders(h));
        return c;
    }

    static void write(File file, String source, PlaylistParser.Result result, long timestamp)
            throws IOException {
        // Fails before any file is created if the result exceeds the budget.
        new PlaylistBudget().check(result);
        // The temp file sits in the target's directory, and the target is replaced only after the
        // full JSON has been written and the writer closed.
        File temp = File.createTempFile("playlist_", ".tmp", file.getParentFile());
        try {
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new LoadBudget.Output(new FileOutputStream(temp), PlaylistBudget.MAX_CACHE_BYTES),
                    StandardCharsets.UTF_8), 16_384)) {
                // Always writes version 3, whose archive fields read treats as already normalised;
                // keys here must match those that read and decode look for.
                writer.write("{\"version\":3,\"src\":" + JsonScan.quote(source) +
                        ",\"ts\":" + timestamp);
                // text emits a leading comma, so it may only follow a member already written, here
                // "ts".
                text(writer, "name", result.name);
                text(writer, "epg_url", result.epgUrl);
                text(writer, "account_note", result.accountNote);
                writer.write(",\"categories\":[");
                boolean first = true;
                for (String category : result.categories) {
                    if (!first) writer.write(',');
                    writer.write(JsonScan.quote(category)); first = false;
                }
                writer.write("],\"channels\":[");
                first = true;
                for (Models.ChannelItem item : result.channels) {
                    if (!first) writer.write(',');
                    // "id" and "n" open each object without a leading comma, so the text calls
                    // that follow can prepend theirs. Numbers and booleans are written unquoted,
                    // and read keeps them as raw text for number and flag.
                    writer.write("{\"id\":" + JsonScan.quote(item.id) + ",\"n\":" + item.num);
                    text(writer, "name", item.name); text(writer, "cat", item.category);
                    text(writer, "logo", item.logo); text(writer, "url", item.streamUrl);
                    text(writer, "tid", item.tvgId); text(writer, "tname", item.tvgName);
                    text(writer, "cu", item.catchup); text(writer, "cus", item.catchupSource);
                    text(writer, "am", item.archiveMode); text(writer, "at", item.archiveTemplate);
                    text(writer, "xext", item.xtreamExtension);
                    writer.write(",\"cd\":" + item.catchupDays + ",\"ad\":" + item.archiveDays +
                            ",\"ha\":" + item.hasArchive + ",\"shift\":" + item.timeshift +
                            ",\"rec\":" + item.tvgRec + ",\"xid\":" + item.xtreamStreamId +
                            ",\"headers\":{");
                    boolean firstHeader = true;
                    for (Map.Entry<String, String> h : item.requestHeaders.entrySet()) {
                        if (!firstHeader) writer.write(',');
                        writer.write(JsonScan.quote(h.getKey()));
                        writer.write(':');
                        writer.write(JsonScan.quote(h.getValue()));
                        firstHeader = false;
                    }
                    writer.write("}}");
                    first = false;
                }
                writer.write("]}");
            }
            // A failed rename becomes IOException. The finally delete removes the leftover temp
            // file on any failure; after a successful rename it finds nothing to delete.
            if (!temp.renameTo(file)) throw new IOException("Не удалось сохранить кэш");
        } finally {
            temp.delete();
        }
    }

    /**
     * Writes ,"key":value, with both key and value quoted by JsonScan.quote.
     */
    private static void text(Writer w, String key, String value) throws IOException {
        w.write(',');
        w.write(JsonScan.quote(key));
        w.write(':');
        w.write(JsonScan.quote(value));
    }

    private PlaylistCache() { }
}
