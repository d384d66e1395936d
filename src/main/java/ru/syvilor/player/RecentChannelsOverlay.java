/*
 * Shows a dimmed full-screen overlay with a centred panel that lists recent channels, or a message
 * when there are none. The host supplies data through showChannels for a fresh open and through
 * refreshChannels for an in-place update that keeps the scroll position and selection. Both
 * methods replace the shared channels list and currentId, which the adapter reads when it binds
 * rows. Taps on the dimmed area and on the close button go to Listener.onCloseRequested, and a row
 * click goes to onChannelSelected. onMeasure sizes the panel from the channel count and the UI
 * scale in PlayerPrefs, and applyPalette restyles everything from the same prefs.
 */
package ru.syvilor.player;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Overlay listing recently watched channels. */
public final class RecentChannelsOverlay extends FrameLayout {

    /**
     * Callbacks to the host; the overlay never closes or hides itself, it only reports the
     * request.
     */
    public interface Listener {
        void onChannelSelected(Models.ChannelItem item);
        void onCloseRequested();
    }

    private final PlayerPrefs prefs;
    private final ImageLoader images;
    private final Listener listener;
    private final TextView close;
    private final ListView list;
    private final TextView empty;
    private final LinearLayout panel;
    /**
     * Backing data for RecentAdapter; it is always replaced as a whole, never edited per item, and
     * it changes before the adapter is notified.
     */
    private final List<Models.ChannelItem> channels = new ArrayList<>();
    private final RecentAdapter adapter = new RecentAdapter();
    /**
     * Id of the channel drawn in the accent colour; getView compares it with each row's id.
     */
    private String currentId = "";

    public RecentChannelsOverlay(Context context, PlayerPrefs prefs, ImageLoader images, Listener listener) {
        super(context);
        this.prefs = prefs;
        this.images = images;
        this.listener = listener;
        setBackgroundColor(0x88000000);
        // The root is clickable so that a tap on the dimmed backdrop is handled here and requests
        // close.
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseRequested();
            }
        });

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Making the panel clickable consumes taps inside it, so they do not fall through to the
        // backdrop listener and close the overlay.
        panel.setClickable(true);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setText("Недавние каналы");
        title.setTextColor(UiTheme.TEXT_PRIMARY);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take the remaining width, which pushes the close
        // button to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        close = new TextView(context);
        close.setText("Закрыть");
        close.setTextSize(13);
        close.setPadding(dp(12), dp(8), dp(12), dp(8));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseRequested();
            }
        });
        header.addView(close);

        list = new ListView(context);
        list.setDivider(null);
        list.setDividerHeight(dp(3));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click that arrives for a position outside the current data, for
                // example right after the list was replaced.
                if (position >= 0 && position < channels.size())
                    listener.onChannelSelected(channels.get(position));
            }
        });
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        listLp.topMargin = dp(10);
        panel.addView(list, listLp);

        empty = new TextView(context);
        empty.setText("История просмотренных каналов пока пуста");
        empty.setTextColor(UiTheme.TEXT_SECONDARY);
        empty.setTextSize(14);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(12), dp(24), dp(12), dp(24));
        panel.addView(empty, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        applyPalette();
    }

    private int dp(float v) { return UiTheme.dp(getContext(), v); }
    /**
     * Passes a base size through the preferred UI scale before converting it to pixels; use it for
     * anything that must grow with the scale setting.
     */
    private int scaledDp(float base) { return dp(UiMetrics.scaleDp(base, prefs.getUiScaleId())); }

    /**
     * Replaces the data for a fresh open and moves focus back to the first row; use
     * refreshChannels instead when the user's place must be kept.
     */
    public void showChannels(List<Models.ChannelItem> nextChannels, String selectedId) {
        channels.clear();
        channels.addAll(nextChannels);
        currentId = selectedId;
        // Exactly one of the list and the empty-state text is visible, switched on the same
        // emptiness test.
        list.setVisibility(channels.isEmpty() ? GONE : VISIBLE);
        empty.setVisibility(channels.isEmpty() ? VISIBLE : GONE);
        // applyPalette also notifies the adapter, so the rows rebind with the new data and the new
        // currentId.
        applyPalette();
        requestLayout();
        // Focusing is posted so that it runs after the pending layout, when the list children
        // exist; it is skipped if the overlay was hidden in the meantime.
        post(new Runnable() {
            @Override
            public void run() {
                if (getVisibility() == VISIBLE) focusInitial();
            }
        });
    }

    /**
     * Replaces the data while keeping the user's place. It records the selected row, or the first
     * visible row when none is selected, along with that row's channel id and pixel offset. It
     * then restores the selection onto the same channel in the new list.
     */
    public void refreshChannels(List<Models.ChannelItem> nextChannels, String selectedId) {
        int selectedPosition = list.getSelectedItemPosition();
        int firstVisible = list.getFirstVisiblePosition();
        View selectedView = selectedPosition >= 0 ? list.getSelectedView() : list.getChildAt(0);
        int targetPosition = selectedPosition >= 0 ? selectedPosition : firstVisible;
        String targetId = targetPosition >= 0 && targetPosition < channels.size() ?
                channels.get(targetPosition).id : null;
        // Offset of the anchor row from the list's inner top; setSelectionFromTop reuses it so the
        // row stays at the same height on screen.
        int top = selectedView == null ? 0 : selectedView.getTop() - list.getPaddingTop();
        // Captured before the data changes, because hiding an emptied list can drop its focus.
        boolean listFocused = list.hasFocus();
        channels.clear();
        channels.addAll(nextChannels);
        currentId = selectedId;
        list.setVisibility(channels.isEmpty() ? GONE : VISIBLE);
        empty.setVisibility(channels.isEmpty() ? VISIBLE : GONE);
        adapter.notifyDataSetChanged();
        requestLayout();
        if (channels.isEmpty()) {
            // Moves focus to the close button so that it does not stay on the now hidden list.
            if (listFocused) { close.setFocusableInTouchMode(true); close.requestFocus(); }
            return;
        }
        // Fallback when the id is gone is the old position clamped into the new range: old
        // position 4 with 3 new items gives 2, and -1 (no row shown) gives 0.
        int restored = Math.max(0, Math.min(targetPosition, channels.size() - 1));
        for (int i = 0; i < channels.size(); i++) {
            // A match by id wins over position, so if the anchored channel moved from row 4 to row
            // 1, the selection follows it.
            if (channels.get(i).id.equals(targetId)) { restored = i; break; }
        }
        list.setSelectionFromTop(restored, top);
    }

    /**
     * Gives keyboard or remote focus to the first row, or to the close button when the list is
     * empty, so that some control is always focused.
     */
    public void focusInitial() {
        if (channels.isEmpty()) {
            // Enabling focus in touch mode lets requestFocus succeed on touch devices as well.
            close.setFocusableInTouchMode(true);
            close.requestFocus();
            return;
        }
        list.requestFocus();
        list.setSelection(0);
    }

    public void applyPalette() {
        // Panel and button colours follow the accent in prefs, so call this again after those
        // prefs change.
        panel.setBackground(UiTheme.roundRect(UiTheme.BG_PANEL, UiTheme.accentGlow(prefs), dp(1), dp(10)));
        UiTheme.styleButton(close, getContext(), prefs, false, 6);
        UiTheme.styleList(list, prefs);
        // Rescales the whole subtree to the preferred UI scale.
        UiScale.apply(this, prefs.getUiScaleId());
        adapter.notifyDataSetChanged();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Space available inside this view's padding.
        int screenW = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int screenH = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        LayoutParams lp = (LayoutParams) panel.getLayoutParams();
        // Panel width is the scaled 620dp, capped so that 32dp of screen is left in total (16dp on
        // each side), and never below 1 pixel.
        lp.width = Math.max(1, Math.min(scaledDp(620), screenW - dp(32)));
        // Estimated panel height is a fixed 78dp for the header and padding plus one scaled 52dp
        // step per row, or a scaled 150dp box for the empty message. It is capped at the screen
        // height minus 32dp, so a long list scrolls inside the panel.
        int contentHeight = channels.isEmpty() ? scaledDp(150) : dp(78) + channels.size() * scaledDp(52);
        lp.height = Math.max(1, Math.min(contentHeight, screenH - dp(32)));
        // The panel size is written into its layout params before the parent's measure pass, which
        // then measures the children with it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Binds channels to rows; positions double as item ids, so ids are not stable across data
     * changes.
     */
    private final class RecentAdapter extends BaseAdapter {
        @Override public int getCount() { return channels.size(); }
        @Override public Models.ChannelItem getItem(int position) { return channels.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            String uiScale = prefs.getUiScaleId();
            LinearLayout row;
            // A recycled row is reused only if it was built for the current UI scale, which is
            // kept as its tag; a scale change forces new rows with new sizes.
            if (convertView instanceof LinearLayout && uiScale.equals(convertView.getTag())) {
                row = (LinearLayout) convertView;
            } else {
                row = new LinearLayout(context);
                row.setTag(uiScale);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(scaledDp(8), scaledDp(6), scaledDp(8), scaledDp(6));
                row.setMinimumHeight(scaledDp(48));

                TextView number = new TextView(context);
                number.setTextSize(UiMetrics.scaleSp(14, uiScale));
                number.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                number.setGravity(Gravity.END);
                number.setPadding(0, 0, scaledDp(8), 0);
                // A fixed-width number column keeps names aligned across rows whatever the digit
                // count.
                row.addView(number, new LinearLayout.LayoutParams(scaledDp(44), LinearLayout.LayoutParams.WRAP_CONTENT));

                ImageView logo = new ImageView(context);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
                        scaledDp(38), scaledDp(30));
                logoLp.rightMargin = scaledDp(10);
                row.addView(logo, logoLp);

                LinearLayout text = new LinearLayout(context);
                text.setOrientation(LinearLayout.VERTICAL);
                row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView name = new TextView(context);
                name.setTextSize(UiMetrics.scaleSp(14, uiScale));
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(name);
                TextView epg = new TextView(context);
                epg.setTextSize(UiMetrics.scaleSp(12, uiScale));
                epg.setSingleLine(true);
                epg.setEllipsize(TextUtils.TruncateAt.END);
                epg.setTextColor(UiTheme.TEXT_SECONDARY);
                text.addView(epg);
            }

            // The binding below depends on the child order built above: number, then logo, then a
            // text column that holds the name and the programme title.
            Models.ChannelItem item = getItem(position);
            boolean selected = item.id.equals(currentId);
            row.setBackground(UiTheme.rowSelector(context, prefs, selected));
            TextView number = (TextView) row.getChildAt(0);
            number.setText(String.valueOf(item.num));
            number.setTextColor(selected ? UiTheme.accentGlow(prefs) : UiTheme.TEXT_SECONDARY);
            ImageView logo = (ImageView) row.getChildAt(1);
            // With logos turned off in prefs, the loader gets null instead of the channel's logo.
            String logoUrl = prefs.isShowLogos() ? item.logo : null;
            images.load(logoUrl, logo, true);
            // INVISIBLE rather than GONE keeps the width of the logo slot, so names stay aligned.
            logo.setVisibility(logoUrl == null || logoUrl.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            LinearLayout text = (LinearLayout) row.getChildAt(2);
            TextView name = (TextView) text.getChildAt(0);
            name.setText(item.name);
            name.setTextColor(selected ? UiTheme.accentGlow(prefs) : UiTheme.TEXT_PRIMARY);
            TextView epg = (TextView) text.getChildAt(1);
            epg.setText(item.nowEpg == null ? "" : item.nowEpg.title);
            // An empty programme title collapses its line so that the name sits alone.
            epg.setVisibility(epg.getText().length() == 0 ? GONE : VISIBLE);
            return row;
        }
    }
}
