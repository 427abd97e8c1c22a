/*
 * Draws the 4x1 and 3x1 widgets. buildViews from RamBoosterWidget supplies the RAM text and the
 * boost tap, and the first running-process icons are drawn into bitmaps for the fixed icon slots.
 * push then sends the result to every widget of the chosen provider. The nested class changes only
 * the icon count, which also picks that provider.
 */
package com.mivavan.rambooster.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.model.DetailProcess;
import com.mivavan.rambooster.util.BoostUtil;

import java.util.ArrayList;

/**
 * The 4x1 widget (and its 3x1 form): the icons of the apps a boost would stop, and available RAM.
 */
public class AppRamBoosterWidget extends RamBoosterWidget {
    /**
     * Any maxIcons other than MaxIcon3x1 selects the 4x1 provider.
     */
    public static int MaxIcon4x1 = 4;
    public static int MaxIcon3x1 = 3;
    private static final int[] ICONS = { R.id.widget_icon_1, R.id.widget_icon_2, R.id.widget_icon_3,
            R.id.widget_icon_4 };
    /**
     * RemoteViews carries bitmaps rather than drawables, so each icon is drawn into a 96 x 96
     * pixel bitmap.
     */
    private static final int ICON_SIZE = 96;

    /** memoryAvailable in bytes; maxIcons chooses the 4x1 or the 3x1 widget. */
    public static void updateWidgetInfo(Context context, long memoryAvailable, int maxIcons) {
        Class<?> provider = maxIcons == MaxIcon3x1 ? AppRamBoosterWidget3x1.class : AppRamBoosterWidget.class;
        // buildViews expects MB and multiplies back by 1048576, so anything under a whole MB is
        // dropped.
        RemoteViews views = buildViews(context, provider, R.layout.widget_app_ram_booster, memoryAvailable / 1048576L);
        ArrayList<DetailProcess> apps = BoostUtil.getRunningProcess(context, maxIcons);
        for (int i = 0; i < ICONS.length; i++) {
            // Slots past the end of the list, or whose process has no icon, are hidden.
            Drawable icon = i < apps.size() ? apps.get(i).getIcon() : null;
            if (icon == null) {
                views.setViewVisibility(ICONS[i], View.GONE);
                continue;
            }
            Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
            icon.draw(new Canvas(bitmap));
            views.setViewVisibility(ICONS[i], View.VISIBLE);
            views.setImageViewBitmap(ICONS[i], bitmap);
        }
        push(context, provider, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Passes bytes, because updateWidgetInfo does the division to MB itself.
        updateWidgetInfo(context, BoostUtil.getAvailMemory(context), MaxIcon4x1);
    }

    /** The 3x1 form. */
    public static class AppRamBoosterWidget3x1 extends AppRamBoosterWidget {
        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            updateWidgetInfo(context, BoostUtil.getAvailMemory(context), MaxIcon3x1);
        }
    }
}
