package com.gartetix.garsync;

public final class R {

    private R() {}

    public static final class drawable {
        public static int app_icon_background = 0x7f07004f;
        public static int app_icon_foreground = 0x7f070050;

        private drawable() {}
    }

    public static final class mipmap {
        public static int app_icon = 0x7f0c0000;
        public static int app_icon_round = 0x7f0c0001;
        public static int ic_launcher_background = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e0021;
        public static int game_view_content_description = 0x7f0e003b;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme = 0x7f0f00a1;
        public static int UnityThemeSelector = 0x7f0f0116;
        public static int UnityThemeSelector_Translucent = 0x7f0f0117;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110001;

        private xml() {}
    }
}
