package de.solrelix.gathraos.app;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060072;
        public static int notification_accent = 0x7f0603ac;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800ac;
        public static int ic_launcher_foreground = 0x7f0800ad;
        public static int ic_stat_notify = 0x7f0800b7;
        public static int splash = 0x7f080102;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_background = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0004;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int app_update_silent_allow = 0x7f11001d;
        public static int app_update_silent_deny = 0x7f11001e;
        public static int app_update_silent_message = 0x7f11001f;
        public static int app_update_silent_title = 0x7f110020;
        public static int custom_url_scheme = 0x7f110046;
        public static int gcm_defaultSenderId = 0x7f110058;
        public static int google_api_key = 0x7f11005c;
        public static int google_app_id = 0x7f11005d;
        public static int google_crash_reporting_api_key = 0x7f11005e;
        public static int google_storage_bucket = 0x7f11005f;
        public static int package_name = 0x7f1100cf;
        public static int project_id = 0x7f1100d5;
        public static int title_activity_main = 0x7f1100de;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000d;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000e;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int config = 0x7f140001;
        public static int data_extraction_rules = 0x7f140002;
        public static int file_paths = 0x7f140003;

        private xml() {}
    }
}
