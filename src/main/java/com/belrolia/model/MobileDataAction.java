/*
 * Toggles mobile data as action 2 through NetworkUtil. Availability combines a telephony feature
 * flag from LibraryApplication.FEATUREMAP with an SDK ceiling that depends on a stored root flag,
 * checked by the base isSupported. execute runs the base analytics step, flips the data state, and
 * 150 ms later falls back to the phone settings screen if the state did not change.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import com.mivavan.util.PrefUtils;
import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.application.LibraryApplication;
import com.belrolia.librarywidget.R$drawable;
import com.belrolia.librarywidget.R$string;
import com.belrolia.util.NetworkUtil;

public class MobileDataAction extends SettingToggleAction {

    public MobileDataAction()
    {
        super(2);
    }

    public boolean isActive(Context context)
    {
        return NetworkUtil.isMobileDataEnabled(context);
    }

    @Override
    protected boolean isSupportedEnabled() {
        // Unboxes the map's Boolean for the telephony feature; the same value is also returned by
        // isRoot.
        return LibraryApplication.FEATUREMAP.get(PackageManager.FEATURE_TELEPHONY).booleanValue();
    }

    @Override
    public int[] getSupportedSDKRange(Context context) {
        try
        {
            // With root available the upper SDK bound is 21, otherwise 20; for example, on SDK 21
            // the action is supported only when the root flag is stored. Any failure falls back to
            // 20.
            if (PrefUtils.getBoolean(context, R$string.key_is_root_available, false))
                return new int[] {0, 21};
            else
                return new int[] {0, 20};

        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return new int[] {0, 20};
        }
    }

    public boolean isRoot(Context context)
    {
        return isSupportedEnabled();
    }

    public Intent getIntent(Context context) {
        Intent i = new Intent(context, HelperActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public int getIcon(Context context) {
        return R$drawable.action_data;
    }

    public String getLabel(Context context) {
        return context.getString(R$string.label_action_mobiledata);
    }

    public void execute(final Context context, int operation_type) {
        super.execute(context, operation_type);
        // On a device with telephony, haveRoot is the stored root-access flag; without telephony,
        // isRoot is false, so haveRoot is true and the toggle is tried anyway.
        boolean haveRoot = isRoot(context)? PrefUtils.getBoolean(context, R$string.key_is_root_access_given, false):true;
        if (haveRoot)
        {
            try {
                final boolean enable = NetworkUtil.isMobileDataEnabled(context);
                NetworkUtil.setMobileDataEnable(context, !enable);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        boolean enableAfterToggle = NetworkUtil.isMobileDataEnabled(context);
                        // An unchanged state after the delay means the write had no effect, so the
                        // user is sent to the phone settings activity instead.
                        if (enableAfterToggle == enable)
                        {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setClassName("com.android.phone", "com.android.phone.Settings");
                            startSettingActivity(context,intent);
                        }
                    }
                }, 150);
                return;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                Toast.makeText(context, t.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(context,R$string.root_requires,Toast.LENGTH_LONG).show();
    }

}
