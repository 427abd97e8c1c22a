package com.mivavan.rambooster.privacy.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.privacy.comparator.PrivacyGroupAppCountComparator;
import com.mivavan.rambooster.privacy.comparator.PrivacyGroupPermissionOrderComparator;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.fragment.AppListFragment;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.Config;
import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Pages the app lists of the groups of one category (EXTRA_CATEGORY), opened on
 * EXTRA_CURRENT_ITEM. That is a position in PrivacyGroupFragment's list, so the groups are built
 * here the same way: non-empty groups, in the same order.
 */
public class AppListActivityByGroup extends BaseActivity {
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_pager);
        setDisplayHomeAsUpEnabled(true);
        mPager = (ViewPager) findViewById(R.id.pager_privacy);
        final int category = getIntent().getIntExtra("EXTRA_CATEGORY", 1);
        final int current = getIntent().getIntExtra("EXTRA_CURRENT_ITEM", 0);
        new AsyncTaskCompat<Void, Void, ArrayList<PrivacyGroup>>() {
            @Override
            protected ArrayList<PrivacyGroup> doInBackground(Void... params) {
                return loadGroups(getApplicationContext(), category);
            }

            @Override
            protected void onPostExecute(final ArrayList<PrivacyGroup> groups) {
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
                mPager.setCurrentItem(current);
            }
        }.executeParalel();
    }

    static ArrayList<PrivacyGroup> loadGroups(Context c, int category) {
        PackageManager pm = c.getPackageManager();
        boolean scanSys = Config.get(c).isScanSystemApp();
        int names = category == 1 ? R.array.permission_name : category == 2 ? R.array.ad_network1_name : R.array.api_name;
        String[] name = c.getResources().getStringArray(names);
        String[] desc = category == 1 ? null : c.getResources().getStringArray(
                category == 2 ? R.array.ad_network1_desc : R.array.api_desc);
        ArrayList<PrivacyGroup> groups = new ArrayList<PrivacyGroup>();
        for (int i = 0; i < name.length; i++) {
            PrivacyGroup pg = new PrivacyGroup();
            pg.name = name[i];
            if (desc != null)
                pg.desc = desc[i];
            pg.index = i;
            groups.add(pg);
        }
        for (AppInfo ai : DbHelper.getInstance(c).queryAppInfos()) {
            try {
                ai.appInfo = pm.getApplicationInfo(ai.pkg, 0);
                ai.loadAppInfo(pm);
            } catch (Throwable e) {
                continue;
            }
            if ((ai.appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !scanSys)
                continue;
            int mask = category == 1 ? ai.permIndex : category == 2 ? ai.adIndex1 : ai.apiIndex;
            for (int i = 0; i < groups.size(); i++) {
                if ((mask & (1 << i)) != 0)
                    groups.get(i).appList.add(ai);
            }
        }
        for (int i = groups.size() - 1; i >= 0; i--) {
            if (groups.get(i).appList.isEmpty())
                groups.remove(i);
        }
        Collections.sort(groups, category == 1 ? new PrivacyGroupPermissionOrderComparator()
                : new PrivacyGroupAppCountComparator());
        return groups;
    }
}
