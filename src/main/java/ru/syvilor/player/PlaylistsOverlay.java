package ru.syvilor.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Playlist manager overlay: the built-in syvilor entry plus the user's playlist
 * slots in a left menu column, and an editor for the selected entry on the
 * right. Edits go to a copy of the slot (the draft); checks and loads run
 * through {@link PlaylistLoader} and the result is handed to the {@link Listener}.
 */
public final class PlaylistsOverlay extends FrameLayout {

    /** startCheck mode: only report the result. */
    private static final int CHECK_ONLY = 0;
    /** startCheck mode: check, then save and open. */
    private static final int SAVE_AND_OPEN = 1;
    /** startCheck mode: reload, then save and open. */
    private static final int REFRESH_AND_OPEN = 2;

    /** Tag of the left-column row for entry {@code id} (0 = syvilor). */
    private static final String MENU_TAG_PREFIX = "playlist_menu_";
    /** Synthetic menu id of the "+ Добавить плейлист" row. */
    private static final int NEW_SLOT = -1;

    private static final String TAG_SOURCE = "playlist_source";
    private static final String TAG_URL = "playlist_url";
    private static final String TAG_FILE = "playlist_file";
    private static final String TAG_HOST = "playlist_host";
    private static final String TAG_USER = "playlist_user";
    private static final String TAG_PASS = "playlist_pass";
    private static final String TAG_NAME = "playlist_name";
    private static final String TAG_UA = "playlist_user_agent";
    private static final String TAG_EPG_MODE = "playlist_epg_mode";
    private static final String TAG_EPG_URL = "playlist_epg_url";
    private static final String TAG_EPG_HOURS = "playlist_epg_hours";
    private static final String TAG_ADVANCED = "playlist_advanced";
    private static final String TAG_CHECK = "playlist_check";
    private static final String TAG_REFRESH = "playlist_refresh";
    private static final String TAG_DELETE = "playlist_delete";
    private static final String TAG_PRIMARY = "playlist_primary";

    /** Receives the current text of an editor input. */
    private interface SetText { void set(String v); }

    private final PlayerPrefs prefs;
    private final PlaylistStore store;
    private final PlaylistLoader loader;
    private final Listener listener;
    /**
     * Background results are posted here, so all editor state is touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs file-name resolutions one at a time, in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // --- dynamic layout state ---
    private LinearLayout leftMenuCol;
    private LinearLayout editorCol;
    private TextView tvSectionTitle;
    private TextView tvStatus;
    private TextView primaryButton;
    private TextView tvClock;
    private LinearLayout rightWrap;

    // --- editor lifecycle ---
    /** Selected entry: 0 = syvilor, a positive slot id, or {@link #NEW_SLOT}. */
    private int selectedId = 0;
    /** Editable deep copy of the selected slot; null for syvilor / no selection. */
    private PlaylistSlot draft;
    /** draft.sourceKey() at open — a change means the source is reloaded. */
    private String storedSourceKey = "";
    /** Normalised draft.userAgent at open. */
    private String storedUserAgent = "";
    /** The selected entry is an unsaved "+ Добавить плейлист" draft. */
    private boolean draftIsNew = false;
    /** Whether the advanced editor section is shown. */
    private boolean advancedExpanded = false;
    /** syvilor login state shown in the menu and the info panel. */
    private boolean hasSyvilorToken = false;
    private String syvilorUsername = "";
    /** True while a check/import is in flight — blocks the commit buttons. */
    private boolean checkBusy = false;
    /** True between the file picker launch and its result for this editor. */
    private boolean awaitingFilePick = false;
    /** Slot the pending file pick targets, captured when the picker opened. */
    private int filePickTargetId = 0;
    /** Guards async results against editor state having changed underneath. */
    private int checkSeq = 0;
    /** Separate guard for file-name resolution results. */
    private int fileSeq = 0;

    /**
     * Callbacks the host implements. {@link #onSaveAndOpen} receives a copy
     * of the committed draft plus its loaded payload (null when nothing was
     * reloaded). {@code onSlotDeleted} runs after the store no longer holds
     * the slot.
     */
    public interface Listener {
        void onLoginSyvilor();
        void onSwitchToSlot(int slotId);
        void onSaveAndOpen(PlaylistSlot slot, PlaylistLoader.Loaded loaded,
                           boolean sourceChanged);
        void onSlotRefreshed(PlaylistSlot slot);
        void onSlotSaved(PlaylistSlot slot, boolean sourceChanged);
        void onSlotDeleted(int slotId);
        void onCloseRequested();
        /** Launch the file picker; the host routes the result to onFilePicked. */
        void onPickFile();
    }

    public PlaylistsOverlay(Context context, PlayerPrefs prefs, PlaylistStore store,
                            PlaylistLoader loader, Listener listener) {
        super(context);
        this.prefs = prefs;
        this.store = store;
        this.loader = loader;
        this.listener = listener;
        setBackgroundColor(UiTheme.BG_VOID);
        // A clickable root consumes touches, so they do not reach the views beneath the overlay.
        setClickable(true);
        setFocusable(true);
        // The overlay takes focus itself only when no child wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        buildUi(context);
    }

    // ====================================================================
    //  UI
    // ====================================================================

    private void buildUi(Context ctx) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UiTheme.dp(ctx, 22);
        root.setPadding(pad, UiTheme.dp(ctx, 14), pad, UiTheme.dp(ctx, 14));
        root.setBackgroundColor(UiTheme.BG_VOID);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Header
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = UiTheme.dp(ctx, 12);
        root.addView(header, hlp);

        TextView title = new TextView(ctx);
        title.setText("Плейлисты");
        title.setTextColor(UiTheme.TEXT_PRIMARY);
        title.setTextSize(22f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        tvClock = new TextView(ctx);
        tvClock.setText(UiTheme.nowClock());
        tvClock.setTextColor(UiTheme.TEXT_SECONDARY);
        tvClock.setTextSize(16f);
        tvClock.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        header.addView(tvClock);

        // Body: menu column on the left, editor card on the right.
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.HORIZONTAL);
        // Disabling baseline alignment keeps the two columns from shifting to line up text
        // baselines.
        body.setBaselineAligned(false);
        root.addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        ScrollView leftScroll = new ScrollView(ctx);
        leftScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        leftMenuCol = new LinearLayout(ctx);
        leftMenuCol.setOrientation(LinearLayout.VERTICAL);
        leftScroll.addView(leftMenuCol, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.95f);
        llp.rightMargin = UiTheme.dp(ctx, 14);
        body.addView(leftScroll, llp);

        rightWrap = new LinearLayout(ctx);
        rightWrap.setOrientation(LinearLayout.VERTICAL);
        rightWrap.setPadding(UiTheme.dp(ctx, 16), UiTheme.dp(ctx, 12),
                UiTheme.dp(ctx, 16), UiTheme.dp(ctx, 10));
        // rightWrap is assigned just above, so the card gets painted. The other views are still
        // null here.
        applyPalette();   // paints the editor card
        body.addView(rightWrap, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.25f));

        tvSectionTitle = new TextView(ctx);
        tvSectionTitle.setTextColor(UiTheme.accent(prefs));
        tvSectionTitle.setTextSize(15f);
        tvSectionTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvSectionTitle.setPadding(0, 0, 0, UiTheme.dp(ctx, 8));
        rightWrap.addView(tvSectionTitle);

        ScrollView editorScroll = new ScrollView(ctx);
        editorScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        editorScroll.setFillViewport(false);
        editorCol = new LinearLayout(ctx);
        editorCol.setOrientation(LinearLayout.VERTICAL);
        editorScroll.addView(editorCol, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rightWrap.addView(editorScroll, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f));

        // Footer: status line + primary commit button.
        LinearLayout footer = new LinearLayout(ctx);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(0, UiTheme.dp(ctx, 7), 0, 0);
        rightWrap.addView(footer, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tvStatus = new TextView(ctx);
        tvStatus.setTextColor(UiTheme.TEXT_SECONDARY);
        tvStatus.setTextSize(12.5f);
        tvStatus.setGravity(Gravity.CENTER_VERTICAL);
        tvStatus.setMinHeight(UiTheme.dp(ctx, 34));
        tvStatus.setPadding(UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 2), UiTheme.dp(ctx, 4), UiTheme.dp(ctx, 2));
        footer.addView(tvStatus, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        primaryButton = new TextView(ctx);
        // A generated id lets editor rows name the button as their next DOWN focus.
        primaryButton.setId(View.generateViewId());
        primaryButton.setTag(TAG_PRIMARY);
        primaryButton.setTextSize(14.5f);
        primaryButton.setTypeface(Typeface.DEFAULT_BOLD);
        primaryButton.setGravity(Gravity.CENTER);
        int pp = UiTheme.dp(ctx, 14);
        primaryButton.setPadding(pp, UiTheme.dp(ctx, 11), pp, UiTheme.dp(ctx, 11));
        UiTheme.styleButton(primaryButton, ctx, prefs, true, 8);
        footer.addView(primaryButton, editorLp(ctx));

        // Both columns are filled only after every view they reference, including primaryButton,
        // exists.
        rebuildLeftMenu(false);
        renderEditor(null);
    }

    /**
     * Re-theme from the prefs: the editor card, the controls, the row
     * backgrounds of both columns and the section title.
     */
    public void applyPalette() {
        // applyPalette runs from buildUi before editorCol and tvSectionTitle exist, which is why
        // those are null-checked too.
        if (rightWrap == null) return;   // before buildUi assigns the card
        Context ctx = getContext();
        rightWrap.setBackground(UiTheme.roundRect(UiTheme.BG_CARD,
                UiTheme.borderSoft(prefs), UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 12)));
        UiTheme.applyControls(this, prefs);
        repaintRows(leftMenuCol);
        repaintRows(editorCol);
        if (tvSectionTitle != null) tvSectionTitle.setTextColor(UiTheme.accent(prefs));
    }

    /**
     * Repaint the backgrounds of the focusable, clickable rows of a column,
     * recolouring the title when the row is a container whose first child is
     * a TextView. Editor inputs are skipped.
     */
    private void repaintRows(LinearLayout col) {
        if (col == null) return;
        for (int i = 0; i < col.getChildCount(); i++) {
            View row = col.getChildAt(i);
            // Inputs keep their own focus card. Non-interactive labels and texts are skipped.
            if (row instanceof EditText || !row.isFocusable() || !row.isClickable()) continue;
            // Only left-column rows carry MENU_TAG_PREFIX tags, so editor rows are always painted
            // unselected.
            boolean selected = (MENU_TAG_PREFIX + selectedId).equals(row.getTag());
            row.setBackground(UiTheme.rowSelector(getContext(), prefs, selected));
            if (row instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) row;
                if (ll.getChildCount() > 0 && ll.getChildAt(0) instanceof TextView) {
                    ((TextView) ll.getChildAt(0)).setTextColor(
                            selected ? UiTheme.accentGlow(prefs) : UiTheme.TEXT_PRIMARY);
                }
            }
        }
    }

    /** Apply the persisted interface scale to both columns. */
    public void applyScale() {
        UiScale.apply(leftMenuCol, prefs.getUiScaleId());
        UiScale.apply(editorCol, prefs.getUiScaleId());
    }

    public void updateClock() {
        if (tvClock != null) tvClock.setText(UiTheme.nowClock());
    }

    /**
     * Push the syvilor login status shown in the menu and the info panel.
     * Rebuilds the columns when syvilor is the open entry.
     */
    public void setSyvilorStatus(boolean hasToken, String username) {
        this.hasSyvilorToken = hasToken;
        this.syvilorUsername = username == null ? "" : username;
        // When another entry is open, the syvilor subtitle picks up the new status on the next menu
        // rebuild.
        if (leftMenuCol != null && selectedId == 0) {
            rebuildLeftMenu(true);
            renderEditor(null);
        }
    }

    /**
     * Show the overlay on {@code slotIdHint}; a positive id that no longer
     * exists in the store opens a new draft instead.
     */
    public void open(int slotIdHint) {
        // A positive hint whose slot was deleted opens a new draft instead of an empty editor.
        int target = slotIdHint > 0 && store.get(slotIdHint) == null ? NEW_SLOT : slotIdHint;
        selectSlot(target);
        focusInitial();
    }

    /**
     * Move focus to the selected entry's menu row (posted one frame so the
     * layout exists), or into the editor when there is no such row.
     */
    public void focusInitial() {
        // The runnable reads selectedId again when it runs, because the selection can change
        // within that frame.
        final int target = selectedId;
        if (target == NEW_SLOT) {
            focusEditorTag(TAG_SOURCE);
            return;
        }
        View menu = findMenuButton(target);
        if (menu != null) {
            menu.post(new Runnable() {
                @Override public void run() {
                    // The row is looked up again by tag, because a rebuild in between replaces the
                    // views.
                    View m = findMenuButton(selectedId);
                    if (m != null) m.requestFocus();
                }
            });
        } else {
            focusEditorTag(TAG_PRIMARY);
        }
    }

    /**
     * File picker result, forwarded by the host. Applied only when a pick
     * was requested and the editor still shows the slot it was requested for.
     */
    public void onFilePicked(Uri uri) {
        // The flag is cleared before the null check, so a cancelled pick does not leave the editor
        // waiting for a later, unrelated result.
        if (!awaitingFilePick) return;
        awaitingFilePick = false;
        if (uri == null) return;                       // picker cancelled
        // filePickTargetId was captured when the picker opened. A result for a slot the user has
        // since left is discarded.
        if (selectedId != filePickTargetId) return;    // editor moved on
        try {
            // Best-effort: not every provider offers persistable grants.
            getContext().getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) { }
        // When there is no draft, a fresh NEW_SLOT draft is opened to receive the file.
        if (draft == null) selectSlot(NEW_SLOT);
        if (draft == null) return;
        // Switching the file drops any in-flight check of the previous source.
        invalidatePending();
        draft.type = PlaylistSlot.TYPE_FILE;
        draft.fileUri = uri.toString();
        // Cleared so the editor shows the raw URI until the resolved name arrives.
        draft.fileName = "";
        // seq, draft identity and URI are captured together. A later pick, a re-selection or a
        // source change each invalidate the pending name.
        final int seq = ++fileSeq;
        final PlaylistSlot expectedDraft = draft;
        final String expectedUri = draft.fileUri;
        renderEditor(TAG_FILE);
        io.execute(new Runnable() {
            @Override public void run() {
                final String name = loader.resolveFileName(uri);
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Install the name only for the exact draft it describes.
                        if (seq != fileSeq || draft != expectedDraft
                                || !expectedUri.equals(draft.fileUri)) return;
                        draft.fileName = name;
                        renderEditor(TAG_FILE);
                    }
                });
            }
        });
    }

    // ====================================================================
    //  Selection + left column
    // ====================================================================

    /**
     * Point the editor at an entry, resetting every per-open state flag.
     * {@code slotId} > 0 = that slot, 0 = syvilor, {@link #NEW_SLOT} = a fresh
     * draft.
     */
    private void selectSlot(int slotId) {
        // Results from the previously open entry must not land in the new one, so pending work is
        // dropped before selectedId changes.
        invalidatePending();
        selectedId = slotId;
        advancedExpanded = false;
        setStatus("", false);
        if (slotId > 0) {
            PlaylistSlot stored = store.get(slotId);
            // A slot that is missing from the store leaves draft null, and the editor then renders
            // only an empty title.
            draft = stored == null ? null : stored.copy();
            // These baselines are what isSourceChanged compares against. They are taken from the
            // stored copy at open, not updated on save.
            storedSourceKey = draft == null ? "" : draft.sourceKey();
            storedUserAgent = draft == null ? "" : normalisedUserAgent(draft.userAgent);
            draftIsNew = false;
        } else if (slotId == NEW_SLOT) {
            draft = new PlaylistSlot();
            draft.type = PlaylistSlot.TYPE_URL;
            storedSourceKey = "";
            storedUserAgent = "";
            // A new draft always counts as a changed source, so committing it goes through a full
            // check.
            draftIsNew = true;
        } else {
            draft = null;
            storedSourceKey = "";
            storedUserAgent = "";
            draftIsNew = false;
        }
        rebuildLeftMenu(false);
        renderEditor(null);
    }

    /**
     * Rebuild the left column: syvilor, each saved slot (type, channel count
     * and the last update stamp), the add row and the close row; optionally
     * restores focus to the selected row.
     */
    private void rebuildLeftMenu(boolean restoreFocus) {
        // Parks focus on the overlay itself before the rows are removed, so focus is not left on a
        // removed view.
        if (restoreFocus) requestFocus();
        leftMenuCol.removeAllViews();
        Context ctx = getContext();

        String syvilorSub = hasSyvilorToken
                ? "Встроенный плейлист tv-service.example · " + syvilorUsername
                : "Встроенный плейлист tv-service.example · без входа";
        // prefix marks the selected row with an arrow and indents the others by the same width.
        View syvilorRow = makeSlotRow(ctx, prefix(0) + "syvilor", syvilorSub, selectedId == 0);
        syvilorRow.setTag(MENU_TAG_PREFIX + 0);
        syvilorRow.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { selectSlot(0); }
        });
        addMenuRow(syvilorRow);

        for (final PlaylistSlot slot : store.all()) {
            String sub = slot.typeLabel() + " · " + slot.channelCount + " кан."
                    + (slot.lastUpdateMs > 0 ? " · " + formatStamp(slot.lastUpdateMs) : "");
            View row = makeSlotRow(ctx, prefix(slot.id) + slot.effectiveName(), sub, selectedId == slot.id);
            row.setTag(MENU_TAG_PREFIX + slot.id);
            row.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { selectSlot(slot.id); }
            });
            addMenuRow(row);
        }

        // 0 means no free id. The value is captured at rebuild time, so the add row reflects the
        // store as of the last rebuild.
        final int free = store.firstFreeId();
        TextView addRow = makeMenuRow(ctx, prefix(NEW_SLOT) + "+ Добавить плейлист", selectedId == NEW_SLOT);
        addRow.setTag(MENU_TAG_PREFIX + NEW_SLOT);
        // A dimmer colour marks the add row when no id is free.
        addRow.setTextColor(free > 0 ? UiTheme.GOLD : UiTheme.TEXT_MUTED);
        addRow.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (free == 0) {
                    toast("Максимум 5 плейлистов");
                    return;
                }
                selectSlot(NEW_SLOT);
                focusEditorTag(TAG_SOURCE);
            }
        });
        addMenuRow(addRow);

        TextView close = makeMenuRow(ctx, "✕  Закрыть", false);
        close.setTag(MENU_TAG_PREFIX + "close");
        close.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { requestClose(); }
        });
        addMenuRow(close);
        applyScale();

        if (restoreFocus) focusInitial();
    }

    private String prefix(int id) {
        return selectedId == id ? "▶  " : "    ";
    }

    private void addMenuRow(View row) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiTheme.dp(getContext(), 6);
        leftMenuCol.addView(row, lp);
    }

    private TextView makeMenuRow(Context ctx, String text, boolean selected) {
        TextView row = new TextView(ctx);
        row.setText(text);
        row.setTextSize(14f);
        row.setTypeface(Typeface.DEFAULT_BOLD);
        row.setTextColor(0xFFFFFFFF);
        row.setFocusable(true);
        row.setClickable(true);
        int p = UiTheme.dp(ctx, 14);
        row.setPadding(p, UiTheme.dp(ctx, 11), p, UiTheme.dp(ctx, 11));
        row.setBackground(UiTheme.rowSelector(ctx, prefs, selected));
        return row;
    }

    /** A card-like row with a title line and a dimmer metadata subtitle. */
    private LinearLayout makeSlotRow(Context ctx, String title, String subtitle, boolean selected) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setFocusable(true);
        row.setClickable(true);
        int p = UiTheme.dp(ctx, 14);
        row.setPadding(p, UiTheme.dp(ctx, 9), p, UiTheme.dp(ctx, 9));
        row.setBackground(UiTheme.rowSelector(ctx, prefs, selected));

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(title);
        tvTitle.setTextSize(14f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(selected ? UiTheme.accentGlow(prefs) : UiTheme.TEXT_PRIMARY);
        row.addView(tvTitle);

        TextView tvSub = new TextView(ctx);
        tvSub.setText(subtitle);
        tvSub.setTextSize(11.5f);
        tvSub.setTextColor(UiTheme.TEXT_SECONDARY);
        tvSub.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiTheme.dp(ctx, 2);
        row.addView(tvSub, lp);
        return row;
    }

    private View findMenuButton(int id) {
        return findMenuButton(MENU_TAG_PREFIX + id);
    }

    /** Tag-based lookup in the left column — used for focus restoration. */
    private View findMenuButton(String tag) {
        if (leftMenuCol == null) return null;
        for (int i = 0; i < leftMenuCol.getChildCount(); i++) {
            View v = leftMenuCol.getChildAt(i);
            if (tag.equals(v.getTag())) return v;
        }
        return null;
    }

    private static String formatStamp(long ms) {
        return new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    // ====================================================================
    //  Editor
    // ====================================================================

    /**
     * Rebuild the right column for the current selection and refocus
     * {@code focusTag} when it is not null.
     */
    private void renderEditor(String focusTag) {
        // Every rebuild replaces all editor views, so view references held from earlier renders
        // become detached.
        editorCol.removeAllViews();
        if (selectedId == 0) {
            tvSectionTitle.setText("syvilor");
            renderSyvilor();
        } else if (draft != null) {
            tvSectionTitle.setText(draftIsNew ? "Новый плейлист" : draft.effectiveName());
            renderExternal();
        } else {
            tvSectionTitle.setText("");
        }
        updateFooter();
        applyScale();
        if (focusTag != null) focusEditorTag(focusTag);
    }

    private void renderSyvilor() {
        addText("Подписка syvilor действует во встроенном плейлисте. "
                + "Архив в своих плейлистах зависит от провайдера. Для входа нужен код из "
                + "@example_iptv_bot или личный кабинет tv-service.example/account.", UiTheme.TEXT_SECONDARY, 13f);

        if (hasSyvilorToken) {
            addAction("Встроенный плейлист подключён · " + syvilorUsername,
                    UiTheme.TEXT_PRIMARY, "playlist_syvilor_info", new OnClickListener() {
                        @Override public void onClick(View v) { listener.onSwitchToSlot(0); }
                    });
        } else {
            addAction("Войти по коду syvilor", UiTheme.GOLD, "playlist_login", new OnClickListener() {
                @Override public void onClick(View v) { listener.onLoginSyvilor(); }
            });
        }
        addAction("К списку плейлистов", UiTheme.TEXT_SECONDARY, "playlist_back_to_list", new OnClickListener() {
            @Override public void onClick(View v) { focusLeftMenu(); }
        });
    }

    private void renderExternal() {
        addLabel("Источник");
        addAction("Изменить источник · " + typeLabel(draft.type),
                UiTheme.TEXT_PRIMARY, TAG_SOURCE, new OnClickListener() {
                    @Override public void onClick(View v) { showSourcePicker(); }
                });

        if (draft.type == PlaylistSlot.TYPE_URL) {
            addLabel("Ссылка на плейлист · M3U / M3U8 / XSPF");
            addInput(draft.url, "https://example.com/playlist.m3u",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                    false, TAG_URL, new SetText() { public void set(String v) {
                        // Unchanged text is ignored, so a no-op change does not drop pending
                        // results or clear the status.
                        if (!v.equals(draft.url)) { draft.url = v; onDraftMutation(); }
                    } });
        } else if (draft.type == PlaylistSlot.TYPE_FILE) {
            addLabel("Файл на устройстве · M3U / M3U8 / XSPF");
            addAction("Выбрать файл…", UiTheme.TEXT_PRIMARY, TAG_FILE, new OnClickListener() {
                @Override public void onClick(View v) {
                    invalidatePending();
                    awaitingFilePick = true;
                    filePickTargetId = selectedId;
                    listener.onPickFile();
                }
            });
            // Until a display name is known, the URI itself is shown.
            String shown = draft.fileName.isEmpty() ? draft.fileUri : draft.fileName;
            addText(draft.fileUri.isEmpty() ? "Файл не выбран" : "Выбрано: " + shown,
                    UiTheme.TEXT_MUTED, 12f);
        } else {
            addLabel("Сервер Xtream");
            addInput(draft.host, "https://server:8080",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                    false, TAG_HOST, new SetText() { public void set(String v) {
                        if (!v.equals(draft.host)) { draft.host = v; onDraftMutation(); }
                    } });
            addLabel("Логин");
            addInput(draft.user, "Логин провайдера", InputType.TYPE_CLASS_TEXT,
                    false, TAG_USER, new SetText() { public void set(String v) {
                        if (!v.equals(draft.user)) { draft.user = v; onDraftMutation(); }
                    } });
            addLabel("Пароль");
            addInput(draft.pass, "Пароль провайдера", InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT,
                    true, TAG_PASS, new SetText() { public void set(String v) {
                        if (!v.equals(draft.pass)) { draft.pass = v; onDraftMutation(); }
                    } });
        }

        addLabel("Название (необязательно)");
        addInput(draft.name, "Автоматически из плейлиста или адреса", InputType.TYPE_CLASS_TEXT,
                false, TAG_NAME, new SetText() { public void set(String v) {
                    if (!v.equals(draft.name)) { draft.name = v; onDraftMutation(); }
                } });

        addAction((advancedExpanded ? "Скрыть" : "Дополнительно")
                        + (advancedExpanded ? "  ▴" : "  ▾"),
                UiTheme.TEXT_SECONDARY, TAG_ADVANCED, new OnClickListener() {
                    @Override public void onClick(View v) {
                        advancedExpanded = !advancedExpanded;
                        renderEditor(TAG_ADVANCED);
                    }
                });
        if (advancedExpanded) renderAdvanced();

        addAction("Проверить источник", UiTheme.TEXT_PRIMARY, TAG_CHECK, new OnClickListener() {
            @Override public void onClick(View v) { startCheck(CHECK_ONLY); }
        });
        // Refresh and delete exist only for a stored slot, not for an unsaved draft.
        if (!draftIsNew) {
            addAction("Обновить и открыть", UiTheme.TEXT_PRIMARY, TAG_REFRESH, new OnClickListener() {
                @Override public void onClick(View v) { startCheck(REFRESH_AND_OPEN); }
            });
            addAction("Удалить плейлист", 0xFFFF4D4D, TAG_DELETE, new OnClickListener() {
                @Override public void onClick(View v) { confirmDelete(); }
            });
        }
        addAction("К списку плейлистов", UiTheme.TEXT_SECONDARY, "playlist_back_to_list", new OnClickListener() {
            @Override public void onClick(View v) { focusLeftMenu(); }
        });
    }

    /** Secondary settings: user agent and programme guide. */
    private void renderAdvanced() {
        addLabel("User-Agent");
        addInput(draft.userAgent, "По умолчанию: " + prefs.buildUserAgent(),
                InputType.TYPE_CLASS_TEXT, false, TAG_UA, new SetText() {
                    public void set(String v) {
                        if (!v.equals(draft.userAgent)) { draft.userAgent = v; onDraftMutation(); }
                    }
                });

        // EPG
        addLabel("Телепрограмма");
        addAction(draft.epgModeLabel(), UiTheme.TEXT_PRIMARY, TAG_EPG_MODE, new OnClickListener() {
            @Override public void onClick(View v) { showEpgModePicker(); }
        });
        if (draft.epgMode == PlaylistSlot.EPG_CUSTOM) {
            addLabel("Ссылка XMLTV · XML / GZ");
            addInput(draft.epgUrl, "https://example.com/epg.xml",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                    false, TAG_EPG_URL, new SetText() { public void set(String v) {
                        if (!v.equals(draft.epgUrl)) { draft.epgUrl = v; onDraftMutation(); }
                    } });
        }
        // Cycles the refresh interval 6 → 12 → 24 → 6 hours.
        addAction("Обновление телепрограммы · каждые " + draft.epgHours + " ч",
                UiTheme.TEXT_PRIMARY, TAG_EPG_HOURS, new OnClickListener() {
                    @Override public void onClick(View v) {
                        // Any value other than 6 or 12 moves to 6. For example 24 → 6, and 8 → 6.
                        draft.epgHours = draft.epgHours == 6 ? 12
                                : (draft.epgHours == 12 ? 24 : 6);
                        onDraftMutation();
                        renderEditor(TAG_EPG_HOURS);
                    }
                });
    }

    private void showSourcePicker() {
        final String[] labels = {
                "По ссылке · M3U / M3U8 / XSPF",
                "Файл на устройстве",
                "Xtream Codes · сервер, логин и пароль",
        };
        UiTheme.dialogBuilder(getContext(), prefs)
                .setTitle("Источник плейлиста")
                .setSingleChoiceItems(labels, draft.type, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Picking the current type again keeps pending work and the editor as they
                        // are.
                        if (draft.type == which) return;      // same source
                        invalidatePending();
                        draft.type = which;
                        // The advanced section is collapsed because its rows belong to the
                        // previous source layout.
                        advancedExpanded = false;
                        renderEditor(TAG_SOURCE);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void showEpgModePicker() {
        final String[] labels = {"Авто из плейлиста", "Своя ссылка XMLTV", "Выключено"};
        UiTheme.dialogBuilder(getContext(), prefs)
                .setTitle("Телепрограмма")
                .setSingleChoiceItems(labels, draft.epgMode, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Re-picking the current mode keeps pending work untouched.
                        if (draft.epgMode == which) return;   // same mode
                        invalidatePending();
                        draft.epgMode = which;
                        renderEditor(TAG_EPG_MODE);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private static String typeLabel(int type) {
        if (type == PlaylistSlot.TYPE_FILE) return "Файл на устройстве";
        if (type == PlaylistSlot.TYPE_XTREAM) return "Xtream Codes";
        // Any other type is labelled as a link.
        return "Ссылка M3U / XSPF";
    }

    private void focusLeftMenu() {
        View focused = findMenuButton(selectedId);
        if (focused == null && leftMenuCol.getChildCount() > 0) {
            focused = leftMenuCol.getChildAt(0);
        }
        if (focused != null) focused.requestFocus();
    }

    /** Focus the view carrying {@code tag}; falls back to the source row or the primary button. */
    private void focusEditorTag(String tag) {
        View target;
        if (TAG_PRIMARY.equals(tag)) {
            target = primaryButton;
        } else {
            target = editorCol == null ? null : editorCol.findViewWithTag(tag);
        }
        // The fallback focuses synchronously; only a row that was found is posted.
        if (target == null) {
            // The requested row is not in the editor: use the source row of an
            // external slot, otherwise the primary button.
            if (selectedId != 0 && editorCol != null) {
                View first = editorCol.findViewWithTag(TAG_SOURCE);
                if (first != null) {
                    first.requestFocus();
                    return;
                }
            }
            if (primaryButton != null) primaryButton.requestFocus();
            return;
        }
        final View view = target;
        view.post(new Runnable() {
            @Override public void run() {
                // The view may have been removed by a rebuild before this runs.
                if (view.getParent() != null && view.getVisibility() == View.VISIBLE) {
                    view.requestFocus();
                }
            }
        });
    }

    private void updateFooter() {
        if (primaryButton == null) return;
        // For syvilor the primary button switches to it directly; there is nothing to validate.
        if (selectedId == 0) {
            primaryButton.setText("Открыть syvilor");
            primaryButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { listener.onSwitchToSlot(0); }
            });
        } else {
            primaryButton.setText("Сохранить и открыть");
            primaryButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { submitDraft(); }
            });
        }
        // While a check is busy the button is disabled and dimmed.
        primaryButton.setEnabled(!checkBusy);
        primaryButton.setAlpha(checkBusy ? 0.55f : 1f);
        // UP from the button goes to the lowest action row of the editor.
        primaryButton.setNextFocusUpId(resolveFooterUpTarget());
    }

    /** Id of the first present row in priority delete, refresh, check, name, source. */
    private int resolveFooterUpTarget() {
        // Rows get generated ids in addAction and addInput, so getId() is usable as a next-focus
        // target. With none of these rows present, UP falls through to default handling.
        if (editorCol == null) return View.NO_ID;
        String[] preference = {TAG_DELETE, TAG_REFRESH, TAG_CHECK, TAG_NAME, TAG_SOURCE};
        for (String tag : preference) {
            View v = editorCol.findViewWithTag(tag);
            if (v != null) return v.getId();
        }
        return View.NO_ID;
    }

    // ====================================================================
    //  Actions
    // ====================================================================

    /**
     * Commit the draft: a new draft or a changed source is checked first
     * via {@link #startCheck}; otherwise the draft is saved and opened
     * without reloading.
     */
    private void submitDraft() {
        // A repeated press during a check is ignored.
        if (draft == null || checkBusy) return;
        String error = validate();
        if (!error.isEmpty()) {
            setStatus(error, true);
            return;
        }
        boolean sourceChanged = isSourceChanged();
        // A new draft or a changed source must load first. Otherwise the draft is saved as is and
        // the host receives loaded == null.
        if (draftIsNew || sourceChanged) {
            startCheck(SAVE_AND_OPEN);
            return;
        }
        // The fast path takes a seq too, so a close or an edit during the host callback is
        // detected in dispatchSaveAndOpen.
        checkBusy = true;
        final int seq = ++checkSeq;
        updateFooter();
        setStatus("Сохранение и открытие…", false);
        dispatchSaveAndOpen(draft.copy(), null, false, seq);
    }

    /**
     * Validate, then load the draft's source through the loader. CHECK_ONLY
     * only reports the result; the other modes hand the payload to the host.
     */
    private void startCheck(final int mode) {
        if (draft == null || checkBusy) return;
        final String error = validate();
        if (!error.isEmpty()) {
            setStatus(error, true);
            return;
        }
        // The candidate, the source-change flag and the target id are captured now. Later edits to
        // the draft do not change what is checked or saved.
        final PlaylistSlot candidate = draft.copy();
        final boolean sourceChanged = isSourceChanged();
        final int targetId = selectedId;
        final int seq = ++checkSeq;
        checkBusy = true;
        updateFooter();
        setStatus(mode == REFRESH_AND_OPEN ? "Обновление…" : "Проверка…", false);

        // The loader gets a separate copy. candidate itself is the one handed to the host, so
        // anything the loader does to its instance does not reach the saved slot.
        loader.check(candidate.copy(), new PlaylistLoader.Callback() {
            @Override public void onProgress(String message) {
                // Drop progress from a superseded check, or from a check whose editor was switched
                // or cleared.
                if (!isCurrent(seq, targetId)) return;
                setStatus((mode == REFRESH_AND_OPEN
                        ? "Обновление… " : "Проверка… ") + message, false);
            }
            @Override public void onResult(PlaylistSlot loadedForSlot, PlaylistLoader.Loaded loaded) {
                if (!isCurrent(seq, targetId)) return;
                // The channel and category counts use Russian plural forms, for example 1 канал, 3
                // канала, 5 каналов.
                String summary = "Готово: " + loaded.data.channels.size() + " "
                        + UiMetrics.russianCountForm(loaded.data.channels.size(),
                                "канал", "канала", "каналов")
                        + ", " + loaded.data.categories.size() + " "
                        + UiMetrics.russianCountForm(loaded.data.categories.size(),
                                "категория", "категории", "категорий")
                        + epgSuffix(loaded.data)
                        + accountSuffix(loaded.data);
                if (mode == CHECK_ONLY) {
                    checkBusy = false;
                    updateFooter();
                    setStatus(summary, false);
                } else {
                    setStatus(summary, false);
                    // checkBusy stays true until dispatchSaveAndOpen returns, so the buttons stay
                    // blocked while the host saves.
                    dispatchSaveAndOpen(candidate.copy(), loaded, sourceChanged, seq);
                }
            }
            @Override public void onError(String message) {
                if (!isCurrent(seq, targetId)) return;
                checkBusy = false;
                updateFooter();
                setStatus("Ошибка: " + message, true);
            }
        });
    }

    private void dispatchSaveAndOpen(PlaylistSlot slot, PlaylistLoader.Loaded loaded,
                                     boolean sourceChanged, int seq) {
        // A failing host callback brings the overlay back and reports the error.
        try {
            // The host gets its own copy() of the slot, not the instance passed in here.
            listener.onSaveAndOpen(slot.copy(), loaded, sourceChanged);
        } catch (RuntimeException e) {
            // The host may have hidden the overlay before throwing. It is shown again so the error
            // status can be seen.
            if (getVisibility() != View.VISIBLE) setVisibility(View.VISIBLE);
            checkBusy = false;
            updateFooter();
            String message = e.getMessage();
            // A null or blank exception message is replaced by a generic text.
            if (message == null || message.trim().isEmpty()) {
                message = "не удалось сохранить плейлист";
            }
            setStatus("Ошибка: " + message, true);
            return;
        }
        // This check must come after the host callback. Hiding the overlay with GONE, a new
        // selection or a field edit during onSaveAndOpen bumps checkSeq, and the status and busy
        // flag then belong to newer editor state, so they are left alone.
        if (seq != checkSeq) return;
        checkBusy = false;
        updateFooter();
        setStatus("Сохранено и открыто", false);
    }

    /** A background result is only applied while its editor is still open. */
    private boolean isCurrent(int seq, int targetId) {
        // All three must hold. A bumped seq means the draft was edited, the overlay was closed or
        // a newer check began; a different selectedId means another entry is open; a null draft
        // means the slot vanished.
        return seq == checkSeq && selectedId == targetId && draft != null;
    }

    private boolean isSourceChanged() {
        // A user agent change also counts as a source change, so it forces a reload on commit. The
        // user agent is trimmed before comparing: "  x " and "x" are equal.
        return draftIsNew || !draft.sourceKey().equals(storedSourceKey)
                || !normalisedUserAgent(draft.userAgent).equals(storedUserAgent);
    }

    /** Null-safe trimmed user agent. */
    private static String normalisedUserAgent(String userAgent) {
        return userAgent == null ? "" : userAgent.trim();
    }

    /** "" when the draft is loadable, a user-facing reason otherwise. */
    private String validate() {
        // Any type other than a link or a file is validated as Xtream.
        if (draft.type == PlaylistSlot.TYPE_URL) {
            if (draft.url.trim().isEmpty()) return "Укажите ссылку на плейлист";
            // Only http and https links pass. The same rule applies to the XMLTV link below.
            String scheme = StreamRoutes.scheme(draft.url);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return "Ссылка должна начинаться с http:// или https://";
            }
        } else if (draft.type == PlaylistSlot.TYPE_FILE) {
            if (draft.fileUri.trim().isEmpty()) return "Выберите файл на устройстве";
        } else if (draft.host.trim().isEmpty() || draft.user.trim().isEmpty()
                || draft.pass.trim().isEmpty()) {
            return "Укажите сервер, логин и пароль Xtream";
        }
        // The XMLTV link is checked only in EPG_CUSTOM mode. A link left over in another mode is
        // not validated.
        if (draft.epgMode == PlaylistSlot.EPG_CUSTOM) {
            if (draft.epgUrl.trim().isEmpty()) {
                return "Укажите ссылку на телепрограмму или выберите другой способ её загрузки";
            }
            String scheme = StreamRoutes.scheme(draft.epgUrl);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return "Ссылка XMLTV должна начинаться с http:// или https://";
            }
        }
        return "";
    }

    private void confirmDelete() {
        // The draft is captured when the dialog opens. The press is honoured only if the editor
        // still holds that same object.
        final PlaylistSlot target = draft;
        if (target == null || draftIsNew || checkBusy) return;
        UiTheme.dialogBuilder(getContext(), prefs)
                .setTitle("Удалить плейлист")
                .setMessage("«" + target.effectiveName() + "» будет удалён вместе с избранным "
                        + "и историей для него.")
                .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Ignore the press if the editor has moved to another draft.
                        if (draft != target) return;
                        int deletedId = target.id;
                        invalidatePending();
                        // The slot is deleted before selectSlot(0) rebuilds the menu, so the row
                        // is gone. The listener runs last, after the store no longer holds the
                        // slot.
                        store.delete(deletedId);
                        selectSlot(0);
                        listener.onSlotDeleted(deletedId);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private static String epgSuffix(PlaylistParser.Result data) {
        // An empty EPG link in the result gives the "not found" suffix; otherwise only its host is
        // shown.
        if (data.epgUrl.isEmpty()) return " · EPG не найдена";
        return " · EPG " + PlaylistSlot.hostOf(data.epgUrl);
    }

    private static String accountSuffix(PlaylistParser.Result data) {
        return data.accountNote.isEmpty() ? "" : " · " + data.accountNote;
    }

    // ====================================================================
    //  Misc
    // ====================================================================

    /** A config field changed — pending results and the status no longer apply. */
    private void onDraftMutation() {
        invalidatePending();
        // An edit clears the status so a stale check summary is not shown for changed fields.
        setStatus("", false);
    }

    /**
     * Discard every pending outcome: in-flight checks, file-name
     * resolutions and an awaited file pick.
     */
    private void invalidatePending() {
        // Bumping both counters makes every callback captured before this point fail its seq
        // check. That covers loader progress, result and error, and file-name resolution.
        checkSeq++;
        fileSeq++;
        // Clearing busy here re-enables the commit buttons. This runs even when the dropped check
        // never reports back.
        checkBusy = false;
        awaitingFilePick = false;
        updateFooter();
    }

    private void requestClose() {
        // Dropping pending work first means a check finishing after close does not touch the
        // hidden editor.
        invalidatePending();   // any in-flight check's callback is ignored
        listener.onCloseRequested();
    }

    /**
     * A null message is shown as empty text. Non-error text uses the accent colour.
     */
    private void setStatus(String message, boolean error) {
        if (tvStatus == null) return;
        tvStatus.setText(message == null ? "" : message);
        tvStatus.setTextColor(error ? 0xFFFF4D4D : UiTheme.accentGlow(prefs));
    }

    private void toast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    // --- editor widget factories ---

    private TextView addText(String text, int color, float sp) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(sp);
        tv.setPadding(UiTheme.dp(getContext(), 4), UiTheme.dp(getContext(), 6),
                UiTheme.dp(getContext(), 4), UiTheme.dp(getContext(), 6));
        editorCol.addView(tv);
        return tv;
    }

    private void addLabel(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(UiTheme.TEXT_SECONDARY);
        tv.setTextSize(11.5f);
        tv.setPadding(UiTheme.dp(getContext(), 4), UiTheme.dp(getContext(), 9),
                UiTheme.dp(getContext(), 4), UiTheme.dp(getContext(), 3));
        editorCol.addView(tv);
    }

    private EditText addInput(String value, String hint, int inputType, boolean password,
                              String tag, final SetText setter) {
        Context ctx = getContext();
        EditText input = new EditText(ctx);
        // A generated id lets the button's next-UP link target this input.
        input.setId(View.generateViewId());
        input.setTag(tag);
        input.setHint(hint);
        input.setHintTextColor(UiTheme.TEXT_MUTED);
        input.setTextColor(UiTheme.TEXT_PRIMARY);
        input.setTextSize(14f);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setText(value == null ? "" : value);
        if (password) {
            input.setTransformationMethod(
                    android.text.method.PasswordTransformationMethod.getInstance());
        }
        int pad = UiTheme.dp(ctx, 12);
        input.setPadding(pad, UiTheme.dp(ctx, 9), pad, UiTheme.dp(ctx, 9));
        input.setBackground(UiTheme.focusableCard(ctx, UiTheme.BG_VOID, UiTheme.BG_CARD_ALT, UiTheme.BORDER_SUBTLE,
                UiTheme.accentGlow(prefs), 8));
        UiTheme.styleInput(input, prefs);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Fires on every keystroke. Each real change goes through onDraftMutation and cancels
            // any in-flight check.
            @Override public void afterTextChanged(Editable s) { setter.set(s.toString()); }
        });
        editorCol.addView(input, editorLp(ctx));
        return input;
    }

    private TextView addAction(String text, int color, String tag, OnClickListener click) {
        Context ctx = getContext();
        TextView row = new TextView(ctx);
        // A generated id lets the button's next-UP link target this row.
        row.setId(View.generateViewId());
        row.setTag(tag);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(13.5f);
        row.setTypeface(Typeface.DEFAULT_BOLD);
        row.setFocusable(true);
        row.setClickable(true);
        int p = UiTheme.dp(ctx, 14);
        row.setPadding(p, UiTheme.dp(ctx, 10), p, UiTheme.dp(ctx, 10));
        row.setBackground(UiTheme.focusableCard(ctx, UiTheme.BG_LIST, UiTheme.selectedBg(prefs),
                UiTheme.borderSoft(prefs), UiTheme.accentGlow(prefs), 8));
        row.setOnClickListener(click);
        // DOWN from "К списку плейлистов" goes to the primary button.
        if ("playlist_back_to_list".equals(tag) && primaryButton != null) {
            row.setNextFocusDownId(primaryButton.getId());
        }
        editorCol.addView(row, editorLp(ctx));
        return row;
    }

    private LinearLayout.LayoutParams editorLp(Context ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UiTheme.dp(ctx, 5);
        return lp;
    }

    // --- focus helpers ---

    private boolean isWithin(View view, View col) {
        // Walks the parent chain up to the root. A null view or column yields false.
        while (view != null && col != null) {
            if (view == col) return true;
            ViewParent p = view.getParent();
            view = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /**
     * A focused input is inside the editor, but its Left/Right belong to the
     * text cursor.
     */
    private boolean isEditTextFocused() {
        // findFocus covers the whole overlay, including the footer.
        return findFocus() instanceof EditText;
    }

    /** Land focus on the first sensible editor row after a pane switch. */
    private void focusEditorStart() {
        // syvilor has no source row, so its start is the primary button.
        if (selectedId == 0) {
            focusEditorTag(TAG_PRIMARY);
        } else {
            focusEditorTag(TAG_SOURCE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            // BACK is consumed on key down and always closes. It never reaches the host's own back
            // handling.
            if (code == KeyEvent.KEYCODE_BACK) {
                requestClose();
                return true;
            }
            View focused = findFocus();
            // RIGHT anywhere in the left column jumps into the editor, not to the next view
            // geometrically.
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && isWithin(focused, leftMenuCol)) {
                focusEditorStart();
                return true;
            }
            // LEFT from an editor row or the footer button returns to the
            // left column; inside a text field it stays with the cursor.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && !isEditTextFocused()
                    && (isWithin(focused, editorCol) || focused == primaryButton)) {
                focusLeftMenu();
                return true;
            }
            // DOWN from the footer button wraps to the editor start; DOWN from
            // "К списку плейлистов" goes to the footer button.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (focused == primaryButton) {
                    focusEditorStart();
                    return true;
                }
                if (focused != null && "playlist_back_to_list".equals(focused.getTag())) {
                    primaryButton.requestFocus();
                    return true;
                }
            }
            // UP from the button uses the id set by updateFooter. If that view is gone, the event
            // falls through to default handling.
            if (code == KeyEvent.KEYCODE_DPAD_UP && focused == primaryButton) {
                int up = primaryButton.getNextFocusUpId();
                View upView = up == View.NO_ID ? null : findViewById(up);
                if (upView != null) {
                    upView.requestFocus();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only GONE discards pending work; INVISIBLE keeps in-flight checks alive.
        // dispatchSaveAndOpen relies on this to notice a host that hid the overlay, because the
        // hide bumps checkSeq.
        if (visibility == View.GONE) invalidatePending();
        super.setVisibility(visibility);
    }

    /** Cancels pending work and stops the I/O worker. */
    public void shutdown() {
        invalidatePending();
        // Interrupts a running name resolution. Its posted result would fail the fileSeq check
        // anyway, because invalidatePending ran first.
        io.shutdownNow();
    }
}
