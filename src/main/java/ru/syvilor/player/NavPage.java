package ru.syvilor.player;

public enum NavPage {
    EPG, CHANNEL_LIST, CATEGORIES, SETTINGS;

    /**
     * Page order follows the declaration order. At either end the page returns itself, with no
     * wrap-around.
     */
    public NavPage neighbour(boolean right) {
        NavPage[] pages = values();
        int next = ordinal() + (right ? 1 : -1);
        return next < 0 || next >= pages.length ? this : pages[next];
    }

    public boolean hasNeighbour(boolean right) {
        return neighbour(right) != this;
    }

    /** Страницу меняет только свайп: вправо ведёт вперёд, влево назад. */
    public NavPage afterSwipe(int swipeDirection) {
        // Any other tracker result leaves the page unchanged, as does swiping past either end.
        if (swipeDirection != GestureSwipeTracker.TO_THE_LEFT
                && swipeDirection != GestureSwipeTracker.TO_THE_RIGHT) return this;
        return neighbour(swipeDirection == GestureSwipeTracker.TO_THE_RIGHT);
    }
}
