/*
 * Cycles screen brightness as toggle action 3. execute runs the base analytics step, then
 * toggleScreenBrightness reads the current level code from DisplayUtil and picks the next mode and
 * level. setBrightness writes both to system settings and briefly adds an overlay window so the
 * change shows at once. On API 23 and later needRequestPermisson asks callers to obtain
 * write-settings permission, which isPermissionGrant checks and requestPermisson requests. The
 * window manager, inflater and current overlay view are fields shared between calls.
 */
package com.belrolia.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R$drawable;
import com.belrolia.librarywidget.R$layout;
import com.belrolia.librarywidget.R$string;
import com.belrolia.util.DisplayUtil;

public class BrightnessAction extends SettingToggleAction {

    /**
     * Created on the thread that constructs the action, so the overlay removal posted through it
     * runs on that thread's looper.
     */
    Handler mHandler = new Handler();

    public BrightnessAction()
    {
        super(3);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isPermissionGrant(Context context)
    {
        return Settings.System.canWrite(context);
    }

    /**
     * Opens the system write-settings screen for this package; the result returns to the activity
     * under requestWritePermission. Any failure, such as no activity handling the intent, is only
     * printed.
     */
    public void requestPermisson(Activity activity, int requestWritePermission)
    {
        try
        {
            Toast.makeText(activity,R$string.allow_modify_setting_app,Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(intent, requestWritePermission);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public boolean needRequestPermisson(Context context)
    {
        return CONST.API23;
    }




    public Intent getIntent(Context context)
    {
        Intent i = new Intent(context, HelperActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public int getIcon(Context context)
    {
        int brightness = DisplayUtil.getBrightness(context);
        if (brightness == -1)
            return R$drawable.action_brightness_auto;

        else if (brightness == 0)
            return R$drawable.action_brightness_low;

        else if (brightness == 1)
            return R$drawable.action_brightness_medium;

        else
            return R$drawable.action_brightness_high;
    }

    @Override
    public boolean needUpdateView()
    {
        return false;
    }

    public String getLabel(Context context)
    {
        return context.getString(R$string.label_action_brightness);
    }

    /**
     * Created lazily by setBrightness on its first call; view holds the overlay added by the
     * latest call.
     */
    private WindowManager mWM;
    private View view;
    private LayoutInflater mInflater;

    public void setBrightness(final Context context, int level, boolean auto)
    {
        // Levels below 10 are raised to 10, so a call with 0 still yields 10, or about 0.04 of
        // full window brightness.
        if (level < 10)
            level = 10;//can't set full darkness

        if (mWM == null || mInflater == null)
        {
            mWM = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Each write has its own try, so a failed mode write does not stop the level write.
        try
        {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                            : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        try
        {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                    level);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        // a tiny overlay window applies the new brightness right away, then is removed
        try
        {
            final View v = view;
            view = mInflater.inflate(R$layout.item_action, null);
            int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;


            // A 1x1 non-focusable, non-touchable window is enough to carry the screenBrightness
            // value; this window type needs overlay permission, and any refusal lands in the catch
            // below.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags, PixelFormat.TRANSLUCENT);
            // Window brightness is a fraction of 255, so level 128 gives about 0.502 and level 255
            // gives 1.0.
            params.screenBrightness = level / 255f;
            mWM.addView(view, params);
            // The removal reads the view field when it runs one second later, not the view added
            // here.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try
                    {
                        mWM.removeView(view);
                    }catch (Throwable t)
                    {

                    }
                }
            }, 1000);

            // The overlay from a previous call is removed right away, after the new one is added.
            if (v != null)
                mWM.removeView(v);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public void toggleScreenBrightness(Context context)
    {
        int brightness = DisplayUtil.getBrightness(context);
        // Steps through four states: auto goes to manual 26, code 0 goes to manual 128, code 1
        // goes to manual 255 (newBrightness keeps its start value), and any other code turns auto
        // mode back on with level 255 written.
        int newBrightness = 255;
        boolean auto = true;
        if (brightness == -1)
        {
            auto = false;
            newBrightness = 26;
        }
        else if (brightness == 0)
        {
            auto = false;
            newBrightness = 128;
        }
        else if (brightness == 1)
        {
            auto = false;
        }
        setBrightness(context, newBrightness, auto);

    }

    @Override
    public void execute(Context context, int operation_type)
    {
        super.execute(context, operation_type);
        toggleScreenBrightness(context);
    }
}
