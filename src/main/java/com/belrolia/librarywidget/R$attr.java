package com.belrolia.librarywidget;

/**
 * Ids of theme attributes, resolved against the current theme.
 */
public final class R$attr
{
    public static final int bg_action = 2130968673;
    public static final int bg_widget = 2130968674;
    public static final int color_disable = 2130968824;
    public static final int color_enable = 2130968825;
    public static final int name_theme = 2130969306;
    public static final int prototype = 2130969366;
}
