/*
 * Holds the integer resource id of the widget theme list array.
 */
package com.belrolia.librarywidget;

public final class R$array
{
    public static final int list_theme_widget = 2130903064;
}
