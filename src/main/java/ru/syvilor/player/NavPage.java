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

    /** Только жесты 1 и 2 меняют страницу: 2 ведёт вперёд, 1 назад. */
    public NavPage afterSwipe(int committedFinger) {
        // Any other finger count leaves the page unchanged, as does swiping past either end.
        if (committedFinger != 1 && committedFinger != 2) return this;
        return neighbour(committedFinger == 2);
    }
}
