package ru.syvilor.player;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// =============================================================================
// Текстовые подписи расписания: время и дата в часовом поясе устройства,
// флаги «в эфире» / «прошла» и подписи длительностей.
// =============================================================================
public final class EpgText {

    private EpgText() {}

    // ── EpgText.decorate: дописываем в каждую передачу производные поля ──
    /** nowSec (секунды). Расставляет startHm/stopHm/dayLabel в локальном поясе и флаги
     *  isLive/isPast относительно nowSec. */
    public static void decorate(List<Models.EpgItem> list, long nowSec) {
        if (list == null) return;
        // SimpleDateFormat is not thread-safe, so each call makes its own formatters and reuses
        // them for every item in the list.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat dm = new SimpleDateFormat("dd.MM", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        for (Models.EpgItem it : list) {
            // start and stop are in seconds; the 1000L factor makes the product a long in
            // milliseconds.
            it.startHm = hm.format(new Date(it.start * 1000L));
            it.stopHm  = hm.format(new Date(it.stop * 1000L));
            cal.setTimeInMillis(it.start * 1000L);
            it.dayLabel = dm.format(cal.getTime());
            // The interval is half-open [start, stop). With start=100, stop=200 and nowSec=200,
            // the item is past, not live. An item with stop <= start is never live.
            it.isLive = it.start <= nowSec && nowSec < it.stop;
            it.isPast = it.stop <= nowSec;
        }
    }

    // ── Вспомогательные форматтеры времени/даты (local tz) ──
    public static String dayLabel(long utc) {
        return new SimpleDateFormat("dd.MM", Locale.getDefault())
                .format(new Date(utc * 1000L));
    }

    public static String hm(long utc) {
        // A value of 0 or less counts as "no time" and gives an empty string.
        if (utc <= 0) return "";
        return new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(utc * 1000L));
    }

    /** "Пн 11.07 20:30". */
    private static final String[] WDAY = {"Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};

    public static String dayStamp(long utc) {
        if (utc <= 0) return "";
        Date d = new Date(utc * 1000L);
        Calendar cal = Calendar.getInstance(); cal.setTime(d);
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes WDAY, which starts with «Вс».
        return WDAY[cal.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + new SimpleDateFormat("dd.MM", Locale.ROOT).format(d)
                + " " + hm(utc);
    }

    /** Длительность в секундах → подпись: «1 ч 20 мин», «2 дн 3 ч». */
    public static String agoLabel(long secs) {
        // Negative input gives "0 сек". Seconds beyond a whole minute are dropped: 4800 s is 80
        // min, «1 ч 20 мин»; 183600 s is 51 h, «2 дн 3 ч».
        secs = Math.max(0, secs);
        if (secs < 60) return secs + " сек";
        long mins = secs / 60;
        if (mins < 60) return mins + " мин";
        long hours = mins / 60;
        if (hours < 24) {
            long rem = mins % 60;
            return rem == 0 ? hours + " ч" : hours + " ч " + rem + " мин";
        }
        long days = hours / 24;
        long remH = hours % 24;
        return remH == 0 ? days + " дн" : days + " дн " + remH + " ч";
    }

    /** Отставание от эфира в секундах → подпись; меньше 15 сек считается прямым эфиром. */
    public static String behindLabel(long secs) {
        secs = Math.max(0, secs);
        if (secs < 15) return "прямой эфир";
        return agoLabel(secs) + " позади эфира";
    }

    /** Сдвиг в секундах → подпись: «4 ч 10 мин назад» / «сейчас». */
    public static String seekLabel(long deltaSec) {
        // Only the sign picks the direction: negative means «назад», positive means «вперёд».
        if (deltaSec == 0) return "сейчас";
        return deltaSec < 0 ? agoLabel(-deltaSec) + " назад" : agoLabel(deltaSec) + " вперёд";
    }
}
