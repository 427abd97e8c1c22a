/*
 * Integer ids of string resources: action labels, permission and root messages, preference keys,
 * fragment titles, toasts and class-name settings.
 */
package com.belrolia.librarywidget;

public final class R$string
{
    public static final int action_factory_class = 2131820579;
    public static final int action_notification_setting = 2131820583;
    public static final int action_pin_context_menu = 2131820585;
    public static final int action_unpin_context_menu = 2131820590;
    public static final int action_update_notification_class = 2131820591;
    public static final int alert_not_admin = 2131820607;
    /**
     * Shown as a short toast by BrightnessAction just before it opens the system screen for
     * write-settings permission.
     */
    public static final int allow_modify_setting_app = 2131820608;
    /**
     * app_name doubles as the fallback label returned by SettingToggleAction.getLabel.
     */
    public static final int app_name = 2131820632;
    public static final int device_admin_ask_message = 2131820783;
    public static final int device_admin_ask_title = 2131820784;
    public static final int dont_have_permission_do_this = 2131820792;
    public static final int fail_to_run_root_cmd = 2131820819;
    public static final int interstitial_id = 2131820902;
    /**
     * These key_ ids name shared-preference entries; the action classes read
     * key_is_root_access_given, key_is_root_available and key_is_write_secure_setting through
     * PrefUtils.getBoolean with a default of false, so an entry never written counts as no root
     * and no secure-settings access.
     */
    public static final int key_is_root_access_given = 2131820940;
    public static final int key_is_root_available = 2131820941;
    public static final int key_is_write_secure_setting = 2131820942;
    public static final int key_setting_priority_notification = 2131820955;
    public static final int key_setting_style_notification = 2131820956;
    public static final int key_showNotification = 2131820957;
    public static final int key_show_ad = 2131820958;
    /**
     * Each label_action_ string is returned by an action's getLabel; AirPlaneAction,
     * BrightnessAction and MobileDataAction read the airplane, brightness and mobiledata labels.
     */
    public static final int label_action_airplane = 2131820972;
    public static final int label_action_app_manager = 2131820973;
    public static final int label_action_autorolate = 2131820974;
    public static final int label_action_autosync = 2131820975;
    public static final int label_action_bluetooth = 2131820976;
    public static final int label_action_brightness = 2131820977;
    public static final int label_action_flash_light = 2131820978;
    public static final int label_action_mobiledata = 2131820980;
    public static final int label_action_running_service = 2131820981;
    public static final int label_action_screenoff = 2131820982;
    public static final int label_action_screentimeoff = 2131820983;
    public static final int label_action_soundnormal = 2131820984;
    public static final int label_action_soundsilent = 2131820985;
    public static final int label_action_soundvibrate = 2131820986;
    public static final int label_action_syncnow = 2131820987;
    public static final int label_action_wifi = 2131820988;
    /**
     * root_requires is shown as a long toast when an airplane or mobile-data toggle runs without
     * the stored root-access flag.
     */
    public static final int root_requires = 2131821215;
    public static final int theme_light = 2131821297;
    public static final int title_more_action = 2131821322;
    public static final int title_notification_fragment = 2131821323;
    public static final int title_pin_fragment = 2131821325;
    public static final int title_setting_fragment = 2131821327;
    public static final int title_theme_fragment = 2131821330;
    public static final int toast_iscan_pin = 2131821332;
    public static final int toast_syncnow_action = 2131821333;
}
