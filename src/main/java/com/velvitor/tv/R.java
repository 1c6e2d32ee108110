package com.velvitor.tv;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bg_bottom = 0x7f010000;
        public static int bg_top = 0x7f010001;
        public static int gold = 0x7f010002;
        public static int gold_dim = 0x7f010003;
        public static int text = 0x7f010004;
        public static int text_dim = 0x7f010005;
        public static int text_faint = 0x7f010006;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 0x7f020000;
        public static int bg_root = 0x7f020001;
        public static int cell_bg = 0x7f020002;
        public static int divider = 0x7f020003;
        public static int dot = 0x7f020004;
        public static int glow = 0x7f020005;
        public static int pill = 0x7f020006;
    }

    public static final class id {
        private id() {
        }

        public static int badge = 0x7f030000;
        public static int cells = 0x7f030001;
        public static int company = 0x7f030002;
        public static int dot = 0x7f030003;
        public static int eyebrow = 0x7f030004;
        public static int glow = 0x7f030005;
        public static int hint = 0x7f030006;
        public static int logo = 0x7f030007;
        public static int netinfo = 0x7f030008;
        public static int pairing = 0x7f030009;
        public static int root = 0x7f03000a;
        public static int status = 0x7f03000b;
        public static int title = 0x7f03000c;
        public static int video = 0x7f03000d;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f060000;
        public static int company = 0x7f060001;
        public static int eyebrow = 0x7f060002;
        public static int hint = 0x7f060003;
        public static int status_connecting = 0x7f060004;
        public static int status_waiting = 0x7f060005;
        public static int title = 0x7f060006;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_TvMost = 0x7f070000;
    }
}
