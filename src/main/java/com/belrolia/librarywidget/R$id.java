/*
 * Integer ids of views inside the widget, option, theme and pin layouts, used to find views and
 * set their contents by name.
 */
package com.belrolia.librarywidget;

public final class R$id
{
    public static final int ad_container = 2131296358;
    /**
     * Icon, text, action and iv_Widget_ToggleAction ids each form a group of five members numbered
     * 1 to 5.
     */
    public static final int icon1 = 2131296579;
    public static final int icon2 = 2131296580;
    public static final int icon3 = 2131296581;
    public static final int icon4 = 2131296582;
    public static final int icon5 = 2131296583;
    public static final int indicator = 2131296620;
    /**
     * Ids with an Activity or Fragment suffix, such as ThemeFragment and MoreActionActivity, carry
     * the screen name, so views with the same role on different screens get distinct ids.
     */
    public static final int iv_ItemStyle_ThemeFragment = 2131296643;
    public static final int iv_Widget_ToggleAction_1 = 2131296644;
    public static final int iv_Widget_ToggleAction_2 = 2131296645;
    public static final int iv_Widget_ToggleAction_3 = 2131296646;
    public static final int iv_Widget_ToggleAction_4 = 2131296647;
    public static final int iv_Widget_ToggleAction_5 = 2131296648;
    public static final int iv_action_MoreActionActivity = 2131296650;
    public static final int iv_isPin = 2131296652;
    public static final int iv_menu_option = 2131296653;
    public static final int iv_moreAction = 2131296654;
    public static final int layout_root = 2131296682;
    public static final int lv_ListTheme = 2131296708;
    public static final int main_content_option_widget = 2131296717;
    public static final int rb_ThemeFragment = 2131296865;
    public static final int text1 = 2131296976;
    public static final int text2 = 2131296977;
    public static final int text3 = 2131296978;
    public static final int text4 = 2131296979;
    public static final int text5 = 2131296980;
    public static final int text_title = 2131297009;
    public static final int tv_NameAction_MoreActionActivity = 2131297044;
    public static final int tv_NameTheme_ThemeFragment = 2131297045;
    public static final int view_divider = 2131297072;
    /**
     * Members are not declared in value order; each is read by name, so the order of declaration
     * has no effect.
     */
    public static final int action1 = 2131296305;
    public static final int action2 = 2131296306;
    public static final int action3 = 2131296307;
    public static final int action4 = 2131296308;
    public static final int action5 = 2131296309;
    public static final int action_pin_item = 2131296345;
    public static final int gv_GridToggleAction = 2131296570;
    public static final int main = 2131296713;
    public static final int gv_pinToggleAction_WidgetOptionActivity = 2131296571;
    public static final int iv_actionPin_WidgetOptionActivity = 2131296649;
    public static final int tv_NameActionPin_WidgetOptionActivity = 2131297043;
}
