/*
 * Shows a channel's programme schedule as a full-screen overlay and turns row taps, swipes and the
 * left D-pad key into requests to the host's Listener. A schedule arrives either from a server
 * fetch in loadForChannel or as a caller-supplied list in loadLocalProgrammes. Both paths fill
 * allProgrammes, and showProgrammes then copies it into visibleProgrammes, which the adapter draws
 * and the click handler reads. Touch events pass through a swipe tracker before the children see
 * them. Once a horizontal swipe is recognised, the rest of that gesture is consumed, the rows
 * receive a cancel, and only a swipe to the right reports back.
 */
package ru.syvilor.player;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Оверлей телепрограммы с прокруткой и клавиатурой/скроллом. */
public final class EpgOverlay extends FrameLayout {

    /**
     * Callbacks the host implements. The overlay never hides or plays anything itself; it only
     * reports what the user picked.
     */
    public interface Listener {
        void onPlayArchive(Models.ChannelItem channel, Models.EpgItem item);
        void onPlayLive(Models.ChannelItem channel);
        void onCloseRequested();
        void onSwipeBack();
    }

    private final PlayerPrefs prefs;
    private final ApiClient api;
    private final Listener listener;
    private final GestureSwipeTracker swipe;
    /**
     * Set when the tracker claims a gesture, and cleared on its ACTION_UP or ACTION_CANCEL or on
     * the next ACTION_DOWN. While it is set, every event of that gesture is consumed here.
     */
    private boolean swipeTaken = false;

    private TextView tvChannelTitle;
    private TextView tvArchiveHint;
    private TextView btnClose;
    private ListView lvEpg;
    private TextView tvEmpty;
    private final List<Models.EpgItem> allProgrammes = new ArrayList<>();
    /**
     * The adapter and the click handler both index this list, so positions are only valid after
     * notifyDataSetChanged has run for its current contents.
     */
    private final List<Models.EpgItem> visibleProgrammes = new ArrayList<>();
    private Models.ChannelItem currentChannel;
    /**
     * Each load increments this counter. A server callback compares it with the value captured at
     * request time and drops its result when they differ. For example, loading A takes seq 1 and
     * loading B takes seq 2, so a late reply for A sees 1 != 2 and is ignored.
     */
    private int loadSeq = 0;
    private EpgAdapter adapter;

    public EpgOverlay(Context context, PlayerPrefs prefs, ApiClient api, Listener listener) {
        super(context);
        this.prefs = prefs;
        this.api = api;
        this.listener = listener;
        // The swipe distance is given in dp and converted to pixels for this screen before the
        // tracker gets it.
        this.swipe = new GestureSwipeTracker(UiTheme.dp(context, GestureSwipeTracker.PAGE_REACH_DP),
                GestureSwipeTracker.PAGE_RATIO);
        setBackgroundColor(UiTheme.BG_OVERLAY);
        // Being clickable makes the overlay consume touches that no child handles, so they don't
        // fall through to views underneath.
        setClickable(true);
        buildUi(context);
    }

    private void buildUi(Context ctx) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(UiTheme.dp(ctx, 20), UiTheme.dp(ctx, 14), UiTheme.dp(ctx, 20), UiTheme.dp(ctx, 14));
        addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = UiTheme.dp(ctx, 8);
        root.addView(header, hlp);

        LinearLayout titleCol = new LinearLayout(ctx);
        titleCol.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the title column take all the leftover width, while the
        // close button keeps its natural width.
        header.addView(titleCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        tvChannelTitle = new TextView(ctx);
        tvChannelTitle.setText("Телепрограмма");
        tvChannelTitle.setTextColor(UiTheme.TEXT_PRIMARY);
        tvChannelTitle.setTextSize(19);
        tvChannelTitle.setTypeface(Typeface.DEFAULT_BOLD);
        titleCol.addView(tvChannelTitle);

        tvArchiveHint = new TextView(ctx);
        tvArchiveHint.setText("Выберите передачу, чтобы посмотреть");
        tvArchiveHint.setTextColor(UiTheme.ARCHIVE_RED);
        tvArchiveHint.setTextSize(12);
        titleCol.addView(tvArchiveHint);

        btnClose = new TextView(ctx);
        btnClose.setText("✕ Закрыть");
        btnClose.setTextSize(13);
        btnClose.setPadding(UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 8), UiTheme.dp(ctx, 12), UiTheme.dp(ctx, 8));
        UiTheme.styleButton(btnClose, ctx, prefs, false, 8);
        btnClose.setOnClickListener(v -> listener.onCloseRequested());
        header.addView(btnClose);

        lvEpg = new ListView(ctx);
        UiTheme.styleList(lvEpg, prefs);
        // setDivider(null) also resets the divider height to zero, so the height has to be set
        // afterwards. The result is an undrawn 4dp gap between rows.
        lvEpg.setDivider(null);
        lvEpg.setDividerHeight(UiTheme.dp(ctx, 4));
        lvEpg.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new EpgAdapter();
        lvEpg.setAdapter(adapter);
        lvEpg.setOnItemClickListener((parent, view, position, id) -> {
            // Only a live item or a past item with an archive and a non-empty archive URL does
            // anything. Future items and items without archive are ignored on tap.
            if (position < 0 || position >= visibleProgrammes.size() || currentChannel == null) return;
            Models.EpgItem item = visibleProgrammes.get(position);
            if (item.isLive) {
                listener.onPlayLive(currentChannel);
            } else if (item.hasArchive && item.archiveUrl != null && !item.archiveUrl.isEmpty()) {
                listener.onPlayArchive(currentChannel, item);
            }
        });
        // The list and tvEmpty both take weight 1. The load methods keep exactly one of them
        // visible, and a GONE view takes no space, so the visible one fills the area.
        root.addView(lvEpg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        tvEmpty = new TextView(ctx);
        tvEmpty.setText("Загрузка телепрограммы…");
        tvEmpty.setTextColor(UiTheme.TEXT_SECONDARY);
        tvEmpty.setTextSize(15);
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setVisibility(View.GONE);
        root.addView(tvEmpty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        int a = ev.getActionMasked();
        // The down event always reaches the children so rows can show a press. Tracking only
        // starts when touch gestures are enabled in preferences.
        if (a == MotionEvent.ACTION_DOWN) {
            swipeTaken = false;
            if (prefs.isTouchGestures()) {
                swipe.start(ev.getX(), ev.getY());
            }
        } else if (swipeTaken) {
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) swipeTaken = false;
            return true;
        } else if (a == MotionEvent.ACTION_POINTER_DOWN || a == MotionEvent.ACTION_POINTER_UP) {
            // A second finger going down or up blocks the tracker for the rest of this gesture, so
            // multi-touch never counts as a page swipe.
            swipe.block();
        } else if (a == MotionEvent.ACTION_MOVE) {
            // Either direction means the tracker took the swipe; a swipe to the right goes back
            int r = swipe.move(ev.getX(), ev.getY());
            // Any other result from move lets the event continue to the list, so normal vertical
            // scrolling works.
            if (r == GestureSwipeTracker.TO_THE_LEFT || r == GestureSwipeTracker.TO_THE_RIGHT) {
                swipeTaken = true;
                // The rows already received the down event, so they must be told the gesture is
                // cancelled; otherwise a row could stay pressed or fire a click on release.
                cancelRows(ev);
                if (r == GestureSwipeTracker.TO_THE_RIGHT) listener.onSwipeBack();
                return true;
            }
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            // A gesture that ends without a recognised swipe closes the tracker here, and the
            // event still goes to the children.
            swipe.end();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void cancelRows(MotionEvent ev) {
        // Works on a copy so the caller's event keeps its action, and recycles it afterwards. It
        // calls the superclass dispatch directly so the swipe logic above doesn't run again on the
        // cancel.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The left D-pad key only closes the overlay while focus is inside the list.
            // Elsewhere, for example on the close button, it keeps its normal navigation.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && lvEpg.hasFocus()) {
                listener.onCloseRequested();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void loadForChannel(Models.ChannelItem channel) {
        // The sequence number is captured in a final local so both callbacks can later tell
        // whether a newer load has replaced this one.
        final int seq = ++loadSeq;
        currentChannel = channel;
        tvChannelTitle.setText("Программа канала " + channel.name);
        if (channel.hasArchive) {
            // The day count appears only when positive: 7 gives " за 7 дн.", and 0 or less gives
            // nothing.
            String days = channel.archiveDays > 0 ? " за " + channel.archiveDays + " дн." : "";
            String red = prefs.isRedArchiveEpg() ? "Красным выделены доступные записи. " : "";
            tvArchiveHint.setText("Архив" + days + ". " + red + "Выберите прошедшую передачу со значком ▶, чтобы посмотреть");
            tvArchiveHint.setTextColor(prefs.isRedArchiveEpg() ? UiTheme.ARCHIVE_RED : UiTheme.TEXT_SECONDARY);
        } else {
            tvArchiveHint.setText("Прямой эфир и расписание передач");
            tvArchiveHint.setTextColor(UiTheme.TEXT_SECONDARY);
        }
        // Old rows are cleared and the adapter notified before the list is hidden, so nothing from
        // the previous channel can be tapped while the fetch runs.
        allProgrammes.clear();
        visibleProgrammes.clear();
        adapter.notifyDataSetChanged();
        tvEmpty.setText("Загрузка телепрограммы…");
        tvEmpty.setVisibility(View.VISIBLE);
        lvEpg.setVisibility(View.GONE);
        api.fetchChannelEpg(prefs.getToken(), channel.id, new ApiClient.Callback<List<Models.EpgItem>>() {
            @Override public void onSuccess(List<Models.EpgItem> value) {
                // A stale reply returns before touching any state, so it can't overwrite the
                // schedule of the channel now shown.
                if (seq != loadSeq) return;
                allProgrammes.clear();
                allProgrammes.addAll(value);
                if (allProgrammes.isEmpty()) {
                    tvEmpty.setText("Для этого канала пока нет телепрограммы.");
                    tvEmpty.setVisibility(View.VISIBLE);
                    lvEpg.setVisibility(View.GONE);
                    return;
                }
                tvEmpty.setVisibility(View.GONE);
                lvEpg.setVisibility(View.VISIBLE);
                showProgrammes();
            }

            // On failure the list is hidden and the server's error text is appended to the
            // message.
            @Override public void onError(String error, int code) {
                if (seq != loadSeq) return;
                tvEmpty.setText("Не удалось загрузить телепрограмму: " + error);
                tvEmpty.setVisibility(View.VISIBLE);
                lvEpg.setVisibility(View.GONE);
            }
        });
    }

    /** Показывает переданную программу канала без запроса к серверу. */
    public void loadLocalProgrammes(Models.ChannelItem channel, List<Models.EpgItem> items, long nowMillis) {
        // Incrementing without capturing the value invalidates any pending server fetch, so a late
        // network reply can't replace this local list.
        ++loadSeq;
        currentChannel = channel;
        tvChannelTitle.setText("Программа канала " + channel.name);
        if (channel.hasArchive) {
            String days = channel.archiveDays > 0 ? " за " + channel.archiveDays + " дн." : "";
            // When the archive links can't be resolved, the hint says so in the secondary colour
            // instead of inviting a selection.
            if (CatchupResolver.canResolve(channel)) {
                tvArchiveHint.setText("Архив" + days + " · выберите прошедшую передачу, чтобы посмотреть");
                tvArchiveHint.setTextColor(prefs.isRedArchiveEpg() ? UiTheme.ARCHIVE_RED : UiTheme.TEXT_SECONDARY);
            } else {
                tvArchiveHint.setText("В плейлисте указан архив" + days
                        + ", но ссылки на записи не распознаны. Показать их не получится");
                tvArchiveHint.setTextColor(UiTheme.TEXT_SECONDARY);
            }
        } else {
            tvArchiveHint.setText("Прямой эфир и расписание передач");
            tvArchiveHint.setTextColor(UiTheme.TEXT_SECONDARY);
        }
        allProgrammes.clear();
        visibleProgrammes.clear();
        adapter.notifyDataSetChanged();
        // A null list gives an empty schedule, and null entries are skipped.
        if (items != null) {
            for (Models.EpgItem item : items) {
                if (item == null) continue;
                // Items are changed in place: the resolver decorates each one first, then its live
                // and past flags are recomputed from nowMillis.
                CatchupResolver.decorateEpg(channel, item, nowMillis);
                // Live means start <= now < stop, and past means stop <= now. With start 1000,
                // stop 2000 and now 2000, the item is past and not live.
                item.isLive = item.start <= nowMillis && nowMillis < item.stop;
                item.isPast = item.stop <= nowMillis;
                allProgrammes.add(item);
            }
        }
        if (allProgrammes.isEmpty()) {
            tvEmpty.setText("Для этого канала нет телепрограммы.");
            tvEmpty.setVisibility(View.VISIBLE);
            lvEpg.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            lvEpg.setVisibility(View.VISIBLE);
            showProgrammes();
        }
    }

    private void showProgrammes() {
        // The copy is refreshed from allProgrammes and the adapter notified before the selection
        // is set, so the selection index refers to the new rows.
        visibleProgrammes.clear();
        visibleProgrammes.addAll(allProgrammes);
        adapter.notifyDataSetChanged();
        int idx = 0;
        // This finds the first live item, falling back to index 0 when none is live.
        for (int k = 0; k < visibleProgrammes.size(); k++) {
            if (visibleProgrammes.get(k).isLive) { idx = k; break; }
        }
        // Two rows are kept above the live item for context. Live at 5 selects 3; live at 1 gives
        // max(0, -1) = 0.
        lvEpg.setSelection(Math.max(0, idx - 2));
        // The list takes focus so D-pad navigation works at once and the left key check in
        // dispatchKeyEvent applies.
        lvEpg.requestFocus();
    }

    /**
     * Reapplies theme colours to the existing views. The null checks cover a call before they
     * exist, and notifying makes the rows restyle on their next bind.
     */
    public void applyPalette() {
        setBackgroundColor(UiTheme.BG_OVERLAY);
        if (lvEpg != null) UiTheme.styleList(lvEpg, prefs);
        if (btnClose != null) UiTheme.styleButton(btnClose, getContext(), prefs, false, 8);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Reads visibleProgrammes directly with no copy of its own, so any change to that list must be
     * followed by notifyDataSetChanged.
     */
    private final class EpgAdapter extends BaseAdapter {
        @Override public int getCount() { return visibleProgrammes.size(); }
        @Override public Models.EpgItem getItem(int pos) { return visibleProgrammes.get(pos); }
        /**
         * Ids are just positions, so they don't survive a reload.
         */
        @Override public long getItemId(int pos) { return pos; }

        @Override public View getView(int pos, View convertView, ViewGroup parent) {
            Context ctx = getContext();
            String scaleId = prefs.getUiScaleId();
            float s = UiMetrics.scaleFactor(scaleId);
            LinearLayout row;
            TextView tvTime, tvTitle, tvTag;
            // A recycled row is reused only if its tag holds the current UI scale id. Otherwise a
            // new row is built so paddings, widths and text sizes match the current scale.
            // Children are read by index in the order they are added below: time, title, tag.
            if (convertView instanceof LinearLayout && scaleId.equals(convertView.getTag())) {
                row = (LinearLayout) convertView;
                tvTime = (TextView) row.getChildAt(0);
                tvTitle = (TextView) row.getChildAt(1);
                tvTag = (TextView) row.getChildAt(2);
            } else {
                row = new LinearLayout(ctx);
                row.setTag(scaleId);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(UiTheme.dp(ctx, 12 * s), UiTheme.dp(ctx, 10 * s), UiTheme.dp(ctx, 12 * s), UiTheme.dp(ctx, 10 * s));

                tvTime = new TextView(ctx);
                tvTime.setTextSize(12.5f * s);
                tvTime.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                row.addView(tvTime, new LinearLayout.LayoutParams(UiTheme.dp(ctx, 128 * s), LinearLayout.LayoutParams.WRAP_CONTENT));

                tvTitle = new TextView(ctx);
                tvTitle.setTextSize(14 * s);
                row.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

                tvTag = new TextView(ctx);
                tvTag.setTextSize(11 * s);
                tvTag.setTypeface(Typeface.DEFAULT_BOLD);
                tvTag.setPadding(UiTheme.dp(ctx, 8 * s), UiTheme.dp(ctx, 3 * s), UiTheme.dp(ctx, 8 * s), UiTheme.dp(ctx, 3 * s));
                row.addView(tvTag);
            }

            Models.EpgItem item = getItem(pos);
            tvTime.setText(EpgText.dayStamp(item.start));
            tvTitle.setText(item.title);
            // Branches are checked in priority order: live, then archive with red highlighting,
            // then archive, then past, then upcoming. Because rows are recycled, every branch sets
            // the background, both colours, the title typeface and the tag's visibility, so
            // nothing carries over from a previous item.
            boolean redArchive = item.hasArchive && prefs.isRedArchiveEpg();

            if (item.isLive) {
                row.setBackground(UiTheme.roundRect(UiTheme.selectedBg(prefs), UiTheme.accentGlow(prefs), UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 8)));
                tvTime.setTextColor(UiTheme.accentGlow(prefs));
                tvTitle.setTextColor(UiTheme.TEXT_PRIMARY);
                tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                tvTag.setText("● В ЭФИРЕ");
                tvTag.setTextColor(UiTheme.accentGlow(prefs));
                tvTag.setVisibility(View.VISIBLE);
            } else if (redArchive) {
                // The red archive style uses fixed colour values for fill and border instead of
                // theme colours, so it doesn't change with applyPalette.
                row.setBackground(UiTheme.roundRect(0x22FF4D4D, 0x44FF4D4D, UiTheme.dp(ctx, 1), UiTheme.dp(ctx, 8)));
                tvTime.setTextColor(UiTheme.ARCHIVE_RED);
                tvTitle.setTextColor(UiTheme.ARCHIVE_RED);
                tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                tvTag.setText("▶ АРХИВ");
                tvTag.setTextColor(UiTheme.ARCHIVE_RED);
                tvTag.setVisibility(View.VISIBLE);
            } else if (item.hasArchive) {
                row.setBackground(UiTheme.roundRect(UiTheme.BG_LIST, 0, 0, UiTheme.dp(ctx, 8)));
                tvTime.setTextColor(UiTheme.GOLD);
                tvTitle.setTextColor(UiTheme.TEXT_PRIMARY);
                tvTitle.setTypeface(Typeface.DEFAULT);
                tvTag.setText("▶ АРХИВ");
                tvTag.setTextColor(UiTheme.GOLD);
                tvTag.setVisibility(View.VISIBLE);
            } else if (item.isPast) {
                row.setBackground(UiTheme.roundRect(UiTheme.BG_LIST, 0, 0, UiTheme.dp(ctx, 8)));
                tvTime.setTextColor(UiTheme.TEXT_MUTED);
                tvTitle.setTextColor(UiTheme.TEXT_MUTED);
                tvTitle.setTypeface(Typeface.DEFAULT);
                tvTag.setVisibility(View.GONE);
            } else {
                row.setBackground(UiTheme.roundRect(UiTheme.BG_LIST, 0, 0, UiTheme.dp(ctx, 8)));
                tvTime.setTextColor(UiTheme.TEXT_SECONDARY);
                tvTitle.setTextColor(UiTheme.TEXT_PRIMARY);
                tvTitle.setTypeface(Typeface.DEFAULT);
                tvTag.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
