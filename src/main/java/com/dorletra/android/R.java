package com.dorletra.android;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int btn_share_normal=0x7f020000;
        public static final int btn_share_pressed=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int xml_share_selector=0x7f020003;
    }
    public static final class id {
        public static final int action_check_for_update=0x7f080005;
        public static final int action_settings=0x7f080004;
        public static final int action_share=0x7f080006;
        public static final int shareButton=0x7f080002;
        public static final int titleBarLayout=0x7f080000;
        public static final int titleView=0x7f080001;
        public static final int webView1=0x7f080003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_check_for_update=0x7f050008;
        public static final int action_settings=0x7f050007;
        public static final int action_share=0x7f050009;
        public static final int app_name=0x7f050000;
        public static final int cookie_userid=0x7f050005;
        public static final int cookie_username=0x7f050006;
        public static final int domain_name=0x7f050002;
        public static final int hello_world=0x7f050001;
        public static final int share_signature=0x7f05000a;
        public static final int share_slogan=0x7f05000b;
        public static final int url_home=0x7f050003;
        public static final int url_update=0x7f050004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
