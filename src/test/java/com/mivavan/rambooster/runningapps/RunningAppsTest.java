/*
 * Tests the running-apps screen, the whitelist screen and BoostUtil's process killing against
 * Robolectric's shadow ActivityManager and PackageManager. runApps installs fake packages and
 * reports them as cached processes. Stopped processes are observed through the shadow's last
 * background package. The screens fill asynchronously, so waitFor polls the main looper until a
 * condition holds. Config and DataHelper singletons are cleared before each test so each gets
 * instances bound to the current application.
 */
package com.mivavan.rambooster.runningapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.RunningAppActivity;
import com.mivavan.rambooster.WhitelistAppActivity;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RunningAppsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Config and DataHelper are singletons; drop the previous test's instances.
        for (Class<?> c : new Class<?>[]{Config.class, DataHelper.class}) {
            // Each class must declare a static field named "instance"; nulling it forces
            // getInstance to build a new one.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 300 rounds with a 10 ms sleep each, about three seconds in all. The final idle
     * and check run even after the loop ends, so a condition that turns true in the last round
     * still passes.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Installs user apps and makes them run as cached background processes. */
    static void runApps(Context ctx, String... pkgs) {
        List<RunningAppProcessInfo> procs = new ArrayList<>();
        int pid = 1000;
        for (String pkg : pkgs) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.processName = pkg;
            pi.applicationInfo.name = pkg;
            shadowOf(ctx.getPackageManager()).installPackage(pi);
            RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, pid++, new String[]{pkg});
            p.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
            procs.add(p);
        }
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(procs);
    }

    /**
     * Robolectric's shadow records the package last passed to killBackgroundProcesses, so only the
     * most recent stop is visible.
     */
    static String backgroundPackage(Context ctx) {
        return shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    /**
     * Opens the screen through the dashboard's layout_info click, checks that the intent carries
     * src "Main", then waits until the summary no longer shows the scanning text.
     */
    private Activity openRunningApps() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.layout_info).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RunningAppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Main", started.getStringExtra("src"));
        final Activity activity = Robolectric.buildActivity(RunningAppActivity.class, started).setup().get();
        waitFor(() -> !activity.<TextView>findViewById(R.id.summary).getText().toString()
                .equals(activity.getString(R.string.scanning)));
        return activity;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void checkedProcessIsStoppedAndLeavesList() throws Exception {
        runApps(app, "com.example.game", "com.example.chat");
        Activity activity = openRunningApps();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // untick the chat app, stop the rest
        for (int i = 0; i < 2; i++) {
            View row = row(list, i);
            if ("com.example.chat".equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(R.id.check).performClick();
            }
        }
        activity.findViewById(R.id.action).performClick();
        assertEquals("com.example.game", backgroundPackage(app));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.example.chat", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.summary)).getText().toString().startsWith("1 apps stopped"));
    }

    @Test
    public void noProcessShowsEmptyText() throws Exception {
        // No processes are set up, so the empty text shows, the action button is disabled, and
        // back simply finishes the activity.
        Activity activity = openRunningApps();
        TextView empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.no_running_app), empty.getText().toString());
        assertFalse(activity.findViewById(R.id.action).isEnabled());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenHoldsOneList() throws Exception {
        org.robolectric.android.controller.ActivityController<RunningAppActivity> c =
                Robolectric.buildActivity(RunningAppActivity.class).setup();
        // Recreating must leave one fragment in the manager, not add a second copy.
        c.recreate();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
    }

    private WhitelistAppActivity openWhitelist(final String pkg) throws Exception {
        final WhitelistAppActivity activity = Robolectric.buildActivity(WhitelistAppActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView1);
        // The whitelist fills asynchronously, so the test waits until the package appears among
        // the rows.
        waitFor(() -> position(list, pkg) >= 0);
        return activity;
    }

    private static int position(ListView list, String pkg) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (pkg.equals(((com.mivavan.rambooster.model.AppDetail) list.getAdapter().getItem(i)).mPakge_name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void tickedPackageIsWhitelistedAndSurvivesBoost() throws Exception {
        runApps(app, "com.example.chat", "com.example.game");
        WhitelistAppActivity activity = openWhitelist("com.example.game");
        ListView list = activity.findViewById(R.id.listView1);
        CheckBox check = row(list, position(list, "com.example.game")).findViewById(R.id.check);
        // Ticking must write to DataHelper at once, and a freshly built row for the package must
        // also show as checked.
        check.performClick();
        assertTrue(DataHelper.getInstance(app).CheckData("com.example.game"));
        assertTrue(((CheckBox) row(list, position(list, "com.example.game")).findViewById(R.id.check)).isChecked());

        // the boost stops the chat app (listed first) and skips the whitelisted game (listed last)
        BoostUtil.killProcessV2(app, 0, false);
        // Since only the last stop is recorded, chat being last, with the game listed after it,
        // shows the whitelisted game was not stopped.
        assertEquals("com.example.chat", backgroundPackage(app));
        assertFalse(BoostUtil.getRunningProcess(app, 10).toString().contains("com.example.game"));
    }

    @Test
    public void corePackageCannotBeRemoved() throws Exception {
        runApps(app, "com.android.settings");
        // The settings package is put in the whitelist first. Clicking its row must keep it there
        // and show the app_should_inside_whitelist toast.
        DataHelper.getInstance(app).CreateData("com.android.settings");
        WhitelistAppActivity activity = openWhitelist("com.android.settings");
        ListView list = activity.findViewById(R.id.listView1);
        int pos = position(list, "com.android.settings");
        list.performItemClick(row(list, pos), pos, pos);
        assertTrue(DataHelper.getInstance(app).CheckData("com.android.settings"));
        assertEquals(activity.getString(R.string.app_should_inside_whitelist, "com.android.settings"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingLauncherWarnsAndLongPressOpensDetails() throws Exception {
        runApps(app, "com.example.home");
        DataHelper.getInstance(app).CreateData("com.example.home");
        // Marks the package as a launcher through Config. Unticking it removes it from the
        // whitelist, but a launcher warning toast is shown.
        Config.get(app).createPrefrenceLanucher("com.example.home", true);
        WhitelistAppActivity activity = openWhitelist("com.example.home");
        ListView list = activity.findViewById(R.id.listView1);
        row(list, position(list, "com.example.home")).findViewById(R.id.check).performClick();
        assertFalse(DataHelper.getInstance(app).CheckData("com.example.home"));
        assertEquals(activity.getString(R.string.launcher_should_inside_whitelist, "com.example.home"),
                ShadowToast.getTextOfLatestToast());

        int pos = position(list, "com.example.home");
        // The long-press listener is called directly and must open the system app-details screen
        // for that package.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, pos);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.home", details.getDataString());
    }

    @Test
    public void boostReportsWithToastAndFeedback() throws Exception {
        runApps(app, "com.example.game");
        // Both preferences are stored as strings. The boost must show a custom toast counting one
        // stopped app and a non-empty freed-memory text.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("report_automatically", "200").putString("feedback_sensor", "2000").commit();
        // cause 1 (automatic boost): the report follows "report_automatically"
        BoostUtil.killProcessV2(app, 1, true);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(R.string.application_text, 1),
                ((TextView) toast.findViewById(R.id.listappkill)).getText().toString());
        assertTrue(((TextView) toast.findViewById(R.id.memory_free)).getText().length() > 0);

        // the dashboard's boost button gives the feedback: "2000" vibrates
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.boost_now).performClick();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With "feedback_sensor" set to "2000", the test expects a 200 ms vibration after the
        // dashboard's boost button is clicked.
        waitFor(() -> shadowOf(vibrator).getMilliseconds() == 200);
    }
}
