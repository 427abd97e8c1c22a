/*
 * Stand-in for the ad network wrapper (an ad service is not rebuilt here): it loads and shows
 * nothing.
 */
package y6;

import android.app.Activity;
import android.content.Context;

public class a_2 {
    /** Preloads the interstitial of the key. */
    public static void k(Activity activity, String key) {
    }

    /** Loads a banner into the container. */
    public static void m(Activity activity, int containerId) {
    }

    /** Shows the interstitial of the key when one is loaded. */
    public static void e(Context context, String key) {
    }

    /** Shows the pending interstitial on back. */
    public static void b() {
    }
}
