/*
 * Plain data holders for a JSON API's replies: the user's status and plans, payment invoices,
 * channels and their programme guide (EPG) entries. Each static fromJson fills every field, using
 * a fixed fallback whenever a key is absent. Channel request headers pass through
 * normaliseRequestHeaders, which keeps only three recognised headers under canonical names.
 * ChannelItem keeps a queue of EpgItem entries and recomputes its now/next pair from a clock value
 * with rollEpg, and applyEpgQueue replaces the queue before rolling. EpgItem compares start and
 * stop with the same nowMs value, and its minute helpers divide differences by 60.
 */
package ru.syvilor.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Models {
    private Models() {}

    /**
     * Trims the key, lowercases it with Locale.ROOT so the result does not depend on the device
     * language, and turns underscores into hyphens. For example, " HTTP_USER_AGENT " becomes
     * "http-user-agent" and maps to "User-Agent". Both spellings of referer map to "Referer". Null
     * and every other key return null, which tells the caller to drop the entry.
     */
    public static String requestHeaderName(String key) {
        if (key == null) return null;
        String value = key.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if ("user-agent".equals(value) || "http-user-agent".equals(value)) return "User-Agent";
        if ("referer".equals(value) || "referrer".equals(value)
                || "http-referer".equals(value) || "http-referrer".equals(value)) return "Referer";
        if ("origin".equals(value) || "http-origin".equals(value)) return "Origin";
        return null;
    }

    /**
     * Always returns a new insertion-ordered map, empty for a null source. When two source keys
     * map to the same canonical name, such as "referer" and "referrer", put lets the one met later
     * in iteration win.
     */
    public static Map<String, String> normaliseRequestHeaders(Map<String, String> source) {
        Map<String, String> out = new LinkedHashMap<>();
        if (source == null) return out;
        for (Map.Entry<String, String> e : source.entrySet()) {
            String name = requestHeaderName(e.getKey());
            String value = e.getValue();
            // The CR/LF test runs on the untrimmed value, so even a trailing newline rejects the
            // whole entry, and a value cannot be split into extra header lines. Values that trim
            // to empty are also dropped.
            if (name != null && value != null && value.indexOf('\r') < 0 && value.indexOf('\n') < 0) {
                String clean = value.trim();
                if (!clean.isEmpty()) out.put(name, clean);
            }
        }
        return out;
    }

    public static final class BootstrapResponse {
        public long serverTime;
        public UserStatus user;
        public List<String> categories;
        public List<ChannelItem> channels;
        /**
         * Fills every field with a non-null empty value, so readers can iterate the lists without
         * null checks.
         */
        public BootstrapResponse() {
            serverTime = 0L;
            user = new UserStatus();
            categories = new ArrayList<>();
            channels = new ArrayList<>();
        }
    }
    public static final class LiveEpgResponse {
        public long serverTime;
        /**
         * The map is created up front and is final, so callers fill it rather than replace it.
         * HashMap keeps no channel order.
         */
        public final Map<String, List<EpgItem>> epgByChannel = new HashMap<>();
    }

    public static final class PaymentInvoice {
        public String label = "";
        public String planCode = "30d";
        public String planTitle = "1 месяц (30 дней)";
        public int days = 30;
        public int amountRub = 70;
        public String paymentType = "AC";
        public String payUrl = "";
        public String urlCard = "";
        public String urlWallet = "";
        public String qrUrl = "";
        /**
         * A null object yields the field defaults. A present object with no plan_title gets the
         * shorter fallback "1 месяц", which differs from the field default.
         */
        public static PaymentInvoice fromJson(JSONObject o) {
            PaymentInvoice p = new PaymentInvoice();
            if (o == null) return p;
            p.label = o.optString("label", "");
            p.planCode = o.optString("plan_code", "30d");
            p.planTitle = o.optString("plan_title", "1 месяц");
            p.days = o.optInt("days", 30);
            p.amountRub = o.optInt("amount_rub", 70);
            p.paymentType = o.optString("payment_type", "AC");
            p.payUrl = o.optString("pay_url", "");
            // url_card and url_wallet fall back to payUrl, so payUrl must be read first. An
            // invoice with only pay_url gives the same link in all three fields.
            p.urlCard = o.optString("url_card", p.payUrl);
            p.urlWallet = o.optString("url_wallet", p.payUrl);
            p.qrUrl = o.optString("qr_url", "");
            return p;
        }
    }

    public static final class UserStatus {
        public int userId = 0;
        public String username = "";
        public String displayName = "";
        public String role = "user";
        public String roleLabel = "Подписка ExampleTV";
        public String expiresLabel = "бессрочно";
        public int daysLeft = -1;
        public boolean isExpired = false;
        public int maxConnections = 5;
        public String maxConnectionsLabel = "до 5 устр.";
        public int activeDevices = 0;
        public String botUrl = "https://t.me/example_bot";
        public String accountUrl = "https://player.example/account";
        public List<PlanItem> plans = new ArrayList<>();
        public static UserStatus fromJson(JSONObject o) {
            UserStatus s = new UserStatus();
            if (o == null) return s;
            s.userId = o.optInt("user_id", 0);
            s.username = o.optString("username", "");
            // displayName falls back to username, which is why username is read on the line
            // before.
            s.displayName = o.optString("display_name", s.username);
            s.role = o.optString("role", "user");
            s.roleLabel = o.optString("role_label", "Подписка ExampleTV");
            s.expiresLabel = o.optString("expires_label", "бессрочно");
            s.daysLeft = o.optInt("days_left", -1);
            s.isExpired = o.optBoolean("is_expired", false);
            s.maxConnections = o.optInt("max_connections", 5);
            s.maxConnectionsLabel = o.optString("max_connections_label", "до 5 устр.");
            s.activeDevices = o.optInt("active_devices", 0);
            s.botUrl = o.optString("bot_url", "https://t.me/example_bot");
            s.accountUrl = o.optString("account_url", "https://player.example/account");
            // Entries of "plans" that are not objects give null from optJSONObject and are
            // skipped.
            JSONArray plans = o.optJSONArray("plans");
            if (plans != null) {
                for (int i = 0; i < plans.length(); i++) {
                    JSONObject po = plans.optJSONObject(i);
                    if (po != null) s.plans.add(PlanItem.fromJson(po));
                }
            }
            // When the plans key is absent, empty, or holds no objects, four built-in plans are
            // added. Each row holds code, title, short title, days and price in rubles, with the
            // numbers kept as strings for parseInt. For example, the "90d" row gives days 90 and
            // amountRub 200.
            if (s.plans.isEmpty()) {
                String[][] fallback = {
                    {"30d", "1 месяц (30 дней)", "1 мес.", "30", "70"},
                    {"90d", "3 месяца (90 дней)", "3 мес.", "90", "200"},
                    {"180d", "6 месяцев (180 дней)", "6 мес.", "180", "380"},
                    {"365d", "12 месяцев (365 дней)", "12 мес.", "365", "700"},
                };
                for (String[] p : fallback) {
                    PlanItem it = new PlanItem();
                    it.code = p[0];
                    it.title = p[1];
                    it.shortTitle = p[2];
                    it.days = Integer.parseInt(p[3]);
                    it.amountRub = Integer.parseInt(p[4]);
                    s.plans.add(it);
                }
            }
            return s;
        }
    }

    public static final class PlanItem {
        public String code = "30d";
        public String title = "1 месяц (30 дней)";
        public String shortTitle = "1 мес.";
        public int days = 30;
        public int amountRub = 70;
        /**
         * Unlike the other factories, this one does not check for null, so callers must pass an
         * object. shortTitle falls back to the title value read just before it.
         */
        public static PlanItem fromJson(JSONObject o) {
            PlanItem p = new PlanItem();
            p.code = o.optString("code", "30d");
            p.title = o.optString("title", "1 месяц");
            p.shortTitle = o.optString("short_title", p.title);
            p.days = o.optInt("days", 30);
            p.amountRub = o.optInt("amount_rub", 70);
            return p;
        }
    }

    public static final class ChannelItem {
        public int num = 1;
        public String id = "";
        public int numericId = 0;
        public String name = "";
        public String category = "Прочие";
        public String logo = "";
        public String quality = "";
        public int width = 0;
        public int height = 0;
        public int bitrateKbps = 0;
        public int archiveDays = 0;
        public boolean hasArchive = false;
        public boolean external = false;
        public String streamUrl = "";
        public String archiveTemplate = "";
        public String archiveMode = "";
        public String tvgId = "";
        public String tvgName = "";
        public String catchup = "";
        public String catchupSource = "";
        public int catchupDays = 0;
        public int timeshift = 0;
        public boolean tvgRec = false;
        public int xtreamStreamId = 0;
        public String xtreamExtension = "";
        public final Map<String, String> requestHeaders = new LinkedHashMap<>();
        public EpgItem nowEpg = null;
        public EpgItem nextEpg = null;
        public final List<EpgItem> epgQueue = new ArrayList<>();
        public boolean hadEpg = false;

        /**
         * Expects a non-null object. numericId falls back to num, and name falls back to id, so
         * both of those are read first.
         */
        public static ChannelItem fromJson(JSONObject o) {
            ChannelItem c = new ChannelItem();
            c.num = o.optInt("num", 1);
            c.id = o.optString("id", "");
            c.numericId = o.optInt("numeric_id", c.num);
            c.name = o.optString("name", c.id);
            c.category = o.optString("category", "Прочие");
            c.logo = o.optString("logo", "");
            c.quality = o.optString("quality", "");
            c.width = o.optInt("width", 0);
            c.height = o.optInt("height", 0);
            c.bitrateKbps = o.optInt("bitrate_kbps", 0);
            c.archiveDays = o.optInt("archive_days", 0);
            // has_archive, when absent, is derived from archiveDays. For example, archive_days 3
            // with no has_archive gives true.
            c.hasArchive = o.optBoolean("has_archive", c.archiveDays > 0);
            c.external = o.optBoolean("external", false);
            c.streamUrl = o.optString("stream_url", "");
            c.archiveTemplate = o.optString("archive_template", "");
            c.archiveMode = o.optString("archive_mode", "");
            c.tvgId = o.optString("tvg_id", "");
            c.tvgName = o.optString("tvg_name", "");
            c.catchup = o.optString("catchup", "");
            c.catchupSource = o.optString("catchup_source", "");
            c.catchupDays = o.optInt("catchup_days", 0);
            c.timeshift = o.optInt("timeshift", 0);
            c.tvgRec = o.optBoolean("tvg_rec", false);
            c.xtreamStreamId = o.optInt("xtream_stream_id", 0);
            c.xtreamExtension = o.optString("xtream_extension", "");
            // The header object is copied key by key into a plain map so that
            // normaliseRequestHeaders can filter and rename it. Unknown keys, multi-line values
            // and empty values never reach requestHeaders.
            JSONObject hdr = o.optJSONObject("request_headers");
            if (hdr != null) {
                Map<String, String> raw = new LinkedHashMap<>();
                Iterator<String> it = hdr.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    raw.put(k, hdr.optString(k, ""));
                }
                c.requestHeaders.putAll(normaliseRequestHeaders(raw));
            }
            // nowEpg and nextEpg stay null when their keys are absent, because EpgItem.fromJson
            // returns null for a null object.
            c.nowEpg = EpgItem.fromJson(o.optJSONObject("now_epg"));
            c.nextEpg = EpgItem.fromJson(o.optJSONObject("next_epg"));
            JSONArray queue = o.optJSONArray("epg_queue");
            if (queue != null) {
                for (int i = 0; i < queue.length(); i++) {
                    // Queue entries that are not objects turn into null and are skipped.
                    EpgItem item = EpgItem.fromJson(queue.optJSONObject(i));
                    if (item != null) c.epgQueue.add(item);
                }
            }
            // Without a queue, the now and next entries seed it in that order, so rollEpg can
            // still advance them later. hadEpg records whether any guide data arrived at all.
            if (c.epgQueue.isEmpty()) {
                if (c.nowEpg != null) c.epgQueue.add(c.nowEpg);
                if (c.nextEpg != null) c.epgQueue.add(c.nextEpg);
            }
            c.hadEpg = !c.epgQueue.isEmpty();
            return c;
        }

        /**
         * Two entries count as the same when they are the same object or share start, stop and
         * title. Description and other fields are ignored.
         */
        private static boolean sameEpg(EpgItem a, EpgItem b) {
            if (a == b) return true;
            if (a == null || b == null) return false;
            return a.start == b.start && a.stop == b.stop && a.title.equals(b.title);
        }

        /**
         * Replaces the queue with the non-null items of values, keeping their order. hadEpg is
         * only ever set here, never cleared, so an empty list keeps an earlier true. now and next
         * are nulled before rolling, so rollEpg cannot reseed the new queue from stale entries;
         * with an empty list it returns at once and both stay null.
         */
        public void applyEpgQueue(List<EpgItem> values, long nowMs) {
            epgQueue.clear();
            if (values != null) for (EpgItem item : values) if (item != null) epgQueue.add(item);
            if (!epgQueue.isEmpty()) hadEpg = true;
            nowEpg = null;
            nextEpg = null;
            rollEpg(nowMs);
        }

        /** Чистим истекшее и обновляем кэш now/next без сетевого запроса. */
        public boolean rollEpg(long nowMs) {
            // Returns false when there is no guide data at all. A non-empty now or next with an
            // empty queue (for example, fields set directly) reseeds the queue first.
            if (epgQueue.isEmpty() && nowEpg == null && nextEpg == null) return false;
            if (epgQueue.isEmpty()) {
                if (nowEpg != null) epgQueue.add(nowEpg);
                if (nextEpg != null) epgQueue.add(nextEpg);
            }
            Iterator<EpgItem> iterator = epgQueue.iterator();
            while (iterator.hasNext()) {
                EpgItem item = iterator.next();
                // Removes entries whose positive stop time has been reached. A stop of zero or
                // less is treated as open-ended and never expires.
                if (item.stop > 0 && nowMs >= item.stop) iterator.remove();
            }
            // Scans in queue order without sorting. The first current entry becomes now, and the
            // next pick is the first later entry that is either current too or starts in the
            // future. For example, at 100 with [A 50–150, B 150–250], now is A and next is B. At
            // 150, A is removed, B becomes now and next is null.
            EpgItem nextNow = null, nextNext = null;
            for (EpgItem item : epgQueue) {
                boolean current = item.start <= nowMs && (item.stop <= 0 || nowMs < item.stop);
                if (current && nextNow == null) nextNow = item;
                else if (current || item.start > nowMs) { nextNext = item; break; }
            }
            // Reports a change when either slot differs under sameEpg, so callers can redraw only
            // on change.
            boolean changed = !sameEpg(nowEpg, nextNow) || !sameEpg(nextEpg, nextNext);
            nowEpg = nextNow;
            nextEpg = nextNext;
            return changed;
        }

        /**
         * Prefers the size the decoder reports, then the size from the channel metadata. The tiers
         * from height alone are reached only when width is not positive; for example, height 1080
         * with width 0 gives "1920x1080". Otherwise it falls back to the quality text or "HD".
         */
        public String resolutionLabel(int decoderWidth, int decoderHeight) {
            if (decoderWidth > 0 && decoderHeight > 0) return decoderWidth + "x" + decoderHeight;
            if (width > 0 && height > 0) return width + "x" + height;
            if (height >= 2160) return "3840x2160";
            if (height >= 1080) return "1920x1080";
            if (height >= 720) return "1280x720";
            return (quality != null && !quality.isEmpty()) ? quality : "HD";
        }

        /**
         * Uses the stored kbps, or else an estimate by height tier, and formats it with Locale.US
         * so the decimal mark is a dot. For example, 5080 gives "5.08 Mbps", and height 720 with
         * no bitrate gives "3.20 Mbps".
         */
        public String bitrateLabel() {
            int kbps = bitrateKbps > 0 ? bitrateKbps
                    : (height >= 2160 ? 14500 : height >= 1080 ? 5080 : height >= 720 ? 3200 : 1800);
            return String.format(Locale.US, "%.2f Mbps", kbps / 1000.0);
        }
    }

    public static final class EpgItem {
        public String title = "";
        public String desc = "";
        public long start = 0;
        public long stop = 0;
        public int duration = 0;
        public String startHm = "";
        public String stopHm = "";
        public String dayLabel = "";
        public String genre = "";
        public String age = "";
        public String year = "";
        public boolean isLive = false;
        public boolean isPast = false;
        public boolean hasArchive = false;
        public String archiveUrl = "";

        /**
         * Returns null for a null object, which callers rely on to skip absent entries.
         */
        public static EpgItem fromJson(JSONObject o) {
            if (o == null) return null;
            EpgItem e = new EpgItem();
            e.title = o.optString("title", "");
            e.desc = o.optString("desc", "");
            e.start = o.optLong("start", 0);
            e.stop = o.optLong("stop", 0);
            // duration defaults to stop minus start, clamped at zero and cast to int. For example,
            // start 1000 and stop 4600 give 3600.
            e.duration = o.optInt("duration", (int) Math.max(0, e.stop - e.start));
            e.startHm = o.optString("start_hm", "");
            e.stopHm = o.optString("stop_hm", "");
            e.dayLabel = o.optString("day_label", "");
            e.genre = o.optString("genre", "");
            e.age = o.optString("age", "");
            e.year = o.optString("year", "");
            e.isLive = o.optBoolean("is_live", false);
            e.isPast = o.optBoolean("is_past", false);
            e.hasArchive = o.optBoolean("has_archive", false);
            e.archiveUrl = o.optString("archive_url", "");
            return e;
        }

        /**
         * Returns 0 for an empty or inverted range or before start, and 100 at or after stop.
         * Otherwise it uses integer division, which rounds down; for example, start 0, stop 200
         * and now 50 give 25.
         */
        public int progressPercent(long nowMs) {
            if (stop <= start) return 0;
            if (nowMs <= start) return 0;
            if (nowMs >= stop) return 100;
            return (int) (((nowMs - start) * 100L) / (stop - start));
        }

        /**
         * Counts only up to stop and divides by 60, rounding down; for example, start 1000 and now
         * 1150 give 2. The max keeps the result at zero when stop lies before start.
         */
        public int elapsedMinutes(long nowMs) {
            if (nowMs <= start) return 0;
            long end = Math.min(nowMs, stop);
            return (int) Math.max(0, (end - start) / 60L);
        }

        /**
         * Returns at least 1 for any positive range, so a range of 30 gives 1 rather than 0.
         */
        public int totalMinutes() {
            if (stop <= start) return 0;
            return (int) Math.max(1, (stop - start) / 60L);
        }

        /**
         * Counts from the later of now and start, so before a programme begins it returns the full
         * length, rounded down to whole minutes.
         */
        public int remainingMinutes(long nowMs) {
            if (stop <= nowMs) return 0;
            long from = Math.max(nowMs, start);
            return (int) Math.max(0, (stop - from) / 60L);
        }
    }
}
