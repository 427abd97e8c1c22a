/*
 * Builds an info dialog for one app, with its size and installed version name in the message.
 * Uninstall hands over to the caller's callback, details opens the app's detail screen, and open
 * launches the app when the package has a launch intent. The package manager is queried only when
 * the dialog is created.
 */
package com.mivavan.rambooster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.model.App;

/**
 * A user app's name, size and version, with open, details and uninstall (the caller's callback).
 */
public class UserAppDialogFragment extends BaseDialogFragment {
    private App mApp;

    public static void showDialog(FragmentManager fm, App app, DialogInterface.OnDismissListener onDismiss,
                                  Callback callback) {
        UserAppDialogFragment f = new UserAppDialogFragment();
        f.mApp = app;
        f.mOnDismissListener = onDismiss;
        f.mCallback = callback;
        f.show(fm, "UserAppDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context ctx = getActivity();
        // Stays empty if the package lookup throws, for example when the app has been removed; the
        // throwable is swallowed, so the dialog still opens with a blank version.
        String version = "";
        try {
            version = ctx.getPackageManager().getPackageInfo(mApp.getPackage(), 0).versionName;
        } catch (Throwable e) {
        }
        // Looked up once; the open button reuses this intent.
        final Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(mApp.getPackage());
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(mApp.getName())
                .setMessage(getString(R.string.app_size_, mApp.getSize(ctx)) + "\n"
                        + getString(R.string.app_version_, version))
                .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a callback this button only closes the dialog.
                        if (mCallback != null) {
                            mCallback.runCallback();
                        }
                    }
                })
                .setNeutralButton(R.string.app_details, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the activity context captured when the dialog was created.
                        mApp.showAppDetail(ctx);
                    }
                });
        // Apps without a launcher entry cannot be opened.
        if (launch != null) {
            builder.setNegativeButton(R.string.app_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ctx.startActivity(launch);
                }
            });
        }
        return builder.create();
    }
}
