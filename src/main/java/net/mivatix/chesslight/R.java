package net.mivatix.chesslight;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f060000;
        public static final int AppTheme_Launcher = 0x7f060001;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f030000;
        public static final int launch_logo = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}

        public static final int launch_screen = 0x7f020000;
    }

    public static final class color {
        private color() {}

        public static final int launch_color = 0x7f040000;
    }
}
