/*
 * Drives the cache screens end to end under Robolectric. Fake user apps with given cache sizes are
 * put into the shadow package manager, then the dashboard or the cache activity is started, and
 * the tests run the main looper until the background scan has posted its results. Each test then
 * clicks the screen's action button and checks the list, the total stored in Config, the toast or
 * the activity result, and the dashboard label after a pause and resume. The singletons are reset
 * before each test so that no state carries over from one test's application to the next.
 */
package com.mivavan.rambooster.cache;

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
import android.content.pm.PackageStats;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheScreensTest {
    /**
     * Binary megabyte, 1,048,576 bytes; every cache size below is a multiple of it.
     */
    private static final long MB = 1024 * 1024;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Config, DataHelper and CacheUtil are singletons; drop the previous test's instances.
        String[][] singletons = {{Config.class.getName(), "instance"}, {DataHelper.class.getName(), "instance"},
                {CacheUtil.class.getName(), "mInstance"}};
        // Each pair is a class name and the name of its static instance field. Setting it to null
        // with a null target works because the field is static, and the next get() then builds a
        // new instance on this test's application.
        for (String[] s : singletons) {
            java.lang.reflect.Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls for up to 300 rounds of 10 ms, about three seconds, running the main looper each round
     * so that results posted by background work are delivered. A final idle and the assertion fail
     * the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Installs a user app holding the given cache; a pid > 0 also makes it run in the background. */
    private void installApp(String pkg, long cache, int pid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.processName = pkg;
        pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cache;
        // Registering stats along with the package lets the app's cache scan see its cacheSize.
        shadowOf(app.getPackageManager()).addPackage(pi, stats);
        if (pid > 0) {
            RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, pid, new String[]{pkg});
            p.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
            // setProcesses replaces the whole list, so only the last app installed with a pid
            // counts as running; IMPORTANCE_CACHED marks it as a background process.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(p));
        }
    }

    /** Starts the dashboard and lets its cache-size scan finish. */
    private ActivityController<ActivityMain> startDashboard(long expectedCache) throws Exception {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Waits until two things hold: the stored total equals expectedCache, and the button label
        // no longer contains a '*' character.
        waitFor(() -> Config.get(app).getSystemCacheSize() == expectedCache
                && ((Button) main.get().findViewById(R.id.btCleanCache)).getText().toString().indexOf('*') < 0);
        return main;
    }

    private static Activity startWrapper(Activity from, int id) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // opened only once.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(FragmentWrapper.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(FragmentWrapper.EXTRA_ID, -1));
        // Building from the captured intent gives the wrapper the same extras, and it picks its
        // screen by EXTRA_ID.
        return Robolectric.buildActivity(FragmentWrapper.class, started).setup().get();
    }

    private static Activity waitForCacheList(Activity activity) throws InterruptedException {
        // The summary shows the scanning text until the list has been filled.
        waitFor(() -> !activity.<TextView>findViewById(R.id.summary).getText().toString()
                .equals(activity.getString(R.string.scanning)));
        return activity;
    }

    @Test
    public void dashboardCacheButtonListsAndCleans() throws Exception {
        // Apps of 3 MB and 1 MB give a 4 MB total; a pid of 0 keeps both out of the running
        // processes.
        installApp("com.example.game", 3 * MB, 0);
        installApp("com.example.chat", MB, 0);
        ActivityController<ActivityMain> main = startDashboard(4 * MB);
        main.get().findViewById(R.id.btCleanCache).performClick();
        // Screen id 9 is the one that the cache button opens.
        Activity cache = waitForCacheList(startWrapper(main.get(), 9));

        ListView list = cache.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.size)).getText().toString().contains("MB"));
        assertTrue(((TextView) cache.findViewById(R.id.summary)).getText().toString().contains("4"));

        cache.findViewById(R.id.action).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, Config.get(app).getSystemCacheSize());
        assertEquals(app.getString(R.string.app_cache_clear), ShadowToast.getTextOfLatestToast());

        // The dashboard relabels its button on resume, which shows that the clean reached the
        // stored total.
        main.pause().resume();
        assertEquals(app.getString(R.string.cache_empty),
                ((Button) main.get().findViewById(R.id.btCleanCache)).getText().toString());
    }

    @Test
    public void clearCacheActivityReturnsOkAfterClean() throws Exception {
        installApp("com.example.game", 3 * MB, 0);
        Activity activity = waitForCacheList(Robolectric.buildActivity(ClearCacheActivity.class).setup().get());
        assertEquals(1, activity.<ListView>findViewById(R.id.list).getAdapter().getCount());
        // Before any clean, the result is still the default RESULT_CANCELED; only the click sets
        // RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        activity.findViewById(R.id.action).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, Config.get(app).getSystemCacheSize());
    }

    @Test
    public void noCacheShowsCacheEmpty() throws Exception {
        // No app is installed here, so the scan finds no cache at all.
        Activity activity = waitForCacheList(Robolectric.buildActivity(ClearCacheActivity.class).setup().get());
        TextView empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.cache_empty), empty.getText().toString());
        // With nothing to clean, the action button is disabled.
        assertFalse(activity.findViewById(R.id.action).isEnabled());
    }

    @Test
    public void optimizeBoostsAndClearsCache() throws Exception {
        // A pid of 2000 puts the game among the running background processes, so the boost has
        // something to stop.
        installApp("com.example.game", 3 * MB, 2000);
        ActivityController<ActivityMain> main = startDashboard(3 * MB);
        main.get().findViewById(R.id.optimize_now).performClick();
        // Screen id 13 is the one that the optimize button opens.
        Activity optimize = startWrapper(main.get(), 13);
        TextView cacheText = optimize.findViewById(R.id.cache_info_text);
        // 3 * MB is 3,145,728 bytes; the expected 3.15 MB equals that count divided by one million
        // and rounded to two places.
        assertEquals(app.getString(R.string.cache_, "3.15 MB"), cacheText.getText().toString());

        optimize.findViewById(R.id.action).performClick();
        TextView result = optimize.findViewById(R.id.result);
        waitFor(() -> result.getText().length() > 0);
        // The shadow records the package last passed to killBackgroundProcesses, which proves that
        // the boost stopped the running app.
        assertEquals("com.example.game", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .getBackgroundPackage());
        assertEquals(0, Config.get(app).getSystemCacheSize());
        assertEquals(app.getString(R.string.cache_empty), cacheText.getText().toString());
        // The result text reports the freed cache with the same formatting.
        assertTrue(result.getText().toString().contains("3.15 MB"));

        // back on the dashboard the cache button tells the cache is gone
        main.pause().resume();
        assertEquals(app.getString(R.string.cache_empty),
                ((Button) main.get().findViewById(R.id.btCleanCache)).getText().toString());
    }
}
