package com.belvirio.rilopos.neo;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int rdp_disclosure_title = 0x7f090010;
        public static int rdp_disclosure_text = 0x7f09000f;
        public static int rdp_disclosure_accept = 0x7f09000d;
        public static int rdp_disclosure_decline = 0x7f09000e;
        public static int rdp_notification_title = 0x7f090013;
        public static int rdp_notification_text = 0x7f090012;
        public static int rdp_notification_stop = 0x7f090011;
        public static int rdp_channel_name = 0x7f09000c;
        public static int rdp_accessibility_label = 0x7f09000a;
        public static int rdp_accessibility_description = 0x7f090009;
        public static int rdp_accessibility_summary = 0x7f09000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security = 0x7f0c0001;
        public static int file_paths = 0x7f0c0000;
        public static int rdp_accessibility = 0x7f0c0002;
    }

    public static final class style {
        private style() {}
        public static int Theme_Neo = 0x7f0a0005;
    }
}
