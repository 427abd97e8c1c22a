/*
 * Holds the resource id of the dark widget style.
 */
package com.belrolia.librarywidget;

public final class R$style
{
    public static final int Theme_Widget_dark = 2131886823;
}
