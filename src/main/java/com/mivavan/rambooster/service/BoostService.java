package com.mivavan.rambooster.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The junk reminder.
 */
public class BoostService extends Service {

    public static void setScanJunkAlarm(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
