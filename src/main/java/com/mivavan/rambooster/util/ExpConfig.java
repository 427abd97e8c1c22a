/*
 * Process-wide singleton for two feature switches. Each switch is true only when both the
 * experimental-features preference and its own preference are set. Values are read from
 * preferences on every call, with false as the default.
 */
package com.mivavan.rambooster.util;

import android.content.Context;

import com.mivavan.common.pref.MCBooleanPreference;
import com.belrolia.rambooster.R;

public class ExpConfig {

	private static ExpConfig instance = null;

	private Context context;

	private ExpConfig(Context context) {
		this.context = context;
	}

	/**
	 * The first context passed is kept in the static instance, and the argument of any later call
	 * is ignored.
	 */
	public static ExpConfig get(Context context) {
		if (instance == null)
			instance = new ExpConfig(context);
		return instance;
	}

	private boolean isExperimentalEnabled() {
		return new MCBooleanPreference(context, R.string.pref_enable_experimental).getValue(false);
	}

	public boolean isRootRamBoost() {
		return isExperimentalEnabled() && new MCBooleanPreference(context, R.string.pref_root_ram_boost).getValue(false);
	}

	public boolean isClearRecentTasks() {
		return isExperimentalEnabled()
				&& new MCBooleanPreference(context, R.string.pref_clear_recent_tasks).getValue(false);
	}
}
