package com.mivavan.rambooster.util;

import android.app.Activity;
import android.content.Intent;

import com.mivavan.rambooster.ActivityMain;
import com.belrolia.rambooster.R;

public class PackageUtil {

	/**
	 * Asks the launcher for a home-screen shortcut that opens the booster.
	 */
	public static void createShortCut(Activity activity) {
		Intent launch = new Intent(activity.getApplicationContext(), ActivityMain.class);
		launch.setAction(Intent.ACTION_MAIN);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(activity, R.drawable.app_icon));
		shortcut.putExtra("duplicate", false);
		activity.sendBroadcast(shortcut);
	}
}
