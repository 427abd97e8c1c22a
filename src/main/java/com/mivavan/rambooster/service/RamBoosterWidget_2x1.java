package com.mivavan.rambooster.service;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class RamBoosterWidget_2x1 extends AppWidgetProvider {
    public static void updateWidgetInfo_2x1(Context context, long memoryAvailable, int stateName) {
    }
}
