/*
 * Stand-in for the ads SDK set-up (an ad service is not rebuilt here): nothing to initialise.
 */
package com.mivavan.rambooster;

import android.app.Activity;

public class AdHelper {
    public static void initialize(Activity activity) {
    }
}
