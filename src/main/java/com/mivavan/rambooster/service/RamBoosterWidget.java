package com.mivavan.rambooster.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.util.BoostUtil;

/**
 * The 1x1 home-screen widget: available RAM, and a tap boosts. The other widgets extend it for
 * the tap.
 */
public class RamBoosterWidget extends AppWidgetProvider {
    static final String ACTION_BOOST = "com.mivavan.rambooster.widget.BOOST";

    public static void updateWidgetInfo(Context context, long memoryAvailable) {
        RemoteViews views = buildViews(context, RamBoosterWidget.class, R.layout.widget_ram_booster, memoryAvailable);
        push(context, RamBoosterWidget.class, views);
    }

    /** The RAM figure (MB) and a tap that sends the boost to the widget's own receiver. */
    static RemoteViews buildViews(Context context, Class<?> provider, int layout, long memoryAvailable) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setTextViewText(R.id.widget_ram, Formatter.formatShortFileSize(context, memoryAvailable * 1048576L));
        Intent intent = new Intent(context, provider).setAction(ACTION_BOOST);
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context, 0, intent, 0));
        return views;
    }

    static void push(Context context, Class<?> provider, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, provider)), views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgetInfo(context, BoostUtil.getAvailMemory(context) / 1048576L);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_BOOST.equals(intent.getAction())) {
            BoostUtil.killProcessV2(context, 3, true);
            // The tapped widget shows the new figure even where BoostUtil.updateWidget skips it
            onUpdate(context, AppWidgetManager.getInstance(context), null);
            return;
        }
        super.onReceive(context, intent);
    }
}
