package com.lanralor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int border=0x7f020002;
        public static int brand_pink=0x7f020003;
        public static int brand_purple=0x7f020004;
        public static int card=0x7f020007;
        public static int launcher_bg=0x7f020013;
        public static int surface=0x7f020016;
        public static int text_muted=0x7f020017;
        public static int text_primary=0x7f020018;
        private color(){}
    }
    public static final class drawable {
        public static int app_icon_source=0x7f040000;
        public static int ic_launcher_foreground=0x7f04001c;
        public static int ic_love=0x7f04001d;
        public static int ic_nav_ads=0x7f04001e;
        public static int ic_nav_chat=0x7f04001f;
        public static int ic_nav_games=0x7f040020;
        public static int ic_nav_matches=0x7f040021;
        public static int ic_nav_me=0x7f040022;
        public static int ic_nav_people=0x7f040023;
        public static int ic_notifications=0x7f040024;
        public static int ic_profile_placeholder=0x7f040025;
        public static int lanralor_logo=0x7f040026;
        public static int splash_blank=0x7f040034;
        private drawable(){}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f080000;
        public static int ic_launcher_round=0x7f080001;
        private mipmap(){}
    }
    public static final class raw {
        public static int locations=0x7f090003;
        private raw(){}
    }
    public static final class string {
        public static int app_name=0x7f0a0001;
        public static int fcm_api_key=0x7f0a001b;
        public static int fcm_application_id=0x7f0a001c;
        public static int fcm_project_id=0x7f0a001e;
        public static int fcm_sender_id=0x7f0a001f;
        private string(){}
    }
    public static final class style {
        public static int Theme_LanraLor=0x7f0b0005;
        public static int Theme_LanraLor_Starting=0x7f0b0006;
        private style(){}
    }
    public static final class xml { public static int network_security_config=0x7f0d0001; private xml(){} }
}
