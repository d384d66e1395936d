/*
 * Keeps the favourites, recent channel ids, last channel and last category for one playback slot.
 * The SyviLor instance forwards every call to PlayerPrefs. An external slot keeps the same data in
 * its own private SharedPreferences file named from the slot number. Each method therefore checks
 * prefs first and uses external only when prefs is null.
 */
package ru.syvilor.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-slot favourites/recents store. The SyviLor slot delegates to PlayerPrefs;
 * external slots use their own SharedPreferences.
 */
public final class SlotState {

    private final PlayerPrefs prefs;
    private final SharedPreferences external;
    private final String favKey;
    private final String recentKey;
    private final String lastKey;
    private final String catKey;

    /**
     * The key fields stay null here because every method returns through prefs before it reads
     * them.
     */
    private SlotState(PlayerPrefs playerPrefs) {
        prefs = playerPrefs; external = null; favKey = recentKey = lastKey = catKey = null;
    }

    private SlotState(SharedPreferences sp) {
        prefs = null; external = sp; favKey = "favorites"; recentKey = "recent";
        lastKey = "last_channel"; catKey = "last_category";
    }

    public static SlotState syvilor(PlayerPrefs p) { return new SlotState(p); }

    public static SlotState external(Context ctx, int slot) {
        // Using the application context keeps the preferences independent of the calling
        // component; every instance for the same slot number shares one file.
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(
                "ext_slot_" + slot, Context.MODE_PRIVATE);
        return new SlotState(sp);
    }

    public Set<String> getFavorites() {
        if (prefs != null) return prefs.getFavorites();
        Set<String> set = external.getStringSet(favKey, null);
        // The set returned by getStringSet must not be modified, so callers get a fresh copy that
        // they may change.
        return set == null ? new HashSet<String>() : new HashSet<>(set);
    }

    public boolean toggleFavorite(String id) {
        if (prefs != null) return prefs.toggleFavorite(id);
        Set<String> set = getFavorites();
        boolean added;
        if (set.contains(id)) { set.remove(id); added = false; } else { set.add(id); added = true; }
        // getFavorites returned a copy, so the changed set is written back as a new value.
        external.edit().putStringSet(favKey, set).apply();
        return added;
    }

    /**
     * Recents are stored as one comma-separated string, newest first; reading drops blanks and
     * duplicates and stops at 10 ids.
     */
    public List<String> getRecentChannels() {
        if (prefs != null) return prefs.getRecentChannels();
        List<String> out = new ArrayList<>();
        String csv = external.getString(recentKey, "");
        if (csv == null || csv.isEmpty()) return out;
        String[] parts = csv.split(",");
        for (String part : parts) {
            String id = part.trim();
            if (!id.isEmpty() && !out.contains(id)) {
                out.add(id);
                if (out.size() >= 10) break;
            }
        }
        return out;
    }

    public void pushRecentChannel(String id) {
        if (prefs != null) { prefs.pushRecentChannel(id); return; }
        if (id == null || id.trim().isEmpty()) return;
        id = id.trim();
        List<String> ids = getRecentChannels();
        // Removing the id first moves an existing entry to the front instead of duplicating it.
        ids.remove(id);
        ids.add(0, id);
        StringBuilder sb = new StringBuilder();
        // Only the first 10 ids are written, so the oldest one falls off once the list is full.
        for (int i = 0; i < ids.size() && i < 10; i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        external.edit().putString(recentKey, sb.toString()).apply();
    }

    public String getLastChannelId() {
        if (prefs != null) return prefs.getLastChannelId();
        return external.getString(lastKey, "");
    }

    public void setLastChannelId(String id) {
        if (prefs != null) { prefs.setLastChannelId(id); return; }
        external.edit().putString(lastKey, id == null ? "" : id).apply();
    }

    public String getLastCategory() {
        if (prefs != null) return prefs.getLastCategory();
        // Without a saved value the default category text is returned; setLastCategory stores the
        // same default for null.
        return external.getString(catKey, "Все");
    }

    public void setLastCategory(String cat) {
        if (prefs != null) { prefs.setLastCategory(cat); return; }
        external.edit().putString(catKey, cat == null ? "Все" : cat).apply();
    }
}
