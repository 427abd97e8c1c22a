/*
 * Shows whether an app is disabled and offers the opposite action. The positive button is rewired
 * in onShow, so a tap runs the root command in a background task instead of closing the dialog.
 * When the command reports success, the App's freeze state is changed; otherwise a toast is shown
 * if an activity is still attached. Either way the dialog is then dismissed, which fires the
 * caller's dismiss listener.
 */
package com.mivavan.rambooster.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.RootUtil;

/**
 * Root only: disables a system app with "pm disable" or enables a disabled one with "pm enable",
 * and keeps the App's FREEZE state in step. The caller redraws on dismiss.
 */
public class SysAppDialogFragment extends BaseDialogFragment {
    /**
     * Set only by showDialog before show, and read in onCreateDialog and by the background task.
     */
    private App mApp;

    public static void showDialog(FragmentManager fm, App app, DialogInterface.OnDismissListener onDismiss) {
        SysAppDialogFragment f = new SysAppDialogFragment();
        f.mApp = app;
        f.mOnDismissListener = onDismiss;
        f.show(fm, "SysAppDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once, so the message, the button text and the command all agree; for example,
        // frozen true gives app_enable and runs pm enable.
        final boolean frozen = mApp.isFrozen();
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(mApp.getName())
                .setMessage(frozen ? R.string.app_frozen : R.string.app_enabled)
                .setPositiveButton(frozen ? R.string.app_enable : R.string.disable, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The dialog stays up while the root command runs.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // A listener set after the dialog is shown replaces AlertDialog's own click
                // handling, which would otherwise close the dialog; the null listener in the
                // builder only makes the button appear.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled so a second tap cannot start a second command.
                        v.setEnabled(false);
                        toggle(!frozen);
                    }
                });
            }
        });
        return dialog;
    }

    private void toggle(final boolean freeze) {
        new AsyncTaskCompat<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return RootUtil.runRootCommand((freeze ? "pm disable " : "pm enable ") + mApp.getPackage());
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) {
                    if (freeze) {
                        mApp.addState(App.STATE_FREEZE);
                    } else {
                        mApp.removeState(App.STATE_FREEZE);
                    }
                } else if (getActivity() != null) {
                    // getActivity can be null if the fragment was detached while the command ran.
                    Toast.makeText(getActivity(), R.string.root_cmd_failed, Toast.LENGTH_SHORT).show();
                }
                // Allows state loss because the task can finish after the activity has saved its
                // state.
                dismissAllowingStateLoss();
            }
        }.executeParalel();
    }
}
