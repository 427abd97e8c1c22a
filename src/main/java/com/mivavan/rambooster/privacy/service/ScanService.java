package com.mivavan.rambooster.privacy.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Scans the installed apps for the privacy advisor.
 */
public class ScanService extends Service {

    public static void startScanApp(Context context, boolean showResult) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
