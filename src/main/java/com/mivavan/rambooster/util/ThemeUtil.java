/*
 * Translates between stored theme ids and positions in the two theme pickers, one for the floating
 * widget and one for the notification. A picker lists the entries from getAdapter or
 * getAdapterNotificaton; the chosen position goes to setItemTheme or setItemThemeNotification,
 * which store the id at that position through Config. indexOfTheme, getEntry and their
 * notification twins turn a stored id back into the checked position and its label.
 */
package com.mivavan.rambooster.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.belrolia.rambooster.R;

/**
 * Themes of the floating widget and of the notification: a list position maps to the stored theme
 * id and to its name in the arrays of the same order.
 */
public class ThemeUtil {
	private static final String[] THEMES = { "com.rambooster.theme.default",
			"com.rambooster.theme.style_circle" };
	private static final String[] THEMES_NOTIFICATION = { "com.rambooster.theme.default.notification",
			"com.rambooster.theme.dark.notification" };

	/**
	 * Linear search over the two-element arrays.
	 */
	private static int indexOf(String[] themes, String theme) {
		for (int i = 0; i < themes.length; i++) {
			if (themes[i].equals(theme))
				return i;
		}
		// An unknown or null id falls back to the first theme, so the picker and label still show
		// a valid choice.
		return 0;
	}

	public static ListAdapter getAdapter(Context context) {
		return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice,
				context.getResources().getStringArray(R.array.theme_floating_widget_entries));
	}

	public static int indexOfTheme(String theme) {
		return indexOf(THEMES, theme);
	}

	public static String getEntry(String theme, Context context) {
		// For example "com.rambooster.theme.style_circle" gives index 1, so the second string of
		// the entries array is returned.
		return context.getResources().getStringArray(R.array.theme_floating_widget_entries)[indexOf(THEMES, theme)];
	}

	public static void setItemTheme(int position, Context context) {
		// The position must be 0 or 1; anything else throws ArrayIndexOutOfBoundsException before
		// Config is touched.
		Config.get(context).setThemeFloatingWidget(THEMES[position]);
	}

	public static ListAdapter getAdapterNotificaton(Context context) {
		return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice,
				context.getResources().getStringArray(R.array.theme_notification_entries));
	}

	public static int indexOfNotificationTheme(String theme) {
		return indexOf(THEMES_NOTIFICATION, theme);
	}

	public static String getEntryNotifi(String theme, Context context) {
		return context.getResources().getStringArray(R.array.theme_notification_entries)[indexOf(
				THEMES_NOTIFICATION, theme)];
	}

	public static void setItemThemeNotification(int position, Context context) {
		Config.get(context).setThemeNotification(THEMES_NOTIFICATION[position]);
	}
}
