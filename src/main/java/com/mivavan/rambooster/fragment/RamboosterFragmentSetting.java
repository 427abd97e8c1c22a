/*
 * Builds the RAM-booster settings screen from R.xml.ramboost_preference, attaches a listener to
 * each preference, and keeps summaries and titles in step with stored values. Toggle switches go
 * through mAutomaticPrefChangeListener, which schedules or cancels SchedulerReceiver broadcasts
 * and starts, updates or stops SystemViewService. The threshold field has its own listener, which
 * checks the value before it is saved. Interval lists reschedule alarms through
 * AppUtil.updateTimeRefreshAlarm in onPreferenceChange. Summaries that read a ListPreference entry
 * are refreshed in onSharedPreferenceChanged, after the new value is stored, and the context field
 * filled in onStart is what the listeners use to start services or show toasts.
 */
package com.mivavan.rambooster.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.WhitelistAppActivity;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.util.LocaleUtil;
import com.belrolia.rambooster.R;
import com.belrolia.util.MyUtil;

public class RamboosterFragmentSetting extends ConstSettingFragment implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private ListPreference mTimeInterval, mReportAutomatically;
	private CheckBoxPreference mBoostAutomatic,mAutoBoostWithSreen;
	private ListPreference mBoosterLevel ;

	private EditTextPreference mRAMthreshould;
	private Preference mWhiteList;
	/**
	 * Read by the listeners below; onStart replaces it with the hosting activity each time the
	 * fragment starts.
	 */
	Context context = getActivity();

	private ListPreference mListTimeBoosterWhenScreenOff;

	private ListPreference mAppIgnoreWhenBooster;
	/**
	 * Set in onCreate; supplies the stored RAM threshold and the flags that decide whether the
	 * shared SystemViewService must keep running.
	 */
	private Config mConf;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocaleUtil.setLocale(getActivity());
		AppUtil.setupAds(getActivity());

		// findPreference returns null for a key that is not in this XML, so every key and cast
		// below must match the resource or onCreate fails.
		addPreferencesFromResource(R.xml.ramboost_preference);

		mConf = Config.get(getActivity());

		mWhiteList = findPreference("white_list");
		mBoostAutomatic = (CheckBoxPreference) findPreference("automatic");
		mRAMthreshould = (EditTextPreference) findPreference("threshould");
		mTimeInterval = (ListPreference) findPreference("time_active_boosting");
		mBoosterLevel =  (ListPreference) findPreference("level_memory");

		mTimeInterval.setOnPreferenceChangeListener(this);
		mWhiteList.setOnPreferenceClickListener(this);
		mBoostAutomatic.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
		mRAMthreshould.setOnPreferenceChangeListener(mDefineThreShouldPrefChangListener);

		// The threshold from Config is shown with an MB suffix, the same format the threshold
		// listener writes after an edit.
		mRAMthreshould.setSummary(getString(R.string.ram_threshould,mConf.getRamThreshould()+ "MB"));
		// Initial summaries come from the stored entries; the same helpers run again from
		// onSharedPreferenceChanged when those keys change.
		refreshBoostInterval(mTimeInterval.getEntry());
		
		mBoosterLevel.setOnPreferenceChangeListener(this);
		setBoostLevel(mBoosterLevel.getValue());
		
		mReportAutomatically = (ListPreference)findPreference("report_automatically");
		refreshReviewEntry(mReportAutomatically, mReportAutomatically.getEntry());
		mReportAutomatically.setOnPreferenceChangeListener(this);
		
		mAutoBoostWithSreen = (CheckBoxPreference)findPreference("action_booster_with_screen");
		mAutoBoostWithSreen.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
		
		mAppIgnoreWhenBooster = (ListPreference) findPreference("recent_application_is_run_not_kill");
		mAppIgnoreWhenBooster.setOnPreferenceChangeListener(this);
		setTitle(mAppIgnoreWhenBooster, mAppIgnoreWhenBooster.getEntry());
		
		mListTimeBoosterWhenScreenOff = (ListPreference) findPreference("time_booster-when_screen_off");
		mListTimeBoosterWhenScreenOff.setOnPreferenceChangeListener(this);
		setEntry(mListTimeBoosterWhenScreenOff, mListTimeBoosterWhenScreenOff.getEntry());
	}
	/**
	 * With no selected entry the summary falls back to R.string.time_default, so the format string
	 * always receives a value.
	 */
	private void refreshBoostInterval(CharSequence interval) {
		if (TextUtils.isEmpty(interval)) {
			interval = getString(R.string.time_default);
		}
		mTimeInterval.setSummary(getString(R.string.time_interval_default,
				interval));
	}
	/**
	 * A null or empty entry becomes an empty summary instead of a null one.
	 */
	private void refreshReviewEntry(ListPreference pref, CharSequence entry) {
		if (TextUtils.isEmpty(entry)) {
			entry = "";
		}
		pref.setSummary(entry);
	}
	/**
	 * Maps the stored level value to a summary string; any other value, including null, gets the
	 * same summary as "40". For example "120" shows average_value_125, while "60" shows
	 * average_value_50.
	 */
	private void setBoostLevel(String value){
		if("0".equals(value)){
			mBoosterLevel.setSummary(R.string.average_value_0);
		}else if("40".equals(value)){
			mBoosterLevel.setSummary(R.string.average_value_50);
		}else if("75".equals(value)){
			mBoosterLevel.setSummary(R.string.average_value_100);
		}else if("120".equals(value)){
			mBoosterLevel.setSummary(R.string.average_value_125);
		}else{
			mBoosterLevel.setSummary(R.string.average_value_50);
		}
		
	}
	
	// Handles the switches that start/stop scheduled boosts, cache cleaning and the overlay service
	private Preference.OnPreferenceChangeListener mAutomaticPrefChangeListener = new Preference.OnPreferenceChangeListener() {

		// The cast assumes a CheckBoxPreference value. Turning a feature on broadcasts only the
		// first action of its pair, while turning it off cancels both actions.
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			String action = null;
			String action2 = null;
			Boolean value = (Boolean) newValue;
			if (preference.getKey().equals("automatic")) {
				action = "com.mivavan.rambooster.action.START";
				action2 = "com.mivavan.rambooster.action.START_2";
				if (value)
					SchedulerReceiver.broadcast(getActivity(), action);
				else {
					SchedulerReceiver.removeBroadcastRefresh(getActivity(),
							action);
					SchedulerReceiver.removeBroadcastRefresh(getActivity(),
							action2);
				}
			} else if (preference.getKey().equals(
					"show_notification_memory")) {
				// SystemViewService serves both the memory view and the screen-on booster. When
				// the booster flag is set, the service is told to add or remove the view instead
				// of being started fresh or stopped.
				Boolean mHasSystemViewServiceStart = mConf.hasAutoBoosterWhenScreenOn();
				if (value) {
					if (!mHasSystemViewServiceStart)
						SystemViewService.start(context);
					else {
						action = "com.mivavan.rambooster.update_view";
						SystemViewService.start(context, action);
					}
				} else {
					if (!mHasSystemViewServiceStart) {
						context.stopService(new Intent(context,
								SystemViewService.class));
					} else {
						action = "com.mivavan.rambooster.remove_view";
						SystemViewService.start(context, action);
					}
				}
			} else if (preference.getKey().equals("clean_cache_auto_key")) {
				action = "com.mivavan.rambooster.action.CLEAN_CACHE";
				action2 = "com.mivavan.rambooster.action.CLEAN_CACHE_2";
				if (value)
					SchedulerReceiver.broadcast(context, action);
				else {
					SchedulerReceiver.removeBroadcastRefresh(context, action);
					SchedulerReceiver.removeBroadcastRefresh(context, action2);
				}
			} else if(preference.getKey().equals("action_booster_with_screen")){
				// Mirrors the branch above but uses the overlay-widget flag: the service is only
				// started or stopped when the overlay widget does not already need it.
				Boolean mHasSystemViewServiceStart = mConf.hasShowOverLayWidget();
				if (value) {
					if(!mHasSystemViewServiceStart)
						SystemViewService.start(context);
				} else {
					if(!mHasSystemViewServiceStart 
							){
						context.stopService(new Intent(context, SystemViewService.class));
						Log.e("Stop Service", "Stop Service");
					}
				}
			}
			// Returning true lets every toggle be saved, whichever branch ran.
			return true;
		};
	};

	private Preference.OnPreferenceChangeListener mDefineThreShouldPrefChangListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String value = (String) newValue;
			// Accepts only a whole number other than zero. "512" sets the summary to 512MB and is
			// saved. "0" is rejected without a message. "abc" throws NumberFormatException, shows
			// the toast and is rejected, so the old value stays.
			if (preference.getKey().equals("threshould")) {
				try {
					int mValueThreShould = Integer.parseInt(value);
					if (mValueThreShould != 0) {
						mRAMthreshould.setSummary(getString(R.string.ram_threshould,
								value+"MB"));
						return true;
					}
				} catch (Exception e) {
					Toast.makeText(context,
							"" + getString(R.string.value_null),
							Toast.LENGTH_LONG).show();
				}
			}
			return false;
		};
	};
	
	/**
	 * Puts the chosen entry into the title format string, unlike the other helpers, which set the
	 * summary.
	 */
	private void setTitle(ListPreference pref, CharSequence entry){
		
		
		pref.setTitle(getString(R.string.number_app_not_kill_title, entry));
	}
	private void setEntry(ListPreference pref, CharSequence entry){
		
		
		pref.setSummary(entry);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button closes the whole activity, and the item still reaches the superclass.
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
	public void onStart() {
		super.onStart();
		context = getActivity();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String action = null;
		String action2 = null;
		String key = preference.getKey();
			if (mBoosterLevel.equals(preference)) {
				setBoostLevel(newValue.toString());
				return true;
		} else if (key.equals("feedback_sensor")) {
			
			return true;
		} else if (key.equals("report_automatically")) {
			
			return true;
		} else if (key.equals("action_onclick_overlay_widget")) {
			SystemViewService.startSystemViewService(context,
					"com.mivavan.rambooster.update_view");
			return true;
		} else if (key.equals("action_longclick_overlay_widget")) {
			SystemViewService.startSystemViewService(context,
					"com.mivavan.rambooster.update_view");
			return true;
		} else if (key.equals("time_frequency_auto_cache")) {
			// Uses the same action pair that the clean_cache_auto_key switch schedules and
			// cancels.
			action = "com.mivavan.rambooster.action.CLEAN_CACHE";
			action2 = "com.mivavan.rambooster.action.CLEAN_CACHE_2";
			AppUtil.updateTimeRefreshAlarm(context, action, action2);
			return true;
		} else if (key.equals("report_clean_cache")) {
			return true;

		} else if (key.equals("time_active_boosting")) {
			action = "com.mivavan.rambooster.action.START";
			action2 = "com.mivavan.rambooster.action.START_2";
			AppUtil.updateTimeRefreshAlarm(context, action, action2);
			return true;
		} else if (key.equals("refresh_overlay_widget")) {
			action = "com.mivavan.rambooster.action.refesh_data";
			action2 = "com.mivavan.rambooster.action.refesh_data_2";
			AppUtil.updateTimeRefreshAlarm(context, action, action2);
			return true;
		} else if(key.equals("recent_application_is_run_not_kill")) {
			
			return true;
		} else if(key.equals("time_booster-when_screen_off")) {

			return true;
		} else if(key.equals("hide_icon_facebook")) {
			
			return true;
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Only the whitelist preference opens a screen; any other click is still reported as
		// handled.
		if (preference.equals(mWhiteList)) {
			Intents.startActivity(getActivity(),
					WhitelistAppActivity.class);
		}
		return true;
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if ("notificationBar".equals(key)) {
			// The notification is refreshed from the flag that Config reads, not from the
			// SharedPreferences passed in.
			if (Config.get(context).hasShowNotificationBar()) {
				NotificationUtilLib.get(context).updateNotifMessage(true);
			} else {
				NotificationUtilLib.get(context).updateNotifMessage(false);
			}
		} else if ("time_active_boosting".equals(key)) {
			refreshBoostInterval(mTimeInterval.getEntry());
		} else if("report_automatically".equals(key)) {
			refreshReviewEntry(mReportAutomatically, mReportAutomatically.getEntry());
		} else if("time_booster-when_screen_off".equals(key)) {
			setEntry(mListTimeBoosterWhenScreenOff, mListTimeBoosterWhenScreenOff.getEntry());
		} else if (key.equals("notification_ongoing")) {
			MyUtil.updateNotification(context);
		}else if("recent_application_is_run_not_kill".equals(key)){
			setTitle(mAppIgnoreWhenBooster, mAppIgnoreWhenBooster.getEntry());
		}
	}
}
