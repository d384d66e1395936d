/*
 * Supplies fixed dark colours and palette-driven accent colours, and builds rounded
 * GradientDrawables, state-list backgrounds and progress layers from them. Buttons and dialogs
 * styled here are recorded in weak maps together with the PlayerPrefs instance used to style them,
 * so restyleButtons and restyleDialogs can repaint them after the palette id changes, and views
 * that are no longer referenced drop out of the maps. A dialog from dialogBuilder is painted each
 * time its decor view attaches; painting applies the palette theme, walks the view tree through
 * applyControls, and styles the dialog's buttons and list. Palette colours are resolved from prefs
 * on every paint rather than cached.
 */
package ru.syvilor.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * UI colours, drawables and control styling for the player.
 */
public final class UiTheme {

    // Backgrounds
    public static final int BG_VOID        = 0xFF0B0D12;
    public static final int BG_HEADER      = BG_VOID;
    public static final int BG_FOOTER      = 0xFF1C2029;
    public static final int BG_CARD        = 0xFF1C2029;
    public static final int BG_CARD_ALT    = 0xFF272C37;
    public static final int BG_LIST        = 0xFF171A22;
    public static final int BG_ROW_ALT     = BG_LIST;
    public static final int BG_PANEL       = 0xFF14171E;
    public static final int BG_HELP        = BG_PANEL;
    public static final int BG_OVERLAY     = 0xF50F1117;
    public static final int PROGRESS_TRACK = 0xFF414959;

    // Typography accents
    public static final int GOLD           = 0xFFD89B2B;
    public static final int ARCHIVE_RED    = 0xFFFF4D4D;
    public static final int ARCHIVE_RED_BG = 0x33FF4D4D;

    // Text
    public static final int TEXT_PRIMARY   = 0xFFF4F5F8;
    public static final int TEXT_SECONDARY = 0xFFC2C7D2;
    public static final int TEXT_MUTED     = 0xFFA1A9B8;

    // Borders
    public static final int BORDER_SUBTLE  = 0xFF515969;

    /**
     * Keys are weak, so a button with no other references can be collected and vanishes from the
     * map. Styling the same view again replaces its entry, so each view holds one style.
     */
    private static final WeakHashMap<TextView, ButtonStyle> BUTTONS = new WeakHashMap<>();
    /**
     * Holds each dialog created through dialogBuilder, with the prefs it was built with; keys are
     * weak, as for BUTTONS.
     */
    private static final WeakHashMap<AlertDialog, PlayerPrefs> DIALOGS = new WeakHashMap<>();

    /**
     * Scales by the display density and rounds to whole pixels: 1.5 dp is 3 px at density 2.0, and
     * 1.5 px rounded up to 2 px at density 1.0.
     */
    public static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /**
     * Null prefs fall back to the "syvilor" palette. The palette is looked up again on every call,
     * so a changed palette id takes effect on the next paint.
     */
    public static UiPalette palette(PlayerPrefs prefs) {
        return UiPalette.fromId(prefs == null ? UiPalette.ID_SYVILOR : prefs.getPaletteId());
    }

    /**
     * Each getter below resolves the palette again. accentDark and selectedBg both return the
     * selected background colour, and accentGlow returns the focus border colour.
     */
    public static int paletteAccentColor(PlayerPrefs prefs)       { return palette(prefs).accentColor; }
    public static int paletteSelectedBackground(PlayerPrefs prefs) { return palette(prefs).selectedBackgroundColor; }
    public static int paletteFocusBorder(PlayerPrefs prefs)       { return palette(prefs).focusBorderColor; }
    public static int accent(PlayerPrefs prefs)         { return paletteAccentColor(prefs); }
    public static int accentDark(PlayerPrefs prefs)     { return paletteSelectedBackground(prefs); }
    public static int accentGlow(PlayerPrefs prefs)     { return paletteFocusBorder(prefs); }
    public static int borderSoft(PlayerPrefs prefs)     { return palette(prefs).softBorderColor; }
    public static int selectedBg(PlayerPrefs prefs)     { return paletteSelectedBackground(prefs); }
    public static int accentColor(PlayerPrefs prefs)    { return paletteAccentColor(prefs); }

    /**
     * A stroke is added only when both the width is positive and the colour is non-zero, so
     * passing 0 for either gives a fill-only shape. A fill of 0 is fully transparent, which is how
     * an outline-only layer is made.
     */
    public static GradientDrawable roundRect(int fill, int stroke, int strokePx, float cornerPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        if (strokePx > 0 && stroke != 0) {
            d.setStroke(strokePx, stroke);
        }
        d.setCornerRadius(cornerPx);
        return d;
    }

    /** TV-стиль: без градиентов, плотные заливки. */
    public static LayerDrawable makeProgressDrawable(int track, int fill, float corner) {
        // The fill is wrapped in a ClipDrawable anchored at the start edge, so the level
        // ProgressBar sets (0 to 10000) reveals that fraction of it. The background and progress
        // ids are how ProgressBar finds the two layers.
        GradientDrawable trackD = roundRect(track, 0, 0, corner);
        GradientDrawable progD  = roundRect(fill,  0, 0, corner);
        ClipDrawable progS = new ClipDrawable(progD, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[] { trackD, progS });
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /**
     * Полоса с обводом на всю высоту слоёв (по центру).
     */
    public static LayerDrawable makeOutlinedProgressDrawable(int track, int fill, int border,
            int strokePx, int heightPx) {
        // Half the height makes both ends fully round: an 8 px bar gets a 4 px radius.
        float corner = heightPx / 2f;
        GradientDrawable trackD = roundRect(track, 0, 0, corner);
        ClipDrawable progS = new ClipDrawable(roundRect(fill, 0, 0, corner),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // Transparent fill with only a stroke, drawn over track and progress. It has no id, so
        // ProgressBar never changes its level and it always shows at full width.
        GradientDrawable outline = roundRect(0, border, strokePx, corner);
        LayerDrawable layers = new LayerDrawable(new Drawable[] { trackD, progS, outline });
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        // По всей высоте полосы — один и тот же обвод (без «верхнего среза» у progress-слоя).
        for (int i = 0; i < layers.getNumberOfLayers(); i++) {
            layers.setLayerHeight(i, heightPx);
            layers.setLayerGravity(i, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
        }
        return layers;
    }

    /**
     * StateListDrawable uses the first state that matches, in the order added. Disabled therefore
     * wins over everything and ignores the arguments, using BG_ROW_ALT with BORDER_SUBTLE. Focus
     * comes next with a stroke twice the 1.5 dp width, then selected and pressed with 1.5 dp, and
     * finally the idle fill and stroke at 1 dp. At density 2.0, bw is 3 px, so a focused card gets
     * a 6 px border.
     */
    public static StateListDrawable focusableCard(Context c, int fill, int selFill,
            int stroke, int selStroke, float radiusDp) {
        int r = dp(c, radiusDp);
        int bw = dp(c, 1.5f);
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[] { -android.R.attr.state_enabled }, roundRect(BG_ROW_ALT, BORDER_SUBTLE, dp(c, 1f), r));
        sl.addState(new int[] { android.R.attr.state_focused }, roundRect(selFill, selStroke, bw * 2, r));
        sl.addState(new int[] { android.R.attr.state_selected }, roundRect(selFill, selStroke, bw, r));
        sl.addState(new int[] { android.R.attr.state_pressed }, roundRect(selFill, selStroke, bw, r));
        sl.addState(new int[] {}, roundRect(fill, stroke, dp(c, 1f), r));
        return sl;
    }

    /**
     * Focus gives a 2 dp focus-coloured border and pressed gives 1 dp, both over the selected
     * fill. The idle look depends on selected: a selected row keeps the fill and a 1 dp border,
     * while any other row gets colour 0 and width 0, which leaves it transparent with no stroke.
     */
    public static StateListDrawable paletteRowSelector(Context c, PlayerPrefs prefs, boolean selected) {
        int r = dp(c, 6f);
        int selectedFill = paletteSelectedBackground(prefs);
        int focusBorder = paletteFocusBorder(prefs);

        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[] { android.R.attr.state_focused },
                roundRect(selectedFill, focusBorder, dp(c, 2f), r));
        sl.addState(new int[] { android.R.attr.state_pressed },
                roundRect(selectedFill, focusBorder, dp(c, 1f), r));
        sl.addState(new int[] {},
                roundRect(selected ? selectedFill : 0, selected ? focusBorder : 0,
                        selected ? dp(c, 1f) : 0, r));
        return sl;
    }

    public static StateListDrawable rowSelector(Context c, PlayerPrefs prefs, boolean current) {
        return paletteRowSelector(c, prefs, current);
    }

    /**
     * Registers the style before painting it, so a later restyleButtons call can repaint this view
     * with the same primary flag and radius.
     */
    public static void styleButton(TextView view, Context c, PlayerPrefs prefs,
            boolean primary, float radiusDp) {
        ButtonStyle style = new ButtonStyle(prefs, primary, radiusDp);
        BUTTONS.put(view, style);
        paintButton(view, c, style);
    }

    /**
     * Prefs are compared by reference, so only buttons styled with this same PlayerPrefs object
     * are repainted, each with its own view context.
     */
    public static void restyleButtons(PlayerPrefs prefs) {
        for (Map.Entry<TextView, ButtonStyle> entry : BUTTONS.entrySet()) {
            ButtonStyle style = entry.getValue();
            if (style.prefs != prefs) continue;
            TextView view = entry.getKey();
            paintButton(view, view.getContext(), style);
        }
    }

    /**
     * The view takes focus for key navigation but not in touch mode, so a tap clicks it straight
     * away instead of first moving focus to it.
     */
    private static void paintButton(TextView view, Context c, ButtonStyle style) {
        PlayerPrefs prefs = style.prefs;
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        view.setClickable(true);
        UiPalette palette = palette(prefs);
        int idleText = TEXT_PRIMARY;
        int primaryActiveText = palette.onAccentColor;
        // Disabled text is always UiPalette.DISABLED. Primary buttons switch to the palette's
        // on-accent colour when focused, selected or pressed; non-primary buttons keep
        // TEXT_PRIMARY in every enabled state.
        ColorStateList txtCsl = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_enabled },
                        new int[] { android.R.attr.state_focused },
                        new int[] { android.R.attr.state_selected },
                        new int[] { android.R.attr.state_pressed },
                        new int[] {}
                },
                new int[] {
                        UiPalette.DISABLED,
                        style.primary ? primaryActiveText : idleText,
                        style.primary ? primaryActiveText : idleText,
                        style.primary ? primaryActiveText : idleText,
                        idleText
                });
        view.setTextColor(txtCsl);
        // Primary buttons rest on the selected background with an accent border and turn
        // accent-filled when active. Secondary buttons rest on BG_CARD with the subtle border and
        // take the selected background when active. Both use the focus border colour when active.
        view.setBackground(focusableCard(c,
                style.primary ? accentDark(prefs) : BG_CARD,
                style.primary ? accent(prefs) : accentDark(prefs),
                style.primary ? accent(prefs) : BORDER_SUBTLE,
                accentGlow(prefs),
                style.radiusDp));
    }

    /**
     * Focused or selected views get the active colour. Pressed is not listed, so a view that is
     * pressed but neither focused nor selected keeps the normal colour.
     */
    public static ColorStateList focusTextColor(int normal, int active) {
        return new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_focused },
                        new int[] { android.R.attr.state_selected },
                        new int[] {}
                },
                new int[] { active, active, normal });
    }

    // ===== Framework dialogs and selection styling =====

    public static void applyFrameworkTheme(Context context, PlayerPrefs prefs) {
        // Passing true overrides attributes already set in the context's theme with the palette
        // style's values.
        context.getTheme().applyStyle(paletteStyle(prefs), true);
    }

    private static int paletteStyle(PlayerPrefs prefs) {
        // Ids with no case here, including "syvilor", get PaletteSyvilor. These cases must match the
        // ids UiPalette accepts.
        switch (palette(prefs).id) {
            case UiPalette.ID_BLUE: return R.style.PaletteBlue;
            case UiPalette.ID_LIME: return R.style.PaletteLime;
            case UiPalette.ID_ROSE: return R.style.PaletteRose;
            case UiPalette.ID_VIOLET: return R.style.PaletteViolet;
            case UiPalette.ID_CYAN: return R.style.PaletteCyan;
            case UiPalette.ID_AMBER: return R.style.PaletteAmber;
            case UiPalette.ID_CORAL: return R.style.PaletteCoral;
            case UiPalette.ID_SILVER: return R.style.PaletteSilver;
            case UiPalette.ID_CLASSIC: return R.style.PaletteClassic;
            default: return R.style.PaletteSyvilor;
        }
    }

    /**
     * Applying the palette to the wrapper changes only the wrapper's own theme, not the caller's
     * context. The overridden create registers every dialog and repaints it on each attach of its
     * decor view, because AlertDialog buttons and list are only available once the dialog has been
     * set up for showing.
     */
    public static AlertDialog.Builder dialogBuilder(Context context, PlayerPrefs prefs) {
        ContextThemeWrapper themed = new ContextThemeWrapper(
                context, R.style.PaletteDialog);
        applyFrameworkTheme(themed, prefs);
        return new AlertDialog.Builder(themed, R.style.PaletteDialog) {
            @Override
            public AlertDialog create() {
                AlertDialog dialog = super.create();
                DIALOGS.put(dialog, prefs);
                dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                        new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) {
                        paintDialog(dialog, prefs);
                    }
                    @Override public void onViewDetachedFromWindow(View v) {}
                });
                return dialog;
            }
        };
    }

    /**
     * Prefs are matched by reference. Dialogs that are not showing are skipped; they are repainted
     * by their attach listener the next time they show.
     */
    public static void restyleDialogs(PlayerPrefs prefs) {
        for (Map.Entry<AlertDialog, PlayerPrefs> entry : DIALOGS.entrySet()) {
            if (entry.getValue() == prefs && entry.getKey().isShowing()) {
                paintDialog(entry.getKey(), prefs);
            }
        }
    }

    /**
     * Applies the theme first, then replaces the window background with a rounded panel (1 dp soft
     * border, 10 dp corners), then styles the whole view tree. The buttons are styled afterwards
     * as secondary 6 dp buttons, which also registers them in BUTTONS. Buttons the dialog lacks
     * come back null and are skipped.
     */
    private static void paintDialog(AlertDialog dialog, PlayerPrefs prefs) {
        applyFrameworkTheme(dialog.getContext(), prefs);
        dialog.getWindow().setBackgroundDrawable(roundRect(BG_PANEL, borderSoft(prefs),
                dp(dialog.getContext(), 1f), dp(dialog.getContext(), 10f)));
        applyControls(dialog.getWindow().getDecorView(), prefs);
        int[] buttons = new int[] {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL
        };
        for (int which : buttons) {
            TextView button = dialog.getButton(which);
            if (button != null) styleButton(button, button.getContext(), prefs, false, 6f);
        }
        if (dialog.getListView() != null) styleList(dialog.getListView(), prefs);
    }

    /**
     * The selector has a transparent fill with a 2 dp focus-coloured outline and 6 dp corners.
     * Drawing it on top of the rows keeps the outline visible over row backgrounds.
     */
    public static void styleList(AbsListView list, PlayerPrefs prefs) {
        list.setSelector(roundRect(Color.TRANSPARENT, accentGlow(prefs), dp(list.getContext(), 2f),
                dp(list.getContext(), 6f)));
        list.setDrawSelectorOnTop(true);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Idle input shows BG_VOID with the subtle border; focused input shows BG_CARD_ALT with a 3 dp
     * focus border, via focusableCard.
     */
    public static void styleInput(EditText editText, PlayerPrefs prefs) {
        UiPalette palette = palette(prefs);
        editText.setTextColor(TEXT_PRIMARY);
        editText.setHintTextColor(TEXT_MUTED);
        editText.setHighlightColor(palette.selectionColor);
        editText.setBackground(focusableCard(editText.getContext(), BG_VOID, BG_CARD_ALT,
                BORDER_SUBTLE, palette.focusBorderColor, 8f));

        // API 29+: тонируем курсор ввода и хватки выделения в цвет палитры.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each drawable that exists is tinted and then set back on the view; null drawables
            // are left alone. The closing invalidate redraws the field with the new colours.
            Drawable cursor = editText.getTextCursorDrawable();
            if (cursor != null) {
                cursor.setTint(palette.accentColor);
                editText.setTextCursorDrawable(cursor);
            }
            Drawable handleLeft = editText.getTextSelectHandleLeft();
            Drawable handleRight = editText.getTextSelectHandleRight();
            Drawable handleCenter = editText.getTextSelectHandle();
            if (handleLeft != null) {
                handleLeft.setTint(palette.accentColor);
                editText.setTextSelectHandleLeft(handleLeft);
            }
            if (handleRight != null) {
                handleRight.setTint(palette.accentColor);
                editText.setTextSelectHandleRight(handleRight);
            }
            if (handleCenter != null) {
                handleCenter.setTint(palette.accentColor);
                editText.setTextSelectHandle(handleCenter);
            }
        }
        editText.invalidate();
    }

    /**
     * Полоса прогресса. Сбрасываем tint-списки, чтобы слои LayerDrawable рисовались своими цветами.
     */
    public static void setProgressDrawable(ProgressBar bar, LayerDrawable layers) {
        bar.setProgressTintList(null);
        bar.setSecondaryProgressTintList(null);
        bar.setProgressBackgroundTintList(null);
        bar.setProgressDrawable(layers);
    }

    /**
     * Recurses depth-first through the tree. Each type test is independent rather than else-if, so
     * a view matching several, such as a list that is both AbsListView and ViewGroup, receives
     * every matching treatment. In the tint list, checked comes before focused, so a checked
     * control shows the accent even while focused.
     */
    public static void applyControls(View root, PlayerPrefs prefs) {
        ColorStateList tint = new ColorStateList(
                new int[][]{
                        new int[] { -android.R.attr.state_enabled },
                        new int[] { android.R.attr.state_checked },
                        new int[] { android.R.attr.state_focused },
                        new int[]{}
                },
                new int[]{ UiPalette.DISABLED, accent(prefs), accentGlow(prefs), TEXT_MUTED });
        if (root instanceof EditText) styleInput((EditText) root, prefs);
        if (root instanceof CompoundButton) ((CompoundButton) root).setButtonTintList(tint);
        if (root instanceof CheckedTextView) ((CheckedTextView) root).setCheckMarkTintList(tint);
        if (root instanceof AbsListView) styleList((AbsListView) root, prefs);
        if (root instanceof ScrollView || root instanceof HorizontalScrollView)
            root.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (root instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) root;
            // LayerDrawable рисуется своими цветами — tint сбрасываем, остальным задаём цвета палитры.
            if (bar.getProgressDrawable() instanceof LayerDrawable) {
                bar.setProgressTintList(null);
                bar.setSecondaryProgressTintList(null);
                bar.setProgressBackgroundTintList(null);
            } else {
                // Other progress drawables get accent for primary progress and the selected
                // background for secondary progress; their background tint is left unchanged.
                // Indeterminate bars get the accent in both cases.
                bar.setProgressTintList(ColorStateList.valueOf(accent(prefs)));
                bar.setSecondaryProgressTintList(ColorStateList.valueOf(accentDark(prefs)));
            }
            bar.setIndeterminateTintList(ColorStateList.valueOf(accent(prefs)));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) applyControls(group.getChildAt(i), prefs);
        }
    }

    /**
     * Builds a fresh formatter on each call, so no SimpleDateFormat instance is shared between
     * callers. It gives 24-hour time with seconds, such as "21:05:09", in the default locale and
     * time zone.
     */
    public static String nowClock() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Same as nowClock without seconds, such as "21:05".
     */
    public static String nowHm() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /**
     * Unlike styleButton, nothing is registered here, so a later palette change does not repaint
     * this background.
     */
    public static void applyFocusGlow(View view, int fill, int focusFill,
            int stroke, int focusStroke, float radiusDp) {
        view.setBackground(focusableCard(view.getContext(),
                fill, focusFill, stroke, focusStroke, radiusDp));
    }

    /**
     * Holds what paintButton needs to repaint a button later: the prefs object, which
     * restyleButtons compares by identity, the primary flag, and the radius in dp, which is
     * converted to pixels again on each paint.
     */
    private static final class ButtonStyle {
        final PlayerPrefs prefs;
        final boolean primary;
        final float radiusDp;
        ButtonStyle(PlayerPrefs prefs, boolean primary, float radiusDp) {
            this.prefs = prefs;
            this.primary = primary;
            this.radiusDp = radiusDp;
        }
    }
}
