package com.lorvibex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f060048;
        public static int colorAccent = 0x7f060030;
        public static int colorPrimary = 0x7f060031;
        public static int colorPrimaryDark = 0x7f060032;
        public static int pmltLaunchBackground = 0x7f060057;
        public static int white = 0x7f06006e;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f080077;
        public static int ic_launcher_foreground = 0x7f080078;
        public static int ic_stat_pmlt = 0x7f08007d;
        public static int pmlt_intro_portrait_poster = 0x7f08008c;
        public static int pmlt_intro_portrait_start = 0x7f08008d;
        public static int pmlt_intro_poster = 0x7f08008e;
        public static int pmlt_intro_start = 0x7f08008f;
        public static int pmlt_launch_background = 0x7f080090;
        public static int pmlt_launch_blank = 0x7f080091;
        public static int pmlt_startup_poster = 0x7f080092;
        public static int pmlt_startup_start = 0x7f080093;
        public static int splash = 0x7f080094;
    }

    public static final class id {
        private id() {}

        public static int pmlt_startup = 0x7f09008a;
        public static int pmlt_startup_action = 0x7f09008b;
        public static int pmlt_startup_error = 0x7f09008c;
        public static int pmlt_startup_film = 0x7f09008d;
        public static int pmlt_startup_poster = 0x7f09008e;
        public static int pmlt_startup_status = 0x7f09008f;
        public static int pmlt_startup_video = 0x7f090090;
        public static int webview = 0x7f0900d9;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int capacitor_bridge_layout_main = 0x7f0c0020;
        public static int pmlt_startup = 0x7f0c002d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class raw {
        private raw() {}

        public static int pmlt_intro = 0x7f0e0001;
        public static int pmlt_intro_portrait = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001e;
        public static int custom_url_scheme = 0x7f0f003a;
        public static int gcm_defaultSenderId = 0x7f0f0047;
        public static int google_api_key = 0x7f0f004b;
        public static int google_app_id = 0x7f0f004c;
        public static int google_crash_reporting_api_key = 0x7f0f004d;
        public static int google_storage_bucket = 0x7f0f004e;
        public static int package_name = 0x7f0f0053;
        public static int pmlt_startup_brand = 0x7f0f0054;
        public static int pmlt_startup_connection = 0x7f0f0055;
        public static int pmlt_startup_loading = 0x7f0f0056;
        public static int pmlt_startup_name = 0x7f0f0057;
        public static int pmlt_startup_retry = 0x7f0f0058;
        public static int project_id = 0x7f0f0059;
        public static int title_activity_main = 0x7f0f005c;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int network_security_config = 0x7f120003;
    }
}
