package com.mivavan.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages, web pages, e-mail and screens. Callers may pass an application context, so
 * every intent starts in a new task.
 */
public class Intents {

    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
        }
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openUrl(Activity activity, int urlRes) {
        openUrl(activity, activity.getString(urlRes));
    }

    public static void openMivaVanStore(Context context) {
        openUrl(context, context.getString(R.string.store_url));
    }

    public static void openMivaVanSupport(Context context) {
        startEmailIntent(context, context.getString(R.string.feedback_email),
                context.getString(R.string.app_name) + " - Support", "");
    }

    public static void startMarketAppActivity(Context context, String pkg) {
        openUrl(context, context.getString(R.string.common_market_app_pattern, pkg));
    }

    public static void startMarketAppActivity(Activity activity) {
        startMarketAppActivity(activity, activity.getPackageName());
    }

    public static void startEmailIntent(Context context, String email, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    public static void startActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }
}
