/*
 * Integer ids of the default notification style and theme and the default widget theme values.
 */
package com.belrolia.librarywidget;

public final class R$integer
{
    public static final int style_default_notification = 2131361859;
    public static final int theme_default_notification = 2131361861;
    public static final int theme_default_widget = 2131361862;
}
