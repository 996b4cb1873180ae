package ru.brinerix.app;

public final class R {
    private R(){}
    public static final class layout {
        private layout(){}
        public static int activity_main = 2131427356;
        public static int photos = 2131427432;
    }
    public static final class id {
        private id(){}
        public static int status = 2131231109;
        public static int account = 2131230768;
        public static int wifi = 2131231179;
        public static int now = 2131231010;
        public static int web = 2131231178;
        public static int tabs = 2131231117;
        public static int tab_photos = 2131231116;
        public static int photos = 2131231040;
        public static int tab_disk = 2131231115;
        public static int enabled = 2131230873;
        public static int login = 2131230935;
        public static int logout = 2131230936;
    }
    public static final class menu {
        private menu(){}
        public static int tabs = 2131558400;
    }
    public static final class string {
        private string(){}
        public static int tab_photos = 2131755176;
        public static int app_name = 2131755036;
        public static int tab_disk = 2131755175;
    }
    public static final class color {
        private color(){}
        public static int bg = 2131034146;
        public static int text = 2131034886;
        public static int accent = 2131034137;
        public static int muted = 2131034863;
    }
    public static final class mipmap {
        private mipmap(){}
        public static int ic_launcher = 2131623936;
    }
    public static final class style {
        private style(){}
        public static int Theme_BrineRix = 2131821095;
    }
}
