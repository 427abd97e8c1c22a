package com.mivavan.rambooster.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.mivavan.rambooster.util.Config;

/**
 * Base of the settings screens: gives them context and mConf, and calls their
 * onSharedPreferenceChanged while they are resumed.
 */
public class ConstSettingFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String ADD_SHORTCUT_KEY = "add_shortcut";

	protected Context context;
	protected Config mConf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// The subclasses finish on android.R.id.home
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
