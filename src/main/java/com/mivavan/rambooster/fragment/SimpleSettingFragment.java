package com.mivavan.rambooster.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import com.mivavan.rambooster.service.BoostService;

/**
 * The experimental, junk-reminder and privacy settings: they only store their values, which
 * ExpConfig, BoostService and Config read from the default preferences.
 */
public class SimpleSettingFragment extends ConstSettingFragment {
	private static final String ARG_XML = "xml";

	public static SimpleSettingFragment newInstance(int xml) {
		SimpleSettingFragment fragment = new SimpleSettingFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_XML, xml);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getArguments().getInt(ARG_XML));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The reminder alarm follows its switch and interval
		if ("junk_reminder_enable".equals(key) || "junk_reminder_interval".equals(key)) {
			BoostService.setScanJunkAlarm(context);
		}
	}
}
