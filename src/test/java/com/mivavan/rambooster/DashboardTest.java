/*
 * Exercises the main dashboard activity under Robolectric with a faked memory service, package
 * manager, file system and drawer. setUp gives every test the same memory figures before start()
 * launches the activity and drains the main looper. Work that finishes on background threads is
 * awaited by polling with waitFor or waitSweep, each round idling the main looper so posted
 * results reach the views. The install helper adds packages with a fixed cache size, which the
 * cache, boost and launcher checks rely on. Each test then drives taps, broadcasts or drawer
 * clicks and checks texts, toasts, started intents or database rows.
 */
package com.mivavan.rambooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belrolia.db.DbAction;
import com.belrolia.rambooster.R;
import com.mivavan.about.AboutActivity;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.fragment.MainFragment;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.view.ProgressWheel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * One binary gigabyte, 1,073,741,824 bytes, as a long so that 4 * GB does not overflow int
     * arithmetic.
     */
    private static final long GB = 1024L * 1024 * 1024;
    private Application app;
    private ShadowActivityManager am;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // Each test starts with 4 GB total and 1 GB available, so 3 GB of the 4 count as in use; a
        // test that changes this sets new info and then makes the activity read it again.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4 * GB;
        mi.availMem = GB;
        am.setMemoryInfo(mi);
    }

    private ActivityMain start() {
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // the tasks it posted to the main looper, so the views hold their first values before the
        // test reads them.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 200 times with 20 ms sleeps, about 4 seconds, idling the main looper each
        // round so results posted from background threads are delivered; on timeout it returns
        // without throwing, and the caller's next assertion reports the failure.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The wheel sweeps on its own thread, which ignores taps and broadcasts until it ends. */
    private static void waitSweep(ProgressWheel wheel, int degrees) throws Exception {
        waitFor(() -> wheel.getProgress() == degrees);
        // The extra 200 ms after the target value lets the sweep thread finish before the caller
        // taps or broadcasts.
        Thread.sleep(200);
    }

    /**
     * Registers a package whose stats report 3 MiB of cache (3,145,728 bytes); installPackage
     * makes the package known, while addPackage with the stats supplies the figures that size
     * queries return.
     */
    private static ApplicationInfo install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.processName = pkg;
        info.applicationInfo.name = pkg;
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = 3 * 1024 * 1024;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
        return info.applicationInfo;
    }

    @Test
    public void startInsertsDefaultActionsAndShowsDashboard() {
        ActivityMain activity = start();
        // The first start leaves two default actions in the database for this query.
        assertEquals(2, DbAction.getInstance(app).getActionsWithPin(app, 2, 1).size());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment);
        // The options menu is inflated with the store item already present.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_store));
        // A second start inserts nothing more.
        start();
        assertEquals(2, DbAction.getInstance(app).getActionsWithPin(app, 2, 1).size());
    }

    @Test
    public void dashboardShowsRamAndRefreshesOnBroadcast() throws Exception {
        ActivityMain activity = start();
        ProgressWheel wheel = activity.findViewById(R.id.progressBarTwo);
        TextView used = activity.findViewById(R.id.ram_used);
        // With 1 GB of 4 available the text reads "1.0 GB", and the wheel sweeps to 270 degrees,
        // which is 360 × 3/4 for the 3 GB in use.
        assertEquals("1.0 GB", used.getText().toString());
        waitSweep(wheel, 270);
        assertEquals(270, wheel.getProgress());
        assertEquals("Total RAM: 4.0 GB", ((TextView) activity.findViewById(R.id.total_ram)).getText().toString());

        // Raising availability to 2 GB and sending the refresh broadcast makes the dashboard read
        // memory again: the wheel now settles at 360 × 2/4 = 180 degrees.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4 * GB;
        mi.availMem = 2 * GB;
        am.setMemoryInfo(mi);
        app.sendBroadcast(new Intent("com.rambooster.broad_cast_smart_booster_refesh_view"));
        shadowOf(Looper.getMainLooper()).idle();
        waitSweep(wheel, 180);
        // Advancing the looper clock by one second runs the delayed tasks that update the text to
        // "2.0 GB".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("2.0 GB", used.getText().toString());
    }

    @Test
    public void boostStopsProcessesThenCoolsDown() throws Exception {
        install("com.example.game");
        // The installed package also runs as a cached background process, which gives the boost a
        // process to stop.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                "com.example.game", 1234, new String[]{"com.example.game"});
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        am.setProcesses(Collections.singletonList(p));
        ActivityMain activity = start();
        // Waits for the start-up sweep to end, since a tap during it would be ignored.
        waitSweep(activity.findViewById(R.id.progressBarTwo), 270);
        View boost = activity.findViewById(R.id.boost_now);
        boost.performClick();
        TextView used = activity.findViewById(R.id.ram_used);
        // The boost result comes from background work and shows up as the text switching to an MB
        // figure.
        waitFor(() -> used.getText().toString().endsWith("MB"));
        // The shadow records the package last passed to killBackgroundProcesses, so this proves
        // the boost stopped the game.
        assertEquals("com.example.game", am.getBackgroundPackage());
        assertEquals("0.0 MB", used.getText().toString());
        assertEquals(app.getString(R.string.released),
                ((TextView) activity.findViewById(R.id.status_ram)).getText().toString());

        // Within the cool-down a second tap only says so.
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Thread.sleep(1500); // the wheel's sweep runs on its own thread
        boost.performClick();
        assertEquals(app.getString(R.string.not_boost), ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment);
    }

    @Test
    public void cacheAndStorageButtonsShowTheFigures() throws Exception {
        // Two packages with 3 MiB of cache each give 6,291,456 bytes, shown as "6.29 MB" in
        // 1000-based units; the file system has 100 blocks with 25 free, so 75 of 100 are in use
        // and the button reads "Storage 75%".
        install("com.example.one");
        install("com.example.two");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 25, 25);
        ActivityMain activity = start();
        Button cache = activity.findViewById(R.id.btCleanCache);
        waitFor(() -> cache.getText().toString().equals("Cache 6.29 MB"));
        assertEquals("Cache 6.29 MB", cache.getText().toString());
        // The stored figure stays in raw bytes, 6 × 1024 × 1024.
        assertEquals(6 * 1024 * 1024, Config.get(app).getSystemCacheSize());
        assertEquals("Storage 75%", ((Button) activity.findViewById(R.id.btJunkFile)).getText().toString());
    }

    @Test
    public void storageButtonAsksForThePermissionAndARefusalSaysSo() {
        ActivityMain activity = start();
        activity.findViewById(R.id.btJunkFile).performClick();
        // A tap on the storage button requests the permission with request code 16; answering with
        // -1, the value of PERMISSION_DENIED, makes the activity show the refusal toast.
        assertEquals(16, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(16, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                new int[]{-1});
        assertEquals(app.getString(R.string.dont_have_permission_do_this), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the drawer's slide animation frame by frame, as drawing does on a device. */
    private static void settle(DrawerLayout drawer) {
        // Sixty steps of 16 ms give about one second of animation, and computeScroll moves the
        // drawer one step each time because nothing draws it in the test.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private void clickInDrawer(ActivityMain activity, int id) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Settling after opening leaves the drawer fully open so its items take the click;
        // settling after the click lets the closing finish before the closed check.
        activity.openDrawer();
        settle(drawer);
        activity.findViewById(id).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() {
        ActivityMain activity = start();
        clickInDrawer(activity, R.id.action_about_us);
        // The about screen is started through the application context, so it is read from the
        // application shadow, while the settings screen further down is read from the activity
        // shadow.
        assertEquals(AboutActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        clickInDrawer(activity, R.id.action_support);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.menu_store);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.store_url), store.getDataString());
        // The store intent must carry the NEW_TASK flag bit.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        clickInDrawer(activity, R.id.action_setting);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentWrapper.class.getName(), settings.getComponent().getClassName());
        // Settings open inside FragmentWrapper, with screen id 3 passed in the extra.
        assertEquals(3, settings.getIntExtra(FragmentWrapper.EXTRA_ID, -1));
    }

    @Test
    public void upgradeOffersThePurchaseWhichIsRefused() {
        ActivityMain activity = start();
        clickInDrawer(activity, R.id.action_upgrate);
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // The premium screen is built from the very intent the drawer started, so its extras reach
        // it; the buy tap ends in the purchase_failed toast, and hasAd still returns true.
        PremiumActivity screen = Robolectric.buildActivity(PremiumActivity.class, premium).setup().get();
        screen.findViewById(R.id.bt_buy_premium).performClick();
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(RamBoosterApplication.hasAd(app));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-land")
    public void tabletSidebarSwapsThePane() {
        ActivityMain activity = start();
        activity.findViewById(R.id.btAppManager).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment)
                instanceof com.mivavan.rambooster.appman.AppManagerFragment);
        assertTrue(activity.findViewById(R.id.btAppManager).isSelected());
        activity.findViewById(R.id.btdashboard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment);
        assertFalse(activity.findViewById(R.id.btAppManager).isSelected());
    }

    @Test
    public void startSeedsTheWhitelistAndRecordsLaunchers() throws Exception {
        // A resolve entry for the HOME intent makes com.example.launcher known as a launcher to
        // the package manager.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(homeIntent, home);
        start();
        DataHelper db = DataHelper.getInstance(app);
        // Right after start, the whitelist already holds "android" and the package named by
        // pkg_dsbs_pro.
        assertTrue(db.CheckData("android"));
        assertTrue(db.CheckData(app.getString(R.string.pkg_dsbs_pro)));
        // The launcher is recorded in the background, so the test waits for the preference before
        // checking it and its whitelist row.
        waitFor(() -> AppUtil.getPreferenceStringExist(app, "com.example.launcher"));
        assertTrue(AppUtil.getPreferenceStringExist(app, "com.example.launcher"));
        assertTrue(db.CheckData("com.example.launcher"));
    }
}
