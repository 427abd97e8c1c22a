/*
 * Base for toggle actions: keeps an action id, a pin value, a folder id and a last-toggle time,
 * and supplies defaults that subclasses override for state, icon, label, support and execution.
 * isSupported combines isSupportedEnabled with an inclusive SDK range, and getDrawable and
 * getDrawablePin pass the icon and active state to a WidgetTheme. Subclasses call super.execute
 * first so each run is reported to analytics.
 */
package com.belrolia.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.mivavan.analytics.AnalyticApp;
import com.mivavan.analytics.AnalyticProxy;
import com.belrolia.librarywidget.R$drawable;
import com.belrolia.librarywidget.R$string;

public class SettingToggleAction implements CONST {

    int idAction;

    private long last_toogle = 0;
    private int pin = 0;
    /**
     * Defaults to folder 1 when no folder is given.
     */
    private int idFolder = 1;

    public SettingToggleAction() {
    }

    public SettingToggleAction(int idAction) {
        this.idAction = idAction;
    }

    /**
     * last_toogle arrives as an int and is widened to the long field.
     */
    public SettingToggleAction(int idAction, int pin,int idFolder,int last_toogle) {
        this.idAction = idAction;
        this.pin = pin;
        this.idFolder = idFolder;
        this.last_toogle = last_toogle;
    }

    public int getIdAction() {
        return idAction;
    }

    public boolean isSupported(Context context) {
        boolean isFeaturedAction = isSupportedEnabled();
        if (isFeaturedAction) {
            int[] rangeSDK = getSupportedSDKRange(context);

            // Both bounds are inclusive; with the default range {0, Integer.MAX_VALUE} any SDK
            // passes, while a range of {0, 20} rejects SDK 21.
            return (Build.VERSION.SDK_INT >= rangeSDK[0] && Build.VERSION.SDK_INT <= rangeSDK[1]);
        }
        return false;
    }

    public void setIdFolder(int idFolder) {
        this.idFolder = idFolder;
    }

    public int getIdFolder() {
        return idFolder;
    }

    public int getPin() {
        return pin;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    public long getLast_toogle() {
        return last_toogle;
    }

    public void setLast_toogle(long last_toogle) {
        this.last_toogle = last_toogle;
    }

    protected boolean isSupportedEnabled() {
        return true;
    }

    public int[] getSupportedSDKRange(Context context) {
        return new int[]{0, Integer.MAX_VALUE};
    }

    public boolean isActive(Context context) {
        return true;
    }

    public Intent getIntent(Context context) {
        return null;
    }

    public int getIcon(Context context) {
        return R$drawable.action_airplane;
    }

    public Drawable getDrawable(Context context,WidgetTheme themeModel)
    {
        return themeModel.getDrawableIcon(getIcon(context), isActive(context));
    }

    /**
     * The pinned icon is always drawn in its active state, whatever isActive returns.
     */
    public Drawable getDrawablePin(Context context,WidgetTheme themeModel)
    {
        return themeModel.getDrawableIcon(getIcon(context), true);
    }

    public String getLabel(Context context) {
        return context.getString(R$string.app_name);
    }

    protected void startSettingActivity(Context context, Intent intent)
    {
        try
        {
            // NEW_TASK is required when starting an activity from a non-Activity context such as a
            // service or widget; launch failures are only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public boolean isPermissionGrant(Context context)
    {
        return true;
    }

    public void requestPermisson(Activity activity, int requestWritePermission){}

    public boolean needRequestPermisson(Context context)
    {
        return false;
    }

    public void execute(Context context, int operation_type) {

        // The event is skipped when no analytics proxy is set; its label is the runtime subclass's
        // simple name, such as AirPlaneAction.
        AnalyticProxy tracker = AnalyticApp.getAnalyticProxy();
        if (tracker != null)
            tracker.sendEvent("Exec", "action", this.getClass().getSimpleName());
    }

    public boolean needUpdateView()
    {
        return false;
    }

    public boolean needCloseActivity()
    {
        return false;
    }
}
