/*
 * Builds the settings menu as lists of immutable Row values taken from a Snapshot of the current
 * settings. It also supplies the wrap-around stepping used by list-valued rows and a classifier
 * for touch strokes. A caller fills a Snapshot and calls rootRows for the top level. It then calls
 * sectionRows with the id of a chosen root navigation row, because section ids 0 to 5 are also the
 * ids of those rows. Each Row carries its id, kind, option labels and current index, and stepRow
 * turns a step of +1 or -1 into the next index. No mutable static state exists; only Snapshot has
 * mutable public fields.
 */
package ru.syvilor.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Модель дерева настроек и логика шагания значений.
 */
public final class SettingsModel {
    /**
     * The class holds only static members and nested types, so instances are never needed.
     */
    private SettingsModel() {}

    // ── идентификаторы пунктов меню ─────────────────────────────────
    // разделы и узлы корневого меню
    public static final int SECTION_ROOT          = -1;
    /**
     * Values 0 to 5 are also positions in SECTION_TITLES and the ids that rootRows gives the
     * section navigation rows, so their order must match that array.
     */
    public static final int SECTION_INTERFACE     = 0;
    public static final int SECTION_CHANNEL_LIST  = 1;
    public static final int SECTION_INFOBAR       = 2;
    public static final int SECTION_REMOTE        = 3;
    public static final int SECTION_MENU_ITEMS    = 4;
    public static final int SECTION_MANAGEMENT    = 5;
    /**
     * These root navigation ids continue after the sections; sectionRows has no branch for 6, 7 or
     * 8, so asking it for them yields an empty list.
     */
    public static final int ID_ROOT_PARENTAL      = 6;   // родительский контроль
    public static final int ID_ROOT_PLAYLISTS     = 7;   // плейлисты
    public static final int ID_ROOT_PAY           = 8;   // подписка и оплата

    // интерфейс
    public static final int ID_PALETTE            = 100;
    public static final int ID_SEEK_STEP          = 101;
    public static final int ID_UI_SCALE           = 102;
    public static final int ID_SHOW_CLOCK         = 103;
    public static final int ID_VIDEO_SCALE        = 104;
    // список каналов
    public static final int ID_SHOW_LOGOS         = 200;
    public static final int ID_ARCHIVE_BADGES     = 201;
    public static final int ID_RED_ARCHIVE_EPG    = 202;
    public static final int ID_EPG_IN_LIST        = 203;
    public static final int ID_RECENT_LIST        = 204;
    public static final int ID_HIDE_ADULT         = 205;
    public static final int ID_SORT_ALPHA         = 206;
    public static final int ID_DIRECT_FULLSCREEN  = 207;
    // инфобар
    public static final int ID_BITRATE_RES        = 300;
    public static final int ID_NEXT_EPG           = 301;
    public static final int ID_INFOBAR_TIMEOUT    = 302;
    // пульт
    public static final int ID_TOUCH_GESTURES     = 400;
    public static final int ID_AUTO_PLAY_LAST     = 401;
    public static final int ID_KEY_UP_DOWN        = 402;
    public static final int ID_KEY_OK             = 403;
    public static final int ID_KEY_LEFT_RIGHT     = 404;
    public static final int ID_KEY_BACK           = 405;
    public static final int ID_LONG_OK            = 406;
    public static final int ID_RESET_KEYS         = 407;
    // переобучение кнопок пульта: id = ID_LEARN_BASE + действие
    public static final int ID_LEARN_BASE         = 500;
    // настройки пунктов меню
    public static final int ID_TOP_CATEGORY_BAR   = 600;   // верхняя панель категорий в списке каналов
    public static final int ID_TOP_SEARCH_BAR     = 601;   // поисковая строка сверху списка каналов
    public static final int ID_BOTTOM_ACTION_BAR  = 602;   // нижняя панель кнопок (список + инфобар)
    public static final int ID_PIP_BUTTON         = 603;   // кнопка «Открыть в PiP» в панели списка
    public static final int ID_PAY_BUTTON         = 604;   // кнопка «Подписка / QR» в нижней панели
    // управление настройками
    public static final int ID_AUTO_CHECK_UPDATES = 700;   // проверять обновления при запуске
    public static final int ID_CHECK_UPDATES      = 701;   // действие «проверить обновления сейчас»
    public static final int ID_REFRESH_CATALOG    = 702;   // действие «обновить список каналов и телепрограмму»
    public static final int ID_CLEAR_LOGO_CACHE   = 703;   // действие «очистить кэш логотипов каналов»
    public static final int ID_RESET_DEFAULTS     = 704;   // действие «сбросить настройки интерфейса по умолчанию»
    public static final int ID_ACCOUNT            = 705;   // действие входа в аккаунт или выхода из него
    public static final int ID_EXPORT_DIAGNOSTICS = 706;   // действие «сохранить журнал воспроизведения»

    // ── виды пунктов ────────────────────────────────────────────────
    public static final int KIND_NAV    = 0;   // переход в подменю
    public static final int KIND_TOGGLE = 1;   // переключатель вкл/выкл
    public static final int KIND_CHOICE = 2;   // выбор из списка
    public static final int KIND_CYCLE  = 3;   // перебор значений по шагам
    public static final int KIND_ACTION = 4;   // разовое действие
    public static final int KIND_CAPTION = 5;  // подпись без действия

    /**
     * Пункт меню. {@code helpVariants} — перечень допустимых значений для {@link #helpText()},
     * {@code value} — текущее значение под названием.
     */
    public static final class Row {
        /**
         * Row is immutable: every with* method builds a new Row. The options and swatches arrays
         * are passed along by reference, not copied.
         */
        public final int id;
        public final int kind;
        public final String label;
        public final String helpVariants;
        /**
         * Position of the current value in options, or -1 for rows built without options or when
         * the saved setting matches no option.
         */
        public final int index;
        public final String[] options;
        /**
         * Text shown under the label; an empty string when there is nothing to show.
         */
        public final String value;
        /**
         * Stays null unless withHint is called.
         */
        public final String hint;
        /** Цвета превью палитры; null — не рисуем. */
        public final int[] swatches;
        /** Отступ перед этим пунктом. */
        public final boolean gapBefore;

        /**
         * The constructor is private, so rows come only from the factories, which fix the kind and
         * fill unused fields with null, -1 or an empty string.
         */
        private Row(int id, int kind, String label, String helpVariants,
                    int index, String[] options, String value, String hint, int[] swatches,
                    boolean gapBefore) {
            this.id = id;
            this.kind = kind;
            this.label = label;
            this.helpVariants = helpVariants;
            this.index = index;
            this.options = options;
            this.value = value;
            this.hint = hint;
            this.swatches = swatches;
            this.gapBefore = gapBefore;
        }

        public static Row nav(int id, String label) {
            // Navigation rows start with an empty value; rootRows adds a value and variants only
            // to the parental-control row.
            return new Row(id, KIND_NAV, label, null, -1, null, "", null, null, false);
        }

        public static Row toggle(int id, String label, boolean on) {
            // Toggle rows carry no options and index -1, so stepRow returns -1 for them and the
            // on/off state exists only as the value text.
            return new Row(id, KIND_TOGGLE, label, TOGGLE_VARIANTS, -1,
                    null, toggleValue(on), null, null, false);
        }

        public static Row choice(int id, String label, String[] options, int index) {
            // An index outside the options gives an empty value; for example, a seek step missing
            // from the presets gets index -1 and shows nothing.
            String value = index >= 0 && index < options.length ? options[index] : "";
            return new Row(id, KIND_CHOICE, label, join(options), index, options, value, null, null, false);
        }

        /**
         * Differs from choice only in the fallback. With an infobar timeout of 7 seconds, index is
         * -1 and the passed label "7 сек." is shown. A null fallback shows an empty string.
         */
        public static Row cycle(int id, String label, String[] options, int index, String value) {
            // вне диапазона показывается переданное значение
            String shown = index >= 0 && index < options.length ? options[index]
                    : value == null ? "" : value;
            return new Row(id, KIND_CYCLE, label, join(options), index, options, shown, null,
                    null, false);
        }

        public static Row action(int id, String label) {
            return new Row(id, KIND_ACTION, label, null, -1, null, "", null, null, false);
        }

        /** Строка-пояснение без действия, делит раздел на смысловые блоки. */
        public static Row caption(String text) {
            // Every caption gets id -1, so the id cannot tell captions apart and matches no
            // setting.
            return new Row(-1, KIND_CAPTION, text, null, -1, null, "", null, null, false);
        }

        /**
         * Each with* method copies all fields and replaces one, so they can be chained in any
         * order, as rootRows does with withValue and withVariants.
         */
        public Row withValue(String newValue) {
            return new Row(id, kind, label, helpVariants, index, options, newValue, hint,
                    swatches, gapBefore);
        }

        public Row withVariants(String newVariants) {
            return new Row(id, kind, label, newVariants, index, options, value, hint,
                    swatches, gapBefore);
        }

        public Row withHint(String newHint) {
            return new Row(id, kind, label, helpVariants, index, options, value, newHint,
                    swatches, gapBefore);
        }

        public Row withSwatches(int[] newSwatches) {
            return new Row(id, kind, label, helpVariants, index, options, value, hint,
                    newSwatches, gapBefore);
        }

        /**
         * There is no counterpart that clears the gap; a row without a gap must be built from a
         * factory.
         */
        public Row withGap() {
            return new Row(id, kind, label, helpVariants, index, options, value, hint,
                    swatches, true);
        }

        public boolean hasOptions() {
            // False for both a null and an empty options array; stepRow relies on this before
            // reading options.length.
            return options != null && options.length > 0;
        }

        /** «Варианты: ...» — перечень допустимых значений пункта. */
        public String helpText() {
            // Navigation, action and caption rows have null variants unless withVariants is
            // called, so helpText is empty for them. Choice and cycle rows list their joined
            // options.
            return helpVariants == null ? "" : "Варианты: " + helpVariants;
        }
    }

    // значения переключателей
    public static final String TOGGLE_ON = "вкл.";
    public static final String TOGGLE_OFF = "выкл.";
    /** Полный набор вариантов переключателя для {@code helpText()}. */
    public static final String TOGGLE_VARIANTS = "вкл, выкл";

    public static String toggleValue(boolean on) {
        return on ? TOGGLE_ON : TOGGLE_OFF;
    }

    // значения пункта родительского контроля
    public static final String PARENTAL_ON = "включён";
    public static final String PARENTAL_OPEN = "код задан, 18+ не скрыты";
    public static final String PARENTAL_OFF = "не установлен";

    /**
     * Values are in seconds, in the order the infobar timeout cycle walks through them; the
     * Snapshot default of 5 is index 1.
     */
    public static final int[] INFOBAR_TIMEOUTS_SEC = {3, 5, 8, 12};
    /**
     * This is the same array object as VideoFit.LABELS; interfaceRows uses videoScaleMode directly
     * as an index into it.
     */
    public static final String[] VIDEO_SCALE_LABELS = VideoFit.LABELS;

    // ── подсказки ───────────────────────────────────────────────────
    public static final String GESTURES_HINT =
            "Свайп слева меняет яркость (вверх и вниз) и громкость (влево и вправо). "
            + "Свайп справа переключает каналы (вверх и вниз) и перематывает (влево и вправо). "
            + "Касание вверху открывает настройки, внизу показывает инфобар, посередине открывает "
            + "список каналов. Если жесты выключены, касание показывает и прячет инфобар.";
    public static final String VIDEO_SCALE_HINT =
            "Авто показывает передачу так, как она приходит с канала. Форматы 16:9, 4:3 и 21:9 "
            + "пригодятся, если картинка сплющена или растянута. Пункты «на весь экран» убирают "
            + "чёрные полосы: картинка увеличивается, а лишнее по краям срезается.";

    /** Заголовки разделов. */
    public static final String[] SECTION_TITLES = {
            "Настройки интерфейса",
            "Настройки списка каналов",
            "Настройки инфобара",
            "Настройки кнопок пульта и жестов",
            "Настройка пунктов меню",
            "Управление настройками"
    };

    public static final String ROOT_TITLE = "Настройки";

    /**
     * Any id outside the titles falls back to ROOT_TITLE, for example SECTION_ROOT (-1) or
     * ID_ROOT_PARENTAL (6).
     */
    public static String sectionTitle(int sectionId) {
        if (sectionId < 0 || sectionId >= SECTION_TITLES.length) {
            return ROOT_TITLE;
        }
        return SECTION_TITLES[sectionId];
    }

    /** Шаг выбора с цикловым переходом через край; при пустом выборе начинает с края. */
    public static int stepIndex(int current, int count, int step) {
        // An empty list returns -1, the same value that means "no selection" elsewhere.
        if (count <= 0) {
            return -1;
        }
        // With no valid selection, the start is placed just outside the chosen edge. With count 3
        // and step +1, the start is -1 and the result is (−1+1+3)%3 = 0, the first item. With step
        // -1, the start is 3 and the result is (3−1+3)%3 = 2, the last item.
        int c = current >= 0 && current < count ? current : (step < 0 ? count : -1);
        // Adding count keeps the sum non-negative for a step of -1 from index 0: (0−1+3)%3 = 2
        // wraps to the end.
        return (c + step + count) % count;
    }

    public static int stepRow(Row row, int step) {
        // Returns -1 for a null row or a row without options; otherwise it steps from the row's
        // stored index, so an unmatched value (index -1) starts from an edge.
        return row == null || !row.hasOptions() ? -1 : stepIndex(row.index, row.options.length, step);
    }

    // исходы распознавания штриха
    public static final int STROKE_UNDECIDED = 0;
    public static final int STROKE_TAKEN = 1;
    public static final int STROKE_NONE = 2;
    // параметры распознавания свайпа
    public static final float SWIPE_RATIO = 1.4F;
    public static final float SWIPE_REACH_DP = 56.0F;

    /** Исход штриха: STROKE_UNDECIDED — смещение ещё меньше порога, STROKE_TAKEN — преобладает
     *  горизонталь, STROKE_NONE — горизонталь не преобладает. */
    public static int strokeKind(float dx, float dy, float slop, float dominance) {
        float ax = Math.abs(dx);
        float ay = Math.abs(dy);
        // Both axes must stay under slop for the stroke to remain undecided; with slop 10, dx 12
        // and dy 3 already force a decision.
        if (ax < slop && ay < slop) {
            return STROKE_UNDECIDED;
        }
        // The comparison is strict, so a stroke exactly at the dominance ratio counts as not
        // horizontal. With dominance 1.4, dx 30 and dy 20 give 30 > 28, so the result is
        // STROKE_TAKEN; dx 28 and dy 20 give STROKE_NONE.
        return ax > ay * dominance ? STROKE_TAKEN : STROKE_NONE;
    }

    /**
     * A null value returns -1 without scanning. Matching uses equals, so it is exact and
     * case-sensitive, and the first match wins.
     */
    public static int indexOf(String[] options, String value) {
        if (value == null) {
            return -1;
        }
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first position holding value, or -1; callers pass that -1 on to Row factories as
     * "not in the list".
     */
    public static int indexOf(int[] options, int value) {
        for (int i = 0; i < options.length; i++) {
            if (options[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The labels are parallel to actions, so a row index chosen among them is also the index into
     * the same action array.
     */
    private static String[] actionOptions(int[] actions) {
        String[] labels = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            labels[i] = PlayerPrefs.actionLabel(actions[i]);
        }
        return labels;
    }

    // порядок и набор действий для кнопок пульта
    public static final int[] UP_DOWN_ACTIONS = {
            PlayerPrefs.ACT_ZAP_CHANNELS, PlayerPrefs.ACT_CHANNEL_LIST, PlayerPrefs.ACT_INFOBAR};
    public static final int[] OK_ACTIONS = {
            PlayerPrefs.ACT_CHANNEL_LIST, PlayerPrefs.ACT_RECENT_LIST, PlayerPrefs.ACT_INFOBAR};
    public static final int[] LEFT_RIGHT_ACTIONS = {
            PlayerPrefs.ACT_INFOBAR, PlayerPrefs.ACT_RECENT_LIST, PlayerPrefs.ACT_EPG,
            PlayerPrefs.ACT_PREV_CHANNEL};
    public static final int[] BACK_ACTIONS = {
            PlayerPrefs.ACT_EXIT, PlayerPrefs.ACT_PREV_CHANNEL, PlayerPrefs.ACT_RECENT_LIST,
            PlayerPrefs.ACT_CHANNEL_LIST};
    public static final int[] LONG_OK_ACTIONS = {
            PlayerPrefs.ACT_SETTINGS, PlayerPrefs.ACT_SEARCH, PlayerPrefs.ACT_RECENT_LIST,
            PlayerPrefs.ACT_EPG, PlayerPrefs.ACT_PAY, PlayerPrefs.ACT_FAVORITE, PlayerPrefs.ACT_SCALE};

    /** Снимок настроек для сборки меню. */
    public static final class Snapshot {
        // интерфейс
        public String paletteId = UiPalette.DEFAULT_ID;
        public int seekStepSec = UiMetrics.DEFAULT_SEEK_STEP_SEC;
        public String scaleId = UiMetrics.DEFAULT_SCALE_ID;
        public boolean showClock = true;
        public int videoScaleMode = VideoFit.MODE_AUTO;
        // список каналов
        public boolean showLogos = true;
        public boolean showArchiveBadges = true;
        public boolean redArchiveEpg = true;
        public boolean showEpgInList = true;
        public boolean showRecentList = true;
        public boolean hideAdult = true;
        public boolean sortAlpha = false;
        public boolean directFullscreen = true;
        // инфобар
        public boolean showBitrateRes = true;
        public boolean showNextEpg = true;
        public int infobarTimeoutSec = 5;
        // пульт
        public boolean touchGestures = true;
        public boolean autoPlayLast = true;
        /**
         * Each key default equals the first entry of its action array, so a fresh snapshot selects
         * index 0 in every key row.
         */
        public int keyUpDownAction = PlayerPrefs.ACT_ZAP_CHANNELS;
        public int keyOkAction = PlayerPrefs.ACT_CHANNEL_LIST;
        public int keyLeftRightAction = PlayerPrefs.ACT_INFOBAR;
        public int keyBackAction = PlayerPrefs.ACT_EXIT;
        public int longOkAction = PlayerPrefs.ACT_SETTINGS;
        // выученные keyCode кнопок пульта, по LEARNABLE_ACTIONS; 0 = не задано
        public int[] learnedKeyCodes = new int[0];
        // настройки пунктов меню
        public boolean showTopCategoryBar = true;
        public boolean showTopSearchBar = true;
        public boolean showBottomActionBar = true;
        public boolean showPipButton = true;
        public boolean showPayButton = true;
        // управление
        public boolean autoCheckUpdates = true;
        /**
         * externalSlot and hasSyvilorToken together decide whether rootRows shows the subscription
         * row and which account action managementRows offers.
         */
        public boolean externalSlot = false;
        public boolean hasSyvilorToken = false;
        public String username = "";
        public boolean parentalControlOn = false;
    }

    // ── сборка строк ────────────────────────────────────────────────

    /** Корень: разделы + переходы в «Родительский контроль», «Плейлисты» и «Подписку». */
    public static List<Row> rootRows(Snapshot snapshot) {
        // The six section rows come first, in SECTION_TITLES order, each with its array index as
        // id; the parental, playlists and optional subscription rows follow.
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < SECTION_TITLES.length; i++) {
            rows.add(Row.nav(i, SECTION_TITLES[i]));
        }
        // значение и варианты зависят от того, задан ли код и скрыты ли каналы 18+
        String parentalValue = !snapshot.parentalControlOn ? PARENTAL_OFF
                : snapshot.hideAdult ? PARENTAL_ON
                : PARENTAL_OPEN;
        // parentalControlOn decides first. When it is false, the result is "не установлен" with
        // "установить код" whatever hideAdult holds. When it is true, hideAdult chooses between
        // the hidden and open states.
        String parentalVariants = !snapshot.parentalControlOn
                ? "установить код"
                : snapshot.hideAdult
                ? "сменить код, отключить"
                : "скрыть каналы 18+, сменить код, отключить";
        // The parental row is the only root row with a value and help variants; the plain nav
        // factory would leave both empty.
        rows.add(Row.nav(ID_ROOT_PARENTAL, "Родительский контроль")
                .withValue(parentalValue).withVariants(parentalVariants));
        // отступ перед пунктом — визуально отделяет блок плейлистов от разделов выше
        rows.add(Row.nav(ID_ROOT_PLAYLISTS, "📋 Плейлисты").withGap());
        // во внешнем слоте без токена syvilor пункт подписки скрыт
        if (!snapshot.externalSlot || snapshot.hasSyvilorToken) {
            // The subscription row is left out only when externalSlot is true and hasSyvilorToken
            // is false; the other three combinations show it.
            rows.add(Row.nav(ID_ROOT_PAY, "💳 Подписка и оплата"));
        }
        return rows;
    }

    public static List<Row> sectionRows(int sectionId, Snapshot snapshot) {
        // A section id without a branch leaves the list empty rather than failing.
        ArrayList<Row> rows = new ArrayList<>();
        if (sectionId == SECTION_INTERFACE) {
            interfaceRows(rows, snapshot);
        } else if (sectionId == SECTION_CHANNEL_LIST) {
            channelListRows(rows, snapshot);
        } else if (sectionId == SECTION_INFOBAR) {
            infobarRows(rows, snapshot);
        } else if (sectionId == SECTION_REMOTE) {
            remoteRows(rows, snapshot);
        } else if (sectionId == SECTION_MENU_ITEMS) {
            menuItemRows(rows, snapshot);
        } else if (sectionId == SECTION_MANAGEMENT) {
            managementRows(rows, snapshot);
        }
        return rows;
    }

    private static void interfaceRows(List<Row> rows, Snapshot snapshot) {
        // Palette labels are collected in UiPalette.all order, so the row index equals the
        // position in that array.
        UiPalette[] palettes = UiPalette.all();
        String[] labels = new String[palettes.length];
        int activePalette = 0;
        for (int i = 0; i < palettes.length; i++) {
            labels[i] = palettes[i].label;
            // The stored id is normalized before comparison. If no palette matches, activePalette
            // stays 0 and the first palette is shown as chosen.
            if (palettes[i].id.equals(UiPalette.normalizeId(snapshot.paletteId))) {
                activePalette = i;
            }
        }
        // превью цветов выбранной палитры
        UiPalette active = palettes[activePalette];
        // The swatches are the accent, selected-background and focus-border colors of the palette
        // shown as chosen, in that order.
        rows.add(Row.choice(ID_PALETTE, "Цветовая схема", labels, activePalette)
                .withSwatches(new int[] {
                        active.accentColor, active.selectedBackgroundColor, active.focusBorderColor}));
        // Labels are parallel to the preset seconds. The saved step is normalized before lookup,
        // and a result still outside the presets gives index -1 and an empty value.
        int[] seekSteps = UiMetrics.seekStepPresetsSec();
        String[] seekLabels = new String[seekSteps.length];
        for (int i = 0; i < seekSteps.length; i++) {
            seekLabels[i] = UiMetrics.seekStepLabel(seekSteps[i]);
        }
        rows.add(Row.choice(ID_SEEK_STEP, "Шаг перемотки кнопками и двойным касанием",
                seekLabels, indexOf(seekSteps, UiMetrics.normalizeSeekStepSec(snapshot.seekStepSec))));
        String[] scaleIds = UiMetrics.scalePresetIds();
        // scalePercents must have at least as many entries as scaleIds, since labels are built by
        // the same index.
        int[] scalePercents = UiMetrics.scalePresetPercentages();
        String[] scaleLabels = new String[scaleIds.length];
        for (int i = 0; i < scaleIds.length; i++) {
            scaleLabels[i] = scalePercents[i] + "%";
        }
        // Here the saved scale id is looked up without normalization, so an unknown id gives index
        // -1 and an empty value.
        rows.add(Row.choice(ID_UI_SCALE, "Масштаб интерфейса", scaleLabels,
                indexOf(scaleIds, snapshot.scaleId))
                .withHint("Крупный масштаб увеличивает текст, высоту строк списка и логотипы каналов."));
        rows.add(Row.toggle(ID_SHOW_CLOCK, "Показывать часы", snapshot.showClock));
        // The video mode value is used as a label index; any value outside the labels becomes -1.
        int scaleIndex = snapshot.videoScaleMode >= 0 && snapshot.videoScaleMode < VIDEO_SCALE_LABELS.length
                ? snapshot.videoScaleMode : -1;
        // The fallback is null, so an out-of-range mode shows an empty value rather than a label.
        rows.add(Row.cycle(ID_VIDEO_SCALE, "Формат картинки", VIDEO_SCALE_LABELS,
                        scaleIndex, null)
                .withHint(VIDEO_SCALE_HINT));
    }

    private static void channelListRows(List<Row> rows, Snapshot snapshot) {
        rows.add(Row.toggle(ID_SHOW_LOGOS, "Показывать логотипы каналов", snapshot.showLogos));
        rows.add(Row.toggle(ID_ARCHIVE_BADGES, "Помечать каналы с архивом", snapshot.showArchiveBadges));
        rows.add(Row.toggle(ID_RED_ARCHIVE_EPG,
                "Выделять красным передачи, которые есть в архиве", snapshot.redArchiveEpg));
        rows.add(Row.toggle(ID_EPG_IN_LIST,
                "Показывать текущую передачу и прогресс в списке", snapshot.showEpgInList));
        rows.add(Row.toggle(ID_RECENT_LIST,
                "Показывать список последних просмотренных (до 10 каналов)", snapshot.showRecentList));
        rows.add(Row.toggle(ID_HIDE_ADULT, "Скрывать каналы для взрослых (18+)", snapshot.hideAdult));
        rows.add(Row.toggle(ID_SORT_ALPHA, "Сортировать каналы по алфавиту", snapshot.sortAlpha));
        rows.add(Row.toggle(ID_DIRECT_FULLSCREEN,
                "При выборе канала сразу переходить в полноэкранный режим",
                snapshot.directFullscreen));
    }

    private static void infobarRows(List<Row> rows, Snapshot snapshot) {
        rows.add(Row.toggle(ID_BITRATE_RES,
                "Показывать разрешение и битрейт в инфобаре", snapshot.showBitrateRes));
        rows.add(Row.toggle(ID_NEXT_EPG,
                "Показывать следующую передачу в инфобаре", snapshot.showNextEpg));
        // Labels are built from the preset seconds in the same order, so the row index maps back
        // to INFOBAR_TIMEOUTS_SEC.
        int[] timeouts = INFOBAR_TIMEOUTS_SEC;
        String[] labels = new String[timeouts.length];
        for (int i = 0; i < timeouts.length; i++) {
            labels[i] = timeoutLabel(timeouts[i]);
        }
        // A saved timeout outside the presets, such as 7, still shows "7 сек." through the cycle
        // fallback. Stepping +1 from it lands on 3 seconds, and -1 lands on 12.
        rows.add(Row.cycle(ID_INFOBAR_TIMEOUT, "Скрывать инфобар через",
                labels, indexOf(timeouts, snapshot.infobarTimeoutSec), timeoutLabel(snapshot.infobarTimeoutSec)));
    }

    private static void remoteRows(List<Row> rows, Snapshot snapshot) {
        rows.add(Row.toggle(ID_TOUCH_GESTURES, "Жесты на телефоне", snapshot.touchGestures)
                .withHint(GESTURES_HINT));
        rows.add(Row.toggle(ID_AUTO_PLAY_LAST, "Включать последний канал при запуске",
                snapshot.autoPlayLast));
        // For each key, the option labels, index and fallback label come from the same action
        // array and saved action. An action outside the array still shows its own label with index
        // -1.
        rows.add(Row.cycle(ID_KEY_UP_DOWN, "Кнопки пульта «Вверх» и «Вниз»",
                actionOptions(UP_DOWN_ACTIONS), indexOf(UP_DOWN_ACTIONS, snapshot.keyUpDownAction),
                PlayerPrefs.actionLabel(snapshot.keyUpDownAction)));
        rows.add(Row.cycle(ID_KEY_OK, "Кнопка пульта «OK»",
                actionOptions(OK_ACTIONS), indexOf(OK_ACTIONS, snapshot.keyOkAction),
                PlayerPrefs.actionLabel(snapshot.keyOkAction)));
        rows.add(Row.cycle(ID_KEY_LEFT_RIGHT, "Кнопки пульта «Влево» и «Вправо» при просмотре",
                actionOptions(LEFT_RIGHT_ACTIONS), indexOf(LEFT_RIGHT_ACTIONS,
                        snapshot.keyLeftRightAction),
                PlayerPrefs.actionLabel(snapshot.keyLeftRightAction)));
        rows.add(Row.cycle(ID_KEY_BACK, "Кнопка «Назад» при просмотре",
                actionOptions(BACK_ACTIONS), indexOf(BACK_ACTIONS, snapshot.keyBackAction),
                PlayerPrefs.actionLabel(snapshot.keyBackAction)));
        rows.add(Row.cycle(ID_LONG_OK, "Долгое нажатие «OK»",
                actionOptions(LONG_OK_ACTIONS), indexOf(LONG_OK_ACTIONS, snapshot.longOkAction),
                PlayerPrefs.actionLabel(snapshot.longOkAction)));
        // Below this caption, one action row is added per learnable action.
        rows.add(Row.caption("Свои кнопки пульта. Выберите действие и нажмите кнопку на пульте:"));
        int[] learnable = PlayerPrefs.LEARNABLE_ACTIONS;
        for (int i = 0; i < learnable.length; i++) {
            int action = learnable[i];
            // learnedKeyCodes may be shorter than LEARNABLE_ACTIONS (it starts empty), so missing
            // entries are read as 0, the "not set" code.
            int code = i < snapshot.learnedKeyCodes.length ? snapshot.learnedKeyCodes[i] : 0;
            // The row id carries the action code on top of ID_LEARN_BASE. The value shows the
            // label for the learned key code.
            rows.add(Row.action(ID_LEARN_BASE + action, PlayerPrefs.actionLabel(action))
                    .withValue(PlayerPrefs.keyCodeLabel(code)));
        }
        // The reset row always follows the learnable-action rows.
        rows.add(Row.action(ID_RESET_KEYS, "♻️ Вернуть кнопки пульта по умолчанию"));
    }

    // ── настройка пунктов меню ──────────────────────────────────────

    private static void menuItemRows(List<Row> rows, Snapshot snapshot) {
        // Each menu-item setting is a plain toggle, shown in a fixed order.
        rows.add(Row.toggle(ID_TOP_CATEGORY_BAR,
                "Показывать верхнюю панель категорий в списке каналов",
                snapshot.showTopCategoryBar));
        rows.add(Row.toggle(ID_TOP_SEARCH_BAR,
                "Показывать строку поиска вверху списка каналов",
                snapshot.showTopSearchBar));
        rows.add(Row.toggle(ID_BOTTOM_ACTION_BAR,
                "Показывать нижнюю панель кнопок (в списке и инфобаре)",
                snapshot.showBottomActionBar));
        rows.add(Row.toggle(ID_PIP_BUTTON,
                "Показывать кнопку «Открыть в PiP» в панели списка каналов",
                snapshot.showPipButton));
        rows.add(Row.toggle(ID_PAY_BUTTON,
                "Показывать кнопку «Подписка / QR» в нижней панели",
                snapshot.showPayButton));
    }

    // ── управление настройками ──────────────────────────────────────

    private static void managementRows(List<Row> rows, Snapshot snapshot) {
        // The auto-check toggle comes first; the rest of the section is one-shot actions.
        rows.add(Row.toggle(ID_AUTO_CHECK_UPDATES,
                "Проверять обновления при запуске", snapshot.autoCheckUpdates));
        rows.add(Row.action(ID_CHECK_UPDATES, "⬆ Проверить обновления приложения сейчас"));
        // The refresh row keeps the same id in both slot modes; only its label changes with
        // externalSlot.
        rows.add(Row.action(ID_REFRESH_CATALOG,
                snapshot.externalSlot
                        ? "🔄 Обновить плейлист и телепрограмму"
                        : "🔄 Обновить список каналов и телепрограмму"));
        rows.add(Row.action(ID_CLEAR_LOGO_CACHE, "🗑 Очистить кэш логотипов каналов"));
        rows.add(Row.action(ID_RESET_DEFAULTS, "♻️ Сбросить настройки интерфейса по умолчанию"));
        // во внешнем слоте без токена предлагается вход, иначе — выход с именем пользователя
        if (snapshot.externalSlot && !snapshot.hasSyvilorToken) {
            // In an external slot without a token, the account row offers to sign in.
            rows.add(Row.action(ID_ACCOUNT, "🔑 Войти в аккаунт syvilor"));
        } else if (snapshot.externalSlot) {
            // In an external slot with a token, the account row offers to sign out and shows the
            // username.
            rows.add(Row.action(ID_ACCOUNT, "🚪 Выйти из аккаунта syvilor (" + snapshot.username + ")"));
        } else {
            // Outside an external slot, the plain logout entry is always shown, whatever
            // hasSyvilorToken holds.
            rows.add(Row.action(ID_ACCOUNT, "🚪 Выйти из аккаунта (" + snapshot.username + ")"));
        }
        // The diagnostics action is added last in every case.
        rows.add(Row.action(ID_EXPORT_DIAGNOSTICS, "Сохранить журнал воспроизведения"));
    }

    private static String timeoutLabel(int sec) {
        // Adds the " сек." suffix; both the option labels and the cycle fallback use it, so the
        // two read alike.
        return sec + " сек.";
    }

    private static String join(String[] options) {
        // Joins the options with ", " for helpText. An empty array gives an empty string, so
        // helpText then shows only its prefix.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < options.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(options[i]);
        }
        return sb.toString();
    }
}
