/*
 * Keeps every player setting in one private SharedPreferences file: server address, account token,
 * install id, favorites, recent channels, display switches, remote-key bindings, palette, UI
 * scale, video fit and update snoozing. Each getter reads with a fixed default and each setter
 * writes through apply(), so callers share state only through the file. Several settings are read
 * from legacy keys and rewritten under newer keys the first time they are read. Key bindings come
 * in two kinds: fixed action slots (hk_*) and learned key codes per action (learned_kc_<action>),
 * which fall back to built-in defaults until stored. resetDefaults clears the file but carries
 * account, history, parental and binding values across.
 */
package ru.syvilor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Настройки плеера: сервер, токен, интерфейс и удалённое управление.
 */
public final class PlayerPrefs {

    /**
     * Returned whenever the stored address is missing or blank, and written by setServerUrl for
     * blank input.
     */
    public static final String DEFAULT_SERVER_URL = "https://iptv-host.example";

    /**
     * Action ids are persisted as plain ints under the hk_* and learned_kc_* keys, so renumbering
     * them changes the meaning of bindings already saved on devices.
     */
    public static final int ACT_ZAP_CHANNELS = 0;
    public static final int ACT_CHANNEL_LIST = 1;
    public static final int ACT_INFOBAR = 2;
    public static final int ACT_EPG = 3;
    public static final int ACT_RECENT_LIST = 4;
    public static final int ACT_PREV_CHANNEL = 5;
    public static final int ACT_FAVORITE = 6;
    public static final int ACT_SETTINGS = 7;
    public static final int ACT_PAY = 8;
    public static final int ACT_EXIT = 9;
    public static final int ACT_SCALE = 10;
    public static final int ACT_PIP = 11;
    public static final int ACT_SEARCH = 12;
    public static final int ACT_PREV_PROGRAMME = 13;
    public static final int ACT_NEXT_PROGRAMME = 14;

    /**
     * Order matters: getActionForKeyCode returns the first action in this array whose key code
     * matches. ACT_ZAP_CHANNELS and ACT_EXIT have no learned key code and are left out.
     */
    public static final int[] LEARNABLE_ACTIONS = {
        ACT_SETTINGS, ACT_CHANNEL_LIST, ACT_SEARCH, ACT_EPG, ACT_RECENT_LIST,
        ACT_PREV_CHANNEL, ACT_FAVORITE, ACT_INFOBAR, ACT_SCALE, ACT_PAY, ACT_PIP,
        ACT_PREV_PROGRAMME, ACT_NEXT_PROGRAMME};

    /**
     * Upper bound on the recent list, applied both when it is parsed and when a channel is pushed.
     */
    public static final int MAX_RECENT_CHANNELS = 10;
    private static final String KEY_VIDEO_SCALE_LEGACY = "video_scale_mode";
    private static final String KEY_VIDEO_FIT = "video_fit_mode";

    /**
     * Backing store for every setting; all reads and writes in this class go through it.
     */
    private final SharedPreferences prefs;

    public PlayerPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        // A stored blank string is treated like a missing value and yields the default.
        String url = prefs.getString("server_url", DEFAULT_SERVER_URL);
        if (url == null || url.trim().isEmpty()) return DEFAULT_SERVER_URL;
        // Trailing slashes are removed so callers can append paths; for example "host//" becomes
        // "host", while an inner "/api/" is kept.
        String trimmed = url.trim().replaceAll("/+$", "");
        // Plain-http addresses of the default server are upgraded to https
        if (trimmed.startsWith("http://iptv-host.example") || trimmed.startsWith("http://www.iptv-host.example")) {
            return "https://" + trimmed.substring("http://".length());
        }
        return trimmed;
    }

    /**
     * Normalises the same way getServerUrl does, so stored values already have no trailing slash
     * and use https for the default host.
     */
    public void setServerUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            prefs.edit().putString("server_url", DEFAULT_SERVER_URL).apply();
            return;
        }
        String trimmed = url.trim().replaceAll("/+$", "");
        if (trimmed.startsWith("http://iptv-host.example") || trimmed.startsWith("http://www.iptv-host.example")) {
            trimmed = "https://" + trimmed.substring("http://".length());
        }
        prefs.edit().putString("server_url", trimmed).apply();
    }

    public String getInstallId() {
        String id = prefs.getString("install_id", "");
        if (id == null || id.isEmpty()) {
            // Generated lazily on first call: the first eight hex characters of a random UUID,
            // stored so later calls return the same value until the file is cleared.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    public String buildUserAgent() {
        // Drops every character outside letters, digits, underscore and hyphen, so a model like
        // "AB 12/X" becomes "AB12X".
        String model = Build.MODEL == null ? "Android" : Build.MODEL.replaceAll("[^A-Za-z0-9_-]", "");
        if (model.isEmpty()) model = "Android";
        // Model part is capped at 18 characters; the result looks like "SyviLorPlayer-AB12X-"
        // followed by the eight-character install id.
        if (model.length() > 18) model = model.substring(0, 18);
        return "SyviLorPlayer-" + model + "-" + getInstallId();
    }

    public String getToken() { return prefs.getString("auth_token", ""); }
    /**
     * Null becomes an empty string and surrounding whitespace is trimmed before storing.
     */
    public void setToken(String token) { prefs.edit().putString("auth_token", token == null ? "" : token.trim()).apply(); }

    public String getUsername() { return prefs.getString("username", ""); }
    public void setUsername(String name) { prefs.edit().putString("username", name == null ? "" : name.trim()).apply(); }

    public String getLastChannelId() { return prefs.getString("last_channel_id", ""); }
    public void setLastChannelId(String id) { prefs.edit().putString("last_channel_id", id == null ? "" : id).apply(); }

    /**
     * Falls back to the default category label when nothing has been stored.
     */
    public String getLastCategory() { return prefs.getString("last_category", "Все"); }
    public void setLastCategory(String cat) { prefs.edit().putString("last_category", cat == null ? "Все" : cat).apply(); }

    public Set<String> getFavorites() {
        Set<String> stored = prefs.getStringSet("favorites_ids", null);
        // Returns a copy because the Set handed back by getStringSet must not be modified; callers
        // may change the copy freely.
        return stored == null ? new HashSet<>() : new HashSet<>(stored);
    }

    /**
     * Flips membership for one channel id and writes the whole set back; returns true when the id
     * is now a favorite, false when it was removed.
     */
    public boolean toggleFavorite(String channelId) {
        Set<String> favorites = getFavorites();
        boolean nowAdded;
        if (favorites.contains(channelId)) {
            favorites.remove(channelId);
            nowAdded = false;
        } else {
            favorites.add(channelId);
            nowAdded = true;
        }
        prefs.edit().putStringSet("favorites_ids", favorites).apply();
        return nowAdded;
    }

    public List<String> getRecentChannels() {
        String csv = prefs.getString("recent_channels_csv", "");
        List<String> out = new ArrayList<>();
        if (csv == null || csv.isEmpty()) return out;
        // Entries are trimmed, blanks and repeats are skipped, and parsing stops at
        // MAX_RECENT_CHANNELS; for "a, b,,a,c" the result is [a, b, c].
        String[] parts = csv.split(",");
        for (String p : parts) {
            String id = p.trim();
            if (!id.isEmpty() && !out.contains(id)) out.add(id);
            if (out.size() >= MAX_RECENT_CHANNELS) break;
        }
        return out;
    }

    /**
     * Moves the channel to the front of the recent list: with stored "a,b,c", pushing "b" writes
     * "b,a,c"; a new id pushes the eleventh entry off the end.
     */
    public void pushRecentChannel(String channelId) {
        if (channelId == null || channelId.trim().isEmpty()) return;
        channelId = channelId.trim();
        List<String> out = getRecentChannels();
        // Removing first keeps each id once, so a re-watched channel moves instead of appearing
        // twice.
        out.remove(channelId);
        out.add(0, channelId);
        if (out.size() > MAX_RECENT_CHANNELS) out = out.subList(0, MAX_RECENT_CHANNELS);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(out.get(i));
        }
        prefs.edit().putString("recent_channels_csv", sb.toString()).apply();
    }

    public boolean isShowRecentList() { return prefs.getBoolean("show_recent_list", true); }
    public void setShowRecentList(boolean show) { prefs.edit().putBoolean("show_recent_list", show).apply(); }

    public boolean isShowLogos() { return prefs.getBoolean("show_logos", true); }
    public void setShowLogos(boolean show) { prefs.edit().putBoolean("show_logos", show).apply(); }

    public boolean isShowArchiveBadges() { return prefs.getBoolean("show_archive_badges", true); }
    public void setShowArchiveBadges(boolean show) { prefs.edit().putBoolean("show_archive_badges", show).apply(); }

    public boolean isRedArchiveEpg() { return prefs.getBoolean("red_archive_epg", true); }
    public void setRedArchiveEpg(boolean red) { prefs.edit().putBoolean("red_archive_epg", red).apply(); }

    public boolean isShowEpgInList() { return prefs.getBoolean("show_epg_in_list", true); }
    public void setShowEpgInList(boolean show) { prefs.edit().putBoolean("show_epg_in_list", show).apply(); }

    public boolean isShowBitrateRes() { return prefs.getBoolean("show_bitrate_res", true); }
    public void setShowBitrateRes(boolean show) { prefs.edit().putBoolean("show_bitrate_res", show).apply(); }

    public boolean isShowNextEpg() { return prefs.getBoolean("show_next_epg", true); }
    public void setShowNextEpg(boolean show) { prefs.edit().putBoolean("show_next_epg", show).apply(); }

    /**
     * Read back as stored; defaults to 5 seconds when never set.
     */
    public int getInfobarTimeoutSec() { return prefs.getInt("infobar_timeout_sec", 5); }
    public void setInfobarTimeoutSec(int sec) {
        // Clamped to 2..15 seconds before saving: 1 is stored as 2, 20 as 15.
        prefs.edit().putInt("infobar_timeout_sec", Math.max(2, Math.min(sec, 15))).apply();
    }

    /**
     * Derived from the up/down slot rather than stored separately; any action other than zapping
     * reads as false.
     */
    public boolean isDpadUpDownZap() { return getKeyUpDownAction() == ACT_ZAP_CHANNELS; }
    /**
     * Turning zapping off stores ACT_CHANNEL_LIST as the up/down action.
     */
    public void setDpadUpDownZap(boolean zap) { setKeyUpDownAction(zap ? ACT_ZAP_CHANNELS : ACT_CHANNEL_LIST); }

    public int getKeyUpDownAction() { return prefs.getInt("hk_up_down", ACT_ZAP_CHANNELS); }
    public void setKeyUpDownAction(int act) { prefs.edit().putInt("hk_up_down", act).apply(); }

    public int getKeyOkAction() { return prefs.getInt("hk_ok", ACT_CHANNEL_LIST); }
    public void setKeyOkAction(int act) { prefs.edit().putInt("hk_ok", act).apply(); }

    public int getKeyLeftRightAction() { return prefs.getInt("hk_left_right", ACT_INFOBAR); }
    public void setKeyLeftRightAction(int act) { prefs.edit().putInt("hk_left_right", act).apply(); }

    public int getKeyBackAction() { return prefs.getInt("hk_back", ACT_EXIT); }
    public void setKeyBackAction(int act) { prefs.edit().putInt("hk_back", act).apply(); }

    public int getKeyRedAction() { return prefs.getInt("hk_red", ACT_EPG); }
    public void setKeyRedAction(int act) { prefs.edit().putInt("hk_red", act).apply(); }

    public int getKeyGreenAction() { return prefs.getInt("hk_green", ACT_RECENT_LIST); }
    public void setKeyGreenAction(int act) { prefs.edit().putInt("hk_green", act).apply(); }

    public int getKeyYellowAction() { return prefs.getInt("hk_yellow", ACT_FAVORITE); }
    public void setKeyYellowAction(int act) { prefs.edit().putInt("hk_yellow", act).apply(); }

    public int getKeyBlueAction() { return prefs.getInt("hk_blue", ACT_SCALE); }
    public void setKeyBlueAction(int act) { prefs.edit().putInt("hk_blue", act).apply(); }

    public int getLongOkAction() { return prefs.getInt("hk_long_ok", ACT_SETTINGS); }
    public void setLongOkAction(int act) { prefs.edit().putInt("hk_long_ok", act).apply(); }

    /**
     * An explicitly stored value wins, even 0, so a key cleared by setLearnedKeyCode stays unbound
     * instead of reverting to the built-in default.
     */
    public int getLearnedKeyCode(int action) {
        String key = "learned_kc_" + action;
        if (prefs.contains(key)) return prefs.getInt(key, 0);
        return defaultLearnedKeyCode(action);
    }

    /**
     * Binds a key code to an action and stores all changes in one edit; a zero or negative code is
     * stored as 0, which unbinds the action.
     */
    public void setLearnedKeyCode(int action, int keyCode) {
        SharedPreferences.Editor editor = prefs.edit();
        if (keyCode > 0) {
            // A key code may be bound to only one action
            for (int other : LEARNABLE_ACTIONS) {
                // Compares against effective codes, including built-in defaults: learning
                // KEYCODE_PROG_GREEN for ACT_EPG stores 0 for ACT_RECENT_LIST, whose default is
                // that key.
                if (other != action && getLearnedKeyCode(other) == keyCode) {
                    editor.putInt("learned_kc_" + other, 0);
                }
            }
        }
        editor.putInt("learned_kc_" + action, Math.max(0, keyCode));
        editor.apply();
    }

    /**
     * Returns -1 for non-positive codes or when no learnable action uses the code, so callers can
     * tell an unbound key from action 0.
     */
    public int getActionForKeyCode(int keyCode) {
        if (keyCode <= 0) return -1;
        for (int action : LEARNABLE_ACTIONS) {
            if (getLearnedKeyCode(action) == keyCode) return action;
        }
        return -1;
    }

    /**
     * Learned codes return to their built-in defaults and the long-OK, up/down, OK, left/right and
     * back slots return to their getter defaults; the four color-key slots keep their stored
     * values.
     */
    public void resetLearnedKeys() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int action : LEARNABLE_ACTIONS) {
            editor.remove("learned_kc_" + action);
        }
        editor.remove("hk_long_ok");
        editor.remove("hk_up_down");
        editor.remove("hk_ok");
        editor.remove("hk_left_right");
        editor.remove("hk_back");
        editor.apply();
    }

    /**
     * Known remote keys get fixed labels; any other code shows the platform name without its
     * "KEYCODE_" prefix plus the number, e.g. KEYCODE_DPAD_UP becomes "DPAD_UP (#19)".
     */
    public static String keyCodeLabel(int keyCode) {
        if (keyCode <= 0) return "Не назначена";
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: return "Меню";
            case KeyEvent.KEYCODE_PROG_RED: return "Красная";
            case KeyEvent.KEYCODE_PROG_GREEN: return "Зелёная";
            case KeyEvent.KEYCODE_PROG_YELLOW: return "Жёлтая";
            case KeyEvent.KEYCODE_PROG_BLUE: return "Синяя";
            case KeyEvent.KEYCODE_INFO: return "INFO";
            case KeyEvent.KEYCODE_GUIDE: return "GUIDE / EPG";
            case KeyEvent.KEYCODE_TV: return "TV";
            case KeyEvent.KEYCODE_SEARCH: return "Поиск";
            case KeyEvent.KEYCODE_BOOKMARK: return "Закладка";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "Плей/Пауза";
            case KeyEvent.KEYCODE_MEDIA_NEXT: return "Следующий";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "Предыдущий";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "Перемотка ◀◀";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "Перемотка ▶▶";
            default:
                String name = KeyEvent.keyCodeToString(keyCode);
                if (name != null && name.startsWith("KEYCODE_")) {
                    name = name.substring("KEYCODE_".length());
                }
                return name + " (#" + keyCode + ")";
        }
    }

    /**
     * Builds a short badge for a key: digit keys give "0".."9" and function keys "F1".."F12", with
     * an empty string for unbound codes.
     */
    public static String shortKeyBadge(int keyCode) {
        if (keyCode <= 0) return "";
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Relies on KEYCODE_0..KEYCODE_9 being consecutive, so the offset is the digit itself.
            return String.valueOf(keyCode - KeyEvent.KEYCODE_0);
        }
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            return "F" + (keyCode - KeyEvent.KEYCODE_F1 + 1);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: return "☰";
            case KeyEvent.KEYCODE_PROG_RED: case KeyEvent.KEYCODE_PROG_GREEN:
            case KeyEvent.KEYCODE_PROG_YELLOW: case KeyEvent.KEYCODE_PROG_BLUE: return "●";
            case KeyEvent.KEYCODE_INFO: return "i";
            case KeyEvent.KEYCODE_GUIDE: return "EPG";
            case KeyEvent.KEYCODE_TV: return "TV";
            case KeyEvent.KEYCODE_SEARCH: return "🔍";
            case KeyEvent.KEYCODE_BOOKMARK: return "★";
            case KeyEvent.KEYCODE_STAR: return "*";
            case KeyEvent.KEYCODE_POUND: return "#";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "⏯";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "▶";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "⏸";
            case KeyEvent.KEYCODE_MEDIA_NEXT: return "⏭";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "⏮";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "⏪";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "⏩";
            default:
                String name = KeyEvent.keyCodeToString(keyCode);
                if (name != null && name.startsWith("KEYCODE_")) {
                    name = name.substring("KEYCODE_".length());
                }
                if (name == null || name.isEmpty()) return "#" + keyCode;
                // Longer names are cut to five characters, e.g. "DPAD_UP" becomes "DPAD_".
                if (name.length() > 5) return name.substring(0, 5);
                return name;
        }
    }

    /**
     * Returns a fixed color only for the four colored program keys; 0 for any other code lets
     * callers fall back to their own badge color.
     */
    public static int keyBadgeColor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_PROG_RED: return 0xFFFF3B30;
            case KeyEvent.KEYCODE_PROG_GREEN: return 0xFF28CD41;
            case KeyEvent.KEYCODE_PROG_YELLOW: return 0xFFFFCC00;
            case KeyEvent.KEYCODE_PROG_BLUE: return 0xFF0A84FF;
            default: return 0;
        }
    }

    public static String actionLabel(int action) {
        switch (action) {
            case ACT_INFOBAR: return "Инфобар";
            case ACT_CHANNEL_LIST: return "Список каналов";
            case ACT_EPG: return "Телепрограмма и архив";
            case ACT_PAY: return "Подписка и оплата";
            case ACT_SCALE: return "Формат картинки";
            case ACT_PREV_CHANNEL: return "Предыдущий канал";
            case ACT_RECENT_LIST: return "Недавние каналы";
            case ACT_FAVORITE: return "Добавить в избранное или убрать";
            case ACT_SETTINGS: return "Открыть настройки";
            case ACT_EXIT: return "Выход из плеера";
            case ACT_ZAP_CHANNELS: return "Переключение каналов";
            case ACT_PIP: return "Картинка в картинке";
            case ACT_SEARCH: return "Поиск канала";
            case ACT_PREV_PROGRAMME: return "Предыдущая передача";
            case ACT_NEXT_PROGRAMME: return "Следующая передача";
            // Unknown action ids share the channel-list label.
            default: return "Список каналов";
        }
    }

    /**
     * Name of the private preferences file opened by the constructor.
     */
    private static final String PREFS_NAME = "syvilor_player_prefs";

    /**
     * Resolves the palette from the new key and the legacy brand_theme flag; both reads tolerate
     * values of the wrong stored type.
     */
    public String getPaletteId() {
        boolean hasPalette = prefs.contains("palette_id");
        String palette = readString("palette_id", UiPalette.DEFAULT_ID);
        boolean hasLegacy = prefs.contains("brand_theme");
        boolean brand = readBoolean("brand_theme", true);
        String resolved = UiPalette.resolvePaletteId(hasPalette, palette, hasLegacy, brand);
        // When only the legacy flag exists, the resolved id is saved so later calls read
        // palette_id directly; brand_theme itself stays until setPaletteId runs.
        if (!hasPalette && hasLegacy) {
            prefs.edit().putString("palette_id", resolved).apply();
        }
        return resolved;
    }

    public void setPaletteId(String paletteId) {
        // Stores the normalised id and removes the legacy flag in the same edit, so the legacy
        // path is no longer consulted.
        prefs.edit().putString("palette_id", UiPalette.normalizeId(paletteId)).remove("brand_theme").apply();
    }

    /**
     * This is true only when the resolved palette id is exactly "syvilor".
     */
    public boolean isBrandTheme() { return UiPalette.ID_SYVILOR.equals(getPaletteId()); }
    /**
     * Converts the old on/off flag to a palette id through UiPalette and stores it via
     * setPaletteId.
     */
    public void setBrandTheme(boolean on) { setPaletteId(UiPalette.migrateLegacyBrandTheme(on)); }

    public boolean isShowClock() { return prefs.getBoolean("show_clock", true); }
    public void setShowClock(boolean show) { prefs.edit().putBoolean("show_clock", show).apply(); }

    /**
     * Same migration pattern as getPaletteId, using the legacy large_font flag as input when no
     * scale id is stored.
     */
    public String getUiScaleId() {
        boolean hasScale = prefs.contains("ui_scale_id");
        String scale = readString("ui_scale_id", UiMetrics.DEFAULT_SCALE_ID);
        boolean hasLegacy = prefs.contains("large_font");
        boolean large = readBoolean("large_font", false);
        String resolved = UiMetrics.resolveScaleId(hasScale, scale, hasLegacy, large);
        if (!hasScale && hasLegacy) {
            prefs.edit().putString("ui_scale_id", resolved).apply();
        }
        return resolved;
    }

    public void setUiScaleId(String scaleId) {
        String normalized = UiMetrics.normalizeScaleId(scaleId);
        // large_font is kept in step with the scale: it is written false only for the 100 percent
        // scale id and true for every other id.
        prefs.edit().putString("ui_scale_id", normalized)
                .putBoolean("large_font", !UiMetrics.SCALE_ID_100.equals(normalized))
                .apply();
    }

    public int getUiScalePercent() {
        return UiMetrics.percentForScaleId(getUiScaleId());
    }

    public boolean isLargeFont() { return !UiMetrics.SCALE_ID_100.equals(getUiScaleId()); }
    public void setLargeFont(boolean on) { setUiScaleId(UiMetrics.migrateLegacyLargeFont(on)); }

    /**
     * Normalised on read as well as on write, so a value stored by older code or of the wrong type
     * still yields a valid step.
     */
    public int getSeekStepSec() {
        return UiMetrics.normalizeSeekStepSec(readInt("seek_step_sec", UiMetrics.DEFAULT_SEEK_STEP_SEC));
    }

    public void setSeekStepSec(int sec) {
        prefs.edit().putInt("seek_step_sec", UiMetrics.normalizeSeekStepSec(sec)).apply();
    }

    /**
     * A value stored under another type raises ClassCastException in SharedPreferences; the
     * fallback is returned instead. A stored null also yields the fallback.
     */
    private String readString(String key, String fallback) {
        try {
            String v = prefs.getString(key, fallback);
            return v != null ? v : fallback;
        } catch (ClassCastException ignored) {
            return fallback;
        }
    }

    private boolean readBoolean(String key, boolean fallback) {
        try {
            return prefs.getBoolean(key, fallback);
        } catch (ClassCastException ignored) {
            return fallback;
        }
    }

    private int readInt(String key, int fallback) {
        try {
            return prefs.getInt(key, fallback);
        } catch (ClassCastException ignored) {
            return fallback;
        }
    }
    public boolean isTouchGestures() { return prefs.getBoolean("touch_gestures", true); }
    public void setTouchGestures(boolean on) { prefs.edit().putBoolean("touch_gestures", on).apply(); }
    /**
     * Once the new key exists its value is only validated; otherwise the legacy value, or 0 when
     * absent, is converted, stored under the new key and the legacy key removed, so this migration
     * runs once.
     */
    public int getVideoScaleMode() {
        if (prefs.contains(KEY_VIDEO_FIT)) {
            return VideoFit.validMode(prefs.getInt(KEY_VIDEO_FIT, 0));
        }
        int migrated = VideoFit.fromLegacy(prefs.getInt(KEY_VIDEO_SCALE_LEGACY, 0));
        prefs.edit().putInt(KEY_VIDEO_FIT, migrated).remove(KEY_VIDEO_SCALE_LEGACY).apply();
        return migrated;
    }

    public void setVideoScaleMode(int mode) {
        // Writing the new key also removes the legacy key so getVideoScaleMode never migrates over
        // an explicit choice.
        prefs.edit().putInt(KEY_VIDEO_FIT, VideoFit.validMode(mode)).remove(KEY_VIDEO_SCALE_LEGACY).apply();
    }
    public boolean isAutoPlayLast() { return prefs.getBoolean("auto_play_last", true); }
    public void setAutoPlayLast(boolean on) { prefs.edit().putBoolean("auto_play_last", on).apply(); }
    public boolean isHideAdult() { return prefs.getBoolean("hide_adult", true); }
    public void setHideAdult(boolean on) { prefs.edit().putBoolean("hide_adult", on).apply(); }
    public String getParentalCodeHash() { return prefs.getString("parental_code", ""); }
    /**
     * Only a hash is stored here; a null argument is treated by SharedPreferences as removal,
     * which reads back as empty.
     */
    public void setParentalCodeHash(String hash) { prefs.edit().putString("parental_code", hash).apply(); }
    /**
     * Parental control counts as enabled whenever any non-empty hash is stored.
     */
    public boolean isParentalControlOn() { return !getParentalCodeHash().isEmpty(); }
    public boolean isSortAlpha() { return prefs.getBoolean("sort_alpha", false); }
    public void setSortAlpha(boolean on) { prefs.edit().putBoolean("sort_alpha", on).apply(); }
    public boolean isShowPipButton() { return prefs.getBoolean("show_pip_btn", true); }
    public void setShowPipButton(boolean on) { prefs.edit().putBoolean("show_pip_btn", on).apply(); }
    public boolean isShowPayButton() { return prefs.getBoolean("show_pay_btn", true); }
    public void setShowPayButton(boolean on) { prefs.edit().putBoolean("show_pay_btn", on).apply(); }

    public boolean isShowTopCategoryBar() { return prefs.getBoolean("show_top_cat_bar", true); }
    public void setShowTopCategoryBar(boolean on) { prefs.edit().putBoolean("show_top_cat_bar", on).apply(); }
    public boolean isShowTopSearchBar() { return prefs.getBoolean("show_top_search_bar", true); }
    public void setShowTopSearchBar(boolean on) { prefs.edit().putBoolean("show_top_search_bar", on).apply(); }
    public boolean isShowBottomActionBar() { return prefs.getBoolean("show_bottom_action_bar", true); }
    public void setShowBottomActionBar(boolean on) { prefs.edit().putBoolean("show_bottom_action_bar", on).apply(); }
    public boolean isDirectFullscreenOnChannelClick() {
        return prefs.getBoolean("direct_fullscreen_on_pick", true);
    }
    public void setDirectFullscreenOnChannelClick(boolean on) {
        prefs.edit().putBoolean("direct_fullscreen_on_pick", on).apply();
    }
    public boolean isAutoCheckUpdates() { return prefs.getBoolean("auto_check_updates", true); }
    public void setAutoCheckUpdates(boolean on) { prefs.edit().putBoolean("auto_check_updates", on).apply(); }
    /**
     * Stores the version and an absolute deadline; snoozeUpdate(42, 3600000) hides version 42 for
     * one hour from now and replaces any earlier snooze.
     */
    public void snoozeUpdate(int versionCode, long durationMs) {
        prefs.edit()
                .putInt("snooze_update_code", versionCode)
                .putLong("snooze_update_until", System.currentTimeMillis() + durationMs)
                .apply();
    }

    /**
     * True only for the same version code and before the deadline, so a newer version is offered
     * even while an older one is snoozed.
     */
    public boolean isUpdateSnoozed(int versionCode) {
        int snoozedCode = prefs.getInt("snooze_update_code", 0);
        long until = prefs.getLong("snooze_update_until", 0);
        return snoozedCode == versionCode && System.currentTimeMillis() < until;
    }
    public void resetDefaults() {
        // Values to keep are copied out before clear(), because clear() in the same edit drops
        // every key and is applied before the puts that follow it.
        Map<String, Object> preserved = resetPreservedValues(prefs.getAll());
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, Object> entry : preserved.entrySet()) {
            putPreference(editor, entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    // Account, history, parental code and key bindings survive a reset to defaults
    static Map<String, Object> resetPreservedValues(Map<String, ?> all) {
        Map<String, Object> preserved = new HashMap<>();
        if (all == null) {
            return preserved;
        }
        String[] preservedKeys = {
            "auth_token", "username", "server_url", "recent_channels_csv",
            "favorites_ids", "last_channel_id", "parental_code"
        };
        for (String key : preservedKeys) {
            if (!all.containsKey(key)) {
                continue;
            }
            Object value = all.get(key);
            // String sets are rebuilt from their String items only; other stored value types are
            // copied only when they are one of the five scalar preference types.
            if (value instanceof Set<?>) {
                Set<String> values = new HashSet<>();
                for (Object item : (Set<?>) value) {
                    if (item instanceof String) {
                        values.add((String) item);
                    }
                }
                preserved.put(key, values);
            } else if (value instanceof String || value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Float) {
                preserved.put(key, value);
            }
        }
        String[] preservedInts = {
            "hk_up_down", "hk_ok", "hk_left_right", "hk_back", "hk_red", "hk_green",
            "hk_yellow", "hk_blue", "hk_long_ok"
        };
        for (String key : preservedInts) {
            copyIntPreference(all, preserved, key);
        }
        // Learned key codes are kept only for actions that have one stored; the rest fall back to
        // their defaults after the reset.
        for (int action : LEARNABLE_ACTIONS) {
            copyIntPreference(all, preserved, "learned_kc_" + action);
        }
        return preserved;
    }

    /**
     * Copies a key only when its value is an Integer; missing or differently typed values are
     * skipped.
     */
    private static void copyIntPreference(Map<String, ?> source, Map<String, Object> target, String key) {
        Object value = source.get(key);
        if (value instanceof Integer) {
            target.put(key, value);
        }
    }

    /**
     * Chooses the typed Editor call from the runtime type of the value; values of any other type
     * are not written.
     */
    private static void putPreference(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set<?>) {
            Set<String> values = new HashSet<>();
            for (Object item : (Set<?>) value) {
                if (item instanceof String) {
                    values.add((String) item);
                }
            }
            editor.putStringSet(key, values);
        }
    }

    /**
     * Built-in bindings used until a code is learned; 0 means the action has no default key, as
     * for the channel list, payment and picture-in-picture actions.
     */
    private int defaultLearnedKeyCode(int action) {
        switch (action) {
            case ACT_SETTINGS: return KeyEvent.KEYCODE_MENU;
            case ACT_RECENT_LIST: return KeyEvent.KEYCODE_PROG_GREEN;
            case ACT_FAVORITE: return KeyEvent.KEYCODE_PROG_YELLOW;
            case ACT_EPG: return KeyEvent.KEYCODE_PROG_RED;
            case ACT_SCALE: return KeyEvent.KEYCODE_PROG_BLUE;
            case ACT_INFOBAR: return KeyEvent.KEYCODE_INFO;
            case ACT_PREV_PROGRAMME: return KeyEvent.KEYCODE_MEDIA_REWIND;
            case ACT_NEXT_PROGRAMME: return KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            case ACT_SEARCH: return KeyEvent.KEYCODE_SEARCH;
            case ACT_PREV_CHANNEL: return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            default: return 0;
        }
    }
}
