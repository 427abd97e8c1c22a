/*
 * Holds the resource id of the default show-notification boolean.
 */
package com.belrolia.librarywidget;

public final class R$bool
{
    public static final int default_show_notification = 2131034118;
}
