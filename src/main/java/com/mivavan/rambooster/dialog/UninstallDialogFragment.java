/*
 * Confirms removal of a list of apps by showing their count, summed size and names. On confirm
 * both buttons are disabled and the dialog becomes non-cancelable. A background task then checks
 * for root and, if present, runs pm uninstall for every package and finishes. Without root, the
 * apps are handed one at a time to the system delete screen, each returned result starts the next,
 * and mNext keeps the position. done runs the callback and dismisses.
 */
package com.mivavan.rambooster.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.RootUtil;

import java.util.ArrayList;

/**
 * Confirms, then uninstalls the apps: all through "pm uninstall" with root, otherwise one system
 * uninstall screen after the other. Callback.onDone() runs when the last one has finished.
 */
public class UninstallDialogFragment extends BaseDialogFragment {
    /**
     * Marks results from the system delete screen in onActivityResult.
     */
    private static final int REQUEST_UNINSTALL = 1002;
    private ArrayList<App> mApps;
    /**
     * Kept apart from the base class's mCallback, which has runCallback rather than onDone.
     */
    private Callback mDoneCallback;
    /**
     * Index of the next app to hand to the delete screen; it only grows.
     */
    private int mNext;

    public interface Callback {
        void onDone();
    }

    public static void show(FragmentManager fm, ArrayList<App> apps, Callback callback) {
        UninstallDialogFragment f = new UninstallDialogFragment();
        f.mApps = apps;
        f.mDoneCallback = callback;
        f.show(fm, "UninstallDialogFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long size = 0;
        StringBuilder names = new StringBuilder();
        for (App app : mApps) {
            // Sizes of zero or below are left out of the sum; for example, 5 MB, -1 and 2 MB give
            // 7 MB.
            if (app.getSize() > 0) {
                size += app.getSize();
            }
            // Each name is placed on its own line after the formatted message.
            names.append('\n').append(app.getName());
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.uninstall)
                .setMessage(getString(R.string.uninstall_confirm_, mApps.size(),
                        Formatter.formatFileSize(getActivity(), size)) + names)
                .setPositiveButton(R.string.uninstall, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The dialog stays up (and receives the uninstall results) until all are done.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        // Back and outside taps can no longer close the dialog while the
                        // uninstalls run.
                        setCancelable(false);
                        uninstall();
                    }
                });
            }
        });
        return dialog;
    }

    private void uninstall() {
        new AsyncTaskCompat<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Without root no command runs, and the false result switches to the system
                // screens one by one.
                if (!RootUtil.checkRoot()) {
                    return false;
                }
                for (App app : mApps) {
                    // Each command's own result is ignored; the task returns true once all have
                    // run.
                    RootUtil.runRootCommand("pm uninstall " + app.getPackage());
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean root) {
                if (root) {
                    done();
                } else {
                    uninstallNext();
                }
            }
        }.executeParalel();
    }

    private void uninstallNext() {
        if (mNext < mApps.size()) {
            // Post-increment moves the index on before the screen opens, so the next result goes
            // to the following app.
            Uri packageURI = Uri.parse("package:" + mApps.get(mNext++).getPackage());
            startActivityForResult(new Intent(Intent.ACTION_DELETE, packageURI), REQUEST_UNINSTALL);
        } else {
            // Reached once the index passes the last app, and at once when the list is empty.
            done();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so a confirmed or a cancelled uninstall both move on to
        // the next app.
        if (requestCode == REQUEST_UNINSTALL) {
            uninstallNext();
        }
    }

    private void done() {
        if (mDoneCallback != null) {
            mDoneCallback.onDone();
        }
        dismissAllowingStateLoss();
    }
}
