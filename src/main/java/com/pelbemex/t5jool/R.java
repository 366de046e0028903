package com.pelbemex.t5jool;

//id delle risorse drawable/mipmap/color/style
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static int card_mp = 0x7f020000;
        public static int card_zombies = 0x7f020001;
        public static int logo_t5 = 0x7f020002;
    }

    public static final class style {
        private style() {}
        public static int T5JoolDialog = 0x7f040000;
        public static int T5JoolLauncher = 0x7f040002;
        public static int T5JoolGame = 0x7f040001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 0x7f010000;
    }
}
