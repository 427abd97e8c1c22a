/*
 * Resolves one widget theme, chosen by an integer key, into drawable ids and two tint colours that
 * the widget and notification code read. The constructor maps the key to a style through an array
 * resource, applies that style to the context theme, and reads six theme attributes into the
 * public fields. The fields start with fallback values, which stay whenever a lookup fails.
 * getColorFilter and getDrawableIcon then pick the enabled or disabled colour for each icon.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.belrolia.librarywidget.R$array;
import com.belrolia.librarywidget.R$attr;
import com.belrolia.librarywidget.R$drawable;
import com.belrolia.librarywidget.R$string;
import com.belrolia.librarywidget.R$style;

public class WidgetTheme {

    public String name_theme = "light";
    public int prototype = R$drawable.prototype_light_small;
    public int bg_main = R$drawable.bg_widget_dark;
    public int bg_action = R$drawable.bg_action_dark;
    public int color_enable = Color.BLACK;
    public int color_disable = Color.WHITE;

    public Context context;
    public int mKeyTheme;

    public WidgetTheme() {
    }

    public WidgetTheme(Context context, int keyTheme) {
        Resources.Theme theme = context.getTheme();
        mKeyTheme = keyTheme;
        // Must be set before getThemeResId runs, because that method reads resources through this
        // field.
        this.context = context;
        try {
            int resTheme = getThemeResId(keyTheme);
            this.context.setTheme(resTheme);
            // Applied with force true to the theme fetched before setTheme, so the style's values
            // replace any already there before the attributes are read from that same theme
            // object.
            theme.applyStyle(resTheme, true);
            int[] attrs = {
                    R$attr.name_theme,
                    R$attr.prototype,
                    R$attr.bg_widget,
                    R$attr.bg_action,
                    R$attr.color_enable,
                    R$attr.color_disable,
            };
            // Index n of the returned array matches attrs[n]; the getters below rely on that
            // order.
            TypedArray array = theme.obtainStyledAttributes(attrs);
            name_theme = context.getString(array.getResourceId(0, R$string.theme_light));
            prototype = array.getResourceId(1, prototype);
            bg_main = array.getResourceId(2, bg_main);
            bg_action = array.getResourceId(3, bg_action);

            color_enable = array.getColor(4, Color.BLACK);
            color_disable = array.getColor(5, Color.WHITE);

            // If any step above throws, the empty catch leaves the remaining fields at the values
            // they held so far.
            array.recycle();
        } catch (Throwable ex) {
        }

    }

    /**
     * keyTheme is an index into R$array.list_theme_widget. An entry without a resource gives 0.
     * The dark style is kept only when the lookup throws.
     */
    public int getThemeResId(int keyTheme) {
        int resTheme = R$style.Theme_Widget_dark;
        try {
            TypedArray array = context.getResources().obtainTypedArray(R$array.list_theme_widget);
            resTheme = array.getResourceId(keyTheme, 0);
            array.recycle();
        } catch (Throwable ex) {
        }
        return resTheme;
    }

    public int getColorFilter(boolean isEnable) {
        if (isEnable)
            return color_enable;
        return color_disable;
    }

    public Drawable getDrawableIcon(int idIcon, boolean isEnable) {
        // mutate: drawables of one resource share their state, so a tint would recolour the others.
        Drawable draw = context.getResources().getDrawable(idIcon).mutate();
        draw.setColorFilter(isEnable ? color_enable : color_disable, PorterDuff.Mode.SRC_ATOP);
        return draw;
    }
}
