package jp.co.welrirel.apps.mt2.batterycheckapp;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f030000;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int MyHolo=0x7f050000;
    }
}
