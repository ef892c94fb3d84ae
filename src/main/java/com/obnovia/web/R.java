package com.obnovia.web;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 */

public final class R {
    public static final class xml {
        public static final int preference_helper=0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int Theme_Transparent=0x7f070002;
        public static final int Theme_Transparent_NoTitleBar=0x7f070003;
        public static final int WindowTitleBackground=0x7f070004;
        public static final int connected_pupup_button=0x7f070005;
        public static final int connected_pupup_button_gray=0x7f070006;
        public static final int connected_pupup_button_green=0x7f070007;
        public static final int noAnimTheme=0x7f070008;
    }
    public static final class string {
        public static final int OVPNSTATE_ADD_ROUTES=0x7f050000;
        public static final int OVPNSTATE_ASSIGN_IP=0x7f050001;
        public static final int OVPNSTATE_AUTH=0x7f050002;
        public static final int OVPNSTATE_BIND_ERROR=0x7f050003;
        public static final int OVPNSTATE_CONNECTED=0x7f050004;
        public static final int OVPNSTATE_CONNECTING=0x7f050005;
        public static final int OVPNSTATE_DISCONNECTED=0x7f050035;
        public static final int OVPNSTATE_EXITTING=0x7f050006;
        public static final int OVPNSTATE_GET_CONFIG=0x7f050007;
        public static final int OVPNSTATE_RECONNECT=0x7f050008;
        public static final int OVPNSTATE_WAIT=0x7f050009;
        public static final int action_settings=0x7f05000a;
        public static final int app_name=0x7f05000b;
        public static final int app_name_part1=0x7f05000c;
        public static final int app_name_part2=0x7f05000d;
        public static final int button_service_agreement_connect=0x7f05000e;
        public static final int checkbox_service_agreeent_agree=0x7f05000f;
        public static final int disconnect=0x7f050036;
        public static final int empty=0x7f050010;
        public static final int great_thanks=0x7f050011;
        public static final int help_and_support=0x7f050012;
        public static final int help_and_support_summary=0x7f050013;
        public static final int incorrect_password_or_username=0x7f050037;
        public static final int launch_app=0x7f050014;
        public static final int login_button=0x7f050015;
        public static final int login_password=0x7f050016;
        public static final int login_password_hint=0x7f050017;
        public static final int login_username=0x7f050018;
        public static final int login_username_hint=0x7f050019;
        public static final int not_used=0x7f050038;
        public static final int password_reset_url_seed=0x7f050039;
        public static final int preference_about=0x7f05001a;
        public static final int preference_about_summary=0x7f05001b;
        public static final int preference_acknowledgements=0x7f05001c;
        public static final int preference_battery_saver=0x7f05001d;
        public static final int preference_battery_saver_summary_off=0x7f05001e;
        public static final int preference_battery_saver_summary_on=0x7f05001f;
        public static final int preference_email_log=0x7f050020;
        public static final int preference_email_log_summary=0x7f050021;
        public static final int preference_logging=0x7f050022;
        public static final int preference_logging_summary_off=0x7f050023;
        public static final int preference_logging_summary_on=0x7f050024;
        public static final int preference_options=0x7f050025;
        public static final int preference_profile=0x7f050026;
        public static final int preference_security_service=0x7f050027;
        public static final int preference_server=0x7f050028;
        public static final int preference_third_party=0x7f050029;
        public static final int preference_third_party_summary=0x7f05002a;
        public static final int preference_username=0x7f05002b;
        public static final int profile_url_seed=0x7f05003a;
        public static final int security_service=0x7f05002c;
        public static final int security_service_description=0x7f05002d;
        public static final int service_running=0x7f05002e;
        public static final int service_status_connected=0x7f05002f;
        public static final int settings=0x7f050030;
        public static final int settings_forgot_password=0x7f050031;
        public static final int settings_forgot_password_hint=0x7f050032;
        public static final int settings_username_hint=0x7f050033;
        public static final int vpn_launch_canceled=0x7f050034;
    }
    public static final class menu {
        public static final int main=0x7f0a0000;
    }
    public static final class layout {
        public static final int about_helper=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int credentials_helper=0x7f030002;
        public static final int eula_helper=0x7f030003;
        public static final int fragment_service_running=0x7f030004;
        public static final int preferences_helper=0x7f030005;
        public static final int service_running=0x7f030006;
        public static final int third_party_helper=0x7f030007;
    }
    public static final class id {
        public static final int ViewPickerHelper=0x7f0b0016;
        public static final int aboutView=0x7f0b0000;
        public static final int action_settings=0x7f0b001a;
        public static final int buttonConnect=0x7f0b0012;
        public static final int buttonLogin=0x7f0b000b;
        public static final int buttonOk=0x7f0b0018;
        public static final int buttonSettings=0x7f0b0017;
        public static final int checkBoxAgree=0x7f0b0011;
        public static final int etPassword=0x7f0b000a;
        public static final int etUsername=0x7f0b0009;
        public static final int eula=0x7f0b000d;
        public static final int fragment_service_running=0x7f0b0013;
        public static final int frameLayout1=0x7f0b000e;
        public static final int imageView1=0x7f0b0005;
        public static final int include1=0x7f0b0001;
        public static final int include2=0x7f0b0004;
        public static final int layout2=0x7f0b0003;
        public static final int layoutMain=0x7f0b0002;
        public static final int linearLayout1=0x7f0b000f;
        public static final int relativeLayout1=0x7f0b0015;
        public static final int textStatus=0x7f0b0014;
        public static final int thirdVierw=0x7f0b0019;
        public static final int tvAuthFailre=0x7f0b0006;
        public static final int tvForgotPassword=0x7f0b000c;
        public static final int tvNamePart1=0x7f0b0007;
        public static final int tvNamePart2=0x7f0b0008;
        public static final int webviewEula=0x7f0b0010;
    }
    public static final class drawable {
        public static final int connected_popup_button=0x7f020000;
        public static final int gradient_gray=0x7f020001;
        public static final int gradient_green=0x7f020002;
        public static final int ic_connected_cloud_icon_transparent=0x7f020003;
        public static final int ic_connected_main_icon=0x7f020004;
        public static final int ic_connected_popup_accept_icon=0x7f020005;
        public static final int ic_connected_popup_cloud_icon_transparent=0x7f020006;
        public static final int ic_connected_popup_main_icon=0x7f020007;
        public static final int ic_connected_popup_setting_icon=0x7f020008;
        public static final int ic_connected_setting_icon=0x7f020009;
        public static final int ic_conneted_popup_main_icon=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int ic_login_cloud_icon_transparent=0x7f02000c;
        public static final int ic_login_main_icon=0x7f02000d;
        public static final int ic_login_password_icon=0x7f02000e;
        public static final int ic_login_user_icon=0x7f02000f;
        public static final int ic_notification=0x7f020010;
        public static final int ic_settings_about_icon=0x7f020011;
        public static final int ic_settings_arrow_normal=0x7f020012;
        public static final int ic_settings_arrow_rollover=0x7f020013;
        public static final int ic_settings_battery_icon=0x7f020014;
        public static final int ic_settings_cloud_icon=0x7f020015;
        public static final int ic_settings_enable_logging=0x7f020016;
        public static final int ic_settings_profile_icon=0x7f020017;
        public static final int ic_settings_send_log_file_icon=0x7f020018;
        public static final int ic_settings_server_icon=0x7f020019;
        public static final int ic_settings_switch_handle=0x7f02001a;
        public static final int ic_settings_user_icon=0x7f02001b;
        public static final int rectangle_gray=0x7f02001c;
        public static final int rectangle_green=0x7f02001d;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_horizontal_margin_large=0x7f060001;
        public static final int activity_vertical_margin=0x7f060002;
        public static final int activity_vertical_margin_large=0x7f060003;
        public static final int service_horizontal_margin=0x7f060004;
        public static final int service_horizontal_margin_large=0x7f060005;
        public static final int service_vertical_margin=0x7f060006;
        public static final int service_vertical_margin_large=0x7f060007;
    }
    public static final class color {
        public static final int background_holo_dark=0x7f090000;
        public static final int background_holo_light=0x7f090001;
        public static final int button_border=0x7f090002;
        public static final int button_green=0x7f090003;
        public static final int button_text_dark=0x7f090004;
        public static final int button_text_gray=0x7f090005;
        public static final int gray=0x7f090006;
        public static final int login_button_gradient_gray_bottom=0x7f090007;
        public static final int login_button_gradient_gray_top=0x7f090008;
        public static final int login_button_gradient_green_bottom=0x7f090009;
        public static final int login_button_gradient_green_top=0x7f09000a;
        public static final int login_button_text_color=0x7f09000b;
        public static final int login_forgot_password=0x7f09000c;
        public static final int login_separator_color=0x7f09000d;
        public static final int login_text=0x7f09000e;
        public static final int orange=0x7f09000f;
        public static final int popup_background=0x7f090010;
        public static final int red=0x7f090011;
        public static final int switcher_color=0x7f090012;
        public static final int title_bottom_color=0x7f090013;
        public static final int title_text_color=0x7f090014;
        public static final int title_top_color=0x7f090015;
    }
    public static final class attr {
    }
    public static final class array {
        public static final int blocked_apps=0x7f080000;
    }
}
