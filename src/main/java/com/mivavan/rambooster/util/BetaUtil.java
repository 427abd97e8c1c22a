package com.mivavan.rambooster.util;

import android.app.Activity;
import android.content.Intent;

import com.mivavan.rambooster.FragmentWrapper;

/**
 * Opens the app manager (FragmentWrapper screen 11) for a result.
 */
public class BetaUtil {

	/** int extra of the app manager's intent: the tab to open first. */
	public static final String EXTRA_TAB = "tab";
	/** EXTRA_TAB value of the SD-card apps tab (0 user apps, 1 SD card, 2 system apps). */
	public static final int TAB_SDCARD = 1;

	public static void startAppManager(Activity activity, int requestCode) {
		activity.startActivityForResult(appManager(activity), requestCode);
	}

	public static void startAppOnSDCard(Activity activity, int requestCode) {
		activity.startActivityForResult(appManager(activity).putExtra(EXTRA_TAB, TAB_SDCARD), requestCode);
	}

	private static Intent appManager(Activity activity) {
		return new Intent(activity, FragmentWrapper.class).putExtra(FragmentWrapper.EXTRA_ID, 11);
	}
}
