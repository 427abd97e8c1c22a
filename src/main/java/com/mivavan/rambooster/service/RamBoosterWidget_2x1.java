/*
 * The same widget as RamBoosterWidget, with its own layout and a state line beside the RAM figure.
 * buildViews supplies the RAM text and the boost tap, and push updates every 2x1 widget.
 */
package com.mivavan.rambooster.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.util.BoostUtil;

/**
 * The 2x1 widget: available RAM with a state line.
 */
public class RamBoosterWidget_2x1 extends RamBoosterWidget {

    /**
     * memoryAvailable is in MB, as buildViews expects, and stateName is a string resource id.
     */
    public static void updateWidgetInfo_2x1(Context context, long memoryAvailable, int stateName) {
        RemoteViews views = buildViews(context, RamBoosterWidget_2x1.class, R.layout.widget_ram_booster_2x1, memoryAvailable);
        views.setTextViewText(R.id.widget_state, context.getString(stateName));
        push(context, RamBoosterWidget_2x1.class, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgetInfo_2x1(context, BoostUtil.getAvailMemory(context) / 1048576L, R.string.free_view);
    }
}
