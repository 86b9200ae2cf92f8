package nl.ixnovex.app;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int achtergrond = 0x7f030000;
        public static final int icoon = 0x7f030001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_voorgrond = 0x7f020001;
    }
    public static final class string {
        public static final int app_naam = 0x7f040000;
        public static final int download = 0x7f040003;
        public static final int geen_app = 0x7f040002;
        public static final int geen_internet = 0x7f040001;
    }
    public static final class style {
        public static final int Ixnovex = 0x7f050000;
    }
}
