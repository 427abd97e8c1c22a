/*
 * Walks through the settings screens under Robolectric. Each screen opens as a FragmentWrapper,
 * and its EXTRA_ID picks the preference fragment. Taps and list choices are replayed through small
 * helpers that copy what the framework does on a real tap or dialog close. The tests then read
 * back the default shared preferences, Config and ExpConfig, plus the shadows of the alarm,
 * notification, device policy and application objects, to see which alarms, services, broadcasts
 * and activities each setting produced. The helpers that read the started-activity and
 * started-service queues consume entries, so intents are checked in the order they were sent.
 */
package com.mivavan.rambooster.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.belrolia.rambooster.R;
import com.belrolia.util.QuickSettingDeviceAdminReceiver;
import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.StartApp;
import com.mivavan.rambooster.QuickBarIntergrationActivity;
import com.mivavan.rambooster.WhitelistAppActivity;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.ExpConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Default shared preferences, where the preference screens store their values; the tests read
     * these back directly.
     */
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // The singletons keep the context of an earlier test's application
        for (Class<?> c : new Class<?>[] { Config.class, ExpConfig.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private FragmentWrapper open(Intent intent) {
        FragmentWrapper activity = Robolectric.buildActivity(FragmentWrapper.class, intent).setup().get();
        // setup() runs the activity up to resume; idling the main looper then runs the work it
        // posted, such as the fragment transaction.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private PreferenceFragment open(int id) {
        FragmentWrapper activity = open(new Intent(app, FragmentWrapper.class).putExtra(FragmentWrapper.EXTRA_ID, id));
        // The cast expects the screen chosen by the given id to be a PreferenceFragment.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A tap on the preference, as its list row delivers it. */
    private static void click(PreferenceFragment f, String key) {
        // Clicking with the screen as argument runs the preference's own click handling, which
        // toggles a checkbox, and then its click listeners.
        f.findPreference(key).performClick(f.getPreferenceScreen());
        shadowOf(getMainLooper()).idle();
    }

    /** A choice in a list dialog, as ListPreference.onDialogClosed applies it. */
    private static boolean choose(PreferenceFragment f, String key, String value) {
        ListPreference list = (ListPreference) f.findPreference(key);
        // The value is stored only when the change listener accepts it, so a refused choice leaves
        // the preference as it was.
        boolean accepted = change(list, value);
        if (accepted) list.setValue(value);
        shadowOf(getMainLooper()).idle();
        return accepted;
    }

    /** What Preference.callChangeListener asks before a new value is stored. */
    private static boolean change(Preference preference, Object value) {
        // With no listener, the change counts as accepted. This only asks and never stores the
        // value, so any effect seen afterwards comes from the listener itself.
        return preference.getOnPreferenceChangeListener() == null
                || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /** The actions of the scheduled alarms, as "a;b;". */
    private String alarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        StringBuilder sb = new StringBuilder();
        // Each alarm, in the shadow's order, adds the action of the intent its PendingIntent
        // holds; with none scheduled the result is the empty string.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            sb.append(shadowOf(alarm.operation).getSavedIntent().getAction()).append(';');
        }
        return sb.toString();
    }

    private String nextServiceAction() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Returns null once the queue of started services is empty; each call consumes one entry.
        return intent == null ? null : intent.getAction();
    }

    private void clearStartedServices() {
        // Drains the queue so that the next nextServiceAction sees only services started after
        // this point.
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    private Intent nextActivity() {
        // Takes the next activity intent started through the application and removes it from the
        // queue.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Native graphics mode is needed for the screenshots this test saves.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsLinksOpenTheirScreens() throws Exception {
        // The drawer's Settings item runs once the drawer has closed
        ActivityMain home = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View item = home.findViewById(R.id.action_setting);
        item.performClick();
        home.onAppDrawerClosed(item);
        PreferenceFragment main = (PreferenceFragment) open(nextActivity()).getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(main instanceof SettingFragment);
        StartApp.screenshot(main.getActivity(), "settings_main.png");

        // keys, ids and screens are parallel arrays of equal length. The i-th key must open a
        // FragmentWrapper with ids[i] that shows an instance of screens[i]. The last three keys
        // share SimpleSettingFragment and differ only in their id.
        String[] keys = { app.getString(R.string.key_ram_booster_screen), app.getString(R.string.key_floating_wdiget_screen),
                app.getString(R.string.key_notification_bar_screen), app.getString(R.string.key_advanced_screen),
                "experimental", "junk_reminder", "privacy_setting" };
        int[] ids = { 5, 6, 7, 8, 0, 1, 4 };
        Class<?>[] screens = { RamboosterFragmentSetting.class, FloatingWidgetFragmentSetting.class,
                NotificationBarFragmentSetting.class, AdvancedFragmentSetting.class, SimpleSettingFragment.class,
                SimpleSettingFragment.class, SimpleSettingFragment.class };
        for (int i = 0; i < keys.length; i++) {
            click(main, keys[i]);
            Intent intent = nextActivity();
            assertEquals(FragmentWrapper.class.getName(), intent.getComponent().getClassName());
            assertEquals(ids[i], intent.getIntExtra(FragmentWrapper.EXTRA_ID, -1));
            // Each linked screen is opened from its own intent, so the id is checked against the
            // fragment actually shown.
            FragmentWrapper screen = open(intent);
            StartApp.screenshot(screen, "settings_" + ids[i] + ".png");
            assertTrue(keys[i], screens[i].isInstance(screen.getFragmentManager().findFragmentById(R.id.fragment_container)));
        }

        // The store entry is not a wrapper screen: it starts a VIEW intent whose data is the
        // store_url resource.
        click(main, "mivavan_store");
        Intent store = nextActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.store_url), store.getDataString());
    }

    @Test
    public void ramBoosterSettings() {
        PreferenceFragment f = open(5);
        // The white list entry opens a separate activity rather than a wrapper screen.
        click(f, "white_list");
        assertEquals(WhitelistAppActivity.class.getName(), nextActivity().getComponent().getClassName());
        click(f, "automatic");
        assertTrue(sp.getBoolean("automatic", false));
        // Turning automatic on schedules exactly one alarm, with the START action; the second tap
        // cancels it and leaves no alarm.
        assertEquals("com.mivavan.rambooster.action.START;", alarms());
        click(f, "automatic");
        assertEquals("", alarms());

        EditTextPreference threshold = (EditTextPreference) f.findPreference("threshould");
        // Only the listener runs here, yet the summary already shows the new value, so the
        // listener itself rewrites the summary.
        assertTrue(change(threshold, "300"));
        assertEquals(app.getString(R.string.ram_threshould, "300MB"), threshold.getSummary().toString());

        // 3600000 ms is one hour, which the summary shows as 1 hour.
        assertTrue(choose(f, "time_active_boosting", "3600000"));
        assertEquals(app.getString(R.string.time_interval_default, "1 hour"),
                f.findPreference("time_active_boosting").getSummary().toString());
        assertTrue(choose(f, "level_memory", "120"));
        assertEquals(app.getString(R.string.average_value_125), f.findPreference("level_memory").getSummary().toString());
    }

    @Test
    public void intervalChangeSchedulesTheNewInterval() {
        PreferenceFragment f = open(5);
        click(f, "automatic");
        // now is read before the choice, so the trigger time can be compared within a one-second
        // tolerance.
        long now = System.currentTimeMillis();
        assertTrue(choose(f, "time_active_boosting", "3600000"));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A single alarm proves that the interval change replaced the running schedule rather than
        // adding a second one.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(now + 3600000, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void ramThresholdRefusesZeroAndText() {
        PreferenceFragment f = open(5);
        EditTextPreference threshold = (EditTextPreference) f.findPreference("threshould");
        // Text that is not a number is refused with the value_null toast, and zero is refused as
        // well.
        assertFalse(change(threshold, "abc"));
        assertEquals(app.getString(R.string.value_null), ShadowToast.getTextOfLatestToast());
        assertFalse(change(threshold, "0"));
        // change() never stores anything, so a null value shows that the listener did not write
        // the key itself either.
        assertNull(sp.getString("threshould", null));
    }

    @Test
    public void floatingWidgetAsksForOverlayPermission() {
        // Without overlay permission, the checkbox must stay unchecked and a dialog asks the user
        // to grant it.
        ShadowSettings.setCanDrawOverlays(false);
        PreferenceFragment f = open(6);
        click(f, "show_notification_memory");
        assertFalse(((CheckBoxPreference) f.findPreference("show_notification_memory")).isChecked());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());

        // Back from the permission screen with the permission granted: the widget is switched on
        ShadowSettings.setCanDrawOverlays(true);
        // onResume is called directly, as returning from the permission screen would call it; with
        // the permission now granted, the fragment turns the widget on.
        f.onResume();
        assertTrue(Config.get(app).hasShowOverLayWidget());
        // unchecked later, it stays off on the next resume
        click(f, "show_notification_memory");
        // The resume after unchecking must not switch the widget back on, so the granted
        // permission alone does not re-enable it.
        f.onResume();
        assertFalse(Config.get(app).hasShowOverLayWidget());
    }

    @Test
    public void floatingWidgetSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceFragment f = open(6);
        click(f, "show_notification_memory");
        assertTrue(Config.get(app).hasShowOverLayWidget());
        // The service is restarted so it builds the view again
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals("com.mivavan.rambooster.service.SystemViewService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(f, "show_notification_memory");
        assertFalse(Config.get(app).hasShowOverLayWidget());
        // Switching the widget off stops the service without starting it again.
        assertNotNull(shadowOf(app).getNextStoppedService());

        // Drops the service starts queued so far, so the next action read belongs to this click.
        clearStartedServices();
        click(f, app.getString(R.string.key_show_only_on_launcher));
        assertTrue(Config.get(app).isShowOnlyOnLaunchers());
        assertEquals("com.mivavan.rambooster.START_APP_WATCH", nextServiceAction());
        click(f, app.getString(R.string.key_show_only_on_launcher));
        assertEquals("com.mivavan.rambooster.STOP_APP_WATCH", nextServiceAction());

        // The theme is first set to a non-default value, so that picking item 0 shows a real
        // change back to the default.
        Config.get(app).setThemeFloatingWidget("com.rambooster.theme.style_circle");
        click(f, "change_theme");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        assertEquals("com.rambooster.theme.default", Config.get(app).getThemeFloatingWidget());
        assertEquals("Default", f.findPreference("change_theme").getSummary().toString());

        // Value 60 shows the summary Half transparent, and the new setting reaches the service
        // through the update_config_view action.
        assertTrue(choose(f, "floating_transparency", "60"));
        assertEquals("Half transparent", f.findPreference("floating_transparency").getSummary().toString());
        assertEquals("com.mivavan.rambooster.update_config_view", nextServiceAction());
    }

    @Test
    public void proThemeIsRefusedWithAds() {
        PreferenceFragment f = open(6);
        click(f, "change_theme");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 is refused: a warning toast appears and the theme stays at the default that a
        // fresh Config returns.
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.theme_pro_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("com.rambooster.theme.default", Config.get(app).getThemeFloatingWidget());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void notificationBarSettings() throws Exception {
        PreferenceFragment f = open(7);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        click(f, "notificationBar");
        assertTrue(Config.get(app).hasShowNotificationBar());
        // Turning the bar on posts exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(choose(f, app.getString(R.string.key_setting_priority_notification), "1"));
        assertEquals("1", sp.getString(app.getString(R.string.key_setting_priority_notification), null));
        // Re-posted with the new priority
        assertEquals(1, shadowOf(nm).getAllNotifications().get(0).priority);
        click(f, "notificationBar");
        // Turning the bar off removes that notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        click(f, "integrate_with_1tap_notification");
        Intent intent = nextActivity();
        assertEquals(QuickBarIntergrationActivity.class.getName(), intent.getComponent().getClassName());
        // The quick bar activity is built from the captured intent; its button starts a market
        // search intent.
        QuickBarIntergrationActivity quickBar = Robolectric.buildActivity(QuickBarIntergrationActivity.class, intent)
                .setup().get();
        StartApp.screenshot(quickBar, "settings_quick_bar.png");
        quickBar.findViewById(R.id.get_quick_bar).performClick();
        assertTrue(nextActivity().getDataString().startsWith("market://search?q="));
    }

    @Test
    public void advancedSettings() {
        PreferenceFragment f = open(8);
        click(f, ConstSettingFragment.ADD_SHORTCUT_KEY);
        // The shortcut broadcast is expected to be the first one the application sent in this
        // test.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut launches a component of this app's own package.
        assertEquals(app.getPackageName(), launch.getComponent().getPackageName());

        click(f, "clean_cache_auto_key");
        assertTrue(sp.getBoolean("clean_cache_auto_key", false));
        // Automatic cache cleaning is backed by a single alarm with the CLEAN_CACHE action.
        assertEquals("com.mivavan.rambooster.action.CLEAN_CACHE;", alarms());

        assertTrue(choose(f, "display_language", "en"));
        assertEquals("en", sp.getString("display_language", null));
        // Restarted: the launcher activity again, this screen closed
        assertEquals(ActivityMain.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(f.getActivity().isFinishing());
    }

    @Test
    public void chosenLanguageRunsInTheRelaunchedApp() {
        assertTrue(choose(open(8), "display_language", "fr"));
        // ActivityMain is built from the intent that the language change started, so the stored
        // choice is applied when it is created.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, nextActivity()).setup().get();
        assertEquals("fr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void systemDefaultLanguageComesBackOnRelaunch() {
        assertTrue(choose(open(8), "display_language", "es"));
        Robolectric.buildActivity(ActivityMain.class, nextActivity()).setup();
        // An empty choice after Spanish must undo it; the relaunched app then shows English, the
        // test environment's default locale.
        assertTrue(choose(open(8), "display_language", ""));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, nextActivity()).setup().get();
        assertEquals("en", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void uninstallRemovesDeviceAdminThenDeletes() {
        // The package of an active device admin cannot be uninstalled, so the flow must first
        // remove this app's admin.
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(app.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, QuickSettingDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        PreferenceFragment f = open(3);
        click(f, app.getString(R.string.key_uninstall));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the dialog deactivates the admin and then starts the system delete screen for
        // this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dpm.isAdminActive(admin));
        Intent delete = nextActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
    }

    @Test
    public void experimentalJunkReminderAndPrivacyStoreTheirValues() {
        PreferenceFragment f = open(0);
        // Experimental options are enabled first; root RAM boost then turns on by itself and
        // leaves clearing recent tasks off.
        click(f, app.getString(R.string.pref_enable_experimental));
        click(f, app.getString(R.string.pref_root_ram_boost));
        assertTrue(ExpConfig.get(app).isRootRamBoost());
        assertFalse(ExpConfig.get(app).isClearRecentTasks());

        f = open(1);
        click(f, "junk_reminder_enable");
        // The reminder starts enabled: the first tap stores false, checked against a default of
        // true, and leaves no alarm.
        assertFalse(sp.getBoolean("junk_reminder_enable", true));
        assertEquals("", alarms());
        // Switched on again, the reminder is scheduled at the chosen interval
        click(f, "junk_reminder_enable");
        assertTrue(alarms().contains("JUNK_REMINDER"));

        f = open(4);
        // Screen 4 is the privacy screen; its scan_system_app checkbox writes through to Config.
        click(f, "scan_system_app");
        assertTrue(Config.get(app).isScanSystemApp());
    }

}
