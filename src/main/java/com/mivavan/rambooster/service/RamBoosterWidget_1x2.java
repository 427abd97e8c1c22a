package com.mivavan.rambooster.service;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class RamBoosterWidget_1x2 extends AppWidgetProvider {
    public static void updateWidgetInfo_1x2(Context context, long memoryAvailable, int stateName) {
    }
}
