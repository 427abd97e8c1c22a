package com.mivavan.rambooster.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the scheduled boost, cache clean and widget refresh.
 */
public class SchedulerReceiver extends BroadcastReceiver {

    public static void broadcast(Context context, String action) {
    }

    public static void removeBroadcastRefresh(Context context, String action) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
