/*
 * Builds the groups on a background thread and only then sets the pager adapter, with one
 * AppListFragment per group carrying its app list, name and description. Until the task finishes
 * the pager has no adapter and shows nothing.
 */
package com.mivavan.rambooster.privacy.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.privacy.fragment.AppListFragment;
import com.mivavan.rambooster.privacy.fragment.PrivacyGroupFragment;
import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.belrolia.rambooster.R;

import java.util.ArrayList;

/**
 * Pages the app lists of the groups of one category (EXTRA_CATEGORY), opened on
 * EXTRA_CURRENT_ITEM. That is a position in PrivacyGroupFragment's list, so the groups come from
 * the same PrivacyGroupFragment.buildGroups.
 */
public class AppListActivityByGroup extends BaseActivity {
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_pager);
        setDisplayHomeAsUpEnabled(true);
        mPager = (ViewPager) findViewById(R.id.pager_privacy);
        // The category defaults to 1, the permission tab in PrivacyScannerFragment's numbering of
        // tab position plus one.
        final int category = getIntent().getIntExtra("EXTRA_CATEGORY", 1);
        final int current = getIntent().getIntExtra("EXTRA_CURRENT_ITEM", 0);
        new AsyncTaskCompat<Void, Void, ArrayList<PrivacyGroup>>() {
            @Override
            protected ArrayList<PrivacyGroup> doInBackground(Void... params) {
                return PrivacyGroupFragment.buildGroups(getApplicationContext(), category);
            }

            @Override
            protected void onPostExecute(final ArrayList<PrivacyGroup> groups) {
                // The activity may already be finishing when the task returns, and no adapter is
                // set on its fragment manager in that case.
                if (isFinishing())
                    return;
                mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                    @Override
                    public Fragment getItem(int position) {
                        PrivacyGroup pg = groups.get(position);
                        return AppListFragment.NewInstance(pg.appList, pg.name, pg.desc, true);
                    }

                    @Override
                    public int getCount() {
                        return groups.size();
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return groups.get(position).name;
                    }
                });
                // If the groups changed since the previous screen, current may point at another
                // group. ViewPager clamps a position past the end to the last page.
                mPager.setCurrentItem(current);
            }
        }.executeParalel();
    }
}
