/*
 * Runs the app's settings screen: it inflates a preference hierarchy from XML, binds the needed
 * entries to fields in onCreate, and fills in their first summaries from the current entries.
 * After that, work flows through three callbacks on this activity. onPreferenceChange runs before
 * a value is saved and reschedules jobs or signals SystemViewService. onSharedPreferenceChanged
 * runs after the save and redraws summaries, refreshes the notification and pushes overlay
 * updates. onPreferenceClick opens other screens and dialogs. Every preference field is null until
 * onCreate has run, and in free builds the pro-only entries are disabled and marked.
 */
package com.mivavan.rambooster;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.mivavan.about.LaunchHelper;
import com.mivavan.common.InitHelper;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.privacy.ui.Preferences;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.BoosterSettings;
import com.mivavan.rambooster.util.Logger;
import com.mivavan.rambooster.util.ShortcutUtil;
import com.mivavan.rambooster.util.SystemUtil;
import com.mivavan.rambooster.util.ThemeUtil;
import com.mivavan.settings.store.KeyValueStore;
import com.belrolia.R;
import com.belrolia.util.NotificationHelper;

/**
 * The activity is the listener for most list preferences and for clicks. The checkbox and
 * threshold preferences instead get their own listener objects, which are built with a reference
 * to this activity.
 */
public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private CheckBoxPreference actionBoosterWithScreenPreference;
	private ListPreference actionLongClickOverlayPreference;
	private ListPreference actionOnClickOverlayPreference;
	private CheckBoxPreference automaticPreference;
	/**
	 * The field initializer runs after the instance exists, so context is this same activity and
	 * can be passed wherever a Context argument is expected.
	 */
	Context context = this;
	private CheckBoxPreference cleanCacheAutoPreference;
	private ListPreference feedbackSensorPreference;
	private ListPreference floatingTransparencyPreference;
	/**
	 * Assigned in onCreate from BoosterSettings.getInstance. The theme, notification and launcher
	 * checks below read through it.
	 */
	BoosterSettings boosterSettings;
	private CheckBoxPreference hideOverlayWhenFullScreenPreference;
	private CheckBoxPreference notificationBarPreference;
	private CheckBoxPreference notificationOngoingPreference;
	private ListPreference notificationTimeStampPreference;
	private Preference listNotificationStylePreference;
	private Preference mivavanStorePreference;
	private Preference changeThemePreference;
	private Preference integrateWithOneTapPreference;
	private CheckBoxPreference showNotificationMemoryPreference;
	private CheckBoxPreference showOnlyOnLauncherPreference;
	private ListPreference timeActiveBoostingPreference;
	private ListPreference timeFrequencyAutoCachePreference;
	EditTextPreference thresholdPreference;
	private ListPreference refreshOverlayWidgetPreference;
	private ListPreference recentAppNotKillPreference;
	private ListPreference levelMemoryPreference;
	private ListPreference reportAutomaticallyPreference;
	private ListPreference reportCleanCachePreference;
	/**
	 * Set in onCreate and used there only to read the stored threshould value for the threshold
	 * summary.
	 */
	SharedPreferences defaultPrefs;
	private static final CharSequence locationNotifKey = "location_notifi";
	/**
	 * Kept as a CharSequence. onPreferenceClick compares it against the String key with
	 * addShortcutKey.equals(key), so the comparison is made on the constant's own equals.
	 */
	private static final CharSequence addShortcutKey = "add_shortcut";

	private ListPreference timeBoosterWhenScreenOffPreference;
	private ListPreference sizeNotificationPreference;
	private ListPreference styleShowReportPreference;
	private ListPreference styleNotificationPreference;
	private SharedPreferences sharedPrefs;
	private NotificationManager notificationManager;
	private Preference whiteListPreference;
	/**
	 * Both listeners are created during field initialization and hold this activity, so they exist
	 * before onCreate attaches them.
	 */
	private Preference.OnPreferenceChangeListener checkBoxChangeListener = new CheckBoxChangeListener(this);
	private Preference.OnPreferenceChangeListener thresholdChangeListener = new ThresholdChangeListener(this);

	/**
	 * A null or empty entry falls back to the time_default string. Either way the text is
	 * formatted into time_interval_default, so the summary never shows a bare blank.
	 */
	private void updateTimeIntervalSummary(CharSequence time) {
		CharSequence title = TextUtils.isEmpty(time) ? getString(R.string.time_default) : time;
		timeActiveBoostingPreference.setSummary(getString(R.string.time_interval_default, title));
	}

	/**
	 * Maps the stored list value, not its display entry, to a summary resource:
	 * "0"→average_value_0, "40"→average_value_50, "75"→average_value_100, "120"→average_value_125.
	 * Any other value, null included, falls to average_value_50, the same as "40". The literal
	 * comes first in each equals call, so null never throws.
	 */
	private void updateLevelSummary(String value) {
		if("0".equals(value)){
			levelMemoryPreference.setSummary(R.string.average_value_0);
		}else if("40".equals(value)){
			levelMemoryPreference.setSummary(R.string.average_value_50);
		}else if("75".equals(value)){
			levelMemoryPreference.setSummary(R.string.average_value_100);
		}else if("120".equals(value)){
			levelMemoryPreference.setSummary(R.string.average_value_125);
		}else{
			levelMemoryPreference.setSummary(R.string.average_value_50);
		}
	}

	/**
	 * On an empty entry the summary is left as it was instead of being cleared.
	 */
	private void updateCleanFrequencySummary(CharSequence time) {
		if (!TextUtils.isEmpty(time))
			timeFrequencyAutoCachePreference
					.setSummary(getString(R.string.time_frequency_clean_cache,
							time));
	}

	private void setThemeSummary(String theme) {
		changeThemePreference.setSummary(theme);
	}

	/**
	 * Puts the entry into the title through the number_app_not_kill_title format. This preference
	 * shows its choice in the title, not in the summary.
	 */
	private void setAppNotKillTitle(ListPreference preference,
			CharSequence entry) {
		preference.setTitle(getString(R.string.number_app_not_kill_title, entry));
	}

	private void setPreferenceSummary(ListPreference preference, CharSequence summary) {
		preference.setSummary(summary);
	}

	/**
	 * A null or empty entry becomes "", which blanks the summary instead of showing stale text.
	 */
	private void setListSummary(ListPreference preference,
			CharSequence listEntry) {
		preference.setSummary(TextUtils.isEmpty(listEntry) ? "" : listEntry);
	}

	// Free builds may only use the first (default) style.
	protected void applyNotificationTheme(int themeIndex) {
		// Index 0 passes the check in every build. A higher index in a free build only shows a
		// toast, and nothing is saved.
		if (RamBoosterApplication.isFreeVersion(this) && themeIndex > 0) {

			Toast.makeText(this, R.string.theme_pro_warning, Toast.LENGTH_LONG)
					.show();

		} else {
			ThemeUtil.setNotificationTheme(themeIndex, context);

			// The summary is read back from the store rather than taken from themeIndex, so it shows
			// what ThemeUtil actually saved.
			setNotificationStyleSummary(ThemeUtil.getNotificationThemeName(new KeyValueStore(context,
					"com.rambooster.theme.key.notification")
					.getValue("com.rambooster.theme.default.notification"), context));

			// Redraws the live notification so the new style shows at once, not on its next
			// update.
			NotificationHelper.refresh(SettingActivity.this);

		}

	}

	// Free builds may only use the first (default) theme.
	protected void applyTheme(int themeIndex) {
		// Same gate as applyNotificationTheme: free builds above index 0 get the toast and keep
		// their current theme.
		if (RamBoosterApplication.isFreeVersion(this) && themeIndex > 0) {

			Toast.makeText(this, R.string.theme_pro_warning, Toast.LENGTH_LONG)
					.show();

		} else {
			ThemeUtil.setTheme(themeIndex, context);

			// Both lines read back through boosterSettings after saving. The summary then names
			// the stored theme, and size_notification is enabled only while boosterSettings
			// reports no fixed notification size for it.
			setThemeSummary(ThemeUtil.getThemeName(boosterSettings.getTheme(), context));
			setSizeNotificationEnabled(!boosterSettings.hasFixedNotificationSize());

		}

	}

	/**
	 * The dialog preselects the index of the current theme. The selection is handed to
	 * ThemeChoiceListener, which holds this activity.
	 */
	private AlertDialog.Builder buildThemeDialog(Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.change_theme_title))
				.setSingleChoiceItems(ThemeUtil.getThemeNames(context),
						ThemeUtil.getThemeIndex(boosterSettings.getTheme()),
						new ThemeChoiceListener(this));
	}

	/**
	 * The preselected index comes from the same store file and key that applyNotificationTheme
	 * reads back for its summary, so the dialog and the summary agree.
	 */
	private AlertDialog.Builder buildNotificationStyleDialog(Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.notificaton_stype))
				.setSingleChoiceItems(
						ThemeUtil.getNotificationThemeNames(context),
						ThemeUtil.getNotificationThemeIndex(new KeyValueStore(context,
								"com.rambooster.theme.key.notification")
								.getValue("com.rambooster.theme.default.notification")),
						new NotificationThemeChoiceListener(this));
	}

	private void setNotificationStyleSummary(String styleNotificationEntry) {
		listNotificationStylePreference.setSummary(styleNotificationEntry);
	}

	private void setSizeNotificationEnabled(boolean enabled) {
		sizeNotificationPreference.setEnabled(enabled);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters in this method: the preference XML must be inflated before any
		// findPreference call, or each lookup returns null and the setter calls that follow would
		// throw.
		super.onCreate(savedInstanceState);

		InitHelper.prepare(this);
		setContentView(R.layout.activity_settings);

		SystemUtil.init(this);

		addPreferencesFromResource(R.xml.main_preference);

		// InitHelper gets a callback object holding this activity. It runs after the preferences
		// are inflated.
		InitHelper.init(this, new PreferenceInitCallback(this));

		try {
			// Any Throwable from setting up the up button is swallowed, so the screen still opens
			// without it.
			getActionBar().setDisplayHomeAsUpEnabled(getActionBar() != null);
		} catch (Throwable t) {

		}

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This activity is the listener, so summaries refresh until onDestroy unregisters it.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		boosterSettings = BoosterSettings.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Each lookup is cast to the type the XML is expected to declare. A mismatched type in
		// main_preference would throw ClassCastException here.
		whiteListPreference = findPreference("white_list");

		automaticPreference = (CheckBoxPreference) findPreference("automatic");
		thresholdPreference = (EditTextPreference) findPreference("threshould");
		timeActiveBoostingPreference = (ListPreference) findPreference("time_active_boosting");
		notificationBarPreference = (CheckBoxPreference) findPreference("notificationBar");
		showNotificationMemoryPreference = (CheckBoxPreference) findPreference("show_notification_memory");
		showOnlyOnLauncherPreference = (CheckBoxPreference) findPreference(getString(R.string.key_show_only_on_launcher));

		levelMemoryPreference = (ListPreference) findPreference("level_memory");
		feedbackSensorPreference = (ListPreference) findPreference("feedback_sensor");
		// The junk reminder and privacy entries are not kept in fields. onPreferenceClick
		// recognizes them by key instead.
		Preference jrPrefs = findPreference("junk_reminder");
		jrPrefs.setOnPreferenceClickListener(this);

		Preference privacyPrefs = findPreference("privacy_setting");
		privacyPrefs.setOnPreferenceClickListener(this);

		changeThemePreference = findPreference("change_theme");
		mivavanStorePreference = findPreference("mivavan_store");
		integrateWithOneTapPreference = findPreference("integrate_with_1tap_notification");
		listNotificationStylePreference = findPreference("list_notification_stype");
		notificationTimeStampPreference = (ListPreference) findPreference("notification_time_stamp");
		notificationOngoingPreference = (CheckBoxPreference) findPreference("notification_ongoing");

		findPreference(addShortcutKey).setOnPreferenceClickListener(this);

		floatingTransparencyPreference = (ListPreference) findPreference("floating_transparency");
		sizeNotificationPreference = (ListPreference) findPreference("size_notification");

		floatingTransparencyPreference.setOnPreferenceChangeListener(this);
		sizeNotificationPreference.setOnPreferenceChangeListener(this);

		// Sets the first summary from the current entry. Later changes refresh it in
		// onSharedPreferenceChanged.
		setListSummary(floatingTransparencyPreference,
				floatingTransparencyPreference.getEntry());

		timeActiveBoostingPreference.setOnPreferenceChangeListener(this);

		integrateWithOneTapPreference.setOnPreferenceClickListener(this);

		whiteListPreference.setOnPreferenceClickListener(this);

		changeThemePreference.setOnPreferenceClickListener(this);

		// The first theme summary is read directly from the com.rambooster.theme.key store under
		// com.rambooster.theme.default. applyTheme later refreshes it through boosterSettings.
		setThemeSummary(ThemeUtil.getThemeName(
				new KeyValueStore(context, "com.rambooster.theme.key").getValue("com.rambooster.theme.default"),
				this));

		mivavanStorePreference.setOnPreferenceClickListener(this);

		// showOnlyOnLauncher is routed to this activity, not to the shared checkbox listener,
		// because its change has to start or stop the app watch in onPreferenceChange.
		showNotificationMemoryPreference
				.setOnPreferenceChangeListener(checkBoxChangeListener);
		showOnlyOnLauncherPreference.setOnPreferenceChangeListener(this);

		automaticPreference.setOnPreferenceChangeListener(checkBoxChangeListener);

		notificationBarPreference
				.setOnPreferenceChangeListener(checkBoxChangeListener);
		listNotificationStylePreference.setOnPreferenceClickListener(this);
		notificationTimeStampPreference.setOnPreferenceChangeListener(this);

		// The ongoing-notification checkbox refreshes the notification on click.
		// onSharedPreferenceChanged also refreshes it when notification_ongoing is saved.
		notificationOngoingPreference
				.setOnPreferenceClickListener(this);

		setPreferenceSummary(notificationTimeStampPreference,
				notificationTimeStampPreference.getEntry());
		thresholdPreference.setOnPreferenceChangeListener(thresholdChangeListener);

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Default threshold is 30% of the total memory
		thresholdPreference.setSummary(getString(R.string.ram_threshould,
				defaultPrefs.getString("threshould",
						"" + SystemUtil.getTotalMemory(this) * 30L / 100L) + "MB"));

		refreshOverlayWidgetPreference = (ListPreference) findPreference("refresh_overlay_widget");
		setListSummary(refreshOverlayWidgetPreference,
				refreshOverlayWidgetPreference.getEntry());
		refreshOverlayWidgetPreference.setOnPreferenceChangeListener(this);

		updateTimeIntervalSummary(timeActiveBoostingPreference.getEntry());

		levelMemoryPreference.setOnPreferenceChangeListener(this);
		// getValue, not getEntry, is passed because updateLevelSummary matches on raw stored
		// values.
		updateLevelSummary(levelMemoryPreference.getValue());

		feedbackSensorPreference.setOnPreferenceChangeListener(this);
		setListSummary(feedbackSensorPreference,
				feedbackSensorPreference.getEntry());

		reportAutomaticallyPreference = (ListPreference) findPreference("report_automatically");
		setListSummary(reportAutomaticallyPreference,
				reportAutomaticallyPreference.getEntry());
		reportAutomaticallyPreference.setOnPreferenceChangeListener(this);

		actionOnClickOverlayPreference = (ListPreference) findPreference("action_onclick_overlay_widget");
		setListSummary(actionOnClickOverlayPreference,
				actionOnClickOverlayPreference.getEntry());

		actionLongClickOverlayPreference = (ListPreference) findPreference("action_longclick_overlay_widget");
		setListSummary(actionLongClickOverlayPreference,
				actionLongClickOverlayPreference.getEntry());

		actionOnClickOverlayPreference.setOnPreferenceChangeListener(this);
		actionLongClickOverlayPreference.setOnPreferenceChangeListener(this);

		// The keys come from the constants declared after onPreferenceChange. Static fields can be
		// referenced here regardless of where they are declared.
		cleanCacheAutoPreference = (CheckBoxPreference) findPreference(CLEAN_CACHE_AUTO_KEY);
		timeFrequencyAutoCachePreference = (ListPreference) findPreference(TIME_FREQUENCY_AUTO_CACHE);
		reportCleanCachePreference = (ListPreference) findPreference(REPORT_CLEAN_CACHE);
		actionBoosterWithScreenPreference = (CheckBoxPreference) findPreference(ACTION_BOOSTER_WITH_SCREEN);

		cleanCacheAutoPreference
				.setOnPreferenceChangeListener(checkBoxChangeListener);
		timeFrequencyAutoCachePreference.setOnPreferenceChangeListener(this);
		reportCleanCachePreference.setOnPreferenceChangeListener(this);
		actionBoosterWithScreenPreference
				.setOnPreferenceChangeListener(checkBoxChangeListener);

		hideOverlayWhenFullScreenPreference = (CheckBoxPreference) findPreference(KEY_HIDE_OVERLAY_WIDGET_WHEN_FULL_SCREEN);

		// Free builds: pro-only options are disabled and marked
		if (RamBoosterApplication.isFreeVersion(this)) {
			actionOnClickOverlayPreference.setEnabled(false);
			actionLongClickOverlayPreference.setEnabled(false);
			cleanCacheAutoPreference.setEnabled(false);
			hideOverlayWhenFullScreenPreference.setEnabled(false);

			// " (PRO)" is appended to the inflated title. A disabled preference cannot be changed
			// from the screen, so its change listener is not triggered by the user.
			actionOnClickOverlayPreference.setTitle(actionOnClickOverlayPreference.getTitle() + " (PRO)");
			actionLongClickOverlayPreference.setTitle(actionLongClickOverlayPreference.getTitle() + " (PRO)");
			cleanCacheAutoPreference.setTitle(cleanCacheAutoPreference.getTitle() +" (PRO)");
			hideOverlayWhenFullScreenPreference.setTitle(hideOverlayWhenFullScreenPreference.getTitle() +" (PRO)");
		}

		// If the entry is empty the frequency summary keeps whatever the XML defined.
		updateCleanFrequencySummary(timeFrequencyAutoCachePreference
				.getEntry());
		setListSummary(reportCleanCachePreference,
				reportCleanCachePreference.getEntry());
		timeBoosterWhenScreenOffPreference = (ListPreference) findPreference(TIME_BOOSTER_WHEN_SCREEN_OFF);
		recentAppNotKillPreference = (ListPreference) findPreference(RECENT_APPLICATION_IS_RUN_NOT_KILL);

		timeBoosterWhenScreenOffPreference.setOnPreferenceChangeListener(this);
		recentAppNotKillPreference.setOnPreferenceChangeListener(this);
		// The recent-apps choice is shown in the title, through setAppNotKillTitle.
		setAppNotKillTitle(recentAppNotKillPreference,
				recentAppNotKillPreference.getEntry());

		setPreferenceSummary(timeBoosterWhenScreenOffPreference,
				timeBoosterWhenScreenOffPreference.getEntry());

		styleShowReportPreference = (ListPreference) findPreference(getString(R.string.key_style_show_report));
		setListSummary(styleShowReportPreference,
				styleShowReportPreference.getEntry());

		styleNotificationPreference = (ListPreference) findPreference(getString(R.string.key_setting_style_notification));

		// When the flag is off, the style list is taken out of root_notification_setting. The
		// field still refers to it, and onSharedPreferenceChanged may still set its summary, which
		// no one sees.
		if (AppConfig.showNotificationStyle) {
			setListSummary(styleNotificationPreference,
					styleNotificationPreference.getEntry());
		} else {

			PreferenceGroup preference = (PreferenceGroup) findPreference("root_notification_setting");
			preference.removePreference(styleNotificationPreference);

		}

		// The screen's SharedPreferences gets the same listener a second time.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Sets the first enabled state of size_notification. applyTheme recomputes it after a
		// theme change.
		setSizeNotificationEnabled(!boosterSettings.hasFixedNotificationSize());

		findPreference(getString(R.string.key_uninstall))
				.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Both registrations in onCreate are on the default preferences, so one call ends them.
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow just closes this screen. super still runs for every item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every branch falls through to return true, so the preference always saves newValue. The save
	 * in turn triggers onSharedPreferenceChanged for the matching key.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		// newValue is used because getValue still returns the old value at this point.
		if (levelMemoryPreference.equals(preference)) {
			updateLevelSummary(newValue.toString());
		} else {

			// These empty branches only keep the keys from reaching later checks. Their summaries
			// are redrawn in onSharedPreferenceChanged.
			if (key.equals("feedback_sensor")) {

			} else if (key.equals("report_automatically")) {

			} else if (key.equals("action_onclick_overlay_widget")) {
				// Both overlay click actions ask SystemViewService to redraw its view.
				SystemViewService.startSystemViewService(this, "com.mivavan.rambooster.update_view");
			} else if (key.equals("action_longclick_overlay_widget")) {
				SystemViewService.startSystemViewService(this, "com.mivavan.rambooster.update_view");
			} else if (key.equals("time_frequency_auto_cache")) {
				// Each rescheduled job is given a pair of action strings: cache cleaning, boosting
				// and overlay refresh below all follow this pattern.
				SystemUtil.updateSchedule(this,
						"com.mivavan.rambooster.action.CLEAN_CACHE",
						"com.mivavan.rambooster.action.CLEAN_CACHE_2");
			} else if (key.equals("report_clean_cache")) {
			} else if (key.equals("time_active_boosting")) {
				SystemUtil.updateSchedule(this,
						"com.mivavan.rambooster.action.START",
						"com.mivavan.rambooster.action.START_2");
			} else if (key.equals("refresh_overlay_widget")) {
				SystemUtil.updateSchedule(context, "com.mivavan.rambooster.action.refesh_data",
						"com.mivavan.rambooster.action.refesh_data_2");
			} else if (key.equals("recent_application_is_run_not_kill")) {
			} else if (key.equals("time_booster-when_screen_off")) {
			} else if (key.equals("hide_icon_facebook")) {
			}else if (showOnlyOnLauncherPreference.equals(preference)) {
				// This runs before the checkbox value is saved, so the branch follows whatever
				// BoosterSettings reports at this moment, not newValue.
				Logger.log("Settings.isShowOnlyOnLaunchers: %s", boosterSettings.isShowOnlyOnLaunchers());
				
				if (boosterSettings.isShowOnlyOnLaunchers()) {
					startService(new Intent(this, SystemViewService.class)
							.setAction("com.mivavan.rambooster.STOP_APP_WATCH"));
				} else {
					startService(new Intent(this, SystemViewService.class)
							.setAction("com.mivavan.rambooster.START_APP_WATCH"));
				}
			}

		}

		// Returning true accepts every change, including levels that updateLevelSummary maps to
		// its default text.
		return true;
	}

	private static final String CLEAN_CACHE_AUTO_KEY = "clean_cache_auto_key";
	private static final String TIME_FREQUENCY_AUTO_CACHE = "time_frequency_auto_cache";
	private static final String REPORT_CLEAN_CACHE = "report_clean_cache";
	private static final String ACTION_BOOSTER_WITH_SCREEN = "action_booster_with_screen";
	private static final String RECENT_APPLICATION_IS_RUN_NOT_KILL = "recent_application_is_run_not_kill";
	/**
	 * The hyphen in this key must match the XML key, and the same literal is used in both listener
	 * methods.
	 */
	private static final String TIME_BOOSTER_WHEN_SCREEN_OFF = "time_booster-when_screen_off";
	private static final String KEY_HIDE_OVERLAY_WIDGET_WHEN_FULL_SCREEN = "key_hide_overlay_widget_when_full_screen";

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (preference.equals(whiteListPreference)) {
			LaunchHelper.startActivity(this,
					WhitelistAppActivity.class);

		} else if (mivavanStorePreference.equals(preference)) {
			LaunchHelper.openStore(this);
		} else if (changeThemePreference.equals(preference)) {
			buildThemeDialog(context).show();
		} else if (integrateWithOneTapPreference.equals(preference)) {
			startActivity(new Intent(context, QuickBarIntergrationActivity.class));
		} else if (listNotificationStylePreference.equals(preference)) {
			buildNotificationStyleDialog(context).show();
		} else if (notificationOngoingPreference.equals(preference)) {
			// Clicking the ongoing checkbox redraws the notification without waiting for the saved
			// value.
			NotificationHelper.refresh(SettingActivity.this);
		} else if (addShortcutKey.equals(key)) {

			ShortcutUtil.addShortcut(getApplicationContext());

		} else if ("junk_reminder".equals(key)) {
			// Opens the junk reminder through FragmentWrapper, passing this activity and 1.
			FragmentWrapper.start(this, 1);
		} else if ("privacy_setting".equals(key)) {
			startActivity(new Intent(this, Preferences.class));
		} else if (preference.getKey().equals(getString(R.string.key_uninstall))) {
			// Removal of the app happens only if the user confirms in this dialog. Both buttons
			// get listener objects that hold this activity.
			new AlertDialog.Builder(context).setMessage(R.string.uninstall_mes)
					.setTitle(R.string.uninstall).
					setPositiveButton(android.R.string.yes,
							new UninstallConfirmListener(this))
					.setNegativeButton(android.R.string.cancel, new UninstallCancelListener(this)).create()
					.show();
		}

		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("notificationBar".equals(key)) {

			// Re-reads the saved flag through BoosterSettings and tells NotificationUtilLib
			// whether the notification message should be shown.
			if (BoosterSettings.getInstance(context).isNotificationBarEnabled())
				NotificationUtilLib.get(SettingActivity.this).updateNotifMessage(true);
			else
				NotificationUtilLib.get(SettingActivity.this).updateNotifMessage(false);

		} else if ("time_active_boosting".equals(key)) {
			updateTimeIntervalSummary(timeActiveBoostingPreference.getEntry());
		} else if ("refresh_overlay_widget".equals(key)) {
			setListSummary(refreshOverlayWidgetPreference,
					refreshOverlayWidgetPreference.getEntry());
		} else if ("feedback_sensor".equals(key)) {
			setListSummary(feedbackSensorPreference,
					feedbackSensorPreference.getEntry());
		} else if ("report_automatically".equals(key)) {
			setListSummary(reportAutomaticallyPreference,
					reportAutomaticallyPreference.getEntry());
		} else if ("action_onclick_overlay_widget".equals(key)) {
			setListSummary(actionOnClickOverlayPreference,
					actionOnClickOverlayPreference.getEntry());
		} else if ("action_longclick_overlay_widget".equals(key)) {
			setListSummary(actionLongClickOverlayPreference,
					actionLongClickOverlayPreference.getEntry());
		} else if ("time_frequency_auto_cache".equals(key)) {
			updateCleanFrequencySummary(timeFrequencyAutoCachePreference
					.getEntry());
		} else if ("report_clean_cache".equals(key)) {
			setListSummary(reportCleanCachePreference,
					reportCleanCachePreference.getEntry());
		} else if ("recent_application_is_run_not_kill".equals(key)) {
			setAppNotKillTitle(recentAppNotKillPreference,
					recentAppNotKillPreference.getEntry());
		} else if ("time_booster-when_screen_off".equals(key)) {

			setPreferenceSummary(timeBoosterWhenScreenOffPreference,
					timeBoosterWhenScreenOffPreference.getEntry());
		} else if ("floating_transparency".equals(key)) {

			setListSummary(floatingTransparencyPreference,
					floatingTransparencyPreference.getEntry());

			// A transparency change sends update_config_view to the overlay service, while a
			// notification size change sends update_view.
			SystemViewService.sendAction(context, "com.mivavan.rambooster.update_config_view");
		} else if ("size_notification".equals(key)) {

			setListSummary(sizeNotificationPreference,
					sizeNotificationPreference.getEntry());

			SystemViewService.sendAction(context, "com.mivavan.rambooster.update_view");
		} else if (key.equals("notification_time_stamp")) {
			// The notification is redrawn before the summary, and both use the newly saved time
			// stamp choice.
			NotificationHelper.refresh(SettingActivity.this);
			setListSummary(notificationTimeStampPreference,
					notificationTimeStampPreference.getEntry());
		} else if (key.equals("notification_ongoing")) {
			NotificationHelper.refresh(SettingActivity.this);
		} else if (key.equals(getString(R.string.key_style_show_report))) {
			// The key is resolved from a string resource on each call, so it must match the XML
			// key for this branch to run.
			setListSummary(styleShowReportPreference,
					styleShowReportPreference.getEntry());
		} else if (key
				.equals(getString(R.string.key_setting_style_notification))) {

			// A notification style change redraws the notification and then updates the list
			// summary.
			NotificationHelper.refresh(context);
			setListSummary(styleNotificationPreference,
					styleNotificationPreference.getEntry());
		}

	}

}
