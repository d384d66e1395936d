package ru.syvilor.player;

import java.util.ArrayList;
import java.util.List;

// =============================================================================
// ОКНО РАСПИСАНИЯ: передачи канала в параллельных массивах.
// =============================================================================
public final class EpgWindow {

    /**
     * All seven arrays are parallel: index i in each describes the same programme. They always
     * grow together, and only [0, size) is filled.
     */
    private long[]   start = new long[16];
    private long[]   stop  = new long[16];
    private String[] title = new String[16];
    private String[] desc  = new String[16];
    /** Жанр, возрастной рейтинг и год передачи. */
    private String[] genre = new String[16];
    private String[] age   = new String[16];
    private String[] year  = new String[16];

    private int size = 0;

    // Кумулятивный максимум stop[0..i] — нужен indexAt для бинарного поиска
    // с учётом перекрывающихся передач. Строится лениво при первом indexAt
    // после изменения окна. null = не построен/устарел.
    private long[] maxStop = null;

    /** Добавляет передачу. Поля могут быть null — превращаются в "". Растёт автоматически. */
    public void add(long start, long stop, String title, String desc,
                    String genre, String age, String year) {
        // When full, capacity doubles (16, 32, 64…), and only the size used entries are copied.
        if (size == this.start.length) {
            int newLen = this.start.length * 2;
            long[] s = new long[newLen], e = new long[newLen];
            String[] ti = new String[newLen], de = new String[newLen];
            String[] ge = new String[newLen], ag = new String[newLen], yr = new String[newLen];
            System.arraycopy(this.start, 0, s, 0, size);
            System.arraycopy(this.stop,  0, e, 0, size);
            System.arraycopy(this.title, 0, ti, 0, size);
            System.arraycopy(this.desc,  0, de, 0, size);
            System.arraycopy(this.genre, 0, ge, 0, size);
            System.arraycopy(this.age,   0, ag, 0, size);
            System.arraycopy(this.year,  0, yr, 0, size);
            this.start = s; this.stop = e; this.title = ti; this.desc = de;
            this.genre = ge; this.age = ag; this.year = yr;
        }
        this.start[size] = start;
        this.stop[size]  = stop;
        this.title[size] = (title != null) ? title : "";
        this.desc[size]  = (desc  != null) ? desc  : "";
        this.genre[size] = (genre != null) ? genre : "";
        this.age[size]   = (age   != null) ? age   : "";
        this.year[size]  = (year  != null) ? year  : "";
        size++;
        // Any change invalidates the cumulative maximum, so indexAt rebuilds it.
        maxStop = null;
    }

    /** Дописывает все передачи из другого окна. */
    public void addAll(EpgWindow other) {
        for (int i = 0; i < other.size; i++)
            add(other.start[i], other.stop[i], other.title[i], other.desc[i],
                    other.genre[i], other.age[i], other.year[i]);
    }

    public int size() { return size; }

    public long startAt(int i) { return start[i]; }
    public long stopAt(int i)  { return stop[i]; }
    public String titleAt(int i) { return title[i]; }
    public String descAt(int i)  { return desc[i]; }
    public String genreAt(int i) { return genre[i]; }
    public String ageAt(int i)   { return age[i]; }
    public String yearAt(int i)  { return year[i]; }

    /** Фактический конец покрытия (макс. stop). 0, если окно пустое. */
    public long lastStop() {
        // The scan starts from 0, so a window whose stops are all 0 or less also gives 0.
        long m = 0;
        for (int i = 0; i < size; i++) if (stop[i] > m) m = stop[i];
        return m;
    }

    /** Сортирует по start и выкидывает дубли (одинаковые start+stop+title);
     *  пустое описание оставшейся передачи заменяется непустым описанием дубля. */
    public void sortAndDedupe() {
        // Insertion sort over an index array is stable: items with equal start keep their
        // insertion order. The cost is O(n²) in the worst case.
        Integer[] idx = new Integer[size];
        for (int i = 0; i < size; i++) idx[i] = i;
        // простая сортировка вставками по start
        for (int i = 1; i < size; i++) {
            Integer cur = idx[i];
            long key = start[cur];
            int j = i - 1;
            while (j >= 0 && start[idx[j]] > key) { idx[j + 1] = idx[j]; j--; }
            idx[j + 1] = cur;
        }
        EpgWindow out = new EpgWindow();
        for (int i = 0; i < size; i++) {
            int k = idx[i];
            // Only the last kept item is compared. A duplicate separated from its twin by another
            // programme with the same start is not merged.
            if (out.size > 0
                    && out.start[out.size - 1] == start[k]
                    && out.stop[out.size - 1] == stop[k]
                    && out.title[out.size - 1].equals(title[k])) {
                // The first copy wins. Its genre, age and year are kept, and the duplicate's
                // description is used only if the first copy's is empty.
                if (out.desc[out.size - 1].length() == 0 && desc[k].length() > 0)
                    out.desc[out.size - 1] = desc[k];
                continue;
            }
            out.add(start[k], stop[k], title[k], desc[k], genre[k], age[k], year[k]);
        }
        // Takes over the arrays of the temporary window, which may have a different capacity.
        this.start = out.start; this.stop = out.stop; this.title = out.title;
        this.desc = out.desc; this.genre = out.genre; this.age = out.age; this.year = out.year;
        this.size = out.size;
        maxStop = null;
    }

    /** Индекс первой передачи, которая уже началась и ещё не кончилась в момент sNow
     *  (по кумулятивному максимуму stop, бинарным поиском), либо -1. */
    public int indexAt(long sNow) {
        if (maxStop == null) {
            maxStop = new long[size];
            // Until the first item with stop > start, the running maximum stays Long.MIN_VALUE.
            // Such leading items never match any sNow.
            long run = Long.MIN_VALUE;
            for (int i = 0; i < size; i++) {
                // Передачи со stop <= start в максимум не учитываются.
                if (stop[i] > start[i]) run = Math.max(run, stop[i]);
                maxStop[i] = run;
            }
        }
        int lo = 0, hi = size;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // maxStop is non-decreasing, so this finds the first index whose own stop exceeds
            // sNow. For items (0,100), (50,300), (100,200) and sNow=250, maxStop is 100, 300, 300
            // and the result is 1.
            if (maxStop[mid] <= sNow) lo = mid + 1; else hi = mid;
        }
        // Returns -1 when sNow is before the matching item starts, falls in a gap, or lies after
        // every stop.
        return (lo < size && start[lo] <= sNow) ? lo : -1;
    }

    /** Индекс передачи, идущей в момент sNow (stop <= 0 считается открытым); если такой
     *  нет — первой будущей; если все прошли — последней. -1 для пустого окна. */
    public int indexOfLive(long sNow) {
        if (size == 0) return -1;
        for (int i = 0; i < size; i++) {
            long st = stop[i];
            // A stop of 0 or less means open-ended. Because items are scanned in start order, a
            // gap yields the next programme to start.
            if (start[i] <= sNow && (st <= 0L || sNow < st)) return i;
            if (start[i] > sNow) return i;
        }
        return size - 1;
    }

    /** true, если есть передача, которая идёт в момент sNow или ещё впереди. */
    public boolean hasCurrent(long sNow) {
        for (int i = 0; i < size; i++) {
            // A future programme, or an open-ended one, counts as current.
            if (start[i] > sNow) return true;
            long st = stop[i];
            if (st <= 0L || sNow < st) return true;
        }
        return false;
    }

    /** Передачи [from, to) (обрезано по краям) как List<EpgItem>. Производные поля
     *  (startHm/stopHm/дата/LIVE) проставит EpgText.decorate. */
    public List<Models.EpgItem> range(int from, int to, long nowSec) {
        // Out-of-range bounds are clamped. from > size or to < from gives an empty list.
        from = Math.max(0, Math.min(size, from));
        to   = Math.max(from, Math.min(size, to));
        List<Models.EpgItem> out = new ArrayList<Models.EpgItem>(to - from);
        for (int i = from; i < to; i++) {
            Models.EpgItem it = new Models.EpgItem();
            it.title = title[i]; it.desc = desc[i];
            it.start = start[i]; it.stop = stop[i];
            // Duration is clamped to [0, Integer.MAX_VALUE]. stop < start gives 0.
            it.duration = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, stop[i] - start[i]));
            it.genre = genre[i]; it.age = age[i]; it.year = year[i];
            out.add(it);
        }
        EpgText.decorate(out, nowSec);
        return out;
    }

    /** Выборка вокруг текущей: pastLimit передач до и futureLimit после. */
    public List<Models.EpgItem> around(long nowSec, int pastLimit, int futureLimit) {
        int current = indexOfLive(nowSec); if (current < 0) return new ArrayList<Models.EpgItem>();
        // Negative or too-large bounds are left for range to clamp.
        return range(current - pastLimit, current + futureLimit + 1, nowSec);
    }

    /** Выборка вокруг передачи на момент sNow: до radBack передач раньше и до radFwd
     *  позже, в пределах окна. */
    public List<Models.EpgItem> aroundAt(long sNow, int radBack, int radFwd) {
        int at = indexAt(sNow);
        if (at < 0) return new ArrayList<Models.EpgItem>();
        // Negative radii act as 0, and the slice never leaves the window. With at=2 and radBack=5,
        // lo is 0.
        int lo = at - Math.min(at, Math.max(0, radBack));
        int hi = at + 1 + Math.min(size - at - 1, Math.max(0, radFwd));
        return range(lo, hi, sNow);
    }

    /** Всё окно (либо пустой список). */
    public List<Models.EpgItem> all(long nowSec) {
        return range(0, size, nowSec);
    }
}
