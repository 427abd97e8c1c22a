package com.mivavan.rambooster.service;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class AppRamBoosterWidget extends AppWidgetProvider {
    public static int MaxIcon4x1 = 4;
    public static int MaxIcon3x1 = 3;

    public static void updateWidgetInfo(Context context, long memoryAvailable, int maxIcons) {
    }
}
