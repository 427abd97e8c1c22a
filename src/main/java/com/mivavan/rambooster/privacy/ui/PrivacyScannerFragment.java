/*
 * Uses the last scan date in Config to choose the first screen. A value of -1 means no scan has
 * finished yet, so the progress view shows and a receiver waits for the scan broadcast; otherwise
 * the tabs appear at once. A scan is started in both cases, and ScanService returns early if one
 * is already running. Tab positions 0 to 2 map to categories 1 to 3 for PrivacyGroupFragment.
 */
package com.mivavan.rambooster.privacy.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.privacy.fragment.PrivacyGroupFragment;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.util.Config;
import com.belrolia.rambooster.R;

/**
 * Privacy advisor: tabs of permission (1), ad network (2) and API (3) groups. Every open starts a
 * scan, so apps installed or removed since the last one show; the first open shows progress until
 * it is done, later ones show the stored groups, which reload on ScanService.ACTION_SCAN_DONE.
 */
public class PrivacyScannerFragment extends BaseFragment {
    private static final int[] TITLES = { R.string.permission, R.string.privacy_ad_network, R.string.api };
    private ViewPager mPager;
    private View mScanning;
    private BroadcastReceiver mScanDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_privacy_scanner, container, false);
        mPager = (ViewPager) v.findViewById(R.id.pager_privacy);
        mScanning = v.findViewById(R.id.layout_privacy_scanning);
        if (Config.get(getActivity()).getLastScanDate() == -1) {
            mScanning.setVisibility(View.VISIBLE);
            mScanDone = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showGroups();
                }
            };
            // The receiver is registered on the Activity and only in the first-scan case, which is
            // why onDestroyView unregisters only when mScanDone is set.
            getActivity().registerReceiver(mScanDone, new IntentFilter(ScanService.ACTION_SCAN_DONE));
        } else {
            showGroups();
        }
        // The scan starts after the receiver is registered, so the broadcast of a quick scan is
        // not missed.
        ScanService.startScanApp(getActivity().getApplicationContext(), false);
        return v;
    }

    private void showGroups() {
        mScanning.setVisibility(View.GONE);
        // A later broadcast, sent when another scan ends, finds the adapter already set and only
        // hides the progress view, so the tabs are not rebuilt.
        if (mPager.getAdapter() != null)
            return;
        mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter keeps the fragments it creates in the child manager, so
                // each of the three tabs is built once per view.
                return PrivacyGroupFragment.getInstance(position + 1);
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mScanDone != null) {
            // Clearing the field after unregistering keeps a later call from unregistering the
            // same receiver twice.
            getActivity().unregisterReceiver(mScanDone);
            mScanDone = null;
        }
        super.onDestroyView();
    }
}
