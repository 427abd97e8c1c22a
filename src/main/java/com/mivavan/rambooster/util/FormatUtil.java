/*
 * Formats values for display: two HTML patterns that each leave one %.1f slot for a RAM figure in
 * GB or MB, with a font color chosen for a dark or light background, a first-letter capitalizer
 * and a medium-length date.
 */
package com.mivavan.rambooster.util;

import java.text.DateFormat;
import java.util.Date;

public class FormatUtil {

    /** Pattern for the RAM figure of the dashboard: one float, in GB or MB. */
    public static String hightLightRamUseMain(boolean inGb, boolean isDark) {
        return "<font color=\"" + (isDark ? "#FFFFFF" : "#212121") + "\"><b>%.1f</b></font> " + (inGb ? "GB" : "MB");
    }

    public static String hightLightRamTotalMain(boolean inGb, boolean isDark) {
        return " <font color=\"" + (isDark ? "#B2EBF2" : "#00796B") + "\"><b>%.1f</b></font> " + (inGb ? "GB" : "MB");
    }

    /**
     * Null or empty input gives an empty string; otherwise only the first char is uppercased, so
     * "boost" becomes "Boost".
     */
    public static String capitalize(CharSequence text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        String s = text.toString();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String convertTime(long millis) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
    }
}
