package com.belrolia.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.belrolia.util.MyUtil;

/**
 * Refreshes the toolbar notification when a system setting changes, so toggles show it.
 */
public class SettingObserver extends ContentObserver {
    private final Context context;

    public SettingObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        MyUtil.updateNotification(context);
    }
}
