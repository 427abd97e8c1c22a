/*
 * Builds the advanced settings screen from a preference XML resource and keeps background work in
 * step with it. Change listeners turn switches and interval choices into scheduler broadcasts,
 * alarm updates, or SystemViewService starts and stops. onSharedPreferenceChanged rewrites list
 * summaries after a value has been stored. Clicks open other settings pages, create a shortcut, or
 * take the user through dropping device-admin rights and uninstalling. The listeners read the
 * context field, which onStart refreshes, so they expect the fragment to be started.
 */
package com.mivavan.rambooster.fragment;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.service.SchedulerReceiver;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.util.LocaleUtil;
import com.belrolia.rambooster.R;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;

public class AdvancedFragmentSetting extends ConstSettingFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    private ListPreference mTimeAutoCleanCache;

    private ListPreference mShowRAMPrefView;
    private ListPreference mReportCleanCache;

    /**
     * Handles on/off switches: newValue is cast straight to Boolean, so this listener only fits
     * two-state preferences. Each key pairs an enable action with a disable action, and disabling
     * cancels both the primary and the _2 schedule. For example, turning clean_cache_auto_key off
     * removes CLEAN_CACHE and CLEAN_CACHE_2.
     */
    private Preference.OnPreferenceChangeListener mAutomaticPrefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean enabled = (Boolean) newValue;
            if (preference.getKey().equals("automatic")) {
                if (enabled) {
                    SchedulerReceiver.broadcast(getActivity(), "com.mivavan.rambooster.action.START");
                } else {
                    SchedulerReceiver.removeBroadcastRefresh(getActivity(), "com.mivavan.rambooster.action.START");
                    SchedulerReceiver.removeBroadcastRefresh(getActivity(), "com.mivavan.rambooster.action.START_2");
                }
            } else if (preference.getKey().equals("show_notification_memory")) {
                // While screen-on boosting is active the service has to keep running, so the
                // floating view is updated or removed through an action instead of starting or
                // stopping the whole service.
                boolean autoBoosterWhenScreenOn = mConf.hasAutoBoosterWhenScreenOn();
                if (enabled) {
                    if (!autoBoosterWhenScreenOn) {
                        SystemViewService.start(context);
                    } else {
                        SystemViewService.start(context, "com.mivavan.rambooster.update_view");
                    }
                } else {
                    if (!autoBoosterWhenScreenOn) {
                        context.stopService(new Intent(context, SystemViewService.class));
                    } else {
                        SystemViewService.start(context, "com.mivavan.rambooster.remove_view");
                    }
                }
            } else if (preference.getKey().equals("clean_cache_auto_key")) {
                if (enabled) {
                    SchedulerReceiver.broadcast(context, "com.mivavan.rambooster.action.CLEAN_CACHE");
                } else {
                    SchedulerReceiver.removeBroadcastRefresh(context, "com.mivavan.rambooster.action.CLEAN_CACHE");
                    SchedulerReceiver.removeBroadcastRefresh(context, "com.mivavan.rambooster.action.CLEAN_CACHE_2");
                }
            } else if (preference.getKey().equals("action_booster_with_screen")) {
                // The service is started or stopped here only when the overlay widget is off; when
                // the widget is on, the service is already needed for it and is left alone.
                boolean showOverLayWidget = mConf.hasShowOverLayWidget();
                if (enabled) {
                    if (!showOverLayWidget) {
                        SystemViewService.start(context);
                    }
                } else if (!showOverLayWidget) {
                    context.stopService(new Intent(context, SystemViewService.class));
                }
            }
            // Returning true lets the preference store the new value.
            return true;
        }
    };

    /**
     * Writes the formatted interval into the summary. An empty or null entry leaves the previous
     * summary in place instead of clearing it.
     */
    private void cleanCacheInterval(CharSequence charSequence) {
        if (!TextUtils.isEmpty(charSequence))
            mTimeAutoCleanCache.setSummary(getString(R.string.time_frequency_clean_cache, charSequence));
    }

    /**
     * Shows the selected entry as the summary. If getEntry returns null because the stored value
     * matches no entry, the summary becomes empty.
     */
    private void refreshReviewEntry(ListPreference preference, CharSequence charSequence) {
        CharSequence summary = "";
        if (!TextUtils.isEmpty(charSequence))
            summary = charSequence;
        preference.setSummary(summary);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(getActivity());
        AppUtil.setupAds(getActivity());
        // The preferences must be inflated before any findPreference call below, or those lookups
        // find nothing.
        addPreferencesFromResource(R.xml.advanced_preference);
        mConf = Config.get(getActivity());

        // The shortcut item routes its clicks to onPreferenceClick in this class.
        findPreference(ConstSettingFragment.ADD_SHORTCUT_KEY).setOnPreferenceClickListener(this);

        mTimeAutoCleanCache = (ListPreference) findPreference("time_frequency_auto_cache");
        mReportCleanCache = (ListPreference) findPreference("report_clean_cache");

        mTimeAutoCleanCache.setOnPreferenceChangeListener(this);
        // Only the clean-cache switch is wired to the scheduling listener here; the interval and
        // report lists go to this class's own onPreferenceChange.
        findPreference("clean_cache_auto_key").setOnPreferenceChangeListener(mAutomaticPrefChangeListener);
        mReportCleanCache.setOnPreferenceChangeListener(this);

        // The first summaries come from the stored values, because the change callbacks fire only
        // on later edits.
        cleanCacheInterval(mTimeAutoCleanCache.getEntry());
        refreshReviewEntry(mReportCleanCache, mReportCleanCache.getEntry());

        mShowRAMPrefView = (ListPreference) findPreference("refresh_overlay_widget");
        refreshReviewEntry(mShowRAMPrefView, mShowRAMPrefView.getEntry());
        mShowRAMPrefView.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the hosting activity instead of stepping back inside it.
        if (id == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("feedback_sensor")) {
        } else if (key.equals("report_automatically")) {
        } else if (key.equals("action_onclick_overlay_widget")) {
            SystemViewService.startSystemViewService(context, "com.mivavan.rambooster.update_view");
        } else if (key.equals("action_longclick_overlay_widget")) {
            SystemViewService.startSystemViewService(context, "com.mivavan.rambooster.update_view");
        } else if (key.equals("time_frequency_auto_cache")) {
            AppUtil.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.CLEAN_CACHE" ,"com.mivavan.rambooster.action.CLEAN_CACHE_2");
        } else if (key.equals("report_clean_cache")) {
        } else if (key.equals("time_active_boosting")) {
            AppUtil.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.START", "com.mivavan.rambooster.action.START_2");
        } else if (key.equals("refresh_overlay_widget")) {
            AppUtil.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.refesh_data", "com.mivavan.rambooster.action.refesh_data_2");
        } else if (key.equals("recent_application_is_run_not_kill")) {
        } else if (key.equals("time_booster-when_screen_off")) {
        } else if (key.equals("hide_icon_facebook")) {
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (ConstSettingFragment.ADD_SHORTCUT_KEY.equals(key)) {
            PackageUtil.createShortCut(getActivity());
        } else if ("junk_reminder".equals(key)) {
            // FragmentWrapper gets page number 1 for the junk reminder and 4 for privacy settings.
            FragmentWrapper.start(getActivity(), 1);
        }else if ("privacy_setting".equals(key)){
            FragmentWrapper.start(getActivity(),4);
        }else if (preference.getKey().equals(getString(R.string.key_uninstall))){
            new AlertDialog.Builder(context).setMessage(R.string.uninstall_mes).setTitle(R.string.uninstall)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // Device-admin rights are removed first, because the system will not
                            // uninstall a package that is an active device administrator. After
                            // that, ACTION_DELETE with a package: URI opens the system uninstall
                            // prompt.
                            ComponentName component = new ComponentName(context, QuickSettingDeviceAdminReceiver.class);
                            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(context.DEVICE_POLICY_SERVICE);
                            manager.removeActiveAdmin(component);
                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                            uninstallIntent.setData(Uri.parse("package:" + context.getPackageName()));
                            startActivity(uninstallIntent);
                        }
                    }).setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            }).create().show();
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("notificationBar".equals(key)) {
            if (Config.get(context).hasShowNotificationBar()) {
                NotificationUtilLib.get(context).updateNotifMessage(true);
            } else {
                NotificationUtilLib.get(context).updateNotifMessage(false);
            }
        } else if ("refresh_overlay_widget".equals(key)) {
            refreshReviewEntry(mShowRAMPrefView, mShowRAMPrefView.getEntry());
        } else if ("time_frequency_auto_cache".equals(key)) {
            cleanCacheInterval(mTimeAutoCleanCache.getEntry());
        } else if ("report_clean_cache".equals(key)) {
            refreshReviewEntry(mReportCleanCache, mReportCleanCache.getEntry());
            // A changed report setting is also sent to the running service so the floating view
            // reloads its configuration.
            SystemViewService.setAction(context, "com.mivavan.rambooster.update_config_view");
        } else if(LocaleUtil.LANGUAGE.equals(key)){
            // A language change restarts the app so every screen is rebuilt with the new locale.
            AppUtil.restartApp(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Points the context used by listeners and dialogs at the activity currently attached.
        context = getActivity();
    }
}
