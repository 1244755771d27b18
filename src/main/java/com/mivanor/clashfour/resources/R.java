package com.mivanor.clashfour.resources;

public final class R {

    public static final class drawable {
        public static final int app_icon = 2130837587;
        public static final int background_splash = 2130837590;
        public static final int ic_launcher_round = 2130837728;
        public static final int icon = 2130837871;
    }

    public static final class style {
        public static final int SplashTheme = 2131493131;
    }

    public static final class mipmap {
        public static final int ic_launcher_background = 2130903040;
        public static final int ic_launcher_foreground = 2130903041;
        public static final int splash = 2130903042;
    }

    public static final class color {
        public static final int gray = 2131689543;
    }

    public static final class string {
        public static final int default_web_client_id = 2131296480;
        public static final int firebase_database_url = 2131296481;
        public static final int gcm_defaultSenderId = 2131296482;
        public static final int google_api_key = 2131296483;
        public static final int google_app_id = 2131296484;
        public static final int google_crash_reporting_api_key = 2131296485;
        public static final int google_storage_bucket = 2131296486;
        public static final int project_id = 2131296495;
    }
}
