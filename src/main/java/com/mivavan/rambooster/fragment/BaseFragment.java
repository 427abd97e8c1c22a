/*
 * Base fragment that keeps the hosting activity as context and loads the shared Config at creation
 * for subclasses. It also forwards action counts to a BaseActivity host.
 */
package com.mivavan.rambooster.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.util.Config;

public class BaseFragment extends Fragment implements CONST {
    protected Context context;
    protected Config mConf;

    protected void addActionCount(int count) {
        FragmentActivity activity = getActivity();
        // The count is dropped silently when the fragment is detached or the host is another
        // activity type.
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).addActionCount(count);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Any failure while loading Config is swallowed and leaves mConf null, so subclasses must
        // not assume it is set.
        try {
            mConf = Config.get(getActivity());
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }
}
