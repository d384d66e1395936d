package ru.syvilor.player;

/** Классифицирует жест по первому заметному смещению: горизонтальный свайп
 *  или вертикальная прокрутка. */
public final class GestureSwipeTracker {

    /** Ещё рано решать: смещение меньше порога. */
    public static final int NONE         = 0;
    /** Свайп влево. */
    public static final int TO_THE_LEFT  = 1;
    /** Свайп вправо. */
    public static final int TO_THE_RIGHT = 2;
    /** Вертикальное движение: прокрутка. */
    public static final int SCROLL       = 3;

    // Порог смещения (dp) и во сколько раз горизонталь должна превышать вертикаль.
    public static final float PAGE_REACH_DP = 56f;
    public static final float PAGE_RATIO    = 1.4f;

    private final float   reachPx;
    private final float   horizontalRatio;

    private float         startX;
    private float         startY;
    private boolean tracking, decided, swiping;

    public GestureSwipeTracker(float reachPx, float horizontalRatio) {
        if (reachPx <= 0f) throw new IllegalArgumentException("reach must be positive");
        if (horizontalRatio < 1f) throw new IllegalArgumentException("ratio must be at least 1");
        this.reachPx         = reachPx;
        this.horizontalRatio = horizontalRatio;
    }

    /** Запоминает точку начала жеста и сбрасывает решение. */
    public void start(float x, float y) {
        startX = x; startY = y;
        // Calling start again mid-gesture discards any earlier decision.
        tracking = true; decided = false; swiping = false;
    }

    /** Решает тип жеста один раз, когда смещение достигло порога; до этого и после
     *  решения возвращает NONE. */
    public int move(float x, float y) {
        // After a decision, later moves return NONE, so the caller sees the direction only once.
        if (!tracking || decided) return NONE;
        float dx = x - startX, dy = y - startY;
        // The decision waits until either axis reaches reachPx.
        if (Math.abs(dx) < reachPx && Math.abs(dy) < reachPx) return NONE;
        decided = true;
        // Horizontal must strictly exceed vertical × ratio. With ratio 1.4 and dy=50, a swipe
        // needs |dx| > 70; equality counts as SCROLL.
        if (Math.abs(dx) <= Math.abs(dy) * horizontalRatio) return SCROLL;
        swiping = true;
        return dx > 0 ? TO_THE_RIGHT : TO_THE_LEFT;
    }

    /** Запрещает свайп в текущем жесте, если решение ещё не принято. */
    public void block() { if (tracking && !decided) decided = true; }

    /** true, если текущий жест распознан как свайп. */
    public boolean isSwiping()        { return tracking && swiping; }

    /** Завершает жест. */
    public void end()                  { tracking = false; decided = false; swiping = false; }
}
