package ru.syvilor.player;

/** Accent colour presets for the dark UI surfaces. */
public final class UiPalette {
    public static final String ID_SYVILOR = "syvilor";
    public static final String ID_CLASSIC = "classic";
    public static final String ID_BLUE = "blue";
    public static final String ID_VIOLET = "violet";
    public static final String ID_AMBER = "amber";
    public static final String ID_CYAN = "cyan";
    public static final String ID_CORAL = "coral";
    public static final String ID_ROSE = "rose";
    public static final String ID_LIME = "lime";
    public static final String ID_SILVER = "silver";
    public static final String DEFAULT_ID = ID_SYVILOR;

    /** Stable identifier of the preset. */
    public final String id;
    /** Russian setup label. */
    public final String label;
    /** Active focus, progress and keyboard-selection colour. */
    public final int accentColor;
    /** Background for the currently selected list row. */
    public final int selectedBackgroundColor;
    /** Focus-ring colour. */
    public final int focusBorderColor;
    /** Translucent accent used by ordinary outlines and subtle separators. */
    public final int softBorderColor;
    /** Text/icon colour drawn directly on the solid accent. */
    public final int onAccentColor;
    /** Semi-transparent accent for text-selection highlights. */
    public final int selectionColor;

    private UiPalette(
            String id,
            String label,
            int accentColor,
            int selectedBackgroundColor,
            int focusBorderColor
    ) {
        this.id = id;
        this.label = label;
        this.accentColor = accentColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
        this.focusBorderColor = focusBorderColor;
        // Derived from the accent with its alpha replaced. For syvilor, 0xFF20B68A becomes
        // 0x3320B68A here and 0x5520B68A for selection.
        this.softBorderColor = withAlpha(accentColor, 0x33);
        // ON_ACCENT is a compile-time constant, so it is already set although declared below
        // PALETTES. A non-constant initializer would still read 0 here.
        this.onAccentColor = ON_ACCENT;
        this.selectionColor = withAlpha(accentColor, 0x55);
    }

    /**
     * Order matters: fromId and next fall back to index 0, so the DEFAULT_ID preset must stay
     * first, and next cycles in this order.
     */
    private static final UiPalette[] PALETTES = {
            new UiPalette(ID_SYVILOR, "SyviLor · фирменная",
                    0xFF20B68A, 0xFF123F33, 0xFF2EE0AB),
            new UiPalette(ID_CLASSIC, "Классическая",
                    0xFF7D80A8, 0xFF30313F, 0xFFFFFFFF),
            new UiPalette(ID_BLUE, "Синяя",
                    0xFF4DA3FF, 0xFF173854, 0xFF79BDFF),
            new UiPalette(ID_VIOLET, "Фиолетовая",
                    0xFFB58CFF, 0xFF37274F, 0xFFD0B4FF),
            new UiPalette(ID_AMBER, "Янтарная",
                    0xFFFFB547, 0xFF493515, 0xFFFFD27A),
            new UiPalette(ID_CYAN, "Ледяная",
                    0xFF46D7ED, 0xFF163E46, 0xFF9DEBF5),
            new UiPalette(ID_CORAL, "Коралловая",
                    0xFFFF8E75, 0xFF482C27, 0xFFFFC0AE),
            new UiPalette(ID_ROSE, "Розовая",
                    0xFFF28BC5, 0xFF452A3D, 0xFFFFC0E4),
            new UiPalette(ID_LIME, "Лаймовая",
                    0xFFB9D96A, 0xFF343F21, 0xFFDCECAB),
            new UiPalette(ID_SILVER, "Серебряная",
                    0xFFC7D0DE, 0xFF303A49, 0xFFEDF3FF)
    };

    /** Neutral text and surface colours shared by all presets. */
    public static final int TEXT_PRIMARY = 0xFFF4F5F8;
    public static final int TEXT_SECONDARY = 0xFFC2C7D2;
    public static final int TEXT_MUTED = 0xFFA1A9B8;
    public static final int BACKGROUND = 0xFF0B0D12;
    public static final int PANEL = 0xFF14171E;
    public static final int CARD = 0xFF1C2029;
    public static final int CARD_ALT = 0xFF272C37;
    public static final int ROW = 0xFF171A22;
    public static final int BORDER = 0xFF515969;
    public static final int PROGRESS_TRACK = 0xFF414959;
    public static final int DISABLED = 0xFF8991A0;
    public static final int ON_ACCENT = 0xFF090C12;
    /** Dark translucent scrim. */
    public static final int OVERLAY = 0xF50F1117;

    /** Unknown values resolve to the first (default) palette. */
    public static UiPalette fromId(String id) {
        if (id != null) {
            String requested = id.trim();
            for (UiPalette palette : PALETTES) {
                // Unlike the scale ids, matching trims and ignores case, so " Blue" resolves to
                // "blue".
                if (palette.id.equalsIgnoreCase(requested)) return palette;
            }
        }
        return PALETTES[0];
    }

    public static String normalizeId(String id) {
        // Always returns a known lowercase id, never the input as given.
        return fromId(id).id;
    }

    /** A stored canonical palette id wins over the legacy boolean. */
    public static String resolvePaletteId(boolean hasCanonical, String stored, boolean hasLegacy, boolean modern) {
        // A present but unknown stored id resolves to the default. The legacy flag is not
        // consulted.
        if (hasCanonical) return normalizeId(stored);
        if (hasLegacy) return migrateLegacyBrandTheme(modern);
        return DEFAULT_ID;
    }

    /** Legacy brand-theme flag: true maps to SyviLor, false to the classic palette. */
    public static String migrateLegacyBrandTheme(boolean modern) {
        return modern ? ID_SYVILOR : ID_CLASSIC;
    }

    public static String[] ids() {
        String[] ids = new String[PALETTES.length];
        for (int i = 0; i < PALETTES.length; i++) ids[i] = PALETTES[i].id;
        return ids;
    }

    public static UiPalette[] all() {
        // Only the array is copied. The presets themselves have only final fields.
        return PALETTES.clone();
    }

    /** Repeated selection moves through the presets in a stable order. */
    public static UiPalette next(String current) {
        String currentId = normalizeId(current);
        for (int i = 0; i < PALETTES.length; i++) {
            if (PALETTES[i].id.equals(currentId)) {
                // The last preset wraps around, so "silver" goes to "syvilor".
                return PALETTES[(i + 1) % PALETTES.length];
            }
        }
        return PALETTES[0];
    }

    public static int withAlpha(int color, int alpha) {
        // Only the low 8 bits of alpha are used, so 0x133 acts as 0x33.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
