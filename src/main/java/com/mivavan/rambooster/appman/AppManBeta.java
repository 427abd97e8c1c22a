/*
 * Keeps one shared catalogue of installed packages and of .apk archives in shared storage, filled
 * by background tasks and reported to registered listeners. A scan task walks the installed
 * packages. For each one it waits on a latch for its size stats and derives frozen, movable,
 * device-admin, boot-receiver and running flags. Its progress callback then files each app into
 * the system, user, sd-card, movable, auto-start and hibernate lists, and the package map is
 * updated after publishing. Two cache tasks then add each app's external data folder sizes to the
 * totals, and the second may start the archive loader, which lists .apk files from the media store
 * and then parses each one to compare its version with the installed package. Status fields gate
 * the app scan, the archive listing and the full parse so each starts once until reset, and a
 * listener that registers late is told at once if loading already finished.
 */
package com.mivavan.rambooster.appman;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.rambooster.model.ApkFileItem;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.rambooster.task.AsyncTaskCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * One instance is shared through get. reset detaches it, so the next get builds a fresh one, while
 * the detached instance's collections are emptied.
 */
public class AppManBeta {
    /**
     * Status values held by mAppStatus, mApkStatus and mApkInfoStatus. INIT lets a stage start,
     * and the DONE values make the notify methods call onAppLoaded or onApkLoaded. notifyAppLoaded
     * handles the error value by passing mStatusMsg.
     */
    public static int STATUS_APP_DONE = 1;
    static int STATUS_ERR = 2;
    static int STATUS_APK_DONE = 3;
    static int STATUS_RUNNING = 4;
    static int STATUS_APK_INFO_DONE = 5;
    static int STATUS_INIT = 0;

    private static final String TAG = "AppManBeta";
    Context mContext;
    /**
     * Device default install location, read once in the constructor. checkMovable compares it with
     * 2 for packages that declare no location of their own.
     */
    private int mInstallLocation;
    /**
     * Whether an sd card was present when the instance was built; when false, the scan marks every
     * app as not movable.
     */
    private Boolean mMovable;

    /**
     * Creates every collection empty and samples sd-card presence and the default install location
     * once; neither value is re-read later.
     */
    private AppManBeta(Context context) {
        Logging.e("AppMan.start()");
        mContext = context;
        mAppListener = new ArrayList<OnAppLoaderListener>();
        mApkListener = new ArrayList<OnApkLoaderListener>();
        mSysApp = new ArrayList<App>();
        mUserApp = new ArrayList<App>();
        mSDcardApp = new ArrayList<>();
        mAppsHasAutoStart = new ArrayList<>();
        // Written and read by the scan, install, uninstall and archive tasks on their threads.
        mAppMap = Collections.synchronizedMap(new HashMap<String, App>());
        mApks = new ArrayList<ApkFileItem>();
        mAppsCanMoveSdcard = new ArrayList<App>();
        mAppsHibernate = new ArrayList<App>();
        mMovable = StorageUtil.isSdcardPresent(context);
        mInstallLocation = getInstallLocation(context);
        Logging.e("Movable: %s", mMovable);
    }

    /**
     * Obtains the package service binder through ServiceManager.getService by reflection, wraps it
     * as IPackageManager and calls getInstallLocation reflectively. Any throwable along the way is
     * logged and 0 is returned, the same value as the first meaning in the comment below.
     */
    public static int getInstallLocation(Context ctx) {
        int location = 0; // 0:auto 1:internal 2:external
        IPackageManager pm;
        try {
            pm = IPackageManager.Stub.asInterface((IBinder) Class.forName(
                    "android.os.ServiceManager")
                    .getMethod("getService", String.class)
                    .invoke(null, "package"));

            Method getInstallLocation = pm.getClass().getMethod("getInstallLocation");
            getInstallLocation.setAccessible(true);

            // A null result would fail on unboxing and also land in the catch, leaving 0.
            location = (Integer) getInstallLocation.invoke(pm);

        } catch (Throwable e) {
            Logging.e(e);
        }

        return location;
    }

    /**
     * Reads the installLocation field of the ApplicationInfo reflectively. If the field is missing
     * or unreadable, it logs and returns 0, which checkMovable treats like the auto location.
     */
    public static int getInstallLocation(ApplicationInfo app) {
        int location = 0; // 0:auto 1:internal 2:external

        try {

            Field field = app.getClass().getDeclaredField("installLocation");

            field.setAccessible(true);
            return field.getInt(app);

        } catch (Throwable e) {
            Logging.e(e);
        }

        return location;
    }

    /**
     * Filled by the scan's progress callback and by addPackage. Every change locks on the list
     * object itself.
     */
    private final ArrayList<App> mSysApp;
    private final ArrayList<App> mUserApp;
    private final ArrayList<App> mSDcardApp;

    /**
     * Maps a package name to the same App object held in the lists, so removePackage can drop it
     * from each list by identity.
     */
    private final Map<String, App> mAppMap;
    /**
     * Archives from the media-store listing and from addApkFile. Its monitor also serialises the
     * listing in ApkLoader.
     */
    private final ArrayList<ApkFileItem> mApks;

    /**
     * Returns the live list. The scan and removePackage lock on this same object when they change
     * it.
     */
    public ArrayList<App> getAppCanMove() {
        return mAppsCanMoveSdcard;
    }

    /**
     * User apps not on the sd card whose isCanMove flag was set during the scan.
     */
    private final ArrayList<App> mAppsCanMoveSdcard;
    /**
     * User apps for which canHibernate held when they were published.
     */
    private final ArrayList<App> mAppsHibernate;
    /**
     * User apps that own a boot-completed receiver.
     */
    private final ArrayList<App> mAppsHasAutoStart;

    public ArrayList<App> getSdcardApp() {
        return mSDcardApp;
    }

    public ArrayList<App> getUserApp() {
        return mUserApp;
    }

    public int getAppStatus() {
        return mAppStatus;
    }

    private static AppManBeta instance;

    private ArrayList<OnAppLoaderListener> mAppListener;
    private ArrayList<OnApkLoaderListener> mApkListener;

    /**
     * App scan status: INIT until loadApp starts a scan, RUNNING while it runs, then APP_DONE when
     * the package loop ends.
     */
    private int mAppStatus = STATUS_INIT;
    /**
     * Archive listing status; it becomes APK_DONE after the first listing and blocks any later one
     * until reset.
     */
    private int mApkStatus = STATUS_INIT;
    /**
     * Status of the full archive parse. The single-archive loaders started by addApkFile ignore
     * it.
     */
    int mApkInfoStatus = STATUS_INIT;

    /**
     * Text handed to onAppLoadError when the app status is the error value.
     */
    private String mStatusMsg;

    /**
     * Builds the instance on the first call under the class lock. Later calls ignore their context
     * and return the existing instance, so the first context given is kept.
     */
    public static final AppManBeta get(Context context) {
        synchronized (AppManBeta.class) {
            if (instance == null) {
                instance = new AppManBeta(context);
            }
        }

        return instance;
    }

    /**
     * Adds an archive unless an equal one is already held, and tells apk listeners only in that
     * case. It then always starts a separate parse of that archive, with mAdded set so it runs
     * whatever the full parse status is.
     */
    public void addApkFile(ApkFileItem apk) {
        boolean added;
        synchronized (mApks) {
            // The check and the insert happen under one lock, so two callers cannot both add the
            // same archive.
            added = !mApks.contains(apk) && mApks.add(apk);
        }
        if (added) {
            synchronized (mApkListener) {

                for (OnApkLoaderListener apkLoaderListener : mApkListener) {
                    apkLoaderListener.onApkAdded(apk);
                }
            }
        }

        // Replaces the tracked loader, so a later reset cancels only the most recent one.
        apkInfoLoader = new ApkInfoLoader();
        apkInfoLoader.mAdded = true;
        apkInfoLoader.executeParalel(apk);

    }

    /**
     * Registers the listener and, if the archive listing is already done, calls onApkLoaded on it
     * at once. Both steps run under the listener lock.
     */
    public void addApkLoadListener(OnApkLoaderListener listener) {
        synchronized (mApkListener) {
            mApkListener.add(listener);
            notifyApkLoaded(listener);
        }
    }

    /**
     * Registers the listener and, if the scan has already finished or failed, reports that to it
     * at once.
     */
    public void addAppLoadListener(OnAppLoaderListener listener) {
        synchronized (mAppListener) {
            mAppListener.add(listener);
            notifyAppLoaded(listener);
        }
    }

    /**
     * Handles one newly installed package; an empty name does nothing. In the background, if the
     * map does not yet hold the package, it builds an App from the installed info, attaches and
     * grades every held archive with that package name, puts the app at the head of the system or
     * user list, maps it and publishes it.
     */
    public void addPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        new AsyncTaskCompat<Void, Object, App>() {
            @Override
            protected void onProgressUpdate(Object[] values) {
                // values[0] selects the payload type: 3 carries a graded archive and 2 the new
                // App, both in values[1].
                int code = (Integer) values[0];
                if (code == 3) { // APK
                    synchronized (mApkListener) {
                        ApkFileItem apk = (ApkFileItem) values[1];

                        for (OnApkLoaderListener apkLoaderListener : mApkListener) {
                            apkLoaderListener.onApkChanged(apk);
                        }
                    }
                } else if (code == 2) {
                    synchronized (mAppListener) {
                        App app = (App) values[1];
                        for (OnAppLoaderListener appLoaderListener : mAppListener) {
                            appLoaderListener.onAppAdded(app);
                        }
                    }
                }
            }

            @Override
            protected App doInBackground(Void... params) {
                PackageManager pm = mContext.getPackageManager();

                App app = getApp(packageName);
                App newApp = null;
                if (app == null && mApks != null) {
                    try {
                        // Throws when the package is not installed; the outer catch then prints it
                        // and the task returns null with nothing changed.
                        PackageInfo installedPackage = pm.getPackageInfo(packageName, 0);
                        newApp = new App(pm, installedPackage);

                        try {
                            ApkFileItem[] apks;
                            synchronized (mApks) {
                                // Copies the archives under the lock so grading and publishing run
                                // without holding it.
                                apks = mApks.toArray(new ApkFileItem[0]);
                            }
                            for (ApkFileItem apk : apks) {

                                if (packageName.equals(apk.getPkg())) {
                                    newApp.addBackupItem(apk);

                                    try {
                                        PackageInfo pInfo = pm.getPackageInfo(newApp.getPackage(), 0);
                                        int curVersionCode = pInfo.versionCode;

                                        int backupVersionCode = apk.versionCode;
                                        // Example: installed versionCode 20 against archive
                                        // versionCode 15 gives state 1, against 25 gives state 3,
                                        // and an equal value gives 2. A failed lookup also gives
                                        // 2.
                                        if (curVersionCode > backupVersionCode) {
                                            apk.setState(1);
                                        } else if (curVersionCode < backupVersionCode) {
                                            apk.setState(3);
                                        } else {
                                            apk.setState(2);
                                        }

                                        publishProgress(3, apk);

                                    } catch (Throwable e) {
                                        apk.setState(2);
                                    }

                                }

                            }

                            if (newApp.isSystemApp()) {
                                synchronized (mSysApp) {
                                    // Index 0 puts the newly installed app ahead of the scanned
                                    // ones.
                                    mSysApp.add(0, newApp);
                                }
                            } else {
                                synchronized (mUserApp) {
                                    mUserApp.add(0, newApp);
                                }
                            }

                            mAppMap.put(packageName, newApp);
                            publishProgress(2, newApp);
                        } catch (Throwable e) {

                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                return newApp;
            }

            ;
        }.executeParalel();
    }

    public int getApkStatus() {
        return mApkStatus;
    }

    /**
     * Returns the live list; code that changes it locks on it.
     */
    public ArrayList<ApkFileItem> getApks() {
        return mApks;
    }

    public App getApp(String packageName) {
        if (mAppMap != null) {
            return mAppMap.get(packageName);
        } else {
            return null;
        }

    }

    public long getBackupAppStorageSize() {
        return mBackupAppStorageSize;
    }

    public long getSdCardAppStorageSize() {
        return mSdCardAppStorageSize;
    }

    public long getUserAppStorageSize() {
        return mUserAppStorageSize;
    }

    /**
     * The part of the user-app total not on the sd card. Example: 500 MB of user apps with 120 MB
     * on the card gives 380 MB.
     */
    public long getInternalUserAppStorageSize() {
        return mUserAppStorageSize - mSdCardAppStorageSize;
    }

    public long getSystemAppStorageSize() {
        return mSystemAppStorageSize;
    }

    /**
     * Running totals in PackageStats units. The scan and the cache tasks raise them, and
     * removePackage lowers them.
     */
    private long mUserAppStorageSize = 0, mSdCardAppStorageSize = 0;
    private long mSystemAppStorageSize = 0;
    private long mBackupAppStorageSize = 0;

    private SizeObserver mSizeObserver;

    /**
     * Starts an archive listing, which does real work only while mApkStatus is INIT. loadApkInfo
     * chains a full parse after it, and doLoadApp chains an app scan.
     */
    public void loadApk(boolean loadApkInfo, boolean doLoadApp) {
        apkTask = new ApkLoader(loadApkInfo, doLoadApp);
        apkTask.executeParalel();
    }

    /**
     * Starts a scan only from INIT. The status is set to RUNNING before the task starts, so a
     * second call cannot start another scan. Once a scan has started or finished, doLoadApk only
     * starts an archive listing with parsing and no further app scan.
     */
    public void loadApp(boolean userFirst, boolean doLoadApk) {
        if (mAppStatus != STATUS_INIT) {
            if (doLoadApk) {
                apkTask = new ApkLoader(true, false);
                apkTask.executeParalel();
            }
            return;
        }
        mAppStatus = STATUS_RUNNING;
        appTask = new ScanAppTask(userFirst, doLoadApk);
        appTask.executeParalel();
    }

    /**
     * A null archive is ignored. Otherwise it removes the archive, tells apk listeners even if it
     * was not held, then detaches it from the installed app of the same package and reports that
     * app as changed.
     */
    public void removeApkFile(ApkFileItem apk) {
        if (mApks != null && apk != null) {
            synchronized (mApks) {
                mApks.remove(apk);
            }
            synchronized (mApkListener) {

                for (OnApkLoaderListener apkLoaderListener : mApkListener) {
                    apkLoaderListener.onApkRemoved(apk);
                }
            }

            App app = mAppMap.get(apk.getPkg());
            if (app != null) {
                app.removeBackupItem(apk);
                synchronized (mAppListener) {
                    for (OnAppLoaderListener appLoaderListener : mAppListener) {
                        appLoaderListener.onAppChanged(app);
                    }
                }
            }
        }
    }

    public void removeAppLoadListener(OnAppLoaderListener listener) {
        synchronized (mAppListener) {
            mAppListener.remove(listener);
        }
    }

    public void removeApkLoadListener(OnApkLoaderListener listener) {
        synchronized (mApkListener) {
            mApkListener.remove(listener);
        }
    }

    /**
     * Handles one uninstalled package; an empty name does nothing. The background step drops the
     * App from every list and from the map, and completion adjusts the totals and notifies
     * listeners.
     */
    public void removePackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        new AsyncTaskCompat<Void, Void, App>() {
            @Override
            protected App doInBackground(Void... params) {
                App app = getApp(packageName);
                if (app != null) {
                    // The map and the lists hold the same object. The screen that saw the
                    // uninstall may have taken it out of its list already; removing an absent
                    // element does nothing.
                    synchronized (mSysApp) {
                        mSysApp.remove(app);
                    }
                    synchronized (mUserApp) {
                        mUserApp.remove(app);
                    }
                    synchronized (mSDcardApp) {
                        mSDcardApp.remove(app);
                    }
                    synchronized (getAppCanMove()) {
                        getAppCanMove().remove(app);
                    }
                    synchronized (mAppsHasAutoStart) {
                        mAppsHasAutoStart.remove(app);
                    }
                    synchronized (mAppsHibernate) {
                        mAppsHibernate.remove(app);
                    }

                    mAppMap.remove(packageName);
                }

                return app;
            }

            @Override
            protected void onPostExecute(App result) {
                // Listeners are told only when the package was known. Its size leaves the totals
                // it was added to.
                if (result != null) {
                    if (result.isSystemApp()) {
                        // Subtracts the same getAppSize value the scan and the cache tasks added,
                        // so the totals stay consistent as long as the size was not changed
                        // elsewhere.
                        mSystemAppStorageSize -= result.getAppSize();
                    } else {
                        mUserAppStorageSize -= result.getAppSize();
                        if (result.isSdCardApp()) {
                            mSdCardAppStorageSize -= result.getAppSize();
                        }
                    }
                    synchronized (mAppListener) {
                        for (OnAppLoaderListener appLoaderListener : mAppListener) {
                            appLoaderListener.onAppRemoved(result);
                        }
                    }
                }
            }
        }.executeParalel();
    }

    /**
     * Detaches the singleton and returns all three statuses to INIT, so every stage can run again.
     * It zeroes the user, system and backup totals, empties the listener, system, user, archive
     * and map collections, and asks each tracked task to cancel.
     */
    public void reset() {
        synchronized (AppManBeta.class) {
            // Runs under the same class lock as get, so a concurrent get sees either the old
            // instance or a new one built after this.
            instance = null;
            mAppStatus = STATUS_INIT;
            mApkStatus = STATUS_INIT;
            mApkInfoStatus = STATUS_INIT;

            mUserAppStorageSize = 0;
            mSystemAppStorageSize = 0;
            mBackupAppStorageSize = 0;
            mAppListener.clear();
            mApkListener.clear();
            mSysApp.clear();
            mUserApp.clear();
            mApks.clear();
            mAppMap.clear();

            cancelTask(apkInfoLoader);
            cancelTask(apkTask);
            cancelTask(appTask);

            cancelTask(cacheScanTask);
            cancelTask(cacheSysScanTask);
        }
    }

    /**
     * A null task is skipped, and any throwable raised by cancel is printed, not propagated.
     */
    private void cancelTask(final AsyncTaskCompat task) {
        if (task != null) {
            try {
                task.cancel(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the sd-card total built up by the scan and cache tasks.
     */
    public void setSdCardAppStorageSize(long mSdCardAppStorageSize) {
        this.mSdCardAppStorageSize = mSdCardAppStorageSize;
    }

    /**
     * Receives the stats callback for one package at a time. invokeGetSize stores the latch and
     * starts the request, the callback records the result and counts the latch down, and the
     * caller reads succeeded and stats after await. One observer serves the whole scan, so
     * requests must not overlap; the scan ensures this by waiting on each latch before the next
     * package.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        private PackageManager mPm;
        private CountDownLatch mCount;
        boolean succeeded;
        PackageStats stats;

        public SizeObserver(PackageManager pm) {
            mPm = pm;
        }

        /**
         * The latch is stored before the request so the callback always has one to count down.
         */
        public void invokeGetSize(String pkgName, CountDownLatch count) {
            mCount = count;
            PackageUtil.getPackageSizeInfo(mPm, pkgName, this);
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            this.succeeded = succeeded;
            stats = pStats;
            mCount.countDown();
        }
    }

    /**
     * Callbacks arrive from task progress and completion steps. onAppLoaded can arrive several
     * times in one load: after the scan and after each cache task, because the totals change each
     * time.
     */
    public static interface OnAppLoaderListener {
        public void onAppLoaded();

        public void onAppLoadError(String msg);

        public void onAppChanged(App app);

        public void onAppRemoved(App app);

        public void onAppAdded(App result);

    }

    /**
     * onApkLoaded arrives when a listing completes with the DONE status, and at registration if
     * the listing is already done.
     */
    public static interface OnApkLoaderListener {
        public void onApkLoaded();

        public void onApkChanged(ApkFileItem apk);

        public void onApkRemoved(ApkFileItem apk);

        public void onApkAdded(ApkFileItem apk);
    }

    /**
     * Scans every installed package in the background. loadApp builds and publishes each App, and
     * the progress callback files it into the lists. Completion notifies listeners and chains the
     * user cache task, then the system cache task, then, with loadApk, the archive loader.
     */
    class ScanAppTask extends AsyncTaskCompat<Void, App, Void> {

        private boolean mUserFirst;

        public ScanAppTask(boolean userFirst, boolean loadApk) {
            mUserFirst = userFirst;
            mLoadApk = loadApk;
        }

        /**
         * An app already on external storage counts as movable. Otherwise only non-system apps can
         * qualify: a declared location of prefer-external or auto counts, internal-only does not,
         * and -1 counts only when the device default is 2. Example: a user app declaring -1 on a
         * device whose default is 0 gives false.
         */
        private boolean checkMovable(ApplicationInfo app, PackageInfo packageInfo) {
            boolean ok = (app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            if (!ok) {
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    switch (getInstallLocation(app)) {
                        case PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL:
                            ok = true;
                            break;
                        case PackageInfo.INSTALL_LOCATION_AUTO:
                            ok = true;
                            break;
                        case -1:
                            if (mInstallLocation == 2) ok = true;
                            break;
                    }
                }
            }
            return ok;
        }

        /**
         * Builds one App, measures its size and derives its flags, then publishes it and maps it.
         * A throwable after the size step skips the rest, so that package appears in neither the
         * lists nor the map.
         */
        private void loadApp(PackageManager pm, PackageInfo packageInfo, List<ResolveInfo> receivers,
                             List<RunningAppProcessInfo> runningPackages, ArrayList<String> devicePackages) {
            App app = new App(pm, packageInfo);

            try {
                // A latch of one blocks this background thread until the stats callback has stored
                // its result.
                CountDownLatch count = new CountDownLatch(1);
                mSizeObserver.invokeGetSize(packageInfo.packageName, count);
                try {
                    count.await();
                } catch (InterruptedException e) {
                    Log.i(TAG, "Failed computing size for pkg : " + packageInfo.packageName);
                }
                PackageStats stats = mSizeObserver.stats;

                // Size is code plus data plus cache, for example 10 + 4 + 1 MB = 15 MB. The app's
                // own package is not given the measured size.
                if (mSizeObserver.succeeded && stats != null
                        && !packageInfo.packageName.equals(mContext.getPackageName())) {
                    app.mAppSize = stats.codeSize + stats.dataSize + stats.cacheSize;
                }
            } catch (Throwable e) {
            }

            try {
                // Brings the freeze state in line with the enabled setting: it is added when the
                // app is disabled or disabled by the user, and removed otherwise.
                int enabled = pm.getApplicationEnabledSetting(app.getPackage());
                if (!app.isFrozen()
                        && (enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)) {
                    app.addState(App.STATE_FREEZE);
                } else if (app.isFrozen() && enabled != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        && enabled != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    app.removeState(App.STATE_FREEZE);
                }

                if (app.isSystemApp()) {
                    mSystemAppStorageSize += app.getAppSize();
                    // Marks core apps: those whose first signature matches the platform package's.
                    app.isCoreApp = isThisASystemPackage(pm, app);
                } else {
                    mUserAppStorageSize += app.getAppSize();
                    if (app.isSdCardApp()) {
                        mSdCardAppStorageSize += app.getAppSize();
                    }
                }

                app.isCanMove = true;
                // Without an sd card nothing is movable, whatever the app declares.
                if (mMovable) {
                    app.isCanMove = checkMovable(app.getAppInfo(), packageInfo);
                } else {
                    app.isCanMove = false;
                }

                // devicePackages lists the packages owning an active device admin component,
                // without duplicates.
                if (devicePackages.contains(app.getPackage())) {
                    app.addState(App.STATE_DEVICE_ADMIN);
                }

                // Only the first matching boot receiver of a package is recorded. A component
                // lookup that throws leaves -1, which counts as enabled.
                for (ResolveInfo autoStartReceiver : receivers) {
                    if (app.getPackage().equals(autoStartReceiver.activityInfo.packageName)) { // HAS AUTO START
                        app.addState(App.STATE_HAS_AUTO_START);
                        app.setComponent(new ComponentName(autoStartReceiver.activityInfo.packageName,
                                autoStartReceiver.activityInfo.name));

                        int enable = -1;
                        try {
                            enable = pm.getComponentEnabledSetting(app.component);
                        } catch (Throwable e) {
                        }
                        if (enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                                && enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            app.addState(App.STATE_ENABLE_AUTO_START);
                        } else {
                            app.removeState(App.STATE_ENABLE_AUTO_START);
                        }

                        break;
                    }
                }

                // update running
                for (RunningAppProcessInfo running : runningPackages) {
                    if (app.getPackage().equals(running.processName)) {
                        app.addState(App.STATE_RUNNING);
                        break;
                    }
                }

                // Publishes before mapping, so a listener handling onAppAdded may not yet find the
                // app through getApp.
                publishProgress(app);
                mAppMap.put(app.getPackage(), app);
            } catch (Throwable e) {
            }
        }

        /**
         * Gathers the package list, boot receivers including disabled ones, running processes and
         * active admin packages once, then loads each package. The app's own package is always
         * skipped. With mUserFirst, system apps are deferred: user apps load first, then internal
         * system apps, then system apps on external storage. Without it, all apps load in
         * install-list order.
         */
        private void loadAppData() {
            PackageManager pm = mContext.getPackageManager();

            List<PackageInfo> packages = pm.getInstalledPackages(0);

            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(
                    Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_DISABLED_COMPONENTS);
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

            List<RunningAppProcessInfo> runningPackages = am.getRunningAppProcesses();

            mSizeObserver = new SizeObserver(pm);

            ArrayList<PackageInfo> plainSystemApps = new ArrayList<PackageInfo>();
            ArrayList<PackageInfo> externalSystemApps = new ArrayList<PackageInfo>();

            DevicePolicyManager dp = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> devieComponentNames = dp.getActiveAdmins();
            ArrayList<String> devicePackages = new ArrayList<>();
            if (devieComponentNames != null) {
                for (ComponentName com : devieComponentNames) {
                    if (!devicePackages.contains(com.getPackageName())) {
                        devicePackages.add(com.getPackageName());
                    }
                }
            }

            for (PackageInfo packageInfo : packages) {
                if (isCancelled()) {
                    break;
                }

                ApplicationInfo app = packageInfo.applicationInfo;
                if (mUserFirst) {
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                            externalSystemApps.add(packageInfo);
                        } else {
                            plainSystemApps.add(packageInfo);
                        }

                        continue;
                    } else if (app.packageName.equals(mContext.getPackageName())) {
                        continue;
                    }

                } else {
                    if (app.packageName.equals(mContext.getPackageName())) {
                        continue;
                    }
                }

                loadApp(pm, packageInfo, receivers, runningPackages, devicePackages);
            }

            for (PackageInfo packageInfo : plainSystemApps) { // 2nd
                loadApp(pm, packageInfo, receivers, runningPackages, devicePackages);
            }

            for (PackageInfo packageInfo : externalSystemApps) { // 3rd
                loadApp(pm, packageInfo, receivers, runningPackages, devicePackages);
            }

            // Set in the background before completion notifies listeners. A listener that
            // registers in between is told at registration and again by onPostExecute.
            mAppStatus = STATUS_APP_DONE;
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadAppData();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            synchronized (mAppListener) {
                for (OnAppLoaderListener listener : mAppListener) {
                    notifyAppLoaded(listener);
                }
            }

            startExtCacheScannerTask();
        }

        @Override
        protected void onProgressUpdate(App[] values) {
            App app = values[0];

            if (app.isSystemApp()) {
                synchronized (mSysApp) {
                    mSysApp.add(app);
                }

            } else {
                synchronized (mUserApp) {
                    mUserApp.add(app);
                }

                if (app.isSdCardApp()) {
                    synchronized (getSdcardApp()) {
                        getSdcardApp().add(app);
                    }
                } else {
                    if (app.isCanMove) {
                        synchronized (getAppCanMove()) {
                            getAppCanMove().add(app);
                        }
                    }
                }

                if (app.hasAutoStart()) {
                    synchronized (mAppsHasAutoStart) {
                        mAppsHasAutoStart.add(app);
                    }
                }

                if (app.canHibernate()) {
                    synchronized (mAppsHibernate) {
                        mAppsHibernate.add(app);
                    }
                }
            }

            synchronized (mAppListener) {
                for (OnAppLoaderListener listener : mAppListener) {
                    listener.onAppAdded(values[0]);
                }
            }

        }

        /**
         * Whether the system cache task starts the archive loader when it finishes.
         */
        private boolean mLoadApk;


        /**
         * Scans a snapshot of the user list taken at this point. Its completion notifies again,
         * because the totals changed, and then starts the system-app pass.
         */
        protected void startExtCacheScannerTask() {
            cacheScanTask = new LoadExternalCacheTask() {
                protected void onPostExecute(Void result) {
                    synchronized (mAppListener) {
                        for (OnAppLoaderListener listener : mAppListener) {
                            notifyAppLoaded(listener);
                        }
                    }
                    startExtCacheScannerTaskForSysApp();

                }

                ;

            };
            cacheScanTask.executeParalel(mUserApp.toArray(new App[0]));

        }

        ;

        /**
         * Scans a snapshot of the system list. With mLoadApk it then starts ApkLoader(true, true),
         * whose closing loadApp(false, false) finds the status past INIT and starts nothing.
         */
        protected void startExtCacheScannerTaskForSysApp() {
            cacheSysScanTask = new LoadExternalCacheTask() {
                protected void onPostExecute(Void result) {
                    synchronized (mAppListener) {
                        for (OnAppLoaderListener listener : mAppListener) {
                            notifyAppLoaded(listener);
                        }
                    }
                    if (mLoadApk) {
                        apkTask = new ApkLoader(true, true);
                        apkTask.executeParalel();
                    }

                }

                ;

            };
            cacheSysScanTask.executeParalel(mSysApp.toArray(new App[0]));

        }

        ;

    }

    /**
     * Lists archives once per reset, then notifies apk listeners and optionally chains a full
     * parse and an app scan.
     */
    class ApkLoader extends AsyncTaskCompat<Void, Object, Void> {

        private boolean mLoadApkInfo;
        private boolean mLoadApp;

        public ApkLoader(boolean parseApk, boolean loadApp) {
            mLoadApkInfo = parseApk;
            mLoadApp = loadApp;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Apk scanning happens only while the status is still INIT, and only reset sets it
            // back. A second loader waits for a running scan and then finds it done.
            synchronized (mApks) {
                if (mApkStatus != STATUS_INIT) {
                    return null;
                }

                loadApkHoneyComb();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            synchronized (mApkListener) {
                for (OnApkLoaderListener l : mApkListener) {
                    notifyApkLoaded(l);
                }
            }

            if (mLoadApkInfo) {
                apkInfoLoader = new ApkInfoLoader() {
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        // now load app
                        if (mLoadApp) {
                            // Starts a scan only if none has begun, with system apps mixed into
                            // the first loop and no archive reload.
                            loadApp(false, false);
                        }
                    }
                };
                synchronized (mApks) {
                    // The parse works on an array copied under the lock, so later changes to mApks
                    // do not affect it.
                    apkInfoLoader.executeParalel(mApks.toArray(new ApkFileItem[0]));
                }
            } else {
                if (mLoadApp) {
                    loadApp(false, false);
                }
            }

        }

        /**
         * Queries the media store's external files for paths ending in .apk, sorted by title, and
         * keeps rows whose file still exists. It adds each archive's size to the backup total,
         * then appends them to mApks and marks the listing done. A failed query is logged, and the
         * status still becomes DONE, so there is no retry until reset.
         */
        private void loadApkHoneyComb() {
            ArrayList<ApkFileItem> apkTmpArray = new ArrayList<ApkFileItem>();
            try {
                Uri uri = MediaStore.Files.getContentUri("external");

                String selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk'";

                String SORT_ORDER = MediaStore.Files.FileColumns.TITLE + " ASC ";
                final Cursor cursor = mContext.getContentResolver().query(uri,
                        new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA},
                        selection, null, SORT_ORDER);

                ApkFileItem installer = null;
                try {

                    // The first moveToNext moves onto the first row; an empty result skips the
                    // loop.
                    if (cursor != null && cursor.moveToNext()) {
                        do {

                            if (isCancelled()) {
                                break;
                            }
                            // Index 1 is DATA and index 0 is _ID, following the projection order.
                            String path = cursor.getString(1);
                            File file = new File(path);
                            if (file.exists()) {
                                installer = new ApkFileItem(cursor.getLong(0), file);
                                installer.setNew(false);
                                apkTmpArray.add(installer);
                                mBackupAppStorageSize += installer.getSize();
                            }

                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } catch (Throwable e) {
                Logging.e(e);
            }

            // Runs while doInBackground holds the mApks lock, so the append cannot interleave with
            // addApkFile.
            mApks.addAll(apkTmpArray);

            mApkStatus = STATUS_APK_DONE;
        }

    }

    private void notifyApkLoaded(OnApkLoaderListener l) {
        if (mApkStatus == STATUS_APK_DONE) {
            l.onApkLoaded();
        }
    }

    /**
     * INIT and RUNNING produce no callback.
     */
    private void notifyAppLoaded(OnAppLoaderListener l) {
        if (mAppStatus == STATUS_APP_DONE) {
            l.onAppLoaded();
        } else if (mAppStatus == STATUS_ERR) {
            l.onAppLoadError(mStatusMsg);
        }
    }

    /**
     * Compares the app's first signature with that of the platform package "android", whose info
     * is fetched once and cached. Any throwable, or an app without signatures, yields false.
     */
    private boolean isThisASystemPackage(PackageManager pm, App app) {
        boolean res = false;

        try {
            if (mSysPackageInfo == null) {
                mSysPackageInfo = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            }
            PackageInfo appPackageInfo = pm.getPackageInfo(app.getPackage(), PackageManager.GET_SIGNATURES);
            if (appPackageInfo != null && appPackageInfo.signatures != null && mSysPackageInfo.signatures[0].equals(appPackageInfo.signatures[0])) {
                res = true;
            }
        } catch (Throwable e) {

        }

        return res;
    }

    private PackageInfo mSysPackageInfo;

    /**
     * The most recently started parse task, kept so reset can cancel it.
     */
    private ApkInfoLoader apkInfoLoader;

    /**
     * Parses each archive with getPackageArchiveInfo, attaches it to the installed app of the same
     * package and reports that app. It then fills the label, version, package and icon and grades
     * the archive against the installed version, publishing the archive after each item.
     */
    class ApkInfoLoader extends AsyncTaskCompat<ApkFileItem, Object, Void> {
        // Set for the loader of addApkFile, which parses its archive at any time.
        boolean mAdded;

        @Override
        protected void onProgressUpdate(Object[] values) {
            int code = (Integer) values[0];
            if (code == 2) { // APP
                App app = (App) values[1];
                synchronized (mApkListener) {
                    for (OnAppLoaderListener appLoaderListener : mAppListener) {
                        appLoaderListener.onAppChanged(app);
                    }
                }
            } else if (code == 3) { // APK
                synchronized (mApkListener) {
                    ApkFileItem apk = (ApkFileItem) values[1];
                    for (OnApkLoaderListener apkLoaderListener : mApkListener) {
                        apkLoaderListener.onApkChanged(apk);
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(ApkFileItem... params) {
            // Only the first full info loader since the last reset processes its items; any later
            // one returns at once. A loader from addApkFile neither waits for nor changes that
            // status.
            if (mApkInfoStatus != STATUS_INIT && !mAdded) {
                return null;
            }

            if (!mAdded) mApkInfoStatus = STATUS_RUNNING;

            if (params != null) {
                PackageManager pm = mContext.getPackageManager();
                for (ApkFileItem apkItem : params) {
                    try {

                        if (isCancelled()) {
                            return null;
                        }

                        final String apkFilePath = apkItem.getFile().getAbsolutePath();
                        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFilePath,
                                PackageManager.GET_ACTIVITIES);

                        // getPackageArchiveInfo returns null for an unreadable archive; the
                        // resulting exception is caught and the item gets state 4.
                        String pkg = packageInfo.applicationInfo.packageName;
                        App app = mAppMap.get(pkg);
                        if (app != null) {
                            app.addBackupItem(apkItem);
                            publishProgress(2, app);
                        }

                        // parse data
                        ApplicationInfo appInfo = packageInfo.applicationInfo;
                        // Points both source paths at the archive so loadLabel and loadIcon read
                        // resources from that file.
                        appInfo.sourceDir = apkFilePath;
                        appInfo.publicSourceDir = apkFilePath;

                        apkItem.setLabel(appInfo.loadLabel(pm));
                        apkItem.setVersion(packageInfo.versionName);
                        apkItem.versionCode = packageInfo.versionCode;
                        apkItem.setPkg(pkg);
                        apkItem.setIcon(appInfo.loadIcon(pm));

                        // Throws when the package is not installed, so such an archive also ends
                        // in state 4, after its label and icon are already set.
                        PackageInfo pInfo = pm.getPackageInfo(packageInfo.packageName, 0);
                        int curVersionCode = pInfo.versionCode;

                        int backupVersionCode = packageInfo.versionCode;
                        // Example: installed versionCode 7 against archive versionCode 5 gives
                        // state 1, 9 gives state 3, and 7 gives state 2.
                        if (curVersionCode > backupVersionCode) {
                            apkItem.setState(1);
                        } else if (curVersionCode < backupVersionCode) {
                            apkItem.setState(3);
                        } else {
                            apkItem.setState(2);
                        }

                    } catch (Throwable e) {
                        apkItem.setState(4);
                    }

                    // Published for every item, whether grading succeeded or not.
                    publishProgress(3, apkItem);
                }
            }

            if (!mAdded) mApkInfoStatus = STATUS_APK_INFO_DONE;

            return null;
        }

    }

    /**
     * For each app, sums the sizes of Android/data/<package> under every storage root from
     * StorageUtil and publishes any nonzero sum. The progress callback adds the sum to the
     * matching totals and to the app's size, then reports the app as changed. Example: 30 MB on
     * primary storage and 10 MB on the card adds 40 MB.
     */
    class LoadExternalCacheTask extends AsyncTaskCompat<App, Object, Void> {
        @Override
        protected void onProgressUpdate(Object[] values) {
            App app = (App) values[0];
            final Long size = (Long) values[1];

            if (app.isSystemApp()) {
                mSystemAppStorageSize += size;

            } else {
                mUserAppStorageSize += size;
                if (app.isSdCardApp()) {
                    mSdCardAppStorageSize += size;
                }
            }

            app.mAppSize += size;

            synchronized (mAppListener) {
                for (OnAppLoaderListener appLoaderListener : mAppListener) {
                    appLoaderListener.onAppChanged(app);
                }
            }
        }

        @Override
        protected Void doInBackground(App... params) {

            if (params == null) {
                return null;
            }

            ArrayList<StorageInfo> storages = StorageUtil.getStorageInformation(mContext);

            for (App app : params) {

                try {

                    if (isCancelled()) {
                        return null;
                    }

                    long size = 0;
                    for (StorageInfo info : storages) {
                        File dir = new File(info.path +
                                "/Android/data/" + app.getPackage());
                        // A missing folder on a storage root adds nothing.
                        if (dir.isDirectory()) {
                            size += StorageUtil.calculateSize(dir);
                        }
                    }

                    // A zero sum is not published, so apps without external data raise no change
                    // callback.
                    if (size != 0) {
                        publishProgress(app, size);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

    }

    /**
     * The user and system cache passes, kept so reset can cancel them.
     */
    public LoadExternalCacheTask cacheScanTask;
    public LoadExternalCacheTask cacheSysScanTask;

    /**
     * The current scan and archive listing tasks, replaced each time a new one starts and
     * cancelled by reset.
     */
    private ScanAppTask appTask;
    private ApkLoader apkTask;

}
