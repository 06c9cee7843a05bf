/*
 * Holds integer resource identifiers grouped into nested holder classes by resource kind: color,
 * drawable, font, mipmap, string, style and xml. Each holder and the outer class has a private
 * constructor, so none can be instantiated. The fields are public static but not final, so callers
 * read them as plain ints rather than compile-time constants.
 */
package ir.syrorix.studio;

/**
 * Only the nested holders carry values; the outer class is a namespace and has no fields of its
 * own.
 */
public final class AppResources {

    private AppResources() {}

    public static final class color {
        public static int backgroundColor = 2131034141;
        public static int themeColor = 2131034215;
        private color() {}
    }

    public static final class drawable {
        public static int ic_gate_cloud_off = 2131165298;
        public static int ic_gate_wifi_off = 2131165299;
        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn_bold = 2131230720;
        public static int vazirmatn_regular = 2131230721;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_Payment = 2131689478;
        public static int AppTheme_Splash = 2131689479;
        private style() {}
    }

    public static final class xml {
        /**
         * The single xml entry sits in its own holder, the same as every other kind.
         */
        public static int file_provider_paths = 2131820544;
        private xml() {}
    }
}
