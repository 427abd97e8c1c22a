/*
 * Preference screen for the notification bar. It inflates the notification_bar_preference XML and
 * wires preferences to a shared change listener, this class's click listener and this class's
 * change listener. Those handlers push changes out to the notification, SystemViewService and
 * scheduled alarm pairs. Clicks open the theme picker, the quick-bar integration screen, a
 * shortcut, other setting screens or the uninstall dialog, and onSharedPreferenceChanged rebuilds
 * the notification after a stored value changes. mConf is set in onCreate and the context used by
 * the handlers is set in onStart.
 */
package com.mivavan.rambooster.fragment;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.QuickBarIntergrationActivity;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.ThemeUtil;
import com.mivavan.util.LocaleUtil;
import com.belrolia.notification.NotificationCreater;
import com.belrolia.rambooster.R;
import com.belrolia.util.MyUtil;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;

public class NotificationBarFragmentSetting extends ConstSettingFragment
		implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private ListPreference mNotificationTimeStamp;
	private ListPreference mNotificationStyle;
	private CheckBoxPreference mNotificationTimeOnGoing;
	/**
	 * Theme preference; clicking it opens the single-choice theme dialog, and its summary shows
	 * the stored theme name.
	 */
	private Preference mNotificationStype;
	private CheckBoxPreference mNotificationBar;
    /**
     * Opens QuickBarIntergrationActivity when clicked.
     */
    private Preference mIntegrate;

	private void setThemeNotificationSummary(String summary) {
		mNotificationStype.setSummary(summary);
	}

	/**
	 * Builds the dialog but leaves showing it to the caller. The stored theme is preselected, and
	 * a tap applies the choice and closes the dialog in one step.
	 */
	private AlertDialog.Builder showThemeNotification(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.notificaton_stype))
				.setSingleChoiceItems(
						ThemeUtil.getAdapterNotificaton(context),
						ThemeUtil
								.indexOfNotificationTheme(mConf.getThemeNotitification()),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int position) {
								onThemeSelectedNotification(position);
								dialog.dismiss();
							}
						});

		return dialog;
	}

	/**
	 * When ads are on, only the first theme (position 0) may be chosen; any other shows a warning
	 * and changes nothing. Otherwise the choice is stored, the summary is re-read from Config and
	 * the notification is redrawn.
	 */
	protected void onThemeSelectedNotification(int position) {
		if (RamBoosterApplication.hasAd(context)) {
			if (position > 0) {
				Toast.makeText(context, R.string.theme_pro_warning,
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		ThemeUtil.setItemThemeNotification(position, context);
		setThemeNotificationSummary(ThemeUtil.getEntryNotifi(
				mConf.getThemeNotitification(), context));
		MyUtil.updateNotification(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(getActivity());
        AppUtil.setupAds(getActivity());
        addPreferencesFromResource(R.xml.notification_bar_preference);
		// mConf must be set before any listener runs; showThemeNotification reads the stored theme
		// from it.
		mConf = Config.get(getActivity());

		mNotificationBar = (CheckBoxPreference) findPreference("notificationBar");
		mNotificationStype = findPreference("list_notification_stype");
		mNotificationTimeStamp = (ListPreference) findPreference("notification_time_stamp");
		mNotificationTimeOnGoing = (CheckBoxPreference) findPreference("notification_ongoing");

		// The on/off switch goes to the shared change listener below; the time stamp goes to this
		// class's onPreferenceChange.
		mNotificationBar.setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
		mNotificationStype.setOnPreferenceClickListener(this);
		mNotificationTimeStamp.setOnPreferenceChangeListener(this);
		mNotificationTimeOnGoing.setOnPreferenceClickListener(this);
		findPreference(getString(R.string.key_setting_priority_notification))
				.setOnPreferenceClickListener(this);
		// Summaries start as the current entry; onSharedPreferenceChanged updates the time-stamp
		// and style summaries after later changes.
		setEntry(mNotificationTimeStamp, mNotificationTimeStamp.getEntry());

		mNotificationStyle =(ListPreference) findPreference(getString(R.string.key_setting_style_notification));
		// When CONST.API11 is false, the style option is removed from the root group instead of
		// getting a summary.
		if (CONST.API11) {
			refreshReviewEntry(mNotificationStyle, mNotificationStyle.getEntry());
		} else {
			((PreferenceGroup) findPreference("root_notification_setting")).removePreference(mNotificationStyle);
		}
		mIntegrate = findPreference("integrate_with_1tap_notification");
		mIntegrate.setOnPreferenceClickListener(this);

	}

    /**
     * Dispatches on the preference key, turning a boolean switch into starting or stopping a
     * schedule or SystemViewService. newValue must be a Boolean or the cast throws. Every branch
     * returns true, so the new value is always accepted.
     */
    private Preference.OnPreferenceChangeListener mAutomaticPrefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {


            boolean value = (boolean) newValue;
            if (preference.getKey().equals("automatic")) {

                // Turning the switch off cancels both START alarms, the main one and the _2 one.
                if (value) {
                    SchedulerReceiver.broadcast(getActivity(), "com.mivavan.rambooster.action.START");
                } else {
                    SchedulerReceiver.removeBroadcastRefresh(getActivity(), "com.mivavan.rambooster.action.START");
                    SchedulerReceiver.removeBroadcastRefresh(getActivity(), "com.mivavan.rambooster.action.START_2");
                }
                return true;
            }

            if (preference.getKey().equals("show_notification_memory")) {
                // With the screen-on booster enabled, only the service's view is added or removed;
                // without it, the service itself is started or stopped.
                boolean autoBoosterWhenScreenOn = mConf.hasAutoBoosterWhenScreenOn();
                String action;

                if (value) {
                    if (autoBoosterWhenScreenOn) {
                        action = "com.mivavan.rambooster.update_view";
                        SystemViewService.start(context, action);
                    } else {
                        SystemViewService.start(context);
                    }
                } else {
                    if (autoBoosterWhenScreenOn) {
                        action = "com.mivavan.rambooster.remove_view";
                        SystemViewService.start(context, action);
                    } else {
                        context.stopService(new Intent(context,SystemViewService.class));
                    }
                }
                return true;
            }
            // Same on/off pattern as the automatic branch, applied to the CLEAN_CACHE alarm pair.
            if (preference.getKey().equals("clean_cache_auto_key")) {
                if (value) {
                    SchedulerReceiver.broadcast(context, "com.mivavan.rambooster.action.CLEAN_CACHE");
                } else {
                    SchedulerReceiver.removeBroadcastRefresh(context, "com.mivavan.rambooster.action.CLEAN_CACHE");
                    SchedulerReceiver.removeBroadcastRefresh(context, "com.mivavan.rambooster.action.CLEAN_CACHE_2");
                }
                return true;
            }

            // The service is only started or stopped when the overlay widget setting is off;
            // otherwise its state is left alone.
            if (preference.getKey().equals("action_booster_with_screen")) {
                boolean showOverlayWidget = mConf.hasShowOverLayWidget();
                if (value) {
                    if (!showOverlayWidget) {
                        Intent intent = new Intent(context, SystemViewService.class);
                        ContextCompat.startForegroundService(context, intent);
                    }
                } else {
                    if (!showOverlayWidget) {
                        context.stopService(new Intent(context,SystemViewService.class));
                    }
                }
                return true;
            }

            return true;
        }
    };

	private void refreshReviewEntry(ListPreference lp, CharSequence entry) {
		// A null or empty entry gives an empty summary.
		lp.setSummary(TextUtils.isEmpty(entry) ? "" : entry);
	}

	private void setEntry(ListPreference preference, CharSequence entryName) {
		preference.setSummary(entryName);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button closes the whole activity; the item is still passed to super.
		case android.R.id.home:
			getActivity().finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Every branch returns true, so all changes are accepted; only the overlay and frequency
		// keys have side effects.
		String key = preference.getKey();
		if (key.equals("feedback_sensor")) {
			return true;
		}
		if (key.equals("report_automatically")) {
			return true;
		}
		// Overlay click actions take effect by sending the update_view action to
		// SystemViewService.
		if (key.equals("action_onclick_overlay_widget")) {
			SystemViewService.start(context,
					"com.mivavan.rambooster.update_view");
			return true;
		}
		if (key.equals("action_longclick_overlay_widget")) {
			SystemViewService.start(context,
					"com.mivavan.rambooster.update_view");
			return true;
		}
        if (key.equals("time_frequency_auto_cache")) {
            // Frequency changes reschedule the matching main and _2 alarm pair through AppUtil.
            AppUtil.updateTimeRefreshAlarm(context,
                    "com.mivavan.rambooster.action.CLEAN_CACHE",
                    "com.mivavan.rambooster.action.CLEAN_CACHE_2");
            return true;
        }
		if (key.equals("report_clean_cache")) {
			return true;
		}
		if (key.equals("time_active_boosting")) {
			AppUtil.updateTimeRefreshAlarm(context,
					"com.mivavan.rambooster.action.START",
					"com.mivavan.rambooster.action.START_2");
			return true;
		}
		if (key.equals("refresh_overlay_widget")) {
			AppUtil.updateTimeRefreshAlarm(context,
					"com.mivavan.rambooster.action.refesh_data",
					"com.mivavan.rambooster.action.refesh_data_2");
			return true;
		}
		if (key.equals("recent_application_is_run_not_kill")) {
			return true;
		}
		if (key.equals("time_booster-when_screen_off")) {
			return true;
		}
		if (key.equals("hide_icon_facebook")) {
			return true;
		}

		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

        // Matches by Preference identity first, then by key, and the first match wins. The method
        // always returns true, marking the click as handled.
        if (mIntegrate.equals(preference)) {
            startActivity(new Intent(context,QuickBarIntergrationActivity.class));
        } else if (mNotificationStype.equals(preference)) {
            showThemeNotification(context).show();
        } else if (mNotificationTimeOnGoing.equals(preference)) {
            MyUtil.updateNotification(getActivity());
        } else if (ConstSettingFragment.ADD_SHORTCUT_KEY.equals(key)) {
            PackageUtil.createShortCut(getActivity());
        } else if ("junk_reminder".equals(key)) {
            // FragmentWrapper is started with a screen number: 1 for the junk reminder, 4 for
            // privacy.
            FragmentWrapper.start(getActivity(), 1);
        } else if ("privacy_setting".equals(key)) {
            FragmentWrapper.start(getActivity(), 4);
        } else if (preference.getKey().equals(getString(R.string.key_uninstall))) {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.uninstall_mes)
                            .setTitle(R.string.uninstall)
                            .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The device-admin grant is removed first, because
                                            // Android does not allow an active device admin to be
                                            // uninstalled. The system uninstall screen then opens
                                            // for this package.
                                            ComponentName comp = new ComponentName(
                                                    context,QuickSettingDeviceAdminReceiver.class);
                                            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                            dpm.removeActiveAdmin(comp);
                                            Intent intent =new Intent(Intent.ACTION_DELETE);
                                            intent.setData(Uri.parse("package:"+ context.getPackageName()));
                                            startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create().show();
        }
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Reads the saved flag from Config rather than the listener arguments, and passes it on to
		// update the notification message.
		if ("notificationBar".equals(key)) {
			NotificationCreater creater=NotificationUtilLib.get(context);
			boolean canshow = false;
			Config conf=Config.get(context);	
			if (conf.hasShowNotificationBar()) {
				canshow=true;
			} else {
				canshow=false;
			}
			creater.updateNotifMessage(canshow);
		} else if (key.equals("notification_time_stamp")) {
			// Rebuilds the notification with the new time stamp, then sets the summary to the
			// chosen entry.
			MyUtil.updateNotification(context);
			refreshReviewEntry(mNotificationTimeStamp, mNotificationTimeStamp.getEntry());
        } else if (key.equals("notification_ongoing")) {
			MyUtil.updateNotification(context);
			return;
        } else if (key.equals(getString(R.string.key_setting_style_notification))) {
			MyUtil.updateNotification(context);
			refreshReviewEntry(mNotificationStyle, mNotificationStyle.getEntry());
			return;
        } else if (getString(R.string.key_setting_priority_notification).equals(key)) {
			MyUtil.updateNotification(context);		
			return;
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes the context used by the listeners and dialogs each time the fragment starts.
		context=getActivity();
	}
}
