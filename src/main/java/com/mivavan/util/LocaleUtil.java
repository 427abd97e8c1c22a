package com.mivavan.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the display language chosen in the settings ("" follows the system).
 */
public class LocaleUtil {
    public static final String LANGUAGE = "display_language";

    public static void setLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE, "");
        // The system's own locale, so a language chosen earlier in this process is undone.
        Locale locale = TextUtils.isEmpty(lang) ? Resources.getSystem().getConfiguration().locale
                : lang.contains("_")
                ? new Locale(lang.substring(0, lang.indexOf('_')), lang.substring(lang.indexOf('_') + 1))
                : new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
