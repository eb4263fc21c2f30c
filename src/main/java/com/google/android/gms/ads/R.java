package com.google.android.gms.ads;

public final class R {
    public static final class attr {
        public static final int adSize = 2130772057;
        public static final int adSizes = 2130772058;
        public static final int adUnitId = 2130772059;
        public static final int cameraBearing = 2130772067;
        public static final int cameraTargetLat = 2130772068;
        public static final int cameraTargetLng = 2130772069;
        public static final int cameraTilt = 2130772070;
        public static final int cameraZoom = 2130772071;
        public static final int circleCrop = 2130772065;
        public static final int imageAspectRatio = 2130772064;
        public static final int imageAspectRatioAdjust = 2130772063;
        public static final int liteMode = 2130772072;
        public static final int mapType = 2130772066;
        public static final int uiCompass = 2130772073;
        public static final int uiMapToolbar = 2130772081;
        public static final int uiRotateGestures = 2130772074;
        public static final int uiScrollGestures = 2130772075;
        public static final int uiTiltGestures = 2130772076;
        public static final int uiZoomControls = 2130772077;
        public static final int uiZoomGestures = 2130772078;
        public static final int useViewLifecycle = 2130772079;
        public static final int zOrderOnTop = 2130772080;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131296304;
        public static final int common_signin_btn_dark_text_default = 2131296305;
        public static final int common_signin_btn_dark_text_disabled = 2131296306;
        public static final int common_signin_btn_dark_text_focused = 2131296307;
        public static final int common_signin_btn_dark_text_pressed = 2131296308;
        public static final int common_signin_btn_default_background = 2131296309;
        public static final int common_signin_btn_light_text_default = 2131296310;
        public static final int common_signin_btn_light_text_disabled = 2131296311;
        public static final int common_signin_btn_light_text_focused = 2131296312;
        public static final int common_signin_btn_light_text_pressed = 2131296313;
        public static final int common_signin_btn_text_dark = 2131296317;
        public static final int common_signin_btn_text_light = 2131296318;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837654;
        public static final int common_ic_googleplayservices = 2130837655;
        public static final int common_signin_btn_icon_dark = 2130837656;
        public static final int common_signin_btn_icon_disabled_dark = 2130837657;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837658;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837659;
        public static final int common_signin_btn_icon_disabled_light = 2130837660;
        public static final int common_signin_btn_icon_focus_dark = 2130837661;
        public static final int common_signin_btn_icon_focus_light = 2130837662;
        public static final int common_signin_btn_icon_light = 2130837663;
        public static final int common_signin_btn_icon_normal_dark = 2130837664;
        public static final int common_signin_btn_icon_normal_light = 2130837665;
        public static final int common_signin_btn_icon_pressed_dark = 2130837666;
        public static final int common_signin_btn_icon_pressed_light = 2130837667;
        public static final int common_signin_btn_text_dark = 2130837668;
        public static final int common_signin_btn_text_disabled_dark = 2130837669;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837670;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837671;
        public static final int common_signin_btn_text_disabled_light = 2130837672;
        public static final int common_signin_btn_text_focus_dark = 2130837673;
        public static final int common_signin_btn_text_focus_light = 2130837674;
        public static final int common_signin_btn_text_light = 2130837675;
        public static final int common_signin_btn_text_normal_dark = 2130837676;
        public static final int common_signin_btn_text_normal_light = 2130837677;
        public static final int common_signin_btn_text_pressed_dark = 2130837678;
        public static final int common_signin_btn_text_pressed_light = 2130837679;
        public static final int ic_plusone_medium_off_client = 2130837929;
        public static final int ic_plusone_small_off_client = 2130837930;
        public static final int ic_plusone_standard_off_client = 2130837931;
        public static final int ic_plusone_tall_off_client = 2130837932;
        public static final int powered_by_google_dark = 2130838075;
        public static final int powered_by_google_light = 2130838076;
    }

    public static final class id {
        public static final int adjust_height = 2131427347;
        public static final int adjust_width = 2131427348;
        public static final int hybrid = 2131427349;
        public static final int none = 2131427346;
        public static final int normal = 2131427335;
        public static final int satellite = 2131427350;
        public static final int terrain = 2131427351;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492866;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int accept = 2131623949;
        public static final int common_android_wear_notification_needs_update_text = 2131623982;
        public static final int common_android_wear_update_text = 2131623983;
        public static final int common_android_wear_update_title = 2131623984;
        public static final int common_google_play_services_enable_button = 2131623986;
        public static final int common_google_play_services_enable_text = 2131623987;
        public static final int common_google_play_services_enable_title = 2131623988;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131623989;
        public static final int common_google_play_services_install_button = 2131623990;
        public static final int common_google_play_services_install_text_phone = 2131623991;
        public static final int common_google_play_services_install_text_tablet = 2131623992;
        public static final int common_google_play_services_install_title = 2131623993;
        public static final int common_google_play_services_invalid_account_text = 2131623994;
        public static final int common_google_play_services_invalid_account_title = 2131623995;
        public static final int common_google_play_services_needs_enabling_title = 2131623996;
        public static final int common_google_play_services_network_error_text = 2131623997;
        public static final int common_google_play_services_network_error_title = 2131623998;
        public static final int common_google_play_services_notification_needs_installation_title = 2131623999;
        public static final int common_google_play_services_notification_needs_update_title = 2131624000;
        public static final int common_google_play_services_notification_ticker = 2131624001;
        public static final int common_google_play_services_sign_in_failed_text = 2131624002;
        public static final int common_google_play_services_sign_in_failed_title = 2131624003;
        public static final int common_google_play_services_unknown_issue = 2131624004;
        public static final int common_google_play_services_unsupported_text = 2131624005;
        public static final int common_google_play_services_unsupported_title = 2131624006;
        public static final int common_google_play_services_update_button = 2131624007;
        public static final int common_google_play_services_update_text = 2131624008;
        public static final int common_google_play_services_update_title = 2131624009;
        public static final int common_open_on_phone = 2131624010;
        public static final int common_signin_button_text = 2131624011;
        public static final int common_signin_button_text_long = 2131624012;
        public static final int commono_google_play_services_api_unavailable_text = 2131624013;
        public static final int create_calendar_message = 2131624017;
        public static final int create_calendar_title = 2131624018;
        public static final int decline = 2131624020;
        public static final int store_picture_message = 2131624198;
        public static final int store_picture_title = 2131624199;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131689555;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[] { 2130772057, 2130772058, 2130772059};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[] { 2130772063, 2130772064, 2130772065};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = new int[] { 2130772066, 2130772067, 2130772068, 2130772069, 2130772070, 2130772071, 2130772072, 2130772073, 2130772074, 2130772075, 2130772076, 2130772077, 2130772078, 2130772079, 2130772080, 2130772081};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
    }
}
