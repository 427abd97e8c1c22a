/*
 * Wraps the default SharedPreferences as one typed accessor per setting, grouped by feature:
 * boosting, cache and storage, the floating widget and notification, launchers, start-up and
 * migration flags, and the app manager. get hands out a single instance bound to the application
 * context. Each getter reads straight from the preferences with a fixed default. Each setter
 * writes with apply, so the change is visible in memory at once and saved to disk in the
 * background.
 */
package com.mivavan.rambooster.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrolia.rambooster.R;

/**
 * Settings and state of the app, kept in the default SharedPreferences under the keys that the
 * preference screens use.
 */
public class Config {
    /**
     * Shared by every caller; get replaces it when the application context differs.
     */
    private static Config instance;
    private final Context context;
    private final SharedPreferences sp;

    /** Minimum time between two manual boosts. */
    private static final long BOOST_COOLDOWN = 30 * 1000L;

    private Config(Context context) {
        // Holds the application context so the singleton does not keep an activity alive.
        this.context = context.getApplicationContext();
        sp = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Synchronized so two threads calling it first can't each build an instance.
     */
    public static synchronized Config get(Context context) {
        // One per application (a new one replaces the process's application, as tests do).
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Config(context);
        }
        return instance;
    }

    private int getInt(String key, int def) {
        // List and edit-text preferences store their numbers as strings.
        try {
            // Trims before parsing, so " 250 " reads as 250. A blank or non-numeric string returns
            // def, and so does a value stored as another type, since getString then throws
            // ClassCastException.
            return Integer.parseInt(sp.getString(key, String.valueOf(def)).trim());
        } catch (Throwable e) {
            return def;
        }
    }

    // Boosting

    /** Threshold in MB under which the automatic boost runs; 30% of total RAM by default. */
    public int getRamThreshould() {
        // Multiplying before dividing keeps precision: a total of 2999 gives 899, where dividing
        // first would give 870. The default is recomputed on each call while no value is saved.
        return getInt("threshould", (int) (BoostUtil.readTotalRam(context) * 30 / 100));
    }

    public int getNumberIgnoreAppBooster() {
        return getInt("recent_application_is_run_not_kill", 0);
    }

    public boolean canBoost() {
        long last = sp.getLong("time_boost_recent", 0);
        long now = System.currentTimeMillis();
        // Allows a boost once 30 s have passed since the last one, or when the clock reads earlier
        // than the stored time, so setting the clock back can't block boosts. Example: last at
        // 100000 ms and now at 120000 ms give 20000 ms, under the cooldown, so false.
        return now - last >= BOOST_COOLDOWN || now < last;
    }

    public void setTimeBoostRecent() {
        sp.edit().putLong("time_boost_recent", System.currentTimeMillis()).apply();
    }

    public void setAverageUsedRAM(long bytes) {
        sp.edit().putLong("average_used_ram", bytes).apply();
    }

    public boolean hasAutoBoosterWhenScreenOn() {
        return sp.getBoolean("action_booster_with_screen", false);
    }

    // Cache and storage

    public int getKeyReportCache() {
        // Read through getInt, so a text value is parsed; 200 when unset or not a number.
        return getInt("report_clean_cache", 200);
    }

    public long getSystemCacheSize() {
        return sp.getLong("cache_system", 0);
    }

    public void setCacheSystem(long size) {
        sp.edit().putLong("cache_system", size).apply();
    }

    public long getAdvancedCacheSize() {
        return sp.getLong("cache_advanced", 0);
    }

    public void setCacheAdvanced(long size) {
        sp.edit().putLong("cache_advanced", size).apply();
    }

    /** Percentage of used internal storage from which it counts as low. */
    public int getInternalStorageLowThreshold() {
        // Fixed and not read from preferences; for example, 92% used counts as low.
        return 90;
    }

    // Floating widget and notification bar

    public boolean hasShowOverLayWidget() {
        return sp.getBoolean("show_notification_memory", false);
    }

    public void setShowOverLayWidget(boolean show) {
        sp.edit().putBoolean("show_notification_memory", show).apply();
    }

    public boolean hasShowNotificationBar() {
        return sp.getBoolean("notificationBar", false);
    }

    public boolean isShowOnlyOnLaunchers() {
        // The key is a string resource, so the same resource must be used wherever this setting is
        // edited.
        return sp.getBoolean(context.getString(R.string.key_show_only_on_launcher), false);
    }

    public void setShowOnlyOnLaunchers(boolean only) {
        sp.edit().putBoolean(context.getString(R.string.key_show_only_on_launcher), only).apply();
    }

    public String getThemeFloatingWidget() {
        return sp.getString("com.rambooster.theme.key", "com.rambooster.theme.default");
    }

    public void setThemeFloatingWidget(String theme) {
        sp.edit().putString("com.rambooster.theme.key", theme).apply();
    }

    public boolean hasStyleCircleFloatingWidget() {
        // Compares against the stored theme, so the default theme gives false.
        return "com.rambooster.theme.style_circle".equals(getThemeFloatingWidget());
    }

    /** Devices set up before the circle style existed keep the old widget. */
    public boolean hasNewStyleWidget() {
        return isFirstRun();
    }

    public String getThemeNotitification() {
        return sp.getString("com.rambooster.theme.key.notification", "com.rambooster.theme.default.notification");
    }

    public void setThemeNotification(String theme) {
        sp.edit().putString("com.rambooster.theme.key.notification", theme).apply();
    }

    public int getOverlayFloatWidth() {
        return sp.getInt("location_width", 0);
    }

    public int getOverlayFloatHeight() {
        return sp.getInt("location_height", 0);
    }

    /** Widget position in ten-thousandths of the display. */
    public int getOverlayFloatWidthNew1() {
        // The default of 9700 puts the widget at 97% of the display width; the height default of
        // 5000 is halfway down.
        return sp.getInt("location_width_new1", 9700);
    }

    public void setOverlayFloatWidthNew1(int value) {
        sp.edit().putInt("location_width_new1", value).apply();
    }

    public int getOverlayFloatHeightNew1() {
        return sp.getInt("location_height_new1", 5000);
    }

    public void setOverlayFloatHeightNew1(int value) {
        sp.edit().putInt("location_height_new1", value).apply();
    }

    // Launchers found at start

    public void createPrefrenceLanucher(String pkg, boolean inWhitelist) {
        // One marker per launcher package; AppUtil.getPreferenceStringExist checks only that it
        // exists.
        sp.edit().putBoolean(AppUtil.LAUNCHER_PREFIX + pkg, inWhitelist).apply();
    }

    // Start and migrations

    public boolean isFirstRun() {
        // True until setFirstRun(false) is saved.
        return sp.getBoolean("first_run", true);
    }

    public void setFirstRun(boolean first) {
        sp.edit().putBoolean("first_run", first).apply();
    }

    public void markNextInterstitial() {
        sp.edit().putBoolean("next_interstitial", true).apply();
    }

    public boolean isUpgradeToV3() {
        return sp.getBoolean("upgrade_v3", false);
    }

    public void setUpgradeToV3(boolean done) {
        sp.edit().putBoolean("upgrade_v3", done).apply();
    }

    public boolean isUpgradeToV4() {
        return sp.getBoolean("upgrade_v4", false);
    }

    public void setUpgradeToV4(boolean done) {
        sp.edit().putBoolean("upgrade_v4", done).apply();
    }

    public boolean getIsFirstAddDefaultAction() {
        return sp.getBoolean("first_add_default_action", false);
    }

    public void setIsFirstAddDefaultAction(boolean added) {
        sp.edit().putBoolean("first_add_default_action", added).apply();
    }

    // App manager and privacy

    public int getSortUserApp() {
        return sp.getInt("sort_user_app", 0);
    }

    public void setSortUserApp(int sort) {
        sp.edit().putInt("sort_user_app", sort).apply();
    }

    public long getLastScanDate() {
        // Returns -1 until setLastScanDate stores a date.
        return sp.getLong("last_scan_date", -1);
    }

    public void setLastScanDate(long date) {
        sp.edit().putLong("last_scan_date", date).apply();
    }

    public boolean isScanSystemApp() {
        return sp.getBoolean("scan_system_app", false);
    }
}
