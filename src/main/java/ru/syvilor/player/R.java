package ru.syvilor.player;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int handleKind = 2130837532;
        public static int paletteAccent = 2130837539;
        public static int paletteSelection = 2130837540;

        private attr() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034195;
        public static int ic_launcher_foreground = 2131034196;
        public static int palette_cursor = 2131034209;
        public static int palette_handle_left = 2131034210;
        public static int palette_handle_middle = 2131034211;
        public static int palette_handle_right = 2131034212;
        public static int tv_banner = 2131034213;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492864;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        public static int PaletteAmber = 2131558433;
        public static int PaletteBase = 2131558434;
        public static int PaletteBlue = 2131558435;
        public static int PaletteClassic = 2131558436;
        public static int PaletteCoral = 2131558437;
        public static int PaletteCyan = 2131558438;
        public static int PaletteDialog = 2131558439;
        public static int PaletteInput = 2131558440;
        public static int PaletteLime = 2131558441;
        public static int PaletteRose = 2131558442;
        public static int PaletteSilver = 2131558443;
        public static int PaletteSyvilor = 2131558444;
        public static int PaletteViolet = 2131558445;

        private style() {
        }
    }

    public static final class styleable {
        public static int PaletteInputDrawable_handleKind;
        public static int[] PaletteInputDrawable = {2130837532};

        private styleable() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131689472;

        private xml() {
        }
    }
}
