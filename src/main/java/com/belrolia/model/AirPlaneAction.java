/*
 * Flips airplane mode as toggle action 9, building on SettingToggleAction. isActive and the flip
 * itself go through AirplaneUtil, while execute first runs the base analytics step and then either
 * toggles directly or opens the system airplane-mode settings with a root-required toast. Support
 * is decided by two stored preference flags instead of the base SDK-range check.
 */
package com.belrolia.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.mivavan.util.PrefUtils;
import com.root.uninstaller.activity.HelperActivity;
import com.belrolia.librarywidget.R$drawable;
import com.belrolia.librarywidget.R$string;
import com.belrolia.util.AirplaneUtil;

public class AirPlaneAction extends SettingToggleAction {

    public AirPlaneAction()
    {
        super(9);
    }

    public boolean isActive(Context context)
    {
        return AirplaneUtil.isActive(context);
    }

    @Override
    public boolean isSupported(Context context)
    {
        // Overrides the base check entirely: the action is offered when either the secure-settings
        // flag or the root-available flag was stored as true, and hidden when neither was ever
        // written.
        boolean isWrite = PrefUtils.getBoolean(context, R$string.key_is_write_secure_setting, false);
        boolean isRoot = PrefUtils.getBoolean(context, R$string.key_is_root_available, false);
        return isWrite || isRoot;
    }

    public Intent getIntent(Context context)
    {
        Intent i = new Intent(context, HelperActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public int getIcon(Context context)
    {
        return R$drawable.action_airplane;
    }

    public String getLabel(Context context)
    {
        return context.getString(R$string.label_action_airplane);
    }

    public boolean isRoot(Context context)
    {
        return true;
    }

    public void execute(Context context, int operation_type)
    {
        super.execute(context, operation_type);
        Log.e("AW","airplane.exec");
        // isRoot here always returns true, so haveRoot is just the stored root-access flag; with
        // the default false, the settings-screen fallback runs instead of AirplaneUtil.
        boolean haveRoot = isRoot(context)? PrefUtils.getBoolean(context, R$string.key_is_root_access_given, false):true;
        if (haveRoot)
        {
            Log.e("AW","   airplane.toggleAirPlaneMode");
            AirplaneUtil.toggleAirPlaneMode(context);
        }
        else
        {
            Log.e("AW","   airplane.setting");
            Intent airplaneSettingIntent = new Intent(
                    android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            airplaneSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(airplaneSettingIntent);
            Toast.makeText(context, R$string.root_requires, Toast.LENGTH_LONG).show();
        }
    }
}
