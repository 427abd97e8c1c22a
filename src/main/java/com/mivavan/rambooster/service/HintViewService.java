/*
 * Holds at most one overlay TextView. show starts the service with text; the first start adds the
 * view to the window manager, and later starts only change its text. hide stops the service, so
 * onDestroy removes the view. mHintView is null whenever no view is attached.
 */
package com.mivavan.rambooster.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivavan.rambooster.util.AppUtil;

/**
 * Shows a line of guide text above other apps (the system app-details screen), telling the user
 * what to press there. Needs the overlay permission; without it nothing is shown.
 */
public class HintViewService extends Service {
    private static final String EXTRA_TEXT = "text";
    private TextView mHintView;

    public static void show(Context context, String text) {
        context.startService(new Intent(context, HintViewService.class).putExtra(EXTRA_TEXT, text));
    }

    public static void hide(Context context) {
        context.stopService(new Intent(context, HintViewService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent == null ? null : intent.getStringExtra(EXTRA_TEXT);
        // A missing text, or a start without the overlay permission, stops the service; a view
        // already shown is then removed by onDestroy.
        if (text == null || !AppUtil.canShowFloatingWidget(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (mHintView == null) {
            mHintView = new TextView(this);
            mHintView.setTextColor(Color.WHITE);
            // Black at alpha 0xCC out of 0xFF, about 80% opaque.
            mHintView.setBackgroundColor(0xCC000000);
            mHintView.setGravity(Gravity.CENTER);
            // 16 dp in pixels; at density 2.0 this is 32.
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            mHintView.setPadding(pad, pad, pad, pad);
            // The window is neither focusable nor touchable, so taps pass through to the screen
            // below. API 26 and up require TYPE_APPLICATION_OVERLAY for such windows.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.BOTTOM;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(mHintView, lp);
        }
        mHintView.setText(text);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mHintView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mHintView);
            mHintView = null;
        }
        super.onDestroy();
    }
}
