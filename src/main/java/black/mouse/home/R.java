package black.mouse.home;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int home_interaction_highlight = 0x7f060041;
    }

    public static final class drawable {
        private drawable() {}
        public static int home_ad_circle = 0x7f080075;
        public static int home_ad_circle_off = 0x7f080076;
        public static int home_add_window = 0x7f080077;
        public static int home_add_window_figma = 0x7f080078;
        public static int home_back = 0x7f080079;
        public static int home_burrow_figma = 0x7f08007a;
        public static int home_cast = 0x7f08007b;
        public static int home_cast_figma = 0x7f08007c;
        public static int home_chevron_down_figma = 0x7f08007d;
        public static int home_chevron_left_figma = 0x7f08007e;
        public static int home_chevron_right_figma = 0x7f08007f;
        public static int home_flash = 0x7f080080;
        public static int home_flash_figma = 0x7f080081;
        public static int home_google = 0x7f080082;
        public static int home_private_glasses = 0x7f080083;
        public static int home_private_glasses_figma = 0x7f080084;
        public static int home_private_mouse = 0x7f080085;
        public static int home_private_mouse_light = 0x7f080086;
        public static int home_settings_figma = 0x7f080087;
        public static int home_theme = 0x7f080088;
        public static int home_theme_figma = 0x7f080089;
        public static int mouse_head = 0x7f080091;
        public static int mouse_launcher = 0x7f080092;
        public static int mouse_launcher_background = 0x7f080093;
        public static int mouse_launcher_foreground = 0x7f080094;
        public static int mouse_original = 0x7f080095;
        public static int search_provider_baidu = 0x7f0800a3;
        public static int search_provider_bing = 0x7f0800a4;
        public static int search_provider_brave = 0x7f0800a5;
        public static int search_provider_coccoc = 0x7f0800a6;
        public static int search_provider_duckduckgo = 0x7f0800a7;
        public static int search_provider_ecosia = 0x7f0800a8;
        public static int search_provider_naver = 0x7f0800a9;
        public static int search_provider_seznam = 0x7f0800aa;
        public static int search_provider_yahoo = 0x7f0800ab;
        public static int search_provider_yahoo_jp = 0x7f0800ac;
        public static int search_provider_yandex = 0x7f0800ad;
    }

    public static final class font {
        private font() {}
        public static int inter_variable = 0x7f090000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
        public static int tv_camera_permission_help = 0x7f0e00a6;
        public static int tv_camera_unavailable = 0x7f0e00a7;
        public static int tv_cancel = 0x7f0e00a8;
        public static int tv_invalid_qr = 0x7f0e00a9;
        public static int tv_scan_qr = 0x7f0e00aa;
        public static int tv_scanner_hint = 0x7f0e00ab;
        public static int tv_scanner_privacy = 0x7f0e00ac;
    }

    public static final class style {
        private style() {}
        public static int HomeNativeButton = 0x7f0f00a5;
        public static int HomeNativeButtonDark = 0x7f0f00a6;
        public static int HomeTheme = 0x7f0f00a7;
        public static int HomeThemeBase = 0x7f0f00a8;
        public static int HomeThemeDark = 0x7f0f00a9;
        public static int HomeThemeDarkBase = 0x7f0f00aa;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f110000;
        public static int home_update_paths = 0x7f110001;
    }
}
