package ru.cyrivo.app;

public final class R {
    private R() {}

    public static final class color {
        public static int tm_bg = 2130837510;
        public static int tm_blue = 2130837511;
        public static int tm_coral = 2130837512;
        public static int tm_elevated = 2130837513;
        public static int tm_gold = 2130837514;
        public static int tm_gold_light = 2130837515;
        public static int tm_surface = 2130837516;
        public static int tm_teal = 2130837517;
        public static int tm_text_primary = 2130837518;
        public static int tm_text_secondary = 2130837519;
        private color() {}
    }

    public static final class drawable {
        public static int tm_header_logo = 2130968595;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_description = 2131296256;
        public static int app_name = 2131296257;
        public static int disclosure_accessibility_body = 2131296265;
        public static int disclosure_accessibility_title = 2131296266;
        public static int disclosure_overlay_body = 2131296267;
        public static int disclosure_overlay_title = 2131296268;
        public static int disclosure_usage_stats_body = 2131296269;
        public static int disclosure_usage_stats_title = 2131296270;
        public static int legal_consent_checkbox = 2131296271;
        public static int privacy_policy_summary = 2131296272;
        public static int privacy_policy_title = 2131296273;
        public static int user_agreement_text = 2131296275;
        public static int user_agreement_title = 2131296276;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131492864;
        public static int file_paths = 2131492865;
        private xml() {}
    }
}
