package com.mivavan.rambooster.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app-manager dialogs: keeps the caller's dismiss listener and callback. Both live
 * only in memory, so a dialog re-created by the system closes itself.
 */
public class BaseDialogFragment extends DialogFragment {
    protected DialogInterface.OnDismissListener mOnDismissListener;
    protected Callback mCallback;

    public interface Callback {
        void runCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
