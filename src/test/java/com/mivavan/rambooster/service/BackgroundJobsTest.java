/*
 * Drives the app's background features in Robolectric through their static entry points and checks
 * what they leave behind: overlay views in the window manager, broadcasts with the boosted action,
 * toasts, notifications, started activities and queued alarms. The static starters only queue an
 * intent, so startService builds SystemViewService from that intent and runs it. Alarms are fired
 * by fireNextAlarm, which hands broadcast alarms straight to SchedulerReceiver. setUp clears the
 * singletons and sets 100 MB free memory before each test, and pref writes preferences before the
 * code under test reads them. Time moves only when a test idles or advances the main looper.
 */
package com.mivavan.rambooster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.ExpConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The background jobs, run through the entry points the settings and the dashboard use.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Action of the broadcast sent after a boost; boosts() counts it, so each test measures boosts
     * by how many of these went out.
     */
    private static final String BOOSTED = "com.rambooster.broad_cast_smart_booster_refesh_view";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The app's singletons would keep the previous test's context and preferences
        for (Class<?> c : new Class<?>[]{Config.class, ExpConfig.class, DataHelper.class, CacheUtil.class}) {
            // Only static fields typed as the class itself are cleared, so the next get(app)
            // builds a fresh instance on this test's application.
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        // Every test starts with 100 MB free, which the tests expecting mb(100) rely on.
        setAvailMB(100);
    }

    /**
     * Sets the figures ActivityManager reports: mb megabytes of 1048576 bytes free out of a fixed
     * 2048 MB, e.g. 100 gives availMem 104857600.
     */
    private void setAvailMB(long mb) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = mb * 1048576L;
        mi.totalMem = 2048 * 1048576L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    /**
     * Formats bytes with the platform's short file size formatter, so the expected text follows
     * the same unit and locale rules the platform applies.
     */
    private String mb(long mb) {
        return android.text.format.Formatter.formatShortFileSize(app, mb * 1048576L);
    }

    /**
     * Writes one default-preferences entry: Boolean values as booleans and any other value cast to
     * String, so a non-String value throws ClassCastException; commit writes synchronously, so the
     * value is there before the next call.
     */
    private void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /**
     * Counts every boosted broadcast recorded so far in this test, because the recorded list only
     * grows; assertions compare totals, e.g. 1 after one boost.
     */
    private int boosts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BOOSTED.equals(i.getAction())) n++;
        }
        return n;
    }

    /**
     * Runs the main-looper tasks that are due without moving the clock; delayed work needs idleFor
     * instead.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service from the intent the static entry point sent. */
    private ServiceController<SystemViewService> startService() {
        // getNextStartedService takes the intent off the queue, so each call consumes one start
        // request; null means the entry point asked for no start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        ServiceController<SystemViewService> c = Robolectric.buildService(SystemViewService.class, intent);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as for a first start.
        c.create().startCommand(0, 1);
        idle();
        return c;
    }

    private List<View> overlays() {
        // The views added through WindowManager.addView; removing a view takes it out of this
        // list.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Fires the next alarm. Robolectric does not hand the app's own manifest receivers a broadcast
     * (the manifest comes from the resource apk), so an alarm broadcast goes to SchedulerReceiver
     * here as the system would deliver it.
     */
    private long fireNextAlarm() throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Takes the earliest alarm off the queue, so a job that reschedules itself shows up
        // afterwards as a new alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        // -1 signals that no alarm was queued.
        if (alarm == null) return -1;
        if (shadowOf(alarm.operation).isBroadcast()) {
            new SchedulerReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        } else {
            // Service and activity alarms are sent directly through their PendingIntent.
            alarm.operation.send();
        }
        // Delivers whatever the receiver or service posted to the main looper.
        idle();
        return alarm.getTriggerAtMs();
    }

    /**
     * Looks at the earliest alarm without removing it, or returns null when none is queued.
     */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void floatingWidgetShowsRamBoostsOnTapAndGoesWhenOff() throws Exception {
        // Permission granted and the widget switched on, so starting the service adds the floating
        // view.
        ShadowSettings.setCanDrawOverlays(true);
        Config.get(app).setShowOverLayWidget(true);
        SystemViewService.startSystemViewService(app, null);
        ServiceController<SystemViewService> c = startService();

        // Exactly one overlay, the floating widget, showing the 100 MB set in setUp.
        assertEquals(1, overlays().size());
        TextView ram = overlays().get(0).findViewById(R.id.floating_ram);
        assertEquals(mb(100), ram.getText().toString());
        // placed at the stored position (ten-thousandths of the display)
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ram.getLayoutParams();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // For example, with a 480 px wide display, x is 9700 * 480 / 10000 = 465 after integer
        // division.
        assertEquals(9700 * width / 10000, lp.x);
        // Rendering real pixels needs the native graphics mode declared on this test.
        screenshot(ram);

        // A tap boosts, which sends one boosted broadcast once the looper runs.
        ram.performClick();
        idle();
        assertEquals(1, boosts());
        // a long press opens the app (the default of action_longclick_overlay_widget)
        ram.performLongClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the widget refresh alarm runs while it shows: a new figure appears
        setAvailMB(300);
        // The widget refresh is a queued alarm; firing it re-reads the 300 MB now reported.
        fireNextAlarm();
        assertEquals(mb(300), ram.getText().toString());

        // switched off: the settings stop the service
        Config.get(app).setShowOverLayWidget(false);
        // Destroying the service removes its overlay view.
        c.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void floatingWidgetHidesOutsideLaunchersAndInFullScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        Config.get(app).setShowOverLayWidget(true);
        Config.get(app).setShowOnlyOnLaunchers(true);
        // Marks com.example.launcher as a launcher, so the game package brought to the front below
        // hides the widget.
        Config.get(app).createPrefrenceLanucher("com.example.launcher", true);
        pref("key_hide_overlay_widget_when_full_screen", true);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        SystemViewService.start(app);
        startService();
        View widget = overlays().get(0);

        // the watch looks at the app brought to the front lately (the app's clock is the real one)
        shadowOf(usm).addEvent("com.example.game", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Advancing one second lets the periodic foreground check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, widget.getVisibility());

        shadowOf(usm).addEvent("com.example.launcher", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, widget.getVisibility());

        // With key_hide_overlay_widget_when_full_screen on, the full-screen flag hides the widget
        // at once, with no time passing.
        widget.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.GONE, widget.getVisibility());
    }

    @Test
    public void floatingWidgetNeedsOverlayPermission() {
        // Without overlay permission, the widget is not added even though it is switched on.
        ShadowSettings.setCanDrawOverlays(false);
        Config.get(app).setShowOverLayWidget(true);
        SystemViewService.start(app);
        startService();
        assertTrue(overlays().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleWidgetTakesItsLayoutSize() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Config.get(app).setShowOverLayWidget(true);
        // the first start stores the circle style and starts the widget
        Robolectric.buildActivity(ActivityMain.class).setup();
        startService();
        // The circle is the last overlay added, so it is taken from the end of the list.
        TextView circle = (TextView) overlays().get(overlays().size() - 1);
        // 56 dp in pixels: 56 at density 1, 112 at density 2.
        int size = Math.round(56 * app.getResources().getDisplayMetrics().density);
        assertEquals(size, circle.getWidth());
        assertEquals(size, circle.getHeight());
        // The first text line is narrower than the circle, so the figure fits inside it.
        assertTrue(circle.getLayout().getLineWidth(0) < size);
    }

    @Test
    public void automaticBoostRunsOnlyUnderThreshold() throws Exception {
        pref("automatic", true);
        pref("threshould", "500");
        // Queues the repeating alarm for the START action; nothing runs until it fires.
        SchedulerReceiver.broadcast(app, "com.mivavan.rambooster.action.START");
        fireNextAlarm();
        // 100 MB free is under the 500 threshould, so the first alarm boosts once.
        assertEquals(1, boosts());
        // the alarm chain goes on with the second action
        assertTrue(shadowOf(nextAlarm().operation).getSavedIntent().getAction().endsWith("START_2"));

        // At 800 MB free, above 500, the next alarm runs without boosting, so the total stays 1.
        setAvailMB(800);
        fireNextAlarm();
        assertEquals(1, boosts());
    }

    @Test
    public void automaticCacheCleanClearsAllCache() throws Exception {
        pref("clean_cache_auto_key", true);
        // With clean_cache_auto_key on, the CLEAN_CACHE alarm cleans the cache when it is fired.
        SchedulerReceiver.broadcast(app, "com.mivavan.rambooster.action.CLEAN_CACHE");
        fireNextAlarm();
        // the toast follows the last freeStorageAndNotify call
        assertEquals(app.getString(R.string.app_cache_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchedOffJobIsCancelledAndEndsItsChain() throws Exception {
        SchedulerReceiver.broadcast(app, "com.mivavan.rambooster.action.START");
        // Cancelling leaves no alarm queued.
        SchedulerReceiver.removeBroadcastRefresh(app, "com.mivavan.rambooster.action.START");
        assertNull(nextAlarm());
        // an interval change schedules it although the switch is off: the alarm then does nothing
        SchedulerReceiver.broadcast(app, "com.mivavan.rambooster.action.START");
        // With automatic off, the fired alarm neither boosts nor queues a follow-up.
        fireNextAlarm();
        assertEquals(0, boosts());
        assertNull(nextAlarm());
    }

    @Test
    public void screenOnBoostsAfterScreenWasOffLongEnough() {
        pref("action_booster_with_screen", true);
        // The screen must have been off for at least 60000 ms for a boost.
        pref("time_booster-when_screen_off", "60000");
        SystemViewService.start(app);
        startService();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Off and on again with no time passing is under 60000 ms, so there is no boost.
        assertEquals(0, boosts());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Two minutes, 120000 ms, is past 60000, so the next screen-on boosts once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(1, boosts());
    }

    @Test
    public void serviceStopsWhenNeitherFeatureIsOn() {
        SystemViewService.start(app);
        ServiceController<SystemViewService> c = startService();
        // With no preference set, the service stops itself at its first start command.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void homeWidgetShowsRamAndBoostsOnTap() {
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app));
        // Creating the widget inflates its layout and runs the provider's update, so the view
        // already shows 100 MB and the free label.
        int id = widgets.createWidget(RamBoosterWidget_2x1.class, R.layout.widget_ram_booster_2x1);
        View view = widgets.getViewFor(id);
        assertEquals(mb(100), ((TextView) view.findViewById(R.id.widget_ram)).getText().toString());
        assertEquals(app.getString(R.string.free_view), ((TextView) view.findViewById(R.id.widget_state)).getText().toString());

        // the tap broadcasts to the widget's own provider, which boosts
        view.findViewById(R.id.widget_root).performClick();
        idle();
        // The tap's broadcast is the latest one recorded, and its component names the 2x1
        // provider.
        Intent tap = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(RamBoosterWidget_2x1.class.getName(), tap.getComponent().getClassName());
        // Manifest receivers get no broadcasts here, so the provider is handed the tap intent
        // directly.
        widgets.getAppWidgetProviderFor(id).onReceive(app, tap);
        idle();
        assertEquals(1, boosts());
    }

    @Test
    public void junkReminderNotificationOpensCacheScreen() throws Exception {
        // Queues the junk reminder alarm; its PendingIntent starts BoostService, and fireNextAlarm
        // sends it.
        BoostService.setScanJunkAlarm(app);
        fireNextAlarm();
        Intent started = shadowOf(app).getNextStartedService();
        // The started intent is run through a real BoostService, which posts the reminder.
        Robolectric.buildService(BoostService.class, started).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        // Sending the notification's content intent starts FragmentWrapper with EXTRA_ID 9.
        all.get(0).contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentWrapper.class.getName(), open.getComponent().getClassName());
        assertEquals(9, open.getIntExtra(FragmentWrapper.EXTRA_ID, -1));
        // the next reminder is scheduled
        assertNotNull(nextAlarm());
    }

    @Test
    public void junkReminderOffSchedulesNothing() {
        // With junk_reminder_enable off, setScanJunkAlarm queues no alarm.
        pref("junk_reminder_enable", false);
        BoostService.setScanJunkAlarm(app);
        assertNull(nextAlarm());
    }

    @Test
    public void floatingWidgetBoostReportsOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        Config.get(app).setShowOverLayWidget(true);
        // With report_automatically set, a boost from the widget shows its report toast, and shows
        // it only once.
        pref("report_automatically", "200");
        SystemViewService.start(app);
        startService();
        overlays().get(0).findViewById(R.id.floating_ram).performClick();
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Measures the view at its own size, lays it out at the origin, draws it into an ARGB_8888
     * bitmap and saves it as target/floating_widget.png; FileOutputStream throws if the target
     * directory does not exist.
     */
    private void screenshot(View view) throws Exception {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/floating_widget.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
