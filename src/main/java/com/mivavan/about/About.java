package com.mivavan.about;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the about screen. It is called with an application context, hence the new task. The
 * screen carries no ads, so hasAd changes nothing there.
 */
public class About {
    public static void show(Context context, boolean hasAd) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
