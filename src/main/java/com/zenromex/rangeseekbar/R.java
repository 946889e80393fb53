package com.zenromex.rangeseekbar;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f02009c;
        public static final int seek_thumb_normal = 0x7f0200aa;
        public static final int seek_thumb_pressed = 0x7f0200ab;
    }
    public static final class string {
        public static final int app_name = 0x7f06001b;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
    }
}
