/*
 * Robolectric tests of the quick toolbar notification and its toggles, driven through the same
 * entry points the device uses. MyUtil.updateNotification posts or cancels the toolbar according
 * to the notificationBar preference, the tests click slots on the inflated RemoteViews,
 * HelperActivity runs one toggle by id, and MoreToggleActionActivity pins toggles into slots.
 * Checks are made on posted notifications, started activities, toasts, Settings.System values and
 * commands logged by a temporary su script. Root state is cached in RootUtil and in preferences,
 * so suPath resets and rechecks it, and tearDown puts the no-root setting back for the next test.
 */
package com.belrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R$drawable;
import com.belrolia.librarywidget.R$id;
import com.belrolia.librarywidget.R$string;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.util.MyUtil;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.RunningAppActivity;
import com.mivavan.rambooster.util.RootUtil;
import com.mivavan.rambooster.util.ThemeUtil;
import com.root.uninstaller.activity.HelperActivity;
import com.root.uninstaller.activity.MoreToggleActionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickToolbarTest {

    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // Each test gets a fresh application, so preferences and settings start empty.
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void setToolbarSwitch(boolean on) {
        // Commit rather than apply so the value is on disk before updateNotification reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationBar", on).commit();
    }

    /** The posted toolbar, inflated as the status bar shows it. */
    private View toolbar() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Exactly one notification is expected; more or none fails here before any slot is read.
        assertEquals(1, all.size());
        // Applying the RemoteViews produces real views whose labels and icons can be inspected and
        // clicked.
        return all.get(0).contentView.apply(app, new FrameLayout(app));
    }

    private String label(View toolbar, int id) {
        return ((TextView) toolbar.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric routes no explicit broadcast to a manifest receiver without filters: hand the
     * slot's broadcast to the receiver it names.
     */
    private void deliverToReceiver() throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is delivered; it must name a receiver component or
        // getComponent gives null.
        Intent intent = sent.get(sent.size() - 1);
        ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance())
                .onReceive(app, intent);
        // Runs anything the receiver posted to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchOnPostsToolbarWithDefaultsFirst_offCancels() {
        setToolbarSwitch(true);
        MyUtil.updateNotification(app);

        // The toolbar is posted under this id; it is used the same way throughout the tests.
        Notification n = shadowOf(nm).getNotification(101010101);
        assertEquals("RAM Booster", n.extras.getString(Notification.EXTRA_TITLE));
        View toolbar = toolbar();
        // Default slots: boost in slot 1, running apps in 2, brightness in 3.
        assertEquals("Boost now", label(toolbar, R$id.text1));
        assertEquals("Running apps", label(toolbar, R$id.text2));
        assertEquals("Brightness", label(toolbar, R$id.text3));

        setToolbarSwitch(false);
        // With the switch off, this update removes the notification instead of posting it.
        NotificationUtilLib.get(app).updateNotifMessage(false);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void boostSlotBoostsAndRefreshes_runningSlotOpensScreen() throws Exception {
        setToolbarSwitch(true);
        MyUtil.updateNotification(app);
        Notification before = shadowOf(nm).getNotification(101010101);

        toolbar().findViewById(R$id.action1).performClick();
        // The slot's PendingIntent only records a broadcast here, so it is handed on by hand.
        deliverToReceiver();
        boolean boosted = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            boosted |= "com.rambooster.broad_cast_smart_booster_refesh_view".equals(i.getAction());
        assertTrue(boosted);
        // the widget's report
        assertEquals(1, ShadowToast.shownToastCount());
        // A reposted notification is a new object, so the toolbar was refreshed after the boost.
        assertNotSame(before, shadowOf(nm).getNotification(101010101));

        toolbar().findViewById(R$id.action2).performClick();
        // The click's PendingIntent starts the activity on the main looper, so it is idled before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RunningAppActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private HelperActivity runHelper(int idAction) {
        // HelperActivity takes the toggle id from the intent action, as MoreToggleActionActivity
        // sends it.
        Intent intent = new Intent(app, HelperActivity.class).setAction(String.valueOf(idAction));
        // setup runs the lifecycle to resume, so onCreate has already asked for permission or run
        // the toggle.
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void setWriteSettings(int mode) {
        // MODE_ERRORED denies the write-settings op for this app and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void brightnessWithoutPermissionOpensPermissionScreenAndRefuses() {
        // Brightness (id 3) must first ask for the write-settings permission.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);

        HelperActivity activity = runHelper(3);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        // Cancelling the permission screen must end in the refusal toast and a finishing activity.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R$string.dont_have_permission_do_this), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Mode 1 is unchanged, so the toggle never wrote a setting.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void brightnessCyclesAndSlotIconFollows() {
        setToolbarSwitch(true);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        ContentResolver cr = app.getContentResolver();
        // Starting in automatic mode (1), each tap moves one step: manual 26, manual 128, manual
        // 255, then back to automatic with the level left at 255.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // mode, level, icon after each tap
        int[][] steps = {{0, 26, R$drawable.action_brightness_low}, {0, 128, R$drawable.action_brightness_medium},
                {0, 255, R$drawable.action_brightness_high}, {1, 255, R$drawable.action_brightness_auto}};
        for (int[] step : steps) {
            // Each run must finish at once, since permission is granted.
            assertTrue(runHelper(3).isFinishing());
            assertEquals(step[0], Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
            assertEquals(step[1], Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1));
            // the placeholder icons differ in size
            ImageView icon = (ImageView) toolbar().findViewById(R$id.icon3);
            // Drawables are compared by intrinsic width, since the slot icon has no resource id to
            // read back.
            assertEquals(app.getResources().getDrawable(step[2]).getIntrinsicWidth(),
                    icon.getDrawable().getIntrinsicWidth());
        }
    }

    /** A search path for the root-shell stand-in, with an `su` that logs its commands, or none. */
    private File suPath(boolean withSu) throws Exception {
        File dir = Files.createTempDirectory("su").toFile();
        if (withSu) {
            File su = new File(dir, "su");
            // The script appends its second argument, the command, to the log and prints uid=0.
            Files.write(su.toPath(), ("#!/bin/sh\necho \"$2\" >> " + dir + "/log\necho uid=0\n").getBytes());
            su.setExecutable(true);
        }
        // The system property tells the root check which directory to search for su.
        System.setProperty("su.path", dir.getPath());
        // the app's root check records what the toggles read
        RootUtil.reset();
        RootUtil.checkRoot();
        // The log only exists once a command has run through the script.
        return new File(dir, "log");
    }

    @After
    public void tearDown() {
        System.setProperty("su.path", "target/no-su"); // as surefire sets it: no root
        RootUtil.reset();
    }

    @Test
    public void airplaneWithoutRootOpensSettingsAndSaysRootRequired() throws Exception {
        // No su in the search path, so the device counts as unrooted.
        suPath(false);
        runHelper(9);
        // Without root, airplane mode (id 9) falls back to the system screen and a toast saying
        // root is required.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(app.getString(R$string.root_requires), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void airplaneAndMobileDataWithRootReachTheShell() throws Exception {
        // Runs AsyncTasks inline, so the shell commands have finished before the log is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File log = suPath(true);
        runHelper(9);
        // Id 2 is mobile data, whose command is svc data enable.
        runHelper(2);
        String commands = new String(Files.readAllBytes(log.toPath()));
        assertTrue(commands, commands.contains("settings put global airplane_mode_on 1"));
        assertTrue(commands, commands.contains("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true"));
        assertTrue(commands, commands.contains("svc data enable"));
        // With root no settings screen is opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Opens the more-actions screen from the toolbar's more button. */
    private MoreToggleActionActivity openMore() {
        setToolbarSwitch(true);
        MyUtil.updateNotification(app);
        toolbar().findViewById(R$id.iv_moreAction).performClick();
        // The more button's PendingIntent starts the activity when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MoreToggleActionActivity.class.getName(), intent.getComponent().getClassName());
        // The more button opens toolbar 2's toggles.
        assertEquals(2, intent.getIntExtra("extra_parent", 0));
        MoreToggleActionActivity activity = Robolectric.buildActivity(MoreToggleActionActivity.class, intent)
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Long-presses the grid's toggle with that label and picks the context menu's only entry. */
    private void pinByMenu(MoreToggleActionActivity activity, String label, String expectedEntry) {
        GridView grid = (GridView) activity.findViewById(R$id.gv_GridToggleAction);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            TextView name = (TextView) item.findViewById(R$id.tv_NameAction_MoreActionActivity);
            if (label.equals(name.getText().toString())) {
                // A long press on the matching cell opens the context menu, which Robolectric
                // shows as an AlertDialog.
                item.performLongClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        assertEquals(expectedEntry, entries.getAdapter().getItem(0).toString());
        // Picking the entry reaches onContextItemSelected; idling then lets the reload and
        // notification update finish.
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreScreenPinsToggleIntoToolbar() {
        MoreToggleActionActivity activity = openMore();
        // Before pinning, brightness is in slot 3 and not pinned.
        assertEquals("Brightness", label(toolbar(), R$id.text3));
        pinByMenu(activity, "Brightness", app.getString(R$string.action_pin_context_menu));
        // pinned toggles come first
        assertEquals("Brightness", label(toolbar(), R$id.text1));
    }

    @Test
    public void sixthPinIsRefused() {
        DbAction db = DbAction.getInstance(app);
        // five pins already: the defaults, mobile data and airplane (not offered here) and a toggle
        // this build no longer knows
        db.setPin(2, 2, 1);
        db.setPin(2, 9, 1);
        // Id 4 stored as pinned in folder 2 takes up a slot though no cell shows it.
        SettingToggleAction old = new SettingToggleAction(4);
        old.setPin(1);
        old.setIdFolder(2);
        db.insertWidgetAction(app, old);
        MoreToggleActionActivity activity = openMore();
        pinByMenu(activity, "Brightness", app.getString(R$string.action_pin_context_menu));
        assertEquals(app.getString(R$string.toast_iscan_pin), ShadowToast.getTextOfLatestToast());
        // The refused pin leaves brightness in slot 3.
        assertEquals("Brightness", label(toolbar(), R$id.text3));
    }

    @Test
    public void brightnessChangedElsewhereUpdatesSlotIcon() {
        setToolbarSwitch(true);
        ContentResolver cr = app.getContentResolver();
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // The toolbar is posted in automatic mode; the settings change below is made without any
        // slot tap.
        MyUtil.updateNotification(app);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128);
        // Idling delivers the settings change to whatever watches it, which must redraw slot 3 by
        // itself.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = (ImageView) toolbar().findViewById(R$id.icon3);
        assertEquals(app.getResources().getDrawable(R$drawable.action_brightness_medium).getIntrinsicWidth(),
                icon.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void plainStylePostsSimpleNotification() {
        setToolbarSwitch(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R$string.key_setting_style_notification), "0").commit();
        MyUtil.updateNotification(app);
        Notification n = shadowOf(nm).getNotification(101010101);
        assertEquals("RAM Booster", n.extras.getString(Notification.EXTRA_TITLE));
        // No custom content view means the slots are not shown.
        assertNull(n.contentView);
    }

    @Test
    public void toolbarTakesTheChosenThemeLightByDefault() {
        setToolbarSwitch(true);
        MyUtil.updateNotification(app);
        // the boost slot is always active: the theme's color_enable
        assertEquals(0xFF1565C0, ((TextView) toolbar().findViewById(R$id.text1)).getCurrentTextColor());
        // Position 1 stores the dark notification theme id, which turns the boost label white.
        ThemeUtil.setItemThemeNotification(1, app);
        MyUtil.updateNotification(app);
        assertEquals(0xFFFFFFFF, ((TextView) toolbar().findViewById(R$id.text1)).getCurrentTextColor());
    }

    @Test
    public void plainStyleTakesStoredPriority() {
        setToolbarSwitch(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R$string.key_setting_style_notification), "0")
                .putString(app.getString(R$string.key_setting_priority_notification), "1").commit();
        MyUtil.updateNotification(app);
        assertEquals(1, shadowOf(nm).getNotification(101010101).priority);
    }
}
