package com.mivavan.rambooster.appman;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.appmanager.SdCardAppFragment;
import com.mivavan.rambooster.appmanager.UserAppFragment;

/**
 * The app manager: three tabs, user apps, SD-card apps and system apps. It starts the app
 * catalogue so the first two lists fill; the system tab loads its own list.
 */
public class AppManagerFragment extends Fragment implements View.OnClickListener {
    /** int extra of the host activity's intent (as BetaUtil.EXTRA_TAB): 0 user, 1 SD card, 2 system. */
    public static final String EXTRA_TAB = "tab";
    private static final String STATE_TAB = "appman_tab";

    private View[] mTabs;
    private int mTab = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.app_manager);
        View view = inflater.inflate(R.layout.fragment_app_manager, container, false);
        mTabs = new View[]{view.findViewById(R.id.tab_user), view.findViewById(R.id.tab_sdcard),
                view.findViewById(R.id.tab_system)};
        for (View tab : mTabs) {
            tab.setOnClickListener(this);
        }

        // Application context: the catalogue is a singleton and keeps the first context it gets.
        AppManBeta.get(getActivity().getApplicationContext()).loadApp(true, false);

        int tab;
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt(STATE_TAB, 0);
        } else if (mTab >= 0) {
            tab = mTab; // the tablet pane shows this fragment again
        } else {
            tab = getActivity().getIntent().getIntExtra(EXTRA_TAB, 0);
        }
        // After a re-creation the child fragment manager brings the shown list back itself.
        selectTab(tab, savedInstanceState == null);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, mTab);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mTabs.length; i++) {
            if (mTabs[i] == v && i != mTab) {
                // the system tab titles the screen "disable"; the others take this title back
                getActivity().setTitle(R.string.app_manager);
                selectTab(i, true);
            }
        }
    }

    private void selectTab(int tab, boolean show) {
        if (tab < 0 || tab >= mTabs.length) {
            tab = 0;
        }
        mTab = tab;
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(i == tab);
        }
        if (!show) {
            return;
        }
        Fragment list;
        if (tab == 1) {
            list = SdCardAppFragment.newInstance();
        } else if (tab == 2) {
            list = DisableAppFragment.newInstance();
        } else {
            list = UserAppFragment.newInstance();
        }
        getChildFragmentManager().beginTransaction().replace(R.id.app_manager_container, list).commit();
    }
}
