/*
 * The same widget as RamBoosterWidget, with its own layout and a state line stacked under the RAM
 * figure. buildViews supplies the RAM text and the boost tap, and push updates every 1x2 widget.
 */
package com.mivavan.rambooster.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.util.BoostUtil;

/**
 * The 1x2 widget: available RAM with a state line, stacked.
 */
public class RamBoosterWidget_1x2 extends RamBoosterWidget {

    /**
     * memoryAvailable is in MB, as buildViews expects, and stateName is a string resource id.
     */
    public static void updateWidgetInfo_1x2(Context context, long memoryAvailable, int stateName) {
        RemoteViews views = buildViews(context, RamBoosterWidget_1x2.class, R.layout.widget_ram_booster_1x2, memoryAvailable);
        views.setTextViewText(R.id.widget_state, context.getString(stateName));
        push(context, RamBoosterWidget_1x2.class, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgetInfo_1x2(context, BoostUtil.getAvailMemory(context) / 1048576L, R.string.free_view);
    }
}
