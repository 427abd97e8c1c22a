/*
 * Stand-in for the ads SDK and its wrapper (an ad service is not rebuilt here): nothing to
 * initialise, and it loads and shows nothing.
 */
package com.mivavan.rambooster;

import android.app.Activity;
import android.content.Context;

public class AdHelper {
    public static void initialize(Activity activity) {
    }

    /** Preloads the interstitial of the key. */
    public static void preloadInterstitial(Activity activity, String key) {
    }

    /** Loads a banner into the container. */
    public static void loadBanner(Activity activity, int containerId) {
    }

    /** Shows the interstitial of the key when one is loaded. */
    public static void showInterstitial(Context context, String key) {
    }

    /** Shows the pending interstitial on back. */
    public static void showInterstitialOnBack() {
    }
}
