/*
 * Integer ids for theme attributes: action and widget backgrounds, enabled and disabled colours,
 * theme name and prototype.
 */
package com.belrolia.librarywidget;

public final class R$attr
{
    public static final int bg_action = 2130772065;
    public static final int bg_widget = 2130772066;
    public static final int color_disable = 2130772216;
    public static final int color_enable = 2130772217;
    public static final int name_theme = 2130772698;
    public static final int prototype = 2130772758;
}
