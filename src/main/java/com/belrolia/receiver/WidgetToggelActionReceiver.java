package com.belrolia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrolia.db.DbAction;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.util.MyUtil;

/**
 * Runs the toolbar toggle whose id is the intent's action, then refreshes the toolbar.
 */
public class WidgetToggelActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int idAction = Integer.parseInt(intent.getAction());
            SettingToggleAction action = DbAction.createAction(idAction);
            if (action != null) {
                action.execute(context, 0);
                DbAction.getInstance(context).updateLastToogle(idAction);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        MyUtil.updateNotification(context);
    }
}
