package com.gartetix.terms;

public final class R {

    private R() {}

    public static final class color {
        public static int blue = 0x7f050021;

        private color() {}
    }

    public static final class drawable {
        public static int dialog_bg = 0x7f07006c;
        public static int ic_back = 0x7f07006f;

        private drawable() {}
    }

    public static final class id {
        public static int btn_agree = 0x7f080044;
        public static int btn_disagree = 0x7f080045;
        public static int iv_back = 0x7f080067;
        public static int tv_agreement_content = 0x7f0800b6;
        public static int wv_agreement = 0x7f0800c4;

        private id() {}
    }

    public static final class layout {
        public static int dialog_agreement_detail = 0x7f0b001d;
        public static int dialog_agreement_main = 0x7f0b001e;

        private layout() {}
    }

    public static final class raw {
        public static int privacy = 0x7f0d0002;

        private raw() {}
    }

    public static final class style {
        public static int DialogStyle = 0x7f0f00a2;

        private style() {}
    }
}
