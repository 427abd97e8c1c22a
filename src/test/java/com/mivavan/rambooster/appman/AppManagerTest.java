/*
 * Tests the app manager's user, SD card and system tabs hosted in FragmentWrapper. setUp points
 * the root check at an empty temporary folder and installs three user apps of known size and
 * update time, and tearDown resets the shared catalogue and root state so that no test sees
 * another's data. Helpers start a tab, wait on background loading by polling with a main-looper
 * idle, lay out the list to read its rows, find dialog fragments by tag and pick up started
 * intents. Root tests put a script named su in the folder that logs each command, so the test can
 * check which pm command ran.
 */
package com.mivavan.rambooster.appman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.StartApp;
import com.mivavan.rambooster.appmanager.SdCardAppFragment;
import com.mivavan.rambooster.appmanager.UserAppFragment;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.service.HintViewService;
import com.mivavan.rambooster.util.RootUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppManagerTest {
    /**
     * One day in milliseconds, 86,400,000; update times are multiples of it, so sorting by install
     * date gives Alpha (30 days), Gamma (20), then Beta (10).
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private PackageManager pm;
    private File suDir;
    private ActivityController<FragmentWrapper> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // The root stand-in looks for su only here: an empty folder means no root.
        suDir = Files.createTempDirectory("su").toFile();
        // The su.path property points the root check at the new folder, and RootUtil.reset clears
        // the root state of the previous test so this test checks again.
        System.setProperty("su.path", suDir.getAbsolutePath());
        RootUtil.reset();
        // Code sizes of 3,000,000, 1,000,000 and 2,000,000 bytes add up to the 6,000,000 that the
        // used-storage line reports.
        install("com.example.alpha", "Alpha", 0, 3000000, 30 * DAY);
        install("com.example.beta", "Beta", 0, 1000000, 10 * DAY);
        install("com.example.gamma", "Gamma", 0, 2000000, 20 * DAY);
    }

    @After
    public void tearDown() {
        // Resets the shared catalogue so the next test loads the apps again from its own package
        // manager.
        AppManBeta.get(app).reset();
        RootUtil.reset();
        System.setProperty("su.path", "target/no-su"); // as surefire sets it: no root
    }

    /**
     * The flags are always combined with FLAG_INSTALLED; the non-localized label is the name a row
     * shows, codeSize gives the size the list displays and sorts by, and lastUpdateTime drives the
     * install-date sort.
     */
    private void install(String pkg, String label, int flags, long size, long updated) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.lastUpdateTime = updated;
        pi.applicationInfo = ai;
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = size;
        shadowOf(pm).addPackage(pi, stats);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 5 ms, about 5 seconds; the looper is idled before each check so
        // posted results count, and a timeout throws an AssertionError with the text "timed out".
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    private FragmentWrapper start(int tab) {
        // EXTRA_ID selects the screen that FragmentWrapper hosts, and EXTRA_TAB the tab: the tests
        // show 0 as the user list, 1 as the SD card list and 2 as the system list.
        Intent intent = new Intent(app, FragmentWrapper.class).putExtra(FragmentWrapper.EXTRA_ID, 11)
                .putExtra(AppManagerFragment.EXTRA_TAB, tab);
        // The controller is kept so a test can pause and resume the activity later.
        controller = Robolectric.buildActivity(FragmentWrapper.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Fragment list(FragmentActivity activity) {
        // The outer manager fragment sits in fragment_container, and the fragment of the current
        // tab sits in its child manager's app_manager_container.
        Fragment manager = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return manager.getChildFragmentManager().findFragmentById(R.id.app_manager_container);
    }

    private static View layout(Activity activity) {
        // A ListView builds its child rows only during layout, so the row helpers lay out at 480
        // by 800 before reading children.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** Row i of the list (after the header), laid out. */
    private static View row(Activity activity, int i) {
        ListView list = activity.findViewById(R.id.list);
        layout(activity);
        // Adds the header count so that i = 0 is the first app row.
        return list.getChildAt(list.getHeaderViewsCount() + i);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.app_name)).getText().toString();
    }

    private FragmentWrapper startUserApps() throws InterruptedException {
        final FragmentWrapper activity = start(0);
        final ListView list = activity.findViewById(R.id.list);
        // The adapter count includes the header, so 3 apps give 4; sorting by name then fixes the
        // rows as Alpha, Beta, Gamma.
        waitFor(() -> AppManBeta.get(app).getAppStatus() == AppManBeta.STATUS_APP_DONE
                && list.getAdapter() != null && list.getAdapter().getCount() == 4);
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name);
        return activity;
    }

    @Test
    public void userAppsListSortAndSearch() throws Exception {
        FragmentWrapper activity = startUserApps();
        assertTrue(list(activity) instanceof UserAppFragment);
        // each row: icon, name and size
        waitFor(() -> AppManBeta.get(app).getApp("com.example.alpha").isIconLoaded);
        View first = row(activity, 0);
        assertEquals("Alpha", name(first));
        assertEquals(Formatter.formatFileSize(app, 3000000),
                ((TextView) first.findViewById(R.id.app_size)).getText().toString());
        StartApp.screenshot(activity, "appman_user.png");
        TextView count = activity.findViewById(R.id.text1);
        // The count line names 3 apps, and the used line starts with the total of 6,000,000 bytes.
        assertEquals(app.getString(R.string.apps_, 3), count.getText().toString());
        TextView storage = activity.findViewById(R.id.text2);
        assertTrue(storage.getText().toString().startsWith("Used " + Formatter.formatFileSize(app, 6000000)));

        // The size sort gives 3M, 2M, 1M, and the install sort puts the newest update first, 30,
        // 20, then 10 days, so both read "Alpha Gamma Beta".
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_size);
        assertEquals("Alpha Gamma Beta", names(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_install);
        assertEquals("Alpha Gamma Beta", names(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name);
        assertEquals("Alpha Beta Gamma", names(activity));

        // The query "gam" matches only Gamma, which leaves the header and one row, a count of 2;
        // clearing it and closing the search brings the count back to 4.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        search.setQuery("gam", false);
        waitFor(() -> ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() == 2);
        assertEquals("Gamma", names(activity));
        search.setQuery("", false);
        search.setIconified(true);
        waitFor(() -> ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() == 4);
    }

    @Test
    public void sizeSortPutsAnAppOverTwoGigabytesFirst() throws Exception {
        // 3,000,000,000 bytes is above Integer.MAX_VALUE, 2,147,483,647, and the test asserts the
        // app still sorts first; the count of 5 is four apps plus the header.
        install("com.example.huge", "Huge", 0, 3000000000L, DAY);
        FragmentWrapper activity = start(0);
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> AppManBeta.get(app).getAppStatus() == AppManBeta.STATUS_APP_DONE
                && list.getAdapter().getCount() == 5);
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_size);
        assertEquals("Huge Alpha Gamma Beta", names(activity));
    }

    private static AlertDialog dialog(Fragment list, String tag) {
        // Returns null once the dialog fragment is gone, which the tests use to confirm it was
        // dismissed.
        DialogFragment f = (DialogFragment) list.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private Intent nextStarted(Activity activity, String action) throws InterruptedException {
        // The one-element array lets the lambda keep the intent, and each getNextStartedActivity
        // call takes one intent off the queue, so the loop keeps the first one that is not null.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(action, started[0].getAction());
        return started[0];
    }

    @Test
    public void uninstallCheckedApps() throws Exception {
        FragmentWrapper activity = startUserApps();
        Button uninstall = activity.findViewById(R.id.action_uninstall);
        // The uninstall button stays hidden until a box is checked; after Alpha and Beta are
        // checked, its label ends with their 4,000,000 bytes.
        assertEquals(View.GONE, uninstall.getVisibility());
        row(activity, 0).findViewById(R.id.check).performClick(); // Alpha
        row(activity, 1).findViewById(R.id.check).performClick(); // Beta
        assertEquals(View.VISIBLE, uninstall.getVisibility());
        assertTrue(uninstall.getText().toString().endsWith(Formatter.formatFileSize(app, 4000000)));

        uninstall.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts ACTION_DELETE for one package at a time, and the next one starts only
        // after the result for the previous one has come back.
        dialog(list(activity), "UninstallDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent first = nextStarted(activity, Intent.ACTION_DELETE);
        assertEquals("package:com.example.alpha", first.getDataString());
        // The package is removed before RESULT_OK is delivered, as the system would, so the screen
        // finds it gone when it reloads.
        shadowOf(pm).removePackage("com.example.alpha");
        shadowOf(activity).receiveResult(first, Activity.RESULT_OK, null);
        Intent second = nextStarted(activity, Intent.ACTION_DELETE);
        assertEquals("package:com.example.beta", second.getDataString());
        // Beta's uninstall is cancelled: it stays, checked
        shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Beta and Gamma remain; the used line drops to 1M + 2M = 3M, and the button still shows
        // Beta's 1M because Beta stays checked.
        assertEquals("Beta Gamma", names(activity));
        assertEquals(2, AppManBeta.get(app).getUserApp().size());
        assertEquals(app.getString(R.string.apps_, 2), ((TextView) activity.findViewById(R.id.text1)).getText().toString());
        // Alpha's 3 MB leave the used line too, once the catalogue has forgotten it
        waitFor(() -> ((TextView) activity.findViewById(R.id.text2)).getText().toString()
                .startsWith("Used " + Formatter.formatFileSize(app, 3000000)));
        assertTrue(uninstall.getText().toString().endsWith(Formatter.formatFileSize(app, 1000000)));
        assertEquals(null, dialog(list(activity), "UninstallDialogFragment"));
    }

    @Test
    public void tapAppShowsDialogWithDetailsAndUninstall() throws Exception {
        FragmentWrapper activity = startUserApps();
        ListView list = activity.findViewById(R.id.list);
        // Item position 3 is the header plus row index 2.
        list.performItemClick(row(activity, 2), 3, 0); // Gamma
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog(list(activity), "UserAppDialogFragment");
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains(Formatter.formatFileSize(app, 2000000)));
        // The neutral button opens the details settings; the positive button, used next,
        // uninstalls.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent details = nextStarted(activity, "android.settings.APPLICATION_DETAILS_SETTINGS");
        assertEquals("package:com.example.gamma", details.getDataString());

        list.performItemClick(row(activity, 2), 3, 0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog(list(activity), "UserAppDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent delete = nextStarted(activity, Intent.ACTION_DELETE);
        assertEquals("package:com.example.gamma", delete.getDataString());
        shadowOf(pm).removePackage("com.example.gamma");
        shadowOf(activity).receiveResult(delete, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha Beta", names(activity));
        assertEquals(app.getString(R.string.apps_, 2), ((TextView) activity.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void sdCardTabListsExternalApps() throws Exception {
        // FLAG_EXTERNAL_STORAGE puts the app on the SD card tab, whose count of 2 is the header
        // plus Moved.
        install("com.example.moved", "Moved", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 5000000, DAY);
        FragmentWrapper activity = start(1);
        assertTrue(list(activity) instanceof SdCardAppFragment);
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> AppManBeta.get(app).getAppStatus() == AppManBeta.STATUS_APP_DONE
                && list.getAdapter().getCount() == 2);
        assertEquals("Moved", names(activity));
        assertTrue(activity.findViewById(R.id.tab_sdcard).isSelected());
    }

    @Test
    public void appUninstalledOnTheSdCardTabLeavesTheUserTab() throws Exception {
        install("com.example.moved", "Moved", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 5000000, DAY);
        FragmentWrapper activity = start(1);
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> AppManBeta.get(app).getAppStatus() == AppManBeta.STATUS_APP_DONE
                && list.getAdapter().getCount() == 2);
        // Position 1 is the header plus the first row.
        list.performItemClick(row(activity, 0), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog(list(activity), "UserAppDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent delete = nextStarted(activity, Intent.ACTION_DELETE);
        shadowOf(pm).removePackage("com.example.moved");
        shadowOf(activity).receiveResult(delete, Activity.RESULT_OK, null);
        // After the removal, the user tab shows only the three apps from setUp, so the wait looks
        // for the count of 3.
        activity.findViewById(R.id.tab_user).performClick();
        waitFor(() -> ((TextView) activity.findViewById(R.id.text1)).getText().toString()
                .equals(app.getString(R.string.apps_, 3)));
        assertFalse(names(activity).contains("Moved"));
    }

    @Test
    public void sdCardTabWithoutSdAppsSaysNoApplication() throws Exception {
        // With no external apps, the empty view shows the no_application text and hides its
        // progress spinner.
        FragmentWrapper activity = start(1);
        waitFor(() -> AppManBeta.get(app).getAppStatus() == AppManBeta.STATUS_APP_DONE);
        TextView empty = activity.findViewById(R.id.empty_text);
        assertEquals(app.getString(R.string.no_application), empty.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    private FragmentWrapper startSystemApps() throws Exception {
        // A FLAG_SYSTEM app lists only on tab 2, where its row follows the header.
        install("com.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM, 1000, DAY);
        FragmentWrapper activity = start(2);
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Sys", names(activity));
        return activity;
    }

    @Test
    public void systemAppWithoutRootOpensDetailsWithHint() throws Exception {
        FragmentWrapper activity = startSystemApps();
        ListView list = activity.findViewById(R.id.list);
        // Without root, since the su folder is empty, a tap opens the app's details settings and
        // starts HintViewService.
        list.performItemClick(row(activity, 0), 1, 0);
        Intent details = nextStarted(activity, "android.settings.APPLICATION_DETAILS_SETTINGS");
        assertEquals("package:com.example.sys", details.getDataString());
        Intent hint = shadowOf(app).getNextStartedService();
        assertEquals(HintViewService.class.getName(), hint.getComponent().getClassName());

        // the overlay shows the guide text
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(HintViewService.class, hint).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        boolean shown = false;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            shown |= v instanceof TextView && app.getString(R.string.guild_text_disable_system_app)
                    .equals(((TextView) v).getText().toString());
        }
        assertTrue(shown);

        // the user disables it there; on return the row is frozen and the hint is hidden
        pm.setApplicationEnabledSetting("com.example.sys", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((App) list.getAdapter().getItem(1)).isFrozen());
        StartApp.screenshot(activity, "appman_system.png");
        assertEquals(HintViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void leavingTheSystemTabGivesBackTheTitle() throws Exception {
        FragmentWrapper activity = startSystemApps();
        // The system tab sets the title to disable, and the user tab sets it back to app_manager.
        assertEquals(app.getString(R.string.disable), activity.getTitle().toString());
        activity.findViewById(R.id.tab_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_manager), activity.getTitle().toString());
    }

    /** An su on the stand-in's search path that logs each command and answers "id" as root. */
    private File fakeSu() throws Exception {
        File log = new File(suDir, "log");
        File su = new File(suDir, "su");
        // The script appends its second argument to the log and prints a root uid line only when
        // that argument is id; it must be executable, or the root check cannot run it.
        Files.write(su.toPath(), ("#!/bin/sh\necho \"$2\" >> " + log + "\n"
                + "[ \"$2\" = id ] && echo \"uid=0(root)\"\nexit 0\n").getBytes());
        assertTrue(su.setExecutable(true));
        return log;
    }

    @Test
    public void uninstallWithRootRunsPmUninstall() throws Exception {
        File log = fakeSu();
        FragmentWrapper activity = startUserApps();
        // With root, confirming runs pm uninstall through the shell instead of starting
        // ACTION_DELETE, and the null next activity confirms that no system screen opened.
        row(activity, 1).findViewById(R.id.check).performClick(); // Beta
        activity.findViewById(R.id.action_uninstall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog(list(activity), "UninstallDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog(list(activity), "UninstallDialogFragment") == null);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("pm uninstall com.example.beta"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void systemAppWithRootIsDisabledThroughTheRootShell() throws Exception {
        File log = fakeSu();
        FragmentWrapper activity = startSystemApps();
        DisableAppFragment fragment = (DisableAppFragment) list(activity);
        // mIsRoot turns true after the root check in the background, so the test waits before
        // tapping to make the dialog take the root path.
        waitFor(() -> fragment.mIsRoot);

        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(row(activity, 0), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog(fragment, "SysAppDialogFragment");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App sys = (App) list.getAdapter().getItem(1);
        // The row turns frozen once the disable has run, and the log shows the pm disable command.
        waitFor(sys::isFrozen);
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("pm disable com.example.sys"));
        waitFor(() -> dialog(fragment, "SysAppDialogFragment") == null);
    }

    private static String names(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        layout(activity);
        StringBuilder sb = new StringBuilder();
        // Starts after the header rows and joins the shown names with single spaces.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            sb.append(sb.length() == 0 ? "" : " ").append(name(list.getChildAt(i)));
        }
        return sb.toString();
    }
}
