package cn.calrazo.xiaofeijiang;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f010000;
        public static final int adUnitId = 0x7f010001;
        public static final int cameraBearing = 0x7f010003;
        public static final int cameraTargetLat = 0x7f010004;
        public static final int cameraTargetLng = 0x7f010005;
        public static final int cameraTilt = 0x7f010006;
        public static final int cameraZoom = 0x7f010007;
        public static final int mapType = 0x7f010002;
        public static final int uiCompass = 0x7f010008;
        public static final int uiRotateGestures = 0x7f010009;
        public static final int uiScrollGestures = 0x7f01000a;
        public static final int uiTiltGestures = 0x7f01000b;
        public static final int uiZoomControls = 0x7f01000c;
        public static final int uiZoomGestures = 0x7f01000d;
        public static final int useViewLifecycle = 0x7f01000e;
        public static final int zOrderOnTop = 0x7f01000f;
    }
    public static final class color {
        public static final int action_bar_title =
                0x7f040000;
        public static final int common_action_bar_splitter =
                0x7f040001;
        public static final int common_signin_btn_dark_text_default =
                0x7f040002;
        public static final int common_signin_btn_dark_text_disabled =
                0x7f040003;
        public static final int common_signin_btn_dark_text_focused =
                0x7f040004;
        public static final int common_signin_btn_dark_text_pressed =
                0x7f040005;
        public static final int common_signin_btn_default_background =
                0x7f040006;
        public static final int common_signin_btn_light_text_default =
                0x7f040007;
        public static final int common_signin_btn_light_text_disabled =
                0x7f040008;
        public static final int common_signin_btn_light_text_focused =
                0x7f040009;
        public static final int common_signin_btn_light_text_pressed =
                0x7f04000a;
        public static final int common_signin_btn_text_dark =
                0x7f04000b;
        public static final int common_signin_btn_text_light =
                0x7f04000c;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060019;
        public static final int cell_device_list_button_width=0x7f060000;
        public static final int cell_device_list_info_margin_left=0x7f060001;
        public static final int cell_device_list_state_text_size=0x7f060002;
        public static final int home_bar_textsize=0x7f060003;
        public static final int home_land_bar_margin_vertical=0x7f060004;
        public static final int home_land_car_height=0x7f060005;
        public static final int home_land_car_width=0x7f060006;
        public static final int home_land_pressure_group_margin_vertical=0x7f060007;
        public static final int home_land_temp_margin_vertical=0x7f060008;
        public static final int home_land_tire_height=0x7f060009;
        public static final int home_land_tire_width=0x7f06000a;
        public static final int home_port_bar_margin_vertical=0x7f06000b;
        public static final int home_port_car_height=0x7f06000c;
        public static final int home_port_car_width=0x7f06000d;
        public static final int home_port_longline_height=0x7f06000e;
        public static final int home_port_longline_width=0x7f06000f;
        public static final int home_port_shortline_height=0x7f060010;
        public static final int home_port_shortline_width=0x7f060011;
        public static final int home_port_temp_margin_vertical=0x7f060012;
        public static final int home_port_tire_height=0x7f060013;
        public static final int home_port_tire_width=0x7f060014;
        public static final int home_pressure_textsize=0x7f060015;
        public static final int home_space_normal=0x7f060016;
        public static final int home_temp_bg_size=0x7f060017;
        public static final int home_temp_textsize=0x7f060018;
    }

    public static final class drawable {
        public static final int bar_bg=0x7f020000;
        public static final int bg_landscape=0x7f020001;
        public static final int bg_portrait=0x7f020002;
        public static final int black_temp_bg=0x7f020003;
        public static final int btn_close=0x7f020004;
        public static final int btn_close_off=0x7f020005;
        public static final int btn_close_on=0x7f020006;
        public static final int common_signin_btn_icon_dark=0x7f020007;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020008;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020009;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f02000a;
        public static final int common_signin_btn_icon_disabled_light=0x7f02000b;
        public static final int common_signin_btn_icon_focus_dark=0x7f02000c;
        public static final int common_signin_btn_icon_focus_light=0x7f02000d;
        public static final int common_signin_btn_icon_light=0x7f02000e;
        public static final int common_signin_btn_icon_normal_dark=0x7f02000f;
        public static final int common_signin_btn_icon_normal_light=0x7f020010;
        public static final int common_signin_btn_icon_pressed_dark=0x7f020011;
        public static final int common_signin_btn_icon_pressed_light=0x7f020012;
        public static final int common_signin_btn_text_dark=0x7f020013;
        public static final int common_signin_btn_text_disabled_dark=0x7f020014;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f020015;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020016;
        public static final int common_signin_btn_text_disabled_light=0x7f020017;
        public static final int common_signin_btn_text_focus_dark=0x7f020018;
        public static final int common_signin_btn_text_focus_light=0x7f020019;
        public static final int common_signin_btn_text_light=0x7f02001a;
        public static final int common_signin_btn_text_normal_dark=0x7f02001b;
        public static final int common_signin_btn_text_normal_light=0x7f02001c;
        public static final int common_signin_btn_text_pressed_dark=0x7f02001d;
        public static final int common_signin_btn_text_pressed_light=0x7f02001e;
        public static final int ic_launcher=0x7f02001f;
        public static final int ic_plusone_medium_off_client=0x7f020020;
        public static final int ic_plusone_small_off_client=0x7f020021;
        public static final int ic_plusone_standard_off_client=0x7f020022;
        public static final int ic_plusone_tall_off_client=0x7f020023;
        public static final int line_long_landscape=0x7f020024;
        public static final int line_long_portrait=0x7f020025;
        public static final int line_short_landscape=0x7f020026;
        public static final int line_short_portrait=0x7f020027;
        public static final int red_btn_landscape=0x7f020028;
        public static final int red_btn_portrait=0x7f020029;
        public static final int red_temp_bg=0x7f02002a;
        public static final int wheel_left=0x7f02002b;
        public static final int wheel_right=0x7f02002c;
        public static final int yellow_car=0x7f02002d;
    }


    public static final class id {
        public static final int none=0x7f050000;
        public static final int normal=0x7f050001;
        public static final int satellite=0x7f050002;
        public static final int terrain=0x7f050003;
        public static final int hybrid=0x7f050004;
        public static final int DeviceList=0x7f050005;
        public static final int FragmentContainer=0x7f050006;
        public static final int middle=0x7f050007;
        public static final int Text_DeviceInfo=0x7f050008;
        public static final int Button_Pair=0x7f050009;
        public static final int Text_DeviceState=0x7f05000a;
        public static final int Button_Close=0x7f05000b;
        public static final int TextView_Title=0x7f05000c;
        public static final int TextView_Value=0x7f05000d;
        public static final int ProgressBar_Connection=0x7f05000e;
        public static final int Text_ConnectionState=0x7f05000f;
        public static final int Button_ConnectionCancel=0x7f050010;
        public static final int ImageView_LineHorizontal=0x7f050011;
        public static final int ImageView_LineVertical=0x7f050012;
        public static final int ImageView_Warning1 =0x7f050013;
        public static final int ImageView_Warning2 =0x7f050014;
        public static final int ImageView_Warning3 =0x7f050015;
        public static final int ImageView_Warning4 =0x7f050016;
        public static final int ImageView_Car=0x7f050017;
        public static final int ImageView_Temp1=0x7f050018;
        public static final int TextView_Temp1=0x7f050019;
        public static final int ImageView_Temp2=0x7f05001a;
        public static final int TextView_Temp2=0x7f05001b;
        public static final int ImageView_Temp3=0x7f05001c;
        public static final int TextView_Temp3=0x7f05001d;
        public static final int ImageView_Temp4=0x7f05001e;
        public static final int TextView_Temp4=0x7f05001f;
        public static final int ImageView_Tire1=0x7f050020;
        public static final int ImageView_Tire2=0x7f050021;
        public static final int ImageView_Tire3=0x7f050022;
        public static final int ImageView_Tire4=0x7f050023;
        public static final int TextView_Press1=0x7f050024;
        public static final int TextView_Press1_Unit=0x7f050025;
        public static final int TextView_Press2=0x7f050026;
        public static final int TextView_Press2_Unit=0x7f050027;
        public static final int TextView_Press3=0x7f050028;
        public static final int TextView_Press3_Unit=0x7f050029;
        public static final int TextView_Press4=0x7f05002a;
        public static final int TextView_Press4_Unit=0x7f05002b;
        public static final int ListView_Setting=0x7f05002c;
        public static final int notif_body=0x7f05002d;
        public static final int notif_title=0x7f05002e;
        public static final int notif_content=0x7f05002f;
        public static final int notif_close=0x7f050030;
        public static final int scanning_start=0x7f050031;
        public static final int scanning_stop=0x7f050032;
        public static final int scanning_indicator=0x7f050033;
        public static final int action_reset=0x7f050034;
        public static final int action_settings=0x7f050035;
        public static final int action_back=0x7f050036;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f070000;
    }

    public static final class layout {
        public static final int activity_device_picker=0x7f030000;
        public static final int activity_xfjmain=0x7f030001;
        public static final int cell_devicelist=0x7f030002;
        public static final int cell_setting=0x7f030003;
        public static final int dialog_connect_device=0x7f030004;
        public static final int fragment_main=0x7f030005;
        public static final int fragment_setting=0x7f030006;
        public static final int notif_samicoremote=0x7f030007;
    }
    public static final class menu {
        public static final int device_picker=0x7f0a0000;
        public static final int xfjmain=0x7f0a0001;
        public static final int xfjsetting=0x7f0a0002;
    }
    public static final class string {
        public static final int A=0x7f080000;
        public static final int B=0x7f080001;
        public static final int C=0x7f080002;
        public static final int D=0x7f080003;
        public static final int action_settings=0x7f080004;
        public static final int alerts=0x7f080005;
        public static final int app_name=0x7f080006;
        public static final int auth_client_needs_enabling_title=0x7f080007;
        public static final int auth_client_needs_installation_title=0x7f080008;
        public static final int auth_client_needs_update_title=0x7f080009;
        public static final int auth_client_play_services_err_notification_msg=0x7f08000a;
        public static final int auth_client_requested_by_msg=0x7f08000b;
        public static final int auth_client_using_bad_version_title=0x7f08000c;
        public static final int back=0x7f08000d;
        public static final int bluetooth_not_enabled=0x7f08000e;
        public static final int cancel=0x7f08000f;
        public static final int common_google_play_services_enable_button=0x7f080010;
        public static final int common_google_play_services_enable_text=0x7f080011;
        public static final int common_google_play_services_enable_title=0x7f080012;
        public static final int common_google_play_services_install_button=0x7f080013;
        public static final int common_google_play_services_install_text_phone=0x7f080014;
        public static final int common_google_play_services_install_text_tablet=0x7f080015;
        public static final int common_google_play_services_install_title=0x7f080016;
        public static final int common_google_play_services_invalid_account_text=0x7f080017;
        public static final int common_google_play_services_invalid_account_title=0x7f080018;
        public static final int common_google_play_services_network_error_text=0x7f080019;
        public static final int common_google_play_services_network_error_title=0x7f08001a;
        public static final int common_google_play_services_unknown_issue=0x7f08001b;
        public static final int common_google_play_services_unsupported_date_text=0x7f08001c;
        public static final int common_google_play_services_unsupported_text=0x7f08001d;
        public static final int common_google_play_services_unsupported_title=0x7f08001e;
        public static final int common_google_play_services_update_button=0x7f08001f;
        public static final int common_google_play_services_update_text=0x7f080020;
        public static final int common_google_play_services_update_title=0x7f080021;
        public static final int common_signin_button_text=0x7f080022;
        public static final int common_signin_button_text_long=0x7f080023;
        public static final int connected=0x7f080024;
        public static final int connecting=0x7f080025;
        public static final int default_pressure=0x7f080026;
        public static final int default_temperature=0x7f080027;
        public static final int devicelist_close=0x7f080028;
        public static final int disconnected=0x7f080029;
        public static final int no_pairdevice_msg=0x7f08002a;
        public static final int no_pairdevice_title=0x7f08002b;
        public static final int ok=0x7f08002c;
        public static final int pair=0x7f08002d;
        public static final int pressure=0x7f08002e;
        public static final int pressure_unit=0x7f08002f;
        public static final int reset=0x7f080030;
        public static final int scan=0x7f080031;
        public static final int sensor=0x7f080032;
        public static final int sensor_disconnected=0x7f080033;
        public static final int setting=0x7f080034;
        public static final int settings=0x7f080035;
        public static final int settings_alert_hint=0x7f080036;
        public static final int settings_high_pressure=0x7f080037;
        public static final int settings_high_temp=0x7f080038;
        public static final int settings_low_pressure=0x7f080039;
        public static final int settings_reset=0x7f08003a;
        public static final int stop=0x7f08003b;
        public static final int temperature=0x7f08003c;
        public static final int tire_high_pressure=0x7f08003d;
        public static final int tire_high_temp=0x7f08003e;
        public static final int tire_low_pressure=0x7f08003f;
        public static final int tire_low_v=0x7f080040;
        public static final int unpair=0x7f080041;
        public static final int validate_alert=0x7f080042;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
        public static final int MyTheme_ActionBar_TitleTextStyle=0x7f090001;
        public static final int MyTheme_ActionBarStyle=0x7f090002;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f010000, 0x7f010001 };
        public static final int[] MapAttrs = { 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adUnitId = 1;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
