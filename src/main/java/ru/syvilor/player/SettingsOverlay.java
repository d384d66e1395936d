package ru.syvilor.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings page drawn as an overlay: a header with the title and clock, a left column with a video
 * preview slot and help for the current row, a right column with the rows, and a footer with touch
 * hint buttons.
 *
 * <p><b>Up/Down</b> move the selection, <b>Left/Right</b> change a value (on the root level Right opens
 * the section), <b>OK</b> runs the row's action (toggle / choice dialog / open section / fire button).
 * <b>Back</b> steps out of a section and finally closes the page.
 *
 * <p>Every change is written straight into {@link PlayerPrefs}; the {@link Listener} is told how the
 * change has to be applied.
 */
public final class SettingsOverlay extends FrameLayout {

    /**
     * Actions carried out by the host. The page applies changes only to {@link PlayerPrefs};
     * everything else is called via this interface.
     */
    public interface Listener {
        /** A value has been changed - apply it to the player/list/filter. */
        void onSettingsChanged(boolean reloadList);
        /** The page wants to be closed (back from the top level / "Close" button). */
        void onCloseRequested();
        /** The preview was tapped. */
        void onPreviewTap();
        /** Switch to the SyviLor account. */
        void onSwitchToSyvilor();
        /** Log out of the current account. */
        void onLogout();
        /** Refresh the catalog. */
        void onRefreshCatalog();
        /** Delete the channel-logo cache. */
        void onClearLogoCache();
        /** Open the payment screen. */
        void onOpenPayScreen();
        /** Open the playlists screen. */
        void onOpenPlaylists();
        /** Check for updates. */
        void onCheckUpdates();
        /** Export diagnostics. */
        void onExportDiagnostics();
    }

    // Fixed panel palette.
    private static final int PANEL_HEADER = UiTheme.BG_HEADER;   // top header
    private static final int PANEL_LIST   = UiTheme.BG_LIST;     // right column (list of options)
    private static final int PANEL_HELP   = UiTheme.BG_HELP;     // left column (help under the preview)
    private static final int PANEL_FOOTER = UiTheme.BG_FOOTER;   // button-hint bar at the bottom

    private final PlayerPrefs prefs;
    private final Listener listener;

    private LinearLayout root;

    private LinearLayout rightItemsCol;      // rows (right column)
    private ScrollView rightScroll;          // scroller for the rows
    private FrameLayout previewSlot;         // player preview slot
    private TextView tvHelpTitle;            // current row's label under the preview
    private TextView tvHelpVariants;         // current row's option variants
    private TextView tvHelpHint;             // current row's hint
    private TextView tvTitle;                // header: section title at the current level
    private TextView tvClock;
    private TextView tvBackLabel;            // footer: "Back"/"Close" label
    private View boxChangeValue;             // footer: "Change value" button (hidden at top level)

    /** Current list of rows - in display order; {@link #rowViews} goes 1:1 with non-caption entries. */
    private final List<RowView> rowViews = new ArrayList<>();
    private CutoutPanels cutoutPanels;

    /** Current level: -1 = main menu, otherwise a section id. */
    private int activeSection = SettingsModel.SECTION_ROOT;
    /** Row id that had focus on the main menu — returned there when we go back. */
    private int rootFocusId = 0;
    /**
     * Last selected row id and position at the current level, used to restore the selection after
     * a rebuild.
     */
    private int rowFocusId = -1;
    private int rowFocusIndex = 0;

    /** index of the currently selected row in {@link #rowViews} (-1 - nothing). */
    private int currentPos = -1;
    /** Whether an external slot is active for the current account. */
    private boolean externalActive = false;
    private boolean hasSyvilorToken = false;
    private String syvilorUsername = "";

    /** A leftward swipe across the page acts like Back. */
    private static final int SWIPE_PENDING = SettingsModel.STROKE_UNDECIDED,
            SWIPE_DECIDED = SettingsModel.STROKE_TAKEN, SWIPE_IDLE = SettingsModel.STROKE_NONE;
    private int swipeState = SWIPE_IDLE;
    private float swipeStartX, swipeStartY;
    /**
     * Minimum travel before a stroke is classified; set to SWIPE_REACH_DP in buildUi.
     */
    private float swipeReachPx;

    // DPAD auto-repeat tracking: the level at which the held key went down, so a hold that outlives a
    // section change does not keep acting on the new level.
    private int keyDownLevel = -1;

    /** Frame kept at 16:9 of its width, capped by the available height. */
    private static final class AspectFrameLayout extends FrameLayout {
        AspectFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // 16:9 of the given width. Example: 1280 px wide gives 720 px.
            int height = Math.round(width * 9f / 16f);
            // The cap applies only when the parent imposes a height; an UNSPECIFIED size carries
            // no bound.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && height > MeasureSpec.getSize(heightMeasureSpec)) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    public SettingsOverlay(Context context, PlayerPrefs prefs, Listener listener) {
        super(context);
        this.prefs = prefs;
        this.listener = listener;
        // Clickable, so touches no row takes stop here instead of reaching views under the
        // overlay.
        setClickable(true);
        setFocusable(true);
        // Rows get focus first; the overlay itself is focused only when no row takes it.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        buildUi(context);
    }

    private void buildUi(Context context) {
        swipeReachPx = dp(SettingsModel.SWIPE_REACH_DP);

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ── Header: section title + clock ─────────────────────────
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(panel(PANEL_HEADER));
        header.setPadding(dp(14), 0, dp(14), 0);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));

        tvTitle = new TextView(context);
        tvTitle.setTextColor(UiTheme.TEXT_PRIMARY);
        tvTitle.setTextSize(16f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(tvTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        tvClock = new TextView(context);
        tvClock.setText(UiTheme.nowClock());
        tvClock.setTextColor(UiTheme.TEXT_PRIMARY);
        tvClock.setTextSize(15f);
        tvClock.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        LinearLayout.LayoutParams clockLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clockLp.leftMargin = dp(10);
        header.addView(tvClock, clockLp);

        // ── Body: левая колонка (превью + описание) и правая (список строк) ──
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setBaselineAligned(false);
        root.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout left = new LinearLayout(context);
        left.setOrientation(LinearLayout.VERTICAL);
        body.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, .39f));

        // Strip above the preview.
        View capTop = new View(context);
        capTop.setBackground(panel(PANEL_LIST));
        left.addView(capTop, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(6)));

        // Preview row: side strips around the 16:9 video slot.
        LinearLayout previewSlotRow = new LinearLayout(context);
        previewSlotRow.setOrientation(LinearLayout.HORIZONTAL);
        left.addView(previewSlotRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View previewSlotLeft = new View(context);
        previewSlotLeft.setBackground(panel(PANEL_LIST));
        previewSlotRow.addView(previewSlotLeft, new LinearLayout.LayoutParams(
                dp(14), ViewGroup.LayoutParams.MATCH_PARENT));
        previewSlot = new AspectFrameLayout(context);
        previewSlot.setOnClickListener(v -> listener.onPreviewTap());
        previewSlotRow.addView(previewSlot, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        View previewSlotRight = new View(context);
        previewSlotRight.setBackground(panel(PANEL_LIST));
        previewSlotRow.addView(previewSlotRight, new LinearLayout.LayoutParams(
                dp(6), ViewGroup.LayoutParams.MATCH_PARENT));

        // Help block under the preview takes the remaining height.
        ScrollView helpScroll = new ScrollView(context);
        helpScroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        // Not focusable, so DPAD focus never leaves the rows for the help text.
        helpScroll.setFocusable(false);
        helpScroll.setFocusableInTouchMode(false);
        helpScroll.setFillViewport(true);
        helpScroll.setVerticalScrollBarEnabled(false);
        helpScroll.setBackground(panel(PANEL_HELP));
        LinearLayout help = new LinearLayout(context);
        help.setOrientation(LinearLayout.VERTICAL);
        help.setPadding(dp(12), dp(8), dp(12), dp(8));
        helpScroll.addView(help, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        left.addView(helpScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        tvHelpTitle = new TextView(context);
        tvHelpTitle.setTextSize(17f);
        tvHelpTitle.setTypeface(Typeface.DEFAULT_BOLD);
        help.addView(tvHelpTitle);

        tvHelpVariants = new TextView(context);
        tvHelpVariants.setTextColor(UiTheme.TEXT_PRIMARY);
        tvHelpVariants.setTextSize(13.5f);
        help.addView(tvHelpVariants, helpTextLp(12));

        tvHelpHint = new TextView(context);
        tvHelpHint.setTextColor(UiTheme.TEXT_SECONDARY);
        tvHelpHint.setTextSize(12f);
        help.addView(tvHelpHint, helpTextLp(8));

        // ── Right: list of rows ──────────────────────────
        LinearLayout rightPane = new LinearLayout(context);
        rightPane.setOrientation(LinearLayout.VERTICAL);
        rightPane.setBackground(panel(PANEL_LIST));
        rightPane.setPadding(dp(8), dp(4), dp(8), dp(4));
        body.addView(rightPane, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, .61f));

        rightScroll = new ScrollView(context);
        rightScroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        // The scroller never takes focus, so DPAD focus stays on the rows.
        rightScroll.setFocusable(false);
        rightScroll.setFocusableInTouchMode(false);
        rightItemsCol = new LinearLayout(context);
        rightItemsCol.setOrientation(LinearLayout.VERTICAL);
        rightScroll.addView(rightItemsCol, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rightPane.addView(rightScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ── Footer: touch hint buttons ──────
        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setBackground(panel(PANEL_FOOTER));
        footer.setPadding(dp(8), dp(5), dp(8), dp(5));
        root.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Panels padded for display cutouts.
        cutoutPanels = new CutoutPanels(header, body, footer, panel(PANEL_HELP), panel(PANEL_LIST));

        // Same path as the Back key: leave the section, or close at root.
        tvBackLabel = addHintButton(footer, "\u23CE", "Закрыть", v -> {
            if (!handleBack()) listener.onCloseRequested();
        }).label;
        addHintButton(footer, "OK", "Выбрать", v -> activateCurrent());
        // The footer button always steps forward, as Right does. It is hidden at root.
        boxChangeValue = addHintButton(footer, "\u25C0 \u25B6", "Смена значения",
                v -> stepCurrent(1, false)).box;

        applyPalette();
        renderList(false);
    }

    private LinearLayout.LayoutParams helpTextLp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        return lp;
    }

    /** Panel background: the header colour with the given colour layered on top. */
    private static Drawable panel(int base) {
        // A new drawable per call, so no two views share one instance. With the opaque panel
        // colours the top layer hides the base completely.
        return new LayerDrawable(new Drawable[]{
                new ColorDrawable(PANEL_HEADER),
                new ColorDrawable(base)});
    }

    /** Applies display-cutout insets to the panels. */
    public void applyCutoutInsets(int left, int top, int right, int bottom) {
        cutoutPanels.apply(left, top, right, bottom);
    }

    /** Slot for the video preview. */
    public FrameLayout getPreviewSlot() {
        return previewSlot;
    }

    /** After changing the palette — repaint already-built items and the frame. */
    public void applyPalette() {
        // Guard for calls made before buildUi has created the views.
        if (root == null) return;
        int accent = UiTheme.paletteAccentColor(prefs);
        tvHelpTitle.setTextColor(accent);
        for (int i = 0; i < rightItemsCol.getChildCount(); i++) {
            View v = rightItemsCol.getChildAt(i);
            // Captions are the only bare TextView children of rightItemsCol. Rows are
            // LinearLayouts and are recoloured through styleRow.
            if (v instanceof TextView) ((TextView) v).setTextColor(accent);   // section caption
        }
        previewSlot.setForeground(
                UiTheme.roundRect(0, accent, dp(1.5f), 0f));                  // frame around the video
        for (int i = 0; i < rowViews.size(); i++) styleRow(rowViews.get(i));
    }

    public void updateClock() {
        if (tvClock != null) tvClock.setText(UiTheme.nowClock());
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding drops focus and returns to the main menu, but the list is not rebuilt here.
        // refreshValues from focusInitial sees that the ids differ from the root rows and
        // rebuilds. rootFocusId is kept, so the last main-menu row is selected again.
        if (visibility == VISIBLE) return;
        clearFocus();
        activeSection = SettingsModel.SECTION_ROOT;
        rowFocusId = -1;
        rowFocusIndex = 0;
    }

    /**
     * Account state that some rows depend on (external slot, SyviLor token, user name). Refreshes the
     * values if anything changed.
     */
    public void setContextMode(boolean externalActive, boolean hasSyvilorToken) {
        String username = prefs.getUsername();
        if (this.externalActive == externalActive && this.hasSyvilorToken == hasSyvilorToken
                && syvilorUsername.equals(username)) return;
        this.externalActive = externalActive;
        this.hasSyvilorToken = hasSyvilorToken;
        syvilorUsername = username;
        refreshValues();
    }

    /** Refreshes the values and focuses the current row (or the first one). */
    public void focusInitial() {
        refreshValues();
        setCurrent(currentPos < 0 ? 0 : currentPos, true);
    }

    /** Steps out of a section to the top level; returns false if already at the top level. */
    public boolean handleBack() {
        if (activeSection == SettingsModel.SECTION_ROOT) return false;
        activeSection = SettingsModel.SECTION_ROOT;
        rowFocusId = -1;
        rowFocusIndex = 0;
        // With the section focus cleared, rememberedPos uses rootFocusId at root. openNav stored
        // the section's row there, so the section just left stays selected.
        renderList(true);
        return true;
    }

    // ── Data -> SettingsModel ───────────────────────────────────────

    private SettingsModel.Snapshot readSnapshot() {
        SettingsModel.Snapshot s = new SettingsModel.Snapshot();
        s.paletteId = prefs.getPaletteId();
        s.seekStepSec = prefs.getSeekStepSec();
        s.scaleId = prefs.getUiScaleId();
        s.showClock = prefs.isShowClock();
        s.videoScaleMode = prefs.getVideoScaleMode();
        s.showLogos = prefs.isShowLogos();
        s.showArchiveBadges = prefs.isShowArchiveBadges();
        s.redArchiveEpg = prefs.isRedArchiveEpg();
        s.showEpgInList = prefs.isShowEpgInList();
        s.showRecentList = prefs.isShowRecentList();
        s.hideAdult = prefs.isHideAdult();
        s.sortAlpha = prefs.isSortAlpha();
        s.directFullscreen = prefs.isDirectFullscreenOnChannelClick();
        s.showBitrateRes = prefs.isShowBitrateRes();
        s.showNextEpg = prefs.isShowNextEpg();
        s.infobarTimeoutSec = prefs.getInfobarTimeoutSec();
        s.touchGestures = prefs.isTouchGestures();
        s.autoPlayLast = prefs.isAutoPlayLast();
        s.keyUpDownAction = prefs.getKeyUpDownAction();
        s.keyOkAction = prefs.getKeyOkAction();
        s.keyLeftRightAction = prefs.getKeyLeftRightAction();
        s.keyBackAction = prefs.getKeyBackAction();
        s.longOkAction = prefs.getLongOkAction();
        int[] learnable = PlayerPrefs.LEARNABLE_ACTIONS;
        s.learnedKeyCodes = new int[learnable.length];
        for (int i = 0; i < learnable.length; i++) {
            s.learnedKeyCodes[i] = prefs.getLearnedKeyCode(learnable[i]);
        }
        s.showTopCategoryBar = prefs.isShowTopCategoryBar();
        s.showTopSearchBar = prefs.isShowTopSearchBar();
        s.showBottomActionBar = prefs.isShowBottomActionBar();
        s.showPipButton = prefs.isShowPipButton();
        s.showPayButton = prefs.isShowPayButton();
        s.autoCheckUpdates = prefs.isAutoCheckUpdates();
        s.externalSlot = externalActive;
        s.hasSyvilorToken = hasSyvilorToken;
        s.username = prefs.getUsername();
        s.parentalControlOn = prefs.isParentalControlOn();
        return s;
    }

    private List<SettingsModel.Row> currentRows() {
        SettingsModel.Snapshot s = readSnapshot();
        return activeSection == SettingsModel.SECTION_ROOT ? SettingsModel.rootRows(s)
                : SettingsModel.sectionRows(activeSection, s);
    }

    // ── Building the list ───────────────────────

    /** (Re)draw the list with title/footer refresh; if requested — give focus to the current row. */
    private void renderList(boolean focusList) {
        List<SettingsModel.Row> rows = currentRows();
        // Computed before setCurrent runs, because setCurrent overwrites
        // rowFocusId/rowFocusIndex/rootFocusId with the new selection.
        int pos = rememberedPos(rows);   // position of the remembered id - in the newly built list

        if (focusList) {
            // Park the focus in the container itself (BLOCK_DESCENDANTS) while the rows are removed,
            // then allow descendants again.
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            requestFocus();
            setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        rightItemsCol.removeAllViews();
        rowViews.clear();
        // Reset so setCurrent does not restyle a stale index that now points at an unrelated row
        // of the new list.
        currentPos = -1;

        for (SettingsModel.Row row : rows) {
            // Captions are views only and never enter rowViews. Every index into rowViews skips
            // them.
            if (row.kind == SettingsModel.KIND_CAPTION) addCaption(row.label);
            else addRow(row);
        }
        updateFrame();
        // New rows start unscaled, so the scale is applied after every rebuild.
        UiScale.apply(root, prefs.getUiScaleId());   // apply the UI scale to the rebuilt rows
        setCurrent(pos, focusList);
    }

    /**
     * Updates the values of the current rows without rebuilding, so focus and scroll stay intact. If
     * rows were added/removed — falls back to a full rebuild.
     */
    private boolean refreshValues() {
        List<SettingsModel.Row> rows = currentRows();
        int ri = 0;
        for (SettingsModel.Row row : rows) {
            if (row.kind == SettingsModel.KIND_CAPTION) continue;
            // Rows are matched by id, in order, skipping captions. Any change in the id sequence
            // means a full rebuild with focus, and false is returned.
            if (ri >= rowViews.size() || rowViews.get(ri).row.id != row.id) {
                renderList(true);     // the row set has changed
                return false;
            }
            // The fresh Row replaces the old one so label, value, options and index come from the
            // new snapshot.
            rowViews.get(ri).row = row;
            ri++;
        }
        // Fewer model rows than views also means the row set changed.
        if (ri != rowViews.size()) {
            renderList(true);
            return false;
        }
        for (int i = 0; i < rowViews.size(); i++) {
            RowView rv = rowViews.get(i);
            bindRow(rv);
            styleRow(rv);
        }
        updateFrame();
        updateHelp();
        return true;
    }

    /** Position to select after a rebuild: by remembered id, else by remembered index; -1 if no rows. */
    private int rememberedPos(List<SettingsModel.Row> rows) {
        boolean atRoot = activeSection == SettingsModel.SECTION_ROOT;
        // A row id, not a position: the main-menu id at root, otherwise the id last selected in
        // the section.
        int rootPos = atRoot ? rootFocusId : rowFocusId;
        // If the remembered id is gone — return to the same index,
        // so that the selection doesn't go to the top after deleting a row.
        int savedIndex = atRoot ? 0 : rowFocusIndex;
        int savedPos = -1;
        // Ищем по id, но настоящие строки, не разделители.
        int pos = 0;
        for (SettingsModel.Row row : rows) {
            if (row.kind == SettingsModel.KIND_CAPTION) continue;
            // Positions count only non-caption rows, matching rowViews. With duplicate ids the
            // first one wins.
            if (row.id == rootPos && savedPos < 0) savedPos = pos;
            pos++;
        }
        // -1 when the level has no selectable rows, e.g. only captions.
        if (pos == 0) return -1;
        if (savedPos >= 0) return savedPos;
        // Clamped into range. Example: saved index 5 with 4 rows now selects index 3.
        return Math.max(0, Math.min(savedIndex, pos - 1));
    }

    private void addCaption(String title) {
        Context ctx = getContext();
        TextView caption = new TextView(ctx);
        caption.setText(title);
        caption.setTextColor(UiTheme.paletteAccentColor(prefs));
        caption.setTextSize(11.5f);
        caption.setTypeface(Typeface.DEFAULT_BOLD);
        caption.setFocusable(false);
        caption.setClickable(false);
        caption.setPadding(dp(12), dp(10), dp(12), dp(6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        rightItemsCol.addView(caption, lp);
    }

    private void addRow(SettingsModel.Row row) {
        Context ctx = getContext();
        RowView rv = new RowView();
        rv.row = row;

        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true);
        item.setFocusableInTouchMode(false);
        item.setClickable(true);
        item.setPadding(dp(12), dp(9), dp(12), dp(9));
        rv.view = item;

        rv.label = new TextView(ctx);
        rv.label.setTextSize(14f);
        rv.label.setMaxLines(3);
        rv.label.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(rv.label, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Value box (value text, plus swatches when needed).
        rv.valueBox = new LinearLayout(ctx);
        rv.valueBox.setOrientation(LinearLayout.HORIZONTAL);
        rv.valueBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        LinearLayout.LayoutParams vbLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vbLp.leftMargin = dp(10);
        item.addView(rv.valueBox, vbLp);

        rv.value = new TextView(ctx);
        rv.value.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        rv.value.setTextSize(13.5f);
        rv.value.setSingleLine(true);
        rv.value.setEllipsize(TextUtils.TruncateAt.END);
        rv.valueBox.addView(rv.value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(v -> onRowTapped(rv));
        item.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) onRowFocused(rv);
        });

        rowViews.add(rv);
        bindRow(rv);
        styleRow(rv);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(row.gapBefore ? 10f : 2f);   // groups inside the section
        lp.bottomMargin = dp(2f);
        rightItemsCol.addView(item, lp);
    }

    // ── Row render ─────────────────────────────────────────────────

    private void bindRow(RowView rv) {
        SettingsModel.Row row = rv.row;
        rv.label.setText(row.label);
        rv.value.setText(row.value);
        // An empty value hides the value text completely.
        rv.value.setVisibility(row.value.isEmpty() ? View.GONE : View.VISIBLE);
        rv.value.setTextColor(valueColor(rv));

        boolean hasSwatches = row.swatches != null;
        // The chip strip is created lazily, once per RowView, and kept. Later binds only show or
        // hide it. row.swatches needs at least three entries, one per chip.
        if (hasSwatches && rv.chips == null) rv.chips = addSwatches(rv.valueBox);
        if (rv.chips == null) return;
        rv.chips.setVisibility(hasSwatches ? View.VISIBLE : View.GONE);
        if (!hasSwatches) return;
        for (int i = 0; i < rv.chips.getChildCount(); i++) {
            rv.chips.getChildAt(i).setBackground(UiTheme.roundRect(
                    row.swatches[i], 0x66FFFFFF, dp(1), dp(3)));
        }
    }

    private LinearLayout addSwatches(LinearLayout valueBox) {
        Context ctx = getContext();
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.HORIZONTAL);
        // Three small square colour patches before the value text.
        LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(dp(12), dp(12));
        cellLp.rightMargin = dp(3);
        for (int i = 0; i < 3; i++) {
            box.addView(new View(ctx), new LinearLayout.LayoutParams(cellLp));
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(7);
        // Inserted at index 0 so the chips sit before the value text.
        valueBox.addView(box, 0, lp);
        return box;
    }

    /** Value color: a switched-off toggle is muted, everything else is regular. */
    private int valueColor(RowView rv) {
        // Muted only for a toggle whose value text is exactly "выкл.". Any other text keeps the
        // regular colour.
        if (rv.row.kind == SettingsModel.KIND_TOGGLE && SettingsModel.TOGGLE_OFF.equals(rv.row.value)) {
            return UiTheme.TEXT_SECONDARY;
        }
        return UiTheme.TEXT_PRIMARY;
    }

    private void styleRow(RowView rv) {
        Context ctx = getContext();
        // A RowView that is no longer in rowViews is never drawn as selected.
        int pos = rowViews.indexOf(rv);
        boolean selected = pos >= 0 && pos == currentPos;
        // A new background is built on every call so a palette change picks up the new
        // selected/focus colours.
        rv.view.setBackground(UiTheme.focusableCard(ctx, PANEL_LIST,
                UiTheme.paletteSelectedBackground(prefs), UiTheme.BORDER_SUBTLE, UiTheme.paletteFocusBorder(prefs), 6f));
        rv.view.setSelected(selected);
        rv.view.refreshDrawableState();
        // The pay-screen row is highlighted while not selected.
        boolean highlight = !selected && rv.row.id == SettingsModel.ID_ROOT_PAY;
        rv.label.setTextColor(highlight ? UiTheme.GOLD : UiTheme.TEXT_PRIMARY);
        rv.value.setTextColor(valueColor(rv));
    }

    private RowView currentRow() {
        if (currentPos < 0 || currentPos >= rowViews.size()) return null;
        return rowViews.get(currentPos);
    }

    /**
     * Select a row. With {@code giveFocus} the row also takes focus and the list scrolls to keep it
     * visible; without it only the selection and help are updated.
     */
    private void setCurrent(int pos, boolean giveFocus) {
        int prev = currentPos;
        currentPos = pos;
        // The previous row is restyled after currentPos changes, so it draws as unselected.
        if (prev >= 0 && prev < rowViews.size()) styleRow(rowViews.get(prev));
        if (pos >= 0 && pos < rowViews.size()) {
            RowView rv = rowViews.get(pos);
            rowFocusId = rv.row.id;
            rowFocusIndex = pos;
            // The main-menu memory is updated only while at root, so section moves never overwrite
            // it.
            if (activeSection == SettingsModel.SECTION_ROOT) rootFocusId = rv.row.id;
            styleRow(rv);
            updateHelp();
            if (!giveFocus) return;
            // When the row refuses focus right now, the request is retried after the current event
            // has been dispatched.
            if (!rv.view.requestFocus()) returnFocusToCurrent();
            // The scroll waits for the next pre-draw so row positions are measured after layout.
            revealCurrent();   // keep the current row visible after a DPAD move
        } else {
            updateHelp();
        }
    }

    /**
     * Put focus back on the current row (posted), and keep it visible, as long as the selection has not
     * changed in the meantime.
     */
    private void returnFocusToCurrent() {
        final int pos = currentPos;
        if (pos < 0 || pos >= rowViews.size()) return;
        final RowView target = rowViews.get(pos);
        // Post so we fix focus after the current dispatch resolved it.
        target.view.post(() -> {
            // Runs only if, in the meantime, the selection index is unchanged and the same RowView
            // object still sits there. A rebuild that put a different row at that index is
            // ignored.
            if (pos == currentPos && pos < rowViews.size()
                    && rowViews.get(pos) == target && target.view.requestFocus()) {
                revealCurrent();
            }
        });
    }

    /**
     * Scroll the list just enough to keep the current row fully on screen (no jumping for rows already
     * visible).
     */
    private void revealCurrent() {
        final ViewTreeObserver observer = rightScroll.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot listener that removes itself on the first pre-draw. isAlive() is
                // checked because calling remove on a dead observer throws, and the captured
                // observer can go stale.
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                RowView rv = currentRow();
                // The row is not laid out yet, so the scroll is skipped. Returning true lets the
                // frame draw.
                if (rv == null || rv.view.getHeight() <= 0) return true;
                int scrollY = rightScroll.getScrollY();
                int target = scrollY;
                // Scrolls only as far as needed. Example: scrollY 200, viewport 400, row 560..640
                // gives 640 - 400 = 240. A row with top 150 gives 150. A row fully inside the
                // viewport causes no scroll.
                if (rv.view.getTop() < scrollY) target = rv.view.getTop();
                else if (rv.view.getBottom() > scrollY + rightScroll.getHeight())
                    target = rv.view.getBottom() - rightScroll.getHeight();
                if (target != scrollY) rightScroll.scrollTo(0, target);
                return true;
            }
        });
    }

    /**
     * Focus arrived on another row by itself. Mirror it into the selection if the window has focus;
     * otherwise put focus back on the current row.
     */
    private void onRowFocused(RowView rv) {
        int pos = rowViews.indexOf(rv);
        if (pos < 0 || pos == currentPos) return;
        // With the window unfocused (e.g. a dialog on top) a focus jump is undone rather than
        // followed, so the selection does not drift.
        if (hasWindowFocus()) setCurrent(pos, false);
        else returnFocusToCurrent();
    }

    /** Tap on a row: select it (without scrolling) and activate it. */
    private void onRowTapped(RowView rv) {
        // A tap delivered after the page was hidden is ignored.
        if (getVisibility() != VISIBLE) return;   // swallowed tap after the page was hidden
        int pos = rowViews.indexOf(rv);
        if (pos < 0) return;
        // No focus is given, so a tap never scrolls the list.
        if (pos != currentPos) setCurrent(pos, false);
        activate(rv);
    }

    // ── Description (left column) ────────────────────────────────────────

    private void updateHelp() {
        SettingsModel.Row row = currentRow() == null ? null : currentRow().row;
        tvHelpTitle.setText(row == null ? "" : row.label);
        String variants = row == null ? "" : row.helpText();
        tvHelpVariants.setText(variants);
        tvHelpVariants.setVisibility(variants.isEmpty() ? View.GONE : View.VISIBLE);
        boolean hasHint = row != null && row.hint != null && !row.hint.isEmpty();
        tvHelpHint.setText(hasHint ? row.hint : "");
        tvHelpHint.setVisibility(hasHint ? View.VISIBLE : View.GONE);
    }

    // ── Footer (bottom) and header (top) ──────────────────────────────────────────────────

    private void updateFrame() {
        boolean atRoot = activeSection == SettingsModel.SECTION_ROOT;
        tvTitle.setText(SettingsModel.sectionTitle(activeSection));
        tvBackLabel.setText(atRoot ? "Закрыть" : "Назад");
        boxChangeValue.setVisibility(atRoot ? View.GONE : View.VISIBLE);
    }

    // ── Keys ───────────────────────────────────────────────────────────

    /** While visible, the page handles DPAD, OK/Enter and Back itself. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getVisibility() != VISIBLE) return super.dispatchKeyEvent(event);
        if (!isScreenKey(event.getKeyCode())) return super.dispatchKeyEvent(event);
        // Track the section level at keyDown; if on a held key (repeat) the level has changed since
        // (e.g. Back from a section to the menu), swallow the repeat so the old hold does not act on
        // the new level. A fresh press (repeat 0) works normally.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The level is recorded on the first press only. A repeat that arrives after the level
            // changed is consumed and does nothing.
            if (event.getRepeatCount() == 0) keyDownLevel = activeSection;
            else if (activeSection != keyDownLevel) return true;
            onRemoteKey(event.getKeyCode(), event.getRepeatCount());
        }
        // All events for screen keys are consumed, ACTION_UP included, so nothing else acts on
        // half of a key.
        return true;
    }

    private void onRemoteKey(int keyCode, int repeat) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                moveCurrent(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveCurrent(1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                stepCurrent(-1, repeat > 0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                stepCurrent(1, repeat > 0);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // OK acts only on the first press; holding it does not repeat the action.
                if (repeat == 0) activateCurrent();
                break;
            case KeyEvent.KEYCODE_BACK:
                // A held Back's auto-repeat must not walk up through the menu levels — only the
                // first press navigates; repeats are swallowed.
                if (repeat != 0) break;
                if (!handleBack()) listener.onCloseRequested();
                break;
            default:
                break;
        }
    }

    private void moveCurrent(int delta) {
        if (rowViews.isEmpty()) return;
        // With nothing selected, Down starts from -1 and picks the first row, and Up starts from
        // size and picks the last.
        int from = currentPos < 0 ? (delta > 0 ? -1 : rowViews.size()) : currentPos;
        // Clamped at both ends, with no wrap-around. At an end nothing happens.
        int next = Math.max(0, Math.min(rowViews.size() - 1, from + delta));
        if (next != currentPos) setCurrent(next, true);
    }

    /** Change the value without opening the editor (DPAD Left/Right). */
    private void stepCurrent(int dir, boolean repeat) {
        RowView rv = currentRow();
        if (rv == null) return;
        if (activeSection == SettingsModel.SECTION_ROOT) {
            // At root only a fresh Right press opens the section. Left and held repeats do
            // nothing.
            if (dir > 0 && !repeat) activate(rv); // Right on the root list - open the section
            return;
        }
        SettingsModel.Row row = rv.row;
        if (row.kind == SettingsModel.KIND_TOGGLE) {
            // Toggles ignore auto-repeat so a held key does not flip the value back and forth.
            if (!repeat) toggleRow(rv);
        } else if (row.hasOptions()) {
            // A negative index from stepRow means no change and is skipped.
            int idx = SettingsModel.stepRow(row, dir);
            if (idx >= 0) applyIndex(rv, idx);
        }
    }

    private void activateCurrent() {
        RowView rv = currentRow();
        if (rv != null) activate(rv);
    }

    private void activate(RowView rv) {
        SettingsModel.Row row = rv.row;
        switch (row.kind) {
            case SettingsModel.KIND_NAV:
                openNav(row);
                break;
            case SettingsModel.KIND_TOGGLE:
                toggleRow(rv);
                break;
            case SettingsModel.KIND_CHOICE:   // choice dialog
                showChoiceDialog(rv);
                break;
            case SettingsModel.KIND_CYCLE:   // step to the next option
                // applyIndex range-checks the index, so a negative result from stepRow is dropped
                // there.
                applyIndex(rv, SettingsModel.stepRow(row, 1));
                break;
            case SettingsModel.KIND_ACTION:
                performAction(row.id);
                break;
            default:
                break;
        }
    }

    // ── Touch gestures over the page ──────────────────────────────────

    /**
     * The page takes all touches itself. A horizontal swipe to the left (with touch gestures enabled)
     * acts like Back. Once a swipe is recognised, the rows get a CANCEL and the rest of the gesture
     * is swallowed; multi-touch is never treated as a page swipe.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Every gesture starts undecided, whatever the previous gesture ended as.
            swipeState = SWIPE_PENDING;
            swipeStartX = ev.getX();
            swipeStartY = ev.getY();
        } else if (swipeState == SWIPE_DECIDED) {
            // A recognised swipe swallows the rest of the gesture.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) swipeState = SWIPE_IDLE;
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // A second finger ends swipe detection for this gesture. Later events pass straight to
            // the children.
            swipeState = SWIPE_IDLE;   // multi-touch — not a page gesture
        } else if (action == MotionEvent.ACTION_MOVE && swipeState == SWIPE_PENDING) {
            float dx = ev.getX() - swipeStartX;
            float dy = ev.getY() - swipeStartY;
            // Nothing is decided until the finger has travelled swipeReachPx on either axis. Until
            // then every event also reaches the rows, so taps and list scrolls work.
            if (Math.abs(dx) >= swipeReachPx || Math.abs(dy) >= swipeReachPx) {
                // The result is stored directly as the swipe state. Only SWIPE_DECIDED takes the
                // gesture away from the rows.
                swipeState = SettingsModel.strokeKind(dx, dy, swipeReachPx, SettingsModel.SWIPE_RATIO);
            }
            if (swipeState == SWIPE_DECIDED) {
                // Drop the press the rows already got, and the gesture goes to the page instead.
                cancelRows(ev);
                // Only a leftward stroke with touch gestures on acts as Back, and it acts once,
                // because later events hit the SWIPE_DECIDED branch. A decided rightward stroke,
                // or any stroke with gestures off, is still swallowed.
                if (prefs.isTouchGestures() && ev.getX() < swipeStartX && !handleBack()) {
                    listener.onCloseRequested();
                }
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swipeState = SWIPE_IDLE;   // taps/scrolls as usual
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Sends CANCEL to the children for the press already sent to them. */
    private void cancelRows(MotionEvent source) {
        // A copy is cancelled so the caller's event stays untouched. The copy is recycled after
        // use.
        MotionEvent cancel = MotionEvent.obtain(source);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // Goes through super so the cancel does not re-enter the swipe logic of this class.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    // ── Actions ───────────────────────────────────────────────

    /** Sets a new option index for the row and saves. */
    private void applyIndex(RowView rv, int newIdx) {
        int id = rv.row.id;
        switch (id) {
            case SettingsModel.ID_PALETTE: {
                UiPalette[] palettes = UiPalette.all();
                if (!inRange(newIdx, palettes.length)) return;
                prefs.setPaletteId(palettes[newIdx].id);
                listener.onSettingsChanged(false);
                // Existing rows and the preview frame are recoloured in place; the list is not
                // rebuilt.
                applyPalette();
                break;
            }
            case SettingsModel.ID_SEEK_STEP: {
                int[] presets = UiMetrics.seekStepPresetsSec();
                if (!inRange(newIdx, presets.length)) return;
                prefs.setSeekStepSec(presets[newIdx]);
                break;
            }
            case SettingsModel.ID_UI_SCALE: {
                String[] ids = UiMetrics.scalePresetIds();
                if (!inRange(newIdx, ids.length)) return;
                prefs.setUiScaleId(ids[newIdx]);
                listener.onSettingsChanged(false);
                // The whole page is rescaled, not just the list, because every view was sized at
                // the old scale.
                UiScale.apply(root, prefs.getUiScaleId());
                break;
            }
            case SettingsModel.ID_VIDEO_SCALE:
                // The index itself is stored as the mode, not a value looked up from an array.
                if (!inRange(newIdx, SettingsModel.VIDEO_SCALE_LABELS.length)) return;
                prefs.setVideoScaleMode(newIdx);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_INFOBAR_TIMEOUT:
                if (!inRange(newIdx, SettingsModel.INFOBAR_TIMEOUTS_SEC.length)) return;
                prefs.setInfobarTimeoutSec(SettingsModel.INFOBAR_TIMEOUTS_SEC[newIdx]);
                break;
            case SettingsModel.ID_KEY_UP_DOWN:
                if (!inRange(newIdx, SettingsModel.UP_DOWN_ACTIONS.length)) return;
                prefs.setKeyUpDownAction(SettingsModel.UP_DOWN_ACTIONS[newIdx]);
                break;
            case SettingsModel.ID_KEY_OK:
                if (!inRange(newIdx, SettingsModel.OK_ACTIONS.length)) return;
                prefs.setKeyOkAction(SettingsModel.OK_ACTIONS[newIdx]);
                break;
            case SettingsModel.ID_KEY_LEFT_RIGHT:
                if (!inRange(newIdx, SettingsModel.LEFT_RIGHT_ACTIONS.length)) return;
                prefs.setKeyLeftRightAction(SettingsModel.LEFT_RIGHT_ACTIONS[newIdx]);
                break;
            case SettingsModel.ID_KEY_BACK:
                if (!inRange(newIdx, SettingsModel.BACK_ACTIONS.length)) return;
                prefs.setKeyBackAction(SettingsModel.BACK_ACTIONS[newIdx]);
                break;
            case SettingsModel.ID_LONG_OK:
                if (!inRange(newIdx, SettingsModel.LONG_OK_ACTIONS.length)) return;
                prefs.setLongOkAction(SettingsModel.LONG_OK_ACTIONS[newIdx]);
                break;
            // Unknown ids return without saving or refreshing.
            default:
                return;
        }
        refreshValues();
        // Row heights changed with the scale, so the current row may have left the viewport.
        if (id == SettingsModel.ID_UI_SCALE) revealCurrent(); // row sizes have changed - keep the current row in view
    }

    /**
     * Ids here must match writeToggle. An unknown id reads false, and the write that follows is
     * dropped.
     */
    private boolean readToggle(int id) {
        switch (id) {
            case SettingsModel.ID_SHOW_CLOCK:
                return prefs.isShowClock();
            case SettingsModel.ID_SHOW_LOGOS:
                return prefs.isShowLogos();
            case SettingsModel.ID_BITRATE_RES:
                return prefs.isShowBitrateRes();
            case SettingsModel.ID_NEXT_EPG:
                return prefs.isShowNextEpg();
            case SettingsModel.ID_TOUCH_GESTURES:
                return prefs.isTouchGestures();
            case SettingsModel.ID_AUTO_PLAY_LAST:
                return prefs.isAutoPlayLast();
            case SettingsModel.ID_AUTO_CHECK_UPDATES:
                return prefs.isAutoCheckUpdates();
            case SettingsModel.ID_ARCHIVE_BADGES:
                return prefs.isShowArchiveBadges();
            case SettingsModel.ID_RED_ARCHIVE_EPG:
                return prefs.isRedArchiveEpg();
            case SettingsModel.ID_EPG_IN_LIST:
                return prefs.isShowEpgInList();
            case SettingsModel.ID_RECENT_LIST:
                return prefs.isShowRecentList();
            case SettingsModel.ID_HIDE_ADULT:
                return prefs.isHideAdult();
            case SettingsModel.ID_SORT_ALPHA:
                return prefs.isSortAlpha();
            case SettingsModel.ID_DIRECT_FULLSCREEN:
                return prefs.isDirectFullscreenOnChannelClick();
            case SettingsModel.ID_TOP_CATEGORY_BAR:
                return prefs.isShowTopCategoryBar();
            case SettingsModel.ID_TOP_SEARCH_BAR:
                return prefs.isShowTopSearchBar();
            case SettingsModel.ID_BOTTOM_ACTION_BAR:
                return prefs.isShowBottomActionBar();
            case SettingsModel.ID_PIP_BUTTON:
                return prefs.isShowPipButton();
            case SettingsModel.ID_PAY_BUTTON:
                return prefs.isShowPayButton();
            default:
                return false;
        }
    }

    private void writeToggle(int id, boolean value) {
        switch (id) {
            case SettingsModel.ID_SHOW_CLOCK:
                prefs.setShowClock(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_SHOW_LOGOS:
                prefs.setShowLogos(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_BITRATE_RES:
                prefs.setShowBitrateRes(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_NEXT_EPG:
                prefs.setShowNextEpg(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_TOUCH_GESTURES:
                prefs.setTouchGestures(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_AUTO_PLAY_LAST:
                prefs.setAutoPlayLast(value);
                break;
            case SettingsModel.ID_AUTO_CHECK_UPDATES:
                prefs.setAutoCheckUpdates(value);
                break;
            case SettingsModel.ID_ARCHIVE_BADGES:
                prefs.setShowArchiveBadges(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_RED_ARCHIVE_EPG:
                prefs.setRedArchiveEpg(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_EPG_IN_LIST:
                prefs.setShowEpgInList(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_RECENT_LIST:
                prefs.setShowRecentList(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_HIDE_ADULT:
                prefs.setHideAdult(value);
                // The only toggle that asks the host to reload the list. ID_AUTO_PLAY_LAST,
                // ID_AUTO_CHECK_UPDATES and ID_DIRECT_FULLSCREEN only save, without notifying.
                listener.onSettingsChanged(true);
                break;
            case SettingsModel.ID_SORT_ALPHA:
                prefs.setSortAlpha(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_DIRECT_FULLSCREEN:
                prefs.setDirectFullscreenOnChannelClick(value);
                break;
            case SettingsModel.ID_TOP_CATEGORY_BAR:
                prefs.setShowTopCategoryBar(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_TOP_SEARCH_BAR:
                prefs.setShowTopSearchBar(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_BOTTOM_ACTION_BAR:
                prefs.setShowBottomActionBar(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_PIP_BUTTON:
                prefs.setShowPipButton(value);
                listener.onSettingsChanged(false);
                break;
            case SettingsModel.ID_PAY_BUTTON:
                prefs.setShowPayButton(value);
                listener.onSettingsChanged(false);
                break;
            default:
                break;
        }
    }

    /** Flips a toggle. Turning off the 18+ filter while parental control is on needs the code. */
    private void toggleRow(RowView rv) {
        boolean next = !readToggle(rv.row.id);
        // Only switching the 18+ row off under parental control needs the code. Switching it on is
        // always free.
        if (!next && rv.row.id == SettingsModel.ID_HIDE_ADULT && prefs.isParentalControlOn()) {
            askParentalCodeToHideAdult();
            return;
        }
        writeToggle(rv.row.id, next);
        refreshValues();
    }

    private void performAction(int id) {
        // Ids 500..599 are key-learning rows. Example: id 503 edits the key of action 3.
        if (id >= SettingsModel.ID_LEARN_BASE && id < SettingsModel.ID_TOP_CATEGORY_BAR) {
            showKeyLearnDialog(id - SettingsModel.ID_LEARN_BASE);
            return;
        }
        switch (id) {
            case SettingsModel.ID_ACCOUNT:
                // One row with two meanings: with an external slot and no SyviLor token it switches
                // account, otherwise it logs out.
                if (externalActive && !hasSyvilorToken) listener.onSwitchToSyvilor();
                else listener.onLogout();
                break;
            case SettingsModel.ID_REFRESH_CATALOG:
                listener.onRefreshCatalog();
                // The catalog refresh also closes the page.
                listener.onCloseRequested();
                break;
            case SettingsModel.ID_CLEAR_LOGO_CACHE:
                listener.onClearLogoCache();
                break;
            case SettingsModel.ID_RESET_DEFAULTS:
                prefs.resetDefaults();
                listener.onSettingsChanged(false);
                // A full rebuild rather than refreshValues, so the whole list, focus included, is
                // redrawn from the reset prefs.
                renderList(true);
                break;
            case SettingsModel.ID_RESET_KEYS:
                prefs.resetLearnedKeys();
                refreshValues();
                break;
            case SettingsModel.ID_CHECK_UPDATES:
                listener.onCheckUpdates();
                break;
            case SettingsModel.ID_EXPORT_DIAGNOSTICS:
                listener.onExportDiagnostics();
                break;
            default:
                break;
        }
    }

    /** Opening a section = going one level deeper in the same page; other nav rows call out. */
    private void openNav(SettingsModel.Row item) {
        // Ids inside SECTION_TITLES' range open a section in place. This check comes before the
        // other root rows.
        if (item.id >= 0 && item.id < SettingsModel.SECTION_TITLES.length) {
            // Stored so Back lands on this row again.
            rootFocusId = item.id;        // remember the section we came from
            activeSection = item.id;
            rowFocusId = -1;
            rowFocusIndex = 0;
            renderList(true);
        } else if (item.id == SettingsModel.ID_ROOT_PARENTAL) {
            openParentalControl();
        } else if (item.id == SettingsModel.ID_ROOT_PLAYLISTS) {
            listener.onOpenPlaylists();
        } else if (item.id == SettingsModel.ID_ROOT_PAY) {
            listener.onOpenPayScreen();
        }
    }

    /** Option selection dialog for a row. */
    private void showChoiceDialog(RowView rv) {
        final SettingsModel.Row row = rv.row;
        final boolean palettes = row.id == SettingsModel.ID_PALETTE;
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return row.options.length;
            }

            @Override
            public Object getItem(int position) {
                return row.options[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Assumes option position i is UiPalette.all()[i], the same mapping applyIndex
                // uses for ID_PALETTE.
                UiPalette preview = palettes ? UiPalette.all()[position] : null;
                return makeChoiceItem(parent.getContext(), row.options[position],
                        position == row.index, preview);
            }
        };
        AlertDialog dialog = UiTheme.dialogBuilder(getContext(), prefs)
                .setTitle(row.label)
                .setAdapter(adapter, (d, which) -> applyIndex(rv, which))
                .create();
        // Put focus back on the current row when the dialog closes.
        dialog.setOnDismissListener(d -> returnFocusToCurrent());
        dialog.show();
        // Called after show() so the list view is populated. Index 0 is already the first visible
        // item.
        if (row.index > 0) dialog.getListView().setSelection(row.index);
    }

    /**
     * Option item for the selection dialog: for palettes — swatches with the 3 main colors + a label.
     */
    private View makeChoiceItem(Context context, String text, boolean selected, UiPalette preview) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        // Scaled by the UI-scale preset, matching the rest of the settings rows.
        float scale = UiMetrics.scaleFactor(prefs.getUiScaleId());
        // The dialog is not scaled by UiScale.apply, so sizes are scaled by hand. Example: factor
        // 1.25 turns 16dp into 20dp.
        int padH = UiTheme.dp(context, 16f * scale);
        int padV = UiTheme.dp(context, 11f * scale);
        item.setPadding(padH, padV, padH, padV);

        if (preview != null) {
            int[] swatches = {preview.accentColor, preview.selectedBackgroundColor, preview.focusBorderColor};
            for (int c : swatches) {
                View swatch = new View(context);
                int swatchSize = UiTheme.dp(context, 14f * scale);
                LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(swatchSize, swatchSize);
                sLp.rightMargin = UiTheme.dp(context, 4f * scale);
                swatch.setBackground(UiTheme.roundRect(c, 0x66FFFFFF, UiTheme.dp(context, 1), UiTheme.dp(context, 3)));
                item.addView(swatch, sLp);
            }
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(UiTheme.dp(context, 6f * scale), 0);
            item.addView(new View(context), gap);
        }

        TextView label = new TextView(context);
        label.setText(selected ? "✓ " + text : text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiMetrics.scaleSp(16f, prefs.getUiScaleId()));
        item.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return item;
    }

    /**
     * Remote key learning for an action: the next key pressed in the dialog is saved for the action.
     * Arrows, OK/Enter, Back and Power are not assignable; "Clear" removes the binding, "Cancel"/Back
     * closes.
     */
    private void showKeyLearnDialog(final int action) {
        Context ctx = getContext();
        int current = prefs.getLearnedKeyCode(action);
        String message = "Действие: " + PlayerPrefs.actionLabel(action)
                + "\nТекущая кнопка: " + PlayerPrefs.keyCodeLabel(current)
                + "\n\nНажмите любую кнопку пульта, чтобы назначить её на действие."
                + "\n(Стрелки, OK и Back здесь управляют самим окном и не назначаются.)";
        AlertDialog dialog = UiTheme.dialogBuilder(ctx, prefs)
                .setTitle("Назначение кнопки пульта")
                .setMessage(message)
                .setPositiveButton("Очистить", (dialogInterface, which) -> {
                    // 0 is stored as "no binding".
                    prefs.setLearnedKeyCode(action, 0);
                    afterLearnDialogClosed();
                })
                .setNegativeButton("Отмена", (dialogInterface, which) -> afterLearnDialogClosed())
                .create();
        // Back or a tap outside cancels, and the values and focus are still refreshed.
        dialog.setOnCancelListener(dialogInterface -> afterLearnDialogClosed());
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Only ACTION_DOWN is looked at. Returning false leaves the listed keys to the dialog
            // itself, so they move between buttons, press them, or cancel.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Клавиши управления самим окном и питание не назначаются.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_POWER:
                    return false;
                default:
                    break;
            }
            // Any other key, including one already bound elsewhere, is stored for this action.
            prefs.setLearnedKeyCode(action, keyCode);
            Toast.makeText(ctx, "Назначено: " + PlayerPrefs.keyCodeLabel(keyCode), Toast.LENGTH_SHORT).show();
            // dismiss() does not fire the cancel listener, so the follow-up runs here exactly
            // once.
            dialogInterface.dismiss();
            afterLearnDialogClosed();
            return true;   // the key is consumed
        });
        dialog.show();
    }

    private void afterLearnDialogClosed() {
        refreshValues();
        returnFocusToCurrent();
    }

    /**
     * Parental control. Without a code: set a new code and hide 18+ channels. With a code: an action
     * list — hide 18+ channels (only while the filter is off), change the code, or turn parental
     * control off.
     */
    private void openParentalControl() {
        if (!prefs.isParentalControlOn()) {
            // There is no code yet: set a code + hide 18+ channels.
            PinDialogs.askNewCode(getContext(), "Родительский контроль", code -> {
                // null: no new code was given, and nothing changes.
                if (code == null) return;
                // Only the hash of the code is stored.
                prefs.setParentalCodeHash(ParentalControl.hash(code));
                prefs.setHideAdult(true);
                listener.onSettingsChanged(true);
                afterParentalDialogClosed();
            });
            return;
        }
        // Пункты по состоянию фильтра: при выключенном фильтре первым идёт «Скрыть каналы 18+».
        // Смена кода и отключение контроля доступны всегда.
        boolean filterOn = prefs.isHideAdult();
        String[] actions = filterOn
                ? new String[]{"Сменить код", "Отключить родительский контроль"}
                : new String[]{"Скрыть каналы 18+", "Сменить код", "Отключить родительский контроль"};
        // Index of "Сменить код". Filter off: 0 hides 18+, 1 changes the code, 2 disables. Filter
        // on: 0 changes, 1 disables.
        int actChange = filterOn ? 0 : 1;   // индекс «Сменить код» в actions
        AlertDialog dialog = UiTheme.dialogBuilder(getContext(), prefs)
                .setTitle("Родительский контроль")
                .setItems(actions, (d, which) -> post(() -> {
                    if (which < actChange) {
                        // «Скрыть каналы 18+» - только при выключенном фильтре; код не запрашивается.
                        prefs.setHideAdult(true);
                        listener.onSettingsChanged(true);
                        afterParentalDialogClosed();
                    } else if (which == actChange) changeParentalCode();
                    else disableParentalControl();
                }))
                .setNegativeButton("Отмена", null)
                .create();
        // Put focus back on the current row when the dialog closes.
        dialog.setOnDismissListener(d -> returnFocusToCurrent());
        dialog.show();
    }

    private void changeParentalCode() {
        PinDialogs.askCode(getContext(), "Введите родительский код", prefs.getParentalCodeHash(),
                current -> {
                    // null: the code was not accepted, so only the focus is restored.
                    if (current == null) {
                        returnFocusToCurrent();
                        return;
                    }
                    PinDialogs.askNewCode(getContext(), "Родительский контроль", code -> {
                        if (code != null) {
                            prefs.setParentalCodeHash(ParentalControl.hash(code));
                            Toast.makeText(getContext(), "Родительский код изменён",
                                    Toast.LENGTH_SHORT).show();
                        }
                        afterParentalDialogClosed();
                    });
                });
    }

    private void disableParentalControl() {
        PinDialogs.askCode(getContext(), "Введите родительский код", prefs.getParentalCodeHash(),
                code -> {
                    if (code == null) {
                        returnFocusToCurrent();
                        return;
                    }
                    prefs.setParentalCodeHash("");
                    // Only the stored code hash changes; the 18+ filter keeps its current value.
                    Toast.makeText(getContext(), "Родительский контроль отключён", Toast.LENGTH_SHORT)
                            .show();
                    afterParentalDialogClosed();
                });
    }

    /** Turning off the 18+ filter under parental control: asks the code first. */
    private void askParentalCodeToHideAdult() {
        PinDialogs.askCode(getContext(), "Введите родительский код", prefs.getParentalCodeHash(),
                code -> {
                    if (code == null) {
                        returnFocusToCurrent();
                        return;
                    }
                    prefs.setHideAdult(false);
                    listener.onSettingsChanged(true);
                    afterParentalDialogClosed();
                });
    }

    /** Refreshes the values and puts focus back on the current row. */
    private void afterParentalDialogClosed() {
        refreshValues();
        returnFocusToCurrent();
    }

    private static final class HintButton {
        final View box;
        final TextView label;
        HintButton(View box, TextView label) {
            this.box = box;
            this.label = label;
        }
    }

    /** A footer button with a key badge and an action label. Returns the button box and its label. */
    private HintButton addHintButton(LinearLayout footer, String keyLabel, String actionLabel,
                                     View.OnClickListener onClick) {
        Context ctx = getContext();
        LinearLayout b = new LinearLayout(ctx);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        // Touch only; DPAD focus never lands on footer buttons.
        b.setFocusable(false);
        b.setClickable(true);
        b.setPadding(dp(6), dp(4), dp(6), dp(4));
        b.setOnClickListener(onClick);

        TextView key = new TextView(ctx);
        key.setText(keyLabel);
        key.setGravity(Gravity.CENTER);
        key.setTextSize(10.5f);
        key.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        key.setTextColor(UiTheme.TEXT_PRIMARY);
        key.setPadding(dp(7), dp(2), dp(7), dp(2));
        key.setBackground(UiTheme.roundRect(UiTheme.BG_CARD, UiTheme.BORDER_SUBTLE,
                dp(1), dp(6)));
        LinearLayout.LayoutParams keyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        keyLp.rightMargin = dp(6);
        b.addView(key, keyLp);

        TextView label = new TextView(ctx);
        label.setText(actionLabel);
        label.setTextSize(11.5f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(UiTheme.TEXT_PRIMARY);
        label.setSingleLine(true);
        b.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Equal weights split the footer width evenly between the buttons.
        footer.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return new HintButton(b, label);
    }

    private int dp(float v) {
        return UiTheme.dp(getContext(), v);
    }

    /** Is the index inside the options array. */
    private static boolean inRange(int newIdx, int size) {
        return newIdx >= 0 && newIdx < size;
    }

    /** Is this key handled by the page itself (the rest goes to super). */
    private static boolean isScreenKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return false;
        }
    }

    /** Views of a row plus the row they show (updated through refreshValues). */
    private static final class RowView {
        /**
         * Replaced by refreshValues with the row from each new snapshot.
         */
        SettingsModel.Row row;
        View view;
        TextView label;
        TextView value;
        LinearLayout valueBox;
        LinearLayout chips;
    }
}
