package com.mivavan.rambooster.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The floating RAM widget and the screen-on booster.
 */
public class SystemViewService extends Service {

    public static void startSystemViewService(Context context, String action) {
    }

    public static void start(Context context) {
    }

    public static void start(Context context, String action) {
    }

    public static void setAction(Context context, String action) {
    }

    public static void setResfreshDataRam(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
