/*
 * Integer ids of layouts for action items, theme options, the more-action screen, notification and
 * widget toggle rows, and the widget option fragments.
 */
package com.belrolia.librarywidget;

public final class R$layout
{
    /**
     * item_action is also inflated by BrightnessAction as its 1x1 overlay view.
     */
    public static final int item_action = 2131492975;
    public static final int item_theme_widget_option = 2131493004;
    public static final int moreaction_activity = 2131493047;
    public static final int toggle_action_notification = 2131493110;
    public static final int toggle_action_widget = 2131493111;
    public static final int widget_choosetheme_fragment = 2131493114;
    public static final int widget_option_activity = 2131493115;
    public static final int widget_pin_fragment = 2131493116;
    public static final int item_action_pin = 2131492976;
}
