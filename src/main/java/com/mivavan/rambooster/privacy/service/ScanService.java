package com.mivavan.rambooster.privacy.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.util.PrivacyUtil;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.Config;

/**
 * Scores every installed app, system ones too (the screens leave those out unless the settings
 * allow), into DbHelper, then stores the scan date and sends the broadcast on which the privacy
 * groups reload.
 */
public class ScanService extends Service {
    public static final String ACTION_SCAN_DONE = "RECEIVER_APP_UNINSTALL";

    public static void startScanApp(Context ctx, boolean showResult) {
        // showResult: no caller asks for a result screen yet
        ctx.startService(new Intent(ctx, ScanService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final PrivacyUtil pu = PrivacyUtil.getInstance(getApplicationContext());
        if (pu.isRunning())
            return START_NOT_STICKY;
        pu.setRunning(true);
        new AsyncTaskCompat<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                PackageManager pm = getPackageManager();
                DbHelper db = DbHelper.getInstance(ScanService.this);
                for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                    try {
                        AppInfo info = AppInfo.createAppInfo(pm, ai);
                        // the user's trust survives a rescan and keeps the app at level 0
                        AppInfo old = db.getAppInfo(ai.packageName);
                        if (old != null)
                            info.trust = old.trust;
                        info.caculatorPrivacyIndexes(pm, pu);
                        db.updateApp(info, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                pu.setRunning(false);
                pu.destroy();
                Config.get(ScanService.this).setLastScanDate(System.currentTimeMillis());
                sendBroadcast(new Intent(ACTION_SCAN_DONE));
                stopSelf();
            }
        }.executeParalel();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
