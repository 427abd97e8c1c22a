package com.root.uninstaller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R$string;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.util.MyUtil;

/**
 * Runs a toggle that needs an activity (the intent's action is its id): asks for the permission
 * the toggle needs first, then executes it and finishes.
 */
public class HelperActivity extends Activity {

    static final int REQUEST_PERMISSION = 1;

    private SettingToggleAction action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            action = DbAction.createAction(Integer.parseInt(getIntent().getAction()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (action == null) {
            finish();
            return;
        }
        if (action.needRequestPermisson(this) && !action.isPermissionGrant(this)) {
            action.requestPermisson(this, REQUEST_PERMISSION);
            return;
        }
        executeAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PERMISSION)
            return;
        if (action != null && action.isPermissionGrant(this)) {
            executeAction();
        } else {
            Toast.makeText(this, R$string.dont_have_permission_do_this, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void executeAction() {
        // The application context outlives this activity, which finishes at once.
        action.execute(getApplicationContext(), 0);
        DbAction.getInstance(this).updateLastToogle(action.getIdAction());
        MyUtil.updateNotification(this);
        finish();
    }
}
