/*
 * Shows the top-level settings menu from R.xml.main_preference, where most entries open a
 * sub-screen through FragmentWrapper.start with a numeric screen id. onCreate registers this
 * fragment as the click listener for each entry, and onPreferenceClick dispatches by key. The
 * uninstall entry first asks for confirmation. It then drops the app's device-admin status and
 * opens the system uninstall screen.
 */
package com.mivavan.rambooster.fragment;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.MenuItem;

import com.mivavan.about.Intents;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.util.LocaleUtil;
import com.belrolia.rambooster.R;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;

public class SettingFragment extends ConstSettingFragment implements
		Preference.OnPreferenceClickListener {
	/**
	 * Kept as a field because the click handler matches this entry by reference rather than by
	 * key.
	 */
	private Preference mMivavanStore;
	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleUtil.setLocale(getActivity());
		AppUtil.setupAds(getActivity());

		addPreferencesFromResource(R.xml.main_preference);

		mConf = Config.get(getActivity());
		
		findPreference("junk_reminder").setOnPreferenceClickListener(this);
		findPreference("privacy_setting").setOnPreferenceClickListener(this);
		
		mMivavanStore = findPreference("mivavan_store");
		mMivavanStore.setOnPreferenceClickListener(this);
		
		// These keys come from string resources, so onPreferenceClick must compare against the
		// same getString values.
		findPreference(getString(R.string.key_uninstall)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_ram_booster_screen)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_floating_wdiget_screen)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_notification_bar_screen)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_advanced_screen)).setOnPreferenceClickListener(this);
		
		findPreference("experimental").setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the activity and still hands the item to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		// The numbers are the FragmentWrapper screen ids
		if (mMivavanStore.equals(preference)) {
			Intents.openMivaVanStore(getActivity());
		} else if ("junk_reminder".equals(key)) {
			FragmentWrapper.start(getActivity(), 1);
		} else if (getString(R.string.key_ram_booster_screen).equals(key)) {
			FragmentWrapper.start(getActivity(), 5);
		} else if (getString(R.string.key_floating_wdiget_screen).equals(key)) {
			FragmentWrapper.start(getActivity(), 6);
		} else if (getString(R.string.key_notification_bar_screen).equals(key)) {
			FragmentWrapper.start(getActivity(), 7);
		} else if (getString(R.string.key_advanced_screen).equals(key)) {
			FragmentWrapper.start(getActivity(), 8);
		} else if ("privacy_setting".equals(key)) {
			FragmentWrapper.start(getActivity(), 4);
		} else if (preference.getKey().equals(getString(R.string.key_uninstall))) {
			// The dialog is built on the context field that onStart fills in.
			new AlertDialog.Builder(context)
					.setMessage(R.string.uninstall_mes)
					.setTitle(R.string.uninstall)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Android will not uninstall an app while it is an active
									// device administrator, so the admin component is removed
									// before the delete intent is sent.
									ComponentName mDeviceAdmin = new ComponentName(
											context,
											QuickSettingDeviceAdminReceiver.class); 
									DevicePolicyManager dpm = (DevicePolicyManager) context
											.getSystemService(Context.DEVICE_POLICY_SERVICE); 
									dpm.removeActiveAdmin(mDeviceAdmin);
									Intent i = new Intent(
											Intent.ACTION_DELETE); 
									// ACTION_DELETE with a package: URI for this app's own package
									// opens the system uninstall prompt for it.
									i.setData(Uri.parse("package:"
											+ context.getPackageName())); 
									startActivity(i); 

								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							}).create().show();
		} else if(preference.getKey().equals("experimental")) {
			Log.e("log", " menu_experimental");
			// Unlike the other entries, screen 0 is started with the context field instead of
			// getActivity().
			FragmentWrapper.start(context, 0);
		}
		// Every click is reported as handled, including keys that match no branch.
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		context = getActivity();
	}
}
