/*
 * Sets up process-wide state when the app starts and exposes it through static members. onCreate
 * stores the instance for get(), picks an analytics proxy by reflection with a no-op fallback,
 * caches hardware feature flags in FEATUREMAP, and registers a system-settings observer. It then
 * runs locale, config, floating-widget, default-database and notification setup inside one guarded
 * block. hasAd, isGp, isXposedActive and the API flags are static checks that other classes can
 * call without holding the instance.
 */
package com.mivavan.rambooster;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.mivavan.analytics.AnalyticApp;
import com.mivavan.analytics.AnalyticProxy;
import com.mivavan.rambooster.Notification.NotificationUtilLib;
import com.mivavan.rambooster.iap.BillingHelper;
import com.mivavan.rambooster.model.ActionBoostNow;
import com.mivavan.rambooster.model.ActionRunningApp;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.util.LocaleUtil;
import com.belrolia.application.LibraryApplication;
import com.belrolia.db.DbAction;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.rambooster.R;
import com.belrolia.receiver.SettingObserver;

import java.lang.reflect.Method;
import java.util.HashMap;

import androidx.multidex.MultiDexApplication;

public class RamBoosterApplication extends MultiDexApplication {
    /**
     * Each API flag is true when the device's SDK level is at or above the named release, and each
     * is computed once when the class loads.
     */
    public static final boolean API19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean API21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean API23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean API24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean API25 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    public static final boolean API26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean API27 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    public static final boolean API28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final boolean API29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Assigned only through setAnalyticProxy, so it stays null until onCreate has run.
     */
    static AnalyticProxy mProxy;
    /**
     * Assigned at the start of onCreate, so get() returns null before that.
     */
    private static RamBoosterApplication app = null;
    /**
     * Filled once in onCreate with one entry per feature string, each holding the PackageManager
     * answer for that string; a lookup with any other key returns null.
     */
    public static HashMap<String, Boolean> FEATUREMAP = new HashMap<String, Boolean>();
    private Config mConf;

    public static RamBoosterApplication get() {
        return app;
    }

    /**
     * Returns true only when the has_ads resource is true and BillingHelper does not report the
     * premium SKU as owned; when has_ads is false the purchase state is never checked.
     */
    public static boolean hasAd(Context context) {
        boolean hasAds = context.getResources().getBoolean(R.bool.has_ads);
        if (hasAds) {
            return !BillingHelper.Companion.isAwesome(context, PremiumActivity.PREMIUM_SKU);
        }
        return false;
    }

    public static boolean isGp(Context context) {
        return context.getResources().getBoolean(R.bool.is_gp);
    }

    /**
     * Calls ModConst.isXposedActive by reflection; if the method can't be found or invoked, or it
     * returns null and unboxing fails, the result stays false.
     */
    public static boolean isXposedActive() {
        boolean result = false;
        try {
            Method m = ModConst.class.getMethod("isXposedActive");
            result = (Boolean) m.invoke(null);
        } catch (Throwable e) {
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so get() works for everything the rest of startup calls.
        app = this;
        LibraryApplication.initialize(this);
        AnalyticProxy proxySetting = null;
        // Uses AnalyticProxyImpl when it can be loaded and built with its no-arg constructor; any
        // failure, including a class that is not an AnalyticProxy, falls back to DummyAnalytic.
        try {
            Class<?> proxyClass = Class.forName("com.mivavan.analytics.AnalyticProxyImpl");
            proxySetting = (AnalyticProxy) proxyClass.newInstance();
        } catch (Throwable e) {
            proxySetting = new DummyAnalytic();
        }
        setAnalyticProxy(proxySetting);

        try {
            // Loads AsyncTask so its static initialization runs on the thread calling onCreate; a
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {

        }
        // Feature lookups are done once here, so later code reads FEATUREMAP instead of querying
        // PackageManager again.
        PackageManager packageManager = getPackageManager();
        FEATUREMAP.put(
                "android.hardware.bluetooth", packageManager
                        .hasSystemFeature("android.hardware.bluetooth")
        );
        FEATUREMAP.put(
                "android.hardware.wifi", packageManager
                        .hasSystemFeature("android.hardware.wifi")
        );
        FEATUREMAP.put(
                "android.hardware.telephony",
                packageManager
                        .hasSystemFeature("android.hardware.telephony")
        );
        FEATUREMAP.put(
                "android.hardware.location.gps",
                packageManager
                        .hasSystemFeature("android.hardware.location.gps")
        );
        FEATUREMAP.put(
                "com.belrolia.batrsaver.AUTO_BRIGHTNESS",
                packageManager
                        .hasSystemFeature("com.belrolia.batrsaver.AUTO_BRIGHTNESS")
        );
        FEATUREMAP.put(
                "android.hardware.camera",
                packageManager
                        .hasSystemFeature("android.hardware.camera")
        );
        FEATUREMAP.put(
                "android.hardware.camera.flash",
                packageManager
                        .hasSystemFeature("android.hardware.camera.flash")
        );
        setupObserver();
        FabricHelper.getInstance(getApplicationContext()).setup();
        // Any Throwable in this block is reported and swallowed so startup finishes, but the steps
        // after the failing one are skipped for this launch.
        try {
            LocaleUtil.setLocale(this);
            mConf = Config.get(this);
            // The RAM data refresh starts when either the overlay-widget setting is on or AppUtil
            // says a floating widget can be shown.
            if (mConf.hasShowOverLayWidget() || AppUtil.canShowFloatingWidget(this)) {
                SystemViewService.setResfreshDataRam(this);
            }
            addDataBaseNotficationDefault();
            NotificationUtilLib.get(this).updateNotifMessage(mConf.hasShowNotificationBar());
        } catch (Throwable e) {
            FabricHelper.report("RamBoosterApplication onCreate", e);
        }

    }

    /**
     * Inserts the two default actions only while the config flag is false; the flag is set after
     * both inserts, so if an insert throws, the flag stays false and the inserts are tried again
     * on the next launch, with the error reported by onCreate's catch.
     */
    private void addDataBaseNotficationDefault() {
        Config conf = Config.get(this);
        if (!conf
                .getIsFirstAddDefaultAction()) {
            DbAction dbAction = DbAction.getInstance(this);

            SettingToggleAction boost_now = new ActionBoostNow();
            boost_now.setPin(1);
            boost_now.setIdFolder(2);
            dbAction.insertWidgetAction(this, boost_now);

            SettingToggleAction running_app = new ActionRunningApp();
            running_app.setPin(1);
            running_app.setIdFolder(2);
            dbAction.insertWidgetAction(this, running_app);

            conf
                    .setIsFirstAddDefaultAction(true);

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A null proxy is ignored and any earlier proxy stays in place; otherwise the proxy receives
     * this application and is stored both here and in AnalyticApp.
     */
    public void setAnalyticProxy(AnalyticProxy proxy) {
        if (proxy != null) {
            proxy.setApplication(this);
            mProxy = proxy;
            AnalyticApp.setAnalyticProxy(proxy);
        }
    }

    /**
     * Watches all of Settings.System, descendant URIs included; the Handler binds to the calling
     * thread's looper, which from onCreate is the main thread, so observer callbacks run there.
     */
    protected void setupObserver() {
        SettingObserver observer = new SettingObserver(this, new Handler());
        getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, observer);
    }

    /**
     * No-op proxy used when the real analytics class can't be created, so setAnalyticProxy always
     * receives a non-null proxy during startup.
     */
    class DummyAnalytic implements AnalyticProxy {

        public void sendEvent(String eventName, String label, String action) {
            // do nothing
        }

        public void sendScreen(Object context) {
            // do nothing
        }

        public void setApplication(Application application) {
            // do nothing
        }
    }
}
