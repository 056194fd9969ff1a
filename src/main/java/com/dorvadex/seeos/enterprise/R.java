package com.dorvadex.seeos.enterprise;

public final class R {
    public static final class attr {}

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int conf_url_title = 0x7f040001;
        public static final int conf_url_desc = 0x7f040002;
        public static final int conf_intranet_title = 0x7f040003;
        public static final int conf_intranet_desc = 0x7f040004;
        public static final int conf_dlp_title = 0x7f040005;
        public static final int conf_dlp_desc = 0x7f040006;
        public static final int conf_locktask_title = 0x7f040007;
        public static final int conf_locktask_desc = 0x7f040008;
    }

    public static final class xml {
        public static final int app_restrictions = 0x7f030000;
    }
}
