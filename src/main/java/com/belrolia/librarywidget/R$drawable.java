/*
 * Integer ids of drawable resources: toggle-action icons, widget and action backgrounds, app icons
 * and a prototype image, each passed by name to resource lookups.
 */
package com.belrolia.librarywidget;

public final class R$drawable
{
    /**
     * Returned by AirPlaneAction.getIcon and also by the base SettingToggleAction.getIcon, so a
     * subclass that does not override getIcon shows this image.
     */
    public static final int action_airplane = 2131230814;
    public static final int action_autosync = 2131230815;
    public static final int action_bluetooth = 2131230816;
    /**
     * BrightnessAction.getIcon picks among these four: auto when DisplayUtil.getBrightness returns
     * -1, low for 0, medium for 1, and high for any other value.
     */
    public static final int action_brightness_auto = 2131230817;
    public static final int action_brightness_high = 2131230818;
    public static final int action_brightness_low = 2131230819;
    public static final int action_brightness_medium = 2131230820;
    public static final int action_data = 2131230821;
    public static final int action_lock = 2131230823;
    public static final int action_rotation = 2131230824;
    public static final int action_screen_time_15s = 2131230825;
    public static final int action_screen_time_1m = 2131230826;
    public static final int action_screen_time_5m = 2131230827;
    public static final int action_silence = 2131230828;
    public static final int action_sound = 2131230829;
    public static final int action_syncnow = 2131230830;
    public static final int action_vibrate = 2131230831;
    public static final int action_wifi = 2131230832;
    public static final int bg_action_dark = 2131230860;
    public static final int bg_widget_dark = 2131230881;
    public static final int bg_widget_light = 2131230882;
    public static final int ic_file_manager = 2131231043;
    public static final int ic_flashnight = 2131231045;
    public static final int ic_launcher = 2131231050;
    public static final int ic_notification_on = 2131231066;
    public static final int ic_running_app = 2131231085;
    public static final int prototype_light_small = 2131231347;
}
