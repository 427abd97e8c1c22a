package com.mivavan.rambooster.service;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class RamBoosterWidget extends AppWidgetProvider {
    public static void updateWidgetInfo(Context context, long memoryAvailable) {
    }
}
