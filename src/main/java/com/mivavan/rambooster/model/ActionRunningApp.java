/*
 * Toolbar toggle with id 101 whose action opens RunningAppActivity. getIntent builds the intent,
 * and execute passes it to the base class's startSettingActivity after the base execute has run.
 */
package com.mivavan.rambooster.model;

import android.content.Context;
import android.content.Intent;

import com.belrolia.librarywidget.R$drawable;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.rambooster.R;
import com.mivavan.rambooster.RunningAppActivity;

/**
 * Toolbar toggle that opens the running apps screen.
 */
public class ActionRunningApp extends SettingToggleAction {

    public static final int ID = 101;

    public ActionRunningApp() {
        super(ID);
    }

    @Override
    public Intent getIntent(Context context) {
        Intent i = new Intent(context, RunningAppActivity.class);
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    @Override
    public int getIcon(Context context) {
        // The icon comes from the widget library's drawables rather than this app's R.
        return R$drawable.ic_running_app;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.running_apps);
    }

    @Override
    public void execute(Context context, int operation_type) {
        super.execute(context, operation_type);
        startSettingActivity(context, getIntent(context));
    }
}
