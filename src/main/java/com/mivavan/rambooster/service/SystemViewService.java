/*
 * Keeps a foreground service that owns the floating RAM view and a screen on/off receiver.
 * onCreate registers the receiver and adds the view. onStartCommand dispatches the actions and
 * stops the service once both features are off. The RAM text is refreshed by the SchedulerReceiver
 * REFRESH chain, which addView starts and removeView cancels, and which reaches this instance
 * through sInstance. In launcher-only mode a runnable polls usage events every second to hide the
 * view in other apps. The drag listener moves the window and stores its place.
 */
package com.mivavan.rambooster.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;

/**
 * The floating RAM widget and the screen-on booster. It stops itself when neither is on.
 */
public class SystemViewService extends Service {
    static final String UPDATE_VIEW = "com.mivavan.rambooster.update_view";
    static final String REMOVE_VIEW = "com.mivavan.rambooster.remove_view";
    static final String UPDATE_CONFIG_VIEW = "com.mivavan.rambooster.update_config_view";
    static final String START_APP_WATCH = "com.mivavan.rambooster.START_APP_WATCH";
    static final String STOP_APP_WATCH = "com.mivavan.rambooster.STOP_APP_WATCH";
    private static final int NOTIFICATION_ID = 1101;
    /**
     * Poll period of the app watch, in ms; getForegroundPackage also looks back ten times this
     * long.
     */
    private static final long WATCH_DELAY = 1000;

    // The running service, so that a refresh from anywhere reaches its view
    private static SystemViewService sInstance;

    /**
     * Main-looper handler, so the watch runnable reads and changes the views on the thread that
     * created them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Config mConf;
    private SharedPreferences mShared;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private View mView;
    private TextView mRamText;
    /**
     * mFullScreen and mOutOfLauncher both feed updateVisibility; mWatching keeps the watch
     * runnable from being posted twice.
     */
    private boolean mWatching, mFullScreen, mOutOfLauncher;
    /**
     * -1 means no screen-off has been seen since the last screen-on.
     */
    private long mScreenOffTime = -1;

    /**
     * A null action gives a plain start, which rebuilds the floating view.
     */
    public static void startSystemViewService(Context context, String action) {
        Intent intent = new Intent(context, SystemViewService.class);
        if (action != null) {
            intent.setAction(action);
        }
        context.startService(intent);
    }

    public static void start(Context context) {
        startSystemViewService(context, null);
    }

    public static void start(Context context, String action) {
        startSystemViewService(context, action);
    }

    public static void setAction(Context context, String action) {
        startSystemViewService(context, action);
    }

    /** Shows the current available RAM on the floating widget and on the home-screen widgets. */
    public static void setResfreshDataRam(Context context) {
        // Read once in bytes: the home-screen widgets get MB and the floating view gets the bytes.
        final long avail = BoostUtil.getAvailMemory(context);
        BoostUtil.updateWidget(context, avail / 1048576L, R.string.free_view);
        // Boosts may run on a worker thread; the view belongs to the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Null when the service is not running, and then the update is dropped.
                if (sInstance != null) {
                    sInstance.updateRam(avail);
                }
            }
        });
    }

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mScreenOffTime = SystemClock.elapsedRealtime();
            } else if (mScreenOffTime >= 0) {
                // elapsedRealtime keeps counting during sleep. Off at 1,000,000 ms and on at
                // 1,400,000 ms gives 400,000, past the 300,000 ms (five minutes) default, so a
                // boost runs.
                long off = SystemClock.elapsedRealtime() - mScreenOffTime;
                mScreenOffTime = -1;
                if (mConf.hasAutoBoosterWhenScreenOn()
                        && off >= SchedulerReceiver.getLong(mShared, "time_booster-when_screen_off", 300000)) {
                    BoostUtil.killProcessV2(context, 5, true);
                }
            }
        }
    };

    private final Runnable mWatchRunnable = new Runnable() {
        @Override
        public void run() {
            // A null result leaves the last visibility as it was.
            String pkg = getForegroundPackage();
            if (pkg != null) {
                // Launchers were marked at start (Config.createPrefrenceLanucher)
                mOutOfLauncher = !pkg.equals(getPackageName())
                        && !AppUtil.getPreferenceStringExist(SystemViewService.this, pkg);
                updateVisibility();
            }
            // Reposts itself until stopWatch removes it.
            mHandler.postDelayed(this, WATCH_DELAY);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mConf = Config.get(this);
        mShared = PreferenceManager.getDefaultSharedPreferences(this);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Started with startForegroundService too, so it must go to the foreground at once
        Intent open = new Intent(this, ActivityMain.class);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.system_view_running))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .build();
        startForeground(NOTIFICATION_ID, notification);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered at runtime, so the service
        // must be running for the screen-on boost.
        registerReceiver(mScreenReceiver, filter);
        // addView may add nothing; the service still runs for the screen-on booster.
        addView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // REMOVE_VIEW only takes the view away; the check below decides whether the service stays.
        if (REMOVE_VIEW.equals(action)) {
            removeView();
        } else if (UPDATE_CONFIG_VIEW.equals(action)) {
            updateConfig();
        } else if (START_APP_WATCH.equals(action)) {
            startWatch();
        } else if (STOP_APP_WATCH.equals(action)) {
            stopWatch();
        } else {
            // update_view or a plain start: build the widget again with the current settings
            removeView();
            addView();
        }
        if (!mConf.hasShowOverLayWidget() && !mConf.hasAutoBoosterWhenScreenOn()) {
            stopSelf();
        }
        // After a kill the system restarts the service with a null intent, which takes the rebuild
        // branch.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        removeView();
        unregisterReceiver(mScreenReceiver);
        stopForeground(true);
        // Cleared so that later refreshes skip this destroyed instance.
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void addView() {
        // Returns while a view exists, so no second window is added; it also returns when the
        // feature is off or overlays are not allowed.
        if (mView != null || !mConf.hasShowOverLayWidget() || !AppUtil.canShowFloatingWidget(this)) {
            return;
        }
        boolean circle = mConf.hasStyleCircleFloatingWidget();
        // Inflated against a parent so the layout's own size (56 dp for the circle) is kept for the
        // window below; without one it is lost and the circle shrinks round its text.
        mView = LayoutInflater.from(this).inflate(
                circle ? R.layout.floating_widget_circle : R.layout.floating_widget, new FrameLayout(this), false);
        mRamText = (TextView) mView.findViewById(R.id.floating_ram);
        // With size_notification at 150, the text is 14 * 150 / 100 = 21 sp.
        if (!circle) {
            // The circle has a fixed size; the other style scales by "size_notification" percent
            mRamText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    14 * SchedulerReceiver.getLong(mShared, "size_notification", 100) / 100f);
        }
        // Width and height come from the inflated layout, kept by inflating against a parent.
        mParams = new WindowManager.LayoutParams(mView.getLayoutParams().width,
                mView.getLayoutParams().height,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // TOP | LEFT makes x and y offsets from the top-left corner.
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Stored in ten-thousandths of the display, as ActivityMain's default 9700 x 5000
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On a 1080 x 1920 display, the default 9700 x 5000 gives x = 1080 * 9700 / 10000 = 1047
        // (integer division) and y = 960.
        mParams.x = mConf.getOverlayFloatWidthNew1() * dm.widthPixels / 10000;
        mParams.y = mConf.getOverlayFloatHeightNew1() * dm.heightPixels / 10000;
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default "0" boosts on a tap; the long press below defaults to "1" and opens
                // the app.
                runAction("action_onclick_overlay_widget", "0");
            }
        });
        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                runAction("action_longclick_overlay_widget", "1");
                return true;
            }
        });
        // The drag listener lets touches that do not move pass on, so the click and long-click
        // listeners still fire.
        mView.setOnTouchListener(mDragListener);
        mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                mFullScreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                updateVisibility();
            }
        });
        // Alpha is set before the window is added.
        updateConfig();
        mWindowManager.addView(mView, mParams);
        // Shows a figure at once instead of waiting for the first refresh alarm.
        updateRam(BoostUtil.getAvailMemory(this));
        // Starts the refresh chain; the first refresh comes one interval later.
        SchedulerReceiver.broadcast(this, SchedulerReceiver.REFRESH);
        // startWatch needs mView, which is set by now.
        if (mConf.isShowOnlyOnLaunchers()) {
            startWatch();
        }
    }

    private void removeView() {
        // stopWatch also clears mOutOfLauncher.
        stopWatch();
        if (mView != null) {
            mWindowManager.removeView(mView);
            mView = null;
            mRamText = null;
            // Either alarm of the alternating pair may be pending, so both are cancelled.
            SchedulerReceiver.removeBroadcastRefresh(this, SchedulerReceiver.REFRESH);
            SchedulerReceiver.removeBroadcastRefresh(this, SchedulerReceiver.REFRESH_2);
        }
    }

    private void updateConfig() {
        if (mView != null) {
            // A floating_transparency of 60 gives alpha 0.6.
            mView.setAlpha(SchedulerReceiver.getLong(mShared, "floating_transparency", 100) / 100f);
        }
    }

    private void updateRam(long avail) {
        if (mRamText != null) {
            mRamText.setText(Formatter.formatShortFileSize(this, avail));
        }
    }

    private void updateVisibility() {
        if (mView == null) {
            return;
        }
        // Full screen hides the view only when this preference is on; it is off by default.
        boolean hideFullScreen = mFullScreen
                && mShared.getBoolean("key_hide_overlay_widget_when_full_screen", false);
        mView.setVisibility(hideFullScreen || mOutOfLauncher ? View.GONE : View.VISIBLE);
    }

    /** "0" boosts, "1" opens the app. */
    private void runAction(String key, String def) {
        // Any value other than "1" boosts.
        if ("1".equals(mShared.getString(key, def))) {
            Intent intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            BoostUtil.killProcessV2(this, 2, true);
        }
    }

    private void startWatch() {
        // A second post would poll twice per second, and there is nothing to watch without a view.
        if (!mWatching && mView != null) {
            mWatching = true;
            mHandler.post(mWatchRunnable);
        }
    }

    private void stopWatch() {
        mWatching = false;
        mHandler.removeCallbacks(mWatchRunnable);
        // Reset so the view shows again once watching ends; updateVisibility does nothing when the
        // view is gone.
        mOutOfLauncher = false;
        updateVisibility();
    }

    /** The app brought to the front lately, or null when no such event is seen. */
    private String getForegroundPackage() {
        try {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Looks back 10 seconds, and the last foreground move in that window wins; if there is
            // none, the result is null.
            UsageEvents events = usm.queryEvents(now - 10 * WATCH_DELAY, now);
            // One Event object is reused for every read.
            UsageEvents.Event event = new UsageEvents.Event();
            String pkg = null;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    pkg = event.getPackageName();
                }
            }
            return pkg;
        } catch (Throwable e) {
            // Any error gives null, the same as no event.
            return null;
        }
    }

    // Moves the widget with the finger and stores where it is left; a touch that does not move
    // stays a tap or a long press
    private final View.OnTouchListener mDragListener = new View.OnTouchListener() {
        private int startX, startY;
        private float touchX, touchY;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Start of the gesture: the window's position and the raw finger point.
                    startX = mParams.x;
                    startY = mParams.y;
                    touchX = event.getRawX();
                    touchY = event.getRawY();
                    moved = false;
                    // Returning false lets the view's own click and long-press handling see the
                    // down.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // Raw coordinates are screen-based, so the offset does not shift as the window
                    // itself moves.
                    int dx = (int) (event.getRawX() - touchX), dy = (int) (event.getRawY() - touchY);
                    // Until the finger leaves the touch slop the gesture stays a possible tap; dx
                    // 3 and dy 4 give 7, which is compared with the slop.
                    if (!moved && Math.abs(dx) + Math.abs(dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        return false;
                    }
                    moved = true;
                    // Once dragging starts, any pending long press is dropped and the pressed look
                    // is cleared.
                    v.cancelLongPress();
                    v.setPressed(false);
                    mParams.x = startX + dx;
                    mParams.y = startY + dy;
                    mWindowManager.updateViewLayout(mView, mParams);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (moved) {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        // Converts back to ten-thousandths, the inverse of addView: x 540 on a
                        // 1080-pixel-wide display stores 5000.
                        mConf.setOverlayFloatWidthNew1(mParams.x * 10000 / dm.widthPixels);
                        mConf.setOverlayFloatHeightNew1(mParams.y * 10000 / dm.heightPixels);
                        // Consuming the up keeps a drag from also counting as a tap.
                        return true;
                    }
                    // An unmoved up returns false, so the view performs its click.
                    return false;
            }
            return false;
        }
    };
}
