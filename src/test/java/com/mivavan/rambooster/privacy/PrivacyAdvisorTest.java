/*
 * Exercises the privacy advisor end to end under Robolectric, from the first scan through the
 * group tabs and the per-group app list to the per-app detail screen. setUp rebuilds the
 * singletons and fills the shadow PackageManager with five fake packages and four permission
 * descriptions. Each test opens the next screen from the intent the previous screen started, never
 * by calling it directly. AsyncTasks run inline and the main looper is idled after each step, so
 * assertions see finished work. Scan results stored through DbHelper by scan() stay readable by
 * later screens in the same test.
 */
package com.mivavan.rambooster.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.StartApp;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.privacy.ui.AppDetailPermissionActivity;
import com.mivavan.rambooster.privacy.ui.AppListActivityByGroup;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyAdvisorTest {
    /**
     * MAPS has four permissions, two ad activities, a Facebook meta-data key and an installer.
     * NOTES and CHAT share READ_CONTACTS with it, EMPTY requests nothing, and SYS is a system app
     * with CAMERA only.
     */
    private static final String MAPS = "com.test.maps", NOTES = "com.test.notes", CHAT = "com.test.chat",
            EMPTY = "com.test.empty", SYS = "com.test.system";
    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // run AsyncTasks in place so each step finishes before the next
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // singletons keep the previous test's context
        for (Class<?> c : new Class<?>[] { DbHelper.class, Config.class }) {
            // Each listed class must declare a static field named "instance"; nulling it makes the
            // next getInstance build a new object bound to this test's application.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // PrivacyUtil is reset through its own methods rather than reflection, with the running
        // flag cleared before destroy().
        com.mivavan.rambooster.privacy.util.PrivacyUtil pu =
                com.mivavan.rambooster.privacy.util.PrivacyUtil.getInstance(app);
        pu.setRunning(false);
        pu.destroy();

        // This meta-data key is what the APIs tab counts as "Facebook SDK", and only MAPS carries
        // it, so that tab expects one app.
        Bundle meta = new Bundle();
        meta.putString("com.facebook.sdk.ApplicationId", "1234");
        install(MAPS, "Zoom Maps", 2000, 0, meta, new String[] { "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_CONTACTS", "android.permission.INTERNET",
                "android.permission.READ_PHONE_STATE" }, "com.facebook.ads.AudienceNetworkActivity",
                "com.google.android.gms.ads.AdActivity");
        // The installer name feeds the detail header, which appOpensDetailWithExpandableRows
        // expects to read "Installed by Aptoide".
        pm.setInstallerPackageName(MAPS, "cm.aptoide.pt");
        // The lastUpdateTime values decide the date sort, newest first: Chat (3000), Zoom Maps
        // (2000), Alpha Notes (1000).
        install(NOTES, "Alpha Notes", 1000, 0, null, new String[] { "android.permission.READ_CONTACTS" });
        install(CHAT, "Chat", 3000, 0, null, new String[] { "android.permission.READ_CONTACTS",
                "android.permission.INTERNET" }, "com.facebook.ads.AudienceNetworkActivity");
        // A null permission array and no activities; install still creates a zero-length
        // activities array.
        install(EMPTY, "Empty", 1000, 0, null, null);
        // FLAG_SYSTEM keeps SYS's camera group out of the tabs until the "scan system apps"
        // setting is turned on.
        install(SYS, "System Cam", 1000, ApplicationInfo.FLAG_SYSTEM, null,
                new String[] { "android.permission.CAMERA" });
        // Each entry holds a short permission name, its label and its description; the detail
        // screen shows them capitalised, as in "Precise location". CAMERA gets no entry here.
        String[][] perms = { { "ACCESS_FINE_LOCATION", "precise location", "uses GPS" },
                { "READ_CONTACTS", "read your contacts", "reads all contacts" },
                { "INTERNET", "full network access", "opens sockets" },
                { "READ_PHONE_STATE", "read phone status", "reads the phone number" } };
        for (String[] p : perms) {
            PermissionInfo info = new PermissionInfo();
            info.name = "android.permission." + p[0];
            info.packageName = "android";
            info.nonLocalizedLabel = p[1];
            info.nonLocalizedDescription = p[2];
            // Registered under package "android" with non-localized text, so labels resolve
            // without any resources.
            shadowOf(pm).addPermissionInfo(info);
        }
    }

    /**
     * Builds a PackageInfo with its ApplicationInfo and one ActivityInfo per given name, then
     * installs it in the shadow PackageManager. Because activities is varargs, a call with no
     * activity names gets an empty array, never null.
     */
    private void install(String pkg, String label, long updated, int flags, Bundle meta, String[] perms,
            String... activities) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.lastUpdateTime = updated;
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.sourceDir = "/data/app/" + pkg + "/base.apk";
        ai.flags = flags;
        ai.metaData = meta;
        pi.applicationInfo = ai;
        pi.requestedPermissions = perms;
        pi.activities = new ActivityInfo[activities.length];
        for (int i = 0; i < activities.length; i++) {
            ActivityInfo act = new ActivityInfo();
            act.name = activities[i];
            act.packageName = pkg;
            act.applicationInfo = ai;
            pi.activities[i] = act;
        }
        shadowOf(pm).installPackage(pi);
    }

    /**
     * Runs every task queued on the main looper, so UI updates posted by services or tasks land
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the ScanService that the app started, as the system would. */
    private void runStartedScan() {
        // Pops the oldest queued service start; it fails if nothing was started since the last
        // pop, so tests must consume the starts in order.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no scan started", started);
        assertEquals(ScanService.class.getName(), started.getComponent().getClassName());
        // The shadow only records the start, so the service is built and given the intent here
        // with no flags and start id 1. idle() then flushes whatever it posted to the main thread.
        Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1);
        idle();
    }

    private void scan() {
        // Queues the start only; runStartedScan is what actually runs the service.
        ScanService.startScanApp(app, false);
        runStartedScan();
    }

    private FragmentActivity openAdvisor() {
        // Extra id 12 selects the advisor inside FragmentWrapper. setup() takes the activity
        // through create, start and resume.
        Intent i = new Intent(app, FragmentWrapper.class).putExtra(FragmentWrapper.EXTRA_ID, 12);
        FragmentActivity a = Robolectric.buildActivity(FragmentWrapper.class, i).setup().get();
        idle();
        return a;
    }

    /** The groups the tab at position shows, as "name=count" of each row. */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv.getAdapter();
        // A null convertView makes each row freshly inflated, so its text reflects the adapter's
        // current data.
        for (int i = 0; i < ad.getCount(); i++) {
            View row = ad.getView(i, null, lv);
            out.add(((TextView) row.findViewById(R.id.text_name)).getText() + "="
                    + ((TextView) row.findViewById(R.id.text_count)).getText());
        }
        return out;
    }

    private static ListView groupList(FragmentActivity a, ViewPager pager, int tab) {
        // Switching without smooth scroll and then idling lets the pager attach the tab's fragment
        // before the search below.
        pager.setCurrentItem(tab, false);
        idle();
        // The tab fragments are children of the fragment in R.id.fragment_container, so they are
        // looked up in its child manager.
        Fragment scanner = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment f : scanner.getChildFragmentManager().getFragments()) {
            // A tab is matched by its category argument, which is the tab index plus one: tab 0
            // has category 1. If no attached fragment matches, the AssertionError below is thrown.
            if (f.getArguments().getInt("EXTRA_CATEGORY_PRIVACY_GROUP") == tab + 1)
                return (ListView) f.getView().findViewById(R.id.lv_listPermission);
        }
        throw new AssertionError("tab " + tab + " not shown");
    }

    @Test
    public void firstOpenScansAndShowsGroups() throws Exception {
        FragmentActivity a = openAdvisor();
        // Before the queued scan runs, the scanning layout shows. Afterwards it is gone and a
        // last-scan date greater than zero is stored.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_privacy_scanning).getVisibility());
        runStartedScan();
        assertTrue(Config.get(app).getLastScanDate() > 0);
        assertEquals(View.GONE, a.findViewById(R.id.layout_privacy_scanning).getVisibility());
        ViewPager pager = a.findViewById(R.id.pager_privacy);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Permissions", pager.getAdapter().getPageTitle(0));

        List<String> perms = rows(groupList(a, pager, 0));
        // Counts come from the installed packages. Only MAPS requests location, giving "1 app".
        // READ_CONTACTS is requested by MAPS, NOTES and CHAT, giving "3 apps".
        assertTrue(perms.toString(), perms.contains("Location=1 app"));
        assertTrue(perms.toString(), perms.contains("Read contacts=3 apps"));
        // the system app's camera stays out while "scan system apps" is off
        assertFalse(perms.toString(), perms.toString().contains("Camera"));
        // Phone identity must sit directly after Location in the list.
        assertEquals(perms.indexOf("Location=1 app") + 1, perms.indexOf("Phone identity=1 app"));
        StartApp.screenshot(a, "privacy_groups.png");

        // AudienceNetworkActivity appears in MAPS and CHAT, giving 2 apps, while AdActivity
        // appears only in MAPS. The whole list, order included, is compared.
        assertEquals("[Facebook Audience Network=2 apps, AdMob=1 app]", rows(groupList(a, pager, 1)).toString());
        assertEquals("[Facebook SDK=1 app]", rows(groupList(a, pager, 2)).toString());
    }

    @Test
    public void systemAppsStoredAndShownOnceSettingIsOn() {
        scan();
        // stored while "scan system apps" is off; only the screens decide by the setting
        assertNotNull(DbHelper.getInstance(app).getAppInfo(SYS));
        // the key Config.isScanSystemApp() reads
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scan_system_app", true).commit();
        assertTrue(Config.get(app).isScanSystemApp());
        // shown from the stored scan, before the advisor's own rescan runs
        FragmentActivity a = openAdvisor();
        // The rows are read before runStartedScan, and the advisor's queued rescan is never run.
        // So "Camera=1 app" comes from the data stored by scan().
        List<String> perms = rows(groupList(a, (ViewPager) a.findViewById(R.id.pager_privacy), 0));
        assertTrue(perms.toString(), perms.contains("Camera=1 app"));
    }

    @Test
    public void reopenedAdvisorRescansAndShowsNewApps() {
        scan();
        // Installed after the first scan. The advisor first shows the stored count of 3, and shows
        // 4 only once its own rescan has run.
        install("com.test.new", "New", 1000, 0, null, new String[] { "android.permission.READ_CONTACTS" });
        FragmentActivity a = openAdvisor();
        ViewPager pager = a.findViewById(R.id.pager_privacy);
        assertTrue(rows(groupList(a, pager, 0)).contains("Read contacts=3 apps"));
        runStartedScan();
        assertTrue(rows(groupList(a, pager, 0)).contains("Read contacts=4 apps"));
    }

    /**
     * Scans, opens the advisor, clicks the named group in tab 0 and builds the list activity from
     * the intent that click started. The row is found by comparing PrivacyGroup.name, and the
     * pager must open on that group's page.
     */
    private AppListActivityByGroup openGroup(String groupName) {
        scan();
        FragmentActivity a = openAdvisor();
        ListView lv = groupList(a, (ViewPager) a.findViewById(R.id.pager_privacy), 0);
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (groupName.equals(((PrivacyGroup) lv.getAdapter().getItem(i)).name))
                pos = i;
        // A null view is passed; the item-click listener is reached through the position alone.
        lv.performItemClick(null, pos, pos);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppListActivityByGroup.class.getName(), next.getComponent().getClassName());
        AppListActivityByGroup list = Robolectric.buildActivity(AppListActivityByGroup.class, next).setup().get();
        idle();
        ViewPager pager = list.findViewById(R.id.pager_privacy);
        assertEquals(groupName, pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        return list;
    }

    private static ListView appList(FragmentActivity a) {
        ViewPager pager = a.findViewById(R.id.pager_privacy);
        // instantiateItem returns the fragment the adapter already holds for the current page.
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (ListView) f.getView().findViewById(R.id.lv_AppListFragment);
    }

    /** Rows as "name|risk", header left out. */
    private static List<String> appRows(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv.getAdapter();
        // Starts at 1 because position 0 is the header. Every app row must also show its risk,
        // size and date text.
        for (int i = 1; i < ad.getCount(); i++) {
            View row = ad.getView(i, null, lv);
            TextView risk = row.findViewById(R.id.text_risk_score);
            assertEquals(View.VISIBLE, risk.getVisibility());
            assertFalse(((TextView) row.findViewById(R.id.text_size)).getText().toString().isEmpty());
            assertFalse(((TextView) row.findViewById(R.id.text_create_date)).getText().toString().isEmpty());
            out.add(((TextView) row.findViewById(R.id.text_name)).getText() + "|" + risk.getText());
        }
        return out;
    }

    @Test
    public void groupOpensSortableAppList() throws Exception {
        AppListActivityByGroup a = openGroup("Read contacts");
        ListView lv = appList(a);
        // The header's count view is found through the ListView itself, since the header is one of
        // its children.
        assertEquals("3 apps", ((TextView) lv.findViewById(R.id.text_size_apps_fragmentAppList)).getText());
        // risk: maps 100+10+10+8 +5 ad +5 api, chat 10+8 +5 ad, notes 10
        assertEquals("[Zoom Maps|138, Chat|23, Alpha Notes|10]", appRows(lv).toString());
        // Name sort is alphabetical. Date sort is newest lastUpdateTime first (Chat 3000, Zoom
        // Maps 2000, Alpha Notes 1000). Risk sort puts the highest score first.
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_name);
        assertEquals("[Alpha Notes|10, Chat|23, Zoom Maps|138]", appRows(lv).toString());
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_date);
        assertEquals("[Chat|23, Zoom Maps|138, Alpha Notes|10]", appRows(lv).toString());
        shadowOf(a).clickMenuItem(R.id.menu_sort_by_risk);
        assertEquals("[Zoom Maps|138, Chat|23, Alpha Notes|10]", appRows(lv).toString());
        StartApp.screenshot(a, "privacy_applist.png");
        // long press: the system app-info screen of that app
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + MAPS, info.getDataString());
    }

    @Test
    public void appListKeepsRiskColumnWhenRecreated() {
        // A new controller is built from the same intent openGroup used. recreate() then destroys
        // and rebuilds the activity, and the risk values must survive it.
        ActivityController<AppListActivityByGroup> c = Robolectric.buildActivity(AppListActivityByGroup.class,
                openGroup("Read contacts").getIntent()).setup();
        idle();
        c.recreate();
        idle();
        assertEquals("[Zoom Maps|138, Chat|23, Alpha Notes|10]", appRows(appList(c.get())).toString());
    }

    private ActivityController<AppDetailPermissionActivity> openDetailFromList() {
        // Location holds only MAPS, so row 1 opens MAPS's detail screen.
        AppListActivityByGroup list = openGroup("Location");
        ListView lv = appList(list);
        lv.performItemClick(null, 1, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AppDetailPermissionActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<AppDetailPermissionActivity> c =
                Robolectric.buildActivity(AppDetailPermissionActivity.class, next).setup();
        idle();
        return c;
    }

    private static ListView detailList(Activity a) {
        return a.findViewById(R.id.listViewPermissionAppDetailFragment);
    }

    /**
     * A fresh view on each call shows the row's current expanded state after clicks.
     */
    private static View detailRow(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void appOpensDetailWithExpandableRows() throws Exception {
        AppDetailPermissionActivity a = openDetailFromList().get();
        ListView lv = detailList(a);
        View header = detailRow(lv, 0);
        // MAPS requests four permissions, and its ad activities make the ad icon visible in the
        // header.
        assertEquals("4 permissions", ((TextView) header.findViewById(R.id.app_detail)).getText().toString());
        assertEquals("Installed by Aptoide", ((TextView) header.findViewById(R.id.app_installer)).getText().toString());
        assertTrue(((TextView) header.findViewById(R.id.time_modify_app)).getText().toString().startsWith("Updated "));
        assertEquals(View.VISIBLE, header.findViewById(R.id.iv_hasAd_fragmentAppDetail).getVisibility());
        // header, "Permissions", 4 rows in group order, "APIs", Facebook SDK
        assertEquals(8, lv.getAdapter().getCount());
        assertEquals("Permissions", ((TextView) detailRow(lv, 1)).getText());
        assertEquals("Precise location", ((TextView) detailRow(lv, 2).findViewById(R.id.text_name)).getText());
        assertEquals("Read phone status", ((TextView) detailRow(lv, 3).findViewById(R.id.text_name)).getText());
        assertEquals("APIs", ((TextView) detailRow(lv, 6)).getText());
        assertEquals("Facebook SDK", ((TextView) detailRow(lv, 7).findViewById(R.id.text_name)).getText());

        // Clicking row 3 expands its description. Clicking row 2 afterwards collapses row 3 and
        // expands row 2, so one row is open at a time.
        lv.performItemClick(null, 3, 3);
        TextView detail = detailRow(lv, 3).findViewById(R.id.text_detail_permisson);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Reads the phone number", detail.getText().toString());
        lv.performItemClick(null, 2, 2);
        assertEquals(View.GONE, detailRow(lv, 3).findViewById(R.id.text_detail_permisson).getVisibility());
        assertEquals(View.VISIBLE, detailRow(lv, 2).findViewById(R.id.text_detail_permisson).getVisibility());
        StartApp.screenshot(a, "privacy_detail.png");
    }

    @Test
    public void trustLowersLevelAndSurvivesRestart() throws Exception {
        ActivityController<AppDetailPermissionActivity> c = openDetailFromList();
        DbHelper db = DbHelper.getInstance(app);
        // MAPS starts at level 1. Ticking trust must end the activity with RESULT_FIRST_USER and
        // store trust 1.
        assertTrue(db.getListAppByAppLevel(1).contains(db.getAppInfo(MAPS)));
        detailList(c.get()).findViewById(R.id.trust_app).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(c.get()).getResultCode());
        c.pause().stop().destroy();

        // a new process: fresh helper, same database file
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        db = DbHelper.getInstance(app);
        // Read through the new helper, the stored trust value and the move from level 1 to level 0
        // show the change reached the database file.
        assertEquals(1, db.getAppInfo(MAPS).trust);
        assertFalse(db.getListAppByAppLevel(1).contains(db.getAppInfo(MAPS)));
        assertTrue(db.getListAppByAppLevel(0).contains(db.getAppInfo(MAPS)));

        ArrayList<AppInfo> one = new ArrayList<>();
        one.add(db.getAppInfo(MAPS));
        // Opens the detail screen directly with a one-element list. Its checkbox reflects the
        // stored trust, and unticking it restores trust 0 and level 1.
        Intent i = new Intent(app, AppDetailPermissionActivity.class)
                .putExtra(AppDetailPermissionActivity.LIST_APP_INFO, one);
        AppDetailPermissionActivity again = Robolectric.buildActivity(AppDetailPermissionActivity.class, i).setup().get();
        idle();
        android.widget.CheckBox trust = detailList(again).findViewById(R.id.trust_app);
        assertTrue(trust.isChecked());
        trust.performClick();
        assertEquals(0, db.getAppInfo(MAPS).trust);
        assertTrue(db.getListAppByAppLevel(1).contains(db.getAppInfo(MAPS)));
    }

    @Test
    public void appWithoutPermissionsShowsZero() {
        scan();
        // With no permissions and no activities, EMPTY scores 0, and the detail list holds only
        // the header.
        assertEquals(0, DbHelper.getInstance(app).getAppInfo(EMPTY).riskscore);
        ArrayList<AppInfo> one = new ArrayList<>();
        one.add(DbHelper.getInstance(app).getAppInfo(EMPTY));
        Intent i = new Intent(app, AppDetailPermissionActivity.class)
                .putExtra(AppDetailPermissionActivity.LIST_APP_INFO, one);
        AppDetailPermissionActivity a = Robolectric.buildActivity(AppDetailPermissionActivity.class, i).setup().get();
        idle();
        ListView lv = detailList(a);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("0 permissions", ((TextView) detailRow(lv, 0).findViewById(R.id.app_detail)).getText().toString());
    }

    @Test
    public void uninstalledAppIsHandedBack() {
        ActivityController<AppDetailPermissionActivity> c = openDetailFromList();
        // The uninstall menu must start ACTION_DELETE for MAPS. No uninstaller runs, so the test
        // deletes the package from the shadow itself. Pausing and resuming then makes the activity
        // finish with RESULT_OK and hand back the AppInfo under "DATA_BACK_PAKAG".
        shadowOf(c.get()).clickMenuItem(R.id.menu_privacy_uninstall);
        Intent del = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:" + MAPS, del.getDataString());
        shadowOf(pm).deletePackage(MAPS);
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        AppInfo back = shadowOf(c.get()).getResultIntent().getParcelableExtra("DATA_BACK_PAKAG");
        assertEquals(MAPS, back.pkg);
    }

}
