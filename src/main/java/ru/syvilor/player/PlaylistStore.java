/*
 * Keeps up to MAX_EXTERNAL external playlist slots as one JSON array in a private
 * SharedPreferences file, together with the active slot id. Every read re-parses the array, and
 * every write re-serialises the whole list, so nothing is cached in memory. Deleting a slot also
 * clears its per-slot preferences, its cached playlist and guide files, and their temp files. all,
 * save and delete are synchronized on the store; the other readers go through all().
 */
package ru.syvilor.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaylistStore {

    private static final String FILE_NAME = "syvilor_playlists";
    private static final String KEY_SLOTS = "slots";
    private static final String KEY_ACTIVE = "active_slot";

    public static final int MAX_EXTERNAL = 5;

    private final Context appContext;
    private final SharedPreferences sp;

    public PlaylistStore(Context context) {
        appContext = context.getApplicationContext();
        sp = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // Runs on every construction, so leftover temp files get cleared whenever a store is
        // created.
        sweepTempFiles();
    }

    private void sweepTempFiles() {
        File dir = new File(appContext.getFilesDir(), "ext_playlists");
        File[] files = dir.listFiles();
        if (files == null) return;
        // Only .tmp files untouched for over an hour (3,600,000 ms) are removed, which spares ones
        // still being written.
        long cutoff = System.currentTimeMillis() - 60L * 60L * 1000L;
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".tmp") && f.lastModified() < cutoff) {
                f.delete();
            }
        }
    }

    /**
     * Corrupt JSON yields whatever entries parsed before the failure. Ids outside 1..MAX_EXTERNAL
     * are dropped, and the result is sorted by id. Subtracting ids in the comparator cannot
     * overflow in that range.
     */
    public synchronized List<PlaylistSlot> all() {
        List<PlaylistSlot> list = new ArrayList<>();
        String raw = sp.getString(KEY_SLOTS, "");
        if (raw == null || raw.isEmpty()) return list;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                PlaylistSlot s = PlaylistSlot.fromJson(o);

                if (s.id >= 1 && s.id <= MAX_EXTERNAL) list.add(s);
            }
        } catch (JSONException ignored) {

        }
        Collections.sort(list, new Comparator<PlaylistSlot>() {
            @Override public int compare(PlaylistSlot a, PlaylistSlot b) {
                return a.id - b.id;
            }
        });
        return list;
    }

    public PlaylistSlot get(int id) {
        if (id <= 0) return null;
        for (PlaylistSlot s : all()) if (s.id == id) return s;
        return null;
    }

    public boolean hasExternal() {
        return !all().isEmpty();
    }

    /**
     * Returns the lowest id from 1 to MAX_EXTERNAL not in use, or 0 when all are taken.
     */
    public int firstFreeId() {
        List<PlaylistSlot> list = all();
        for (int id = 1; id <= MAX_EXTERNAL; id++) {
            boolean taken = false;
            for (PlaylistSlot s : list) if (s.id == id) { taken = true; break; }
            if (!taken) return id;
        }
        return 0;
    }

    /**
     * Replaces the entry with the same id or appends a copy, then rewrites the whole array. The id
     * is not checked here, so one outside 1..MAX_EXTERNAL is written but dropped by all() on the
     * next read. apply() updates memory at once and writes to disk in the background.
     */
    public synchronized void save(PlaylistSlot slot) {
        List<PlaylistSlot> list = all();
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == slot.id) {
                list.set(i, slot.copy());
                replaced = true;
                break;
            }
        }
        if (!replaced) list.add(slot.copy());
        Collections.sort(list, new Comparator<PlaylistSlot>() {
            @Override public int compare(PlaylistSlot a, PlaylistSlot b) {
                return a.id - b.id;
            }
        });

        JSONArray arr = new JSONArray();
        for (PlaylistSlot s : list) arr.put(s.toJson());
        sp.edit().putString(KEY_SLOTS, arr.toString()).apply();
    }

    public synchronized void delete(int id) {
        List<PlaylistSlot> list = all();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id == id) list.remove(i);
        }
        JSONArray arr = new JSONArray();
        for (PlaylistSlot s : list) arr.put(s.toJson());
        SharedPreferences.Editor e = sp.edit().putString(KEY_SLOTS, arr.toString());
        // getActiveSlot runs before apply(), while the old list is still stored. It therefore
        // still sees the deleted slot and returns its id when it was active.
        if (getActiveSlot() == id) e.putInt(KEY_ACTIVE, 0);
        e.apply();

        appContext.deleteSharedPreferences("ext_slot_" + id);
        removeCache("playlist", id);
        removeCache("epg", id);
    }

    private void removeCache(String kind, int id) {
        File f = cacheFile(appContext, kind, id);
        f.delete();
        // cacheFile has already created the directory, so listFiles returns null only on an I/O
        // error.
        File[] siblings = f.getParentFile().listFiles();
        if (siblings == null) return;
        String prefix = kind + "_" + id + "_";
        for (File s : siblings) {
            if (s.getName().startsWith(prefix) && s.getName().endsWith(".tmp")) s.delete();
        }
    }

    static File cacheFile(Context context, String kind, int id) {
        File dir = new File(context.getFilesDir(), "ext_playlists");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, kind + "_" + id + ".json");
    }

    /**
     * A stored id whose slot no longer exists reads as 0, the same as nothing stored.
     */
    public int getActiveSlot() {
        int id = sp.getInt(KEY_ACTIVE, 0);
        if (id > 0 && get(id) == null) return 0;
        return id;
    }

    public void setActiveSlot(int id) {
        sp.edit().putInt(KEY_ACTIVE, id).apply();
    }

    /**
     * Positive ids map to an external slot's state; 0 or less maps to the built-in source's state,
     * read from PlayerPrefs.
     */
    public SlotState stateFor(int slot) {
        return slot > 0
                ? SlotState.external(appContext, slot)
                : SlotState.syvilor(new PlayerPrefs(appContext));
    }
}
