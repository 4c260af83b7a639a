package com.draletix.android;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02002d;
    }
    public static final class layout {
        public static final int metaio=0x7f030004;
    }
    public static final class raw {
        public static final int database=0x7f060001;
        public static final int fileversions=0x7f060002;
        public static final int jssimulator=0x7f060003;
        public static final int sensory=0x7f060004;
    }
    public static final class string {
        public static final int app_name=0x7f070110;
        public static final int english_lng=0x7f070055;
        public static final int french_lng=0x7f070068;
        public static final int german_lng=0x7f07006c;
        public static final int italian_lng=0x7f070084;
        public static final int japanese_lng=0x7f070085;
        public static final int spanish_lng=0x7f0700e6;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        /** Application theme. */
        public static final int AppTheme=0x7f090003;
    }
}
