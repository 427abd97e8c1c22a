/*
 * Takes the app list from the Intent, pages one AppDetailFragment per package, and offers to
 * uninstall the shown app through the system delete screen. On each resume it checks that the
 * current page's package still exists, and if not it returns that AppInfo to the caller and
 * finishes. The current pager item drives both the uninstall and this check.
 */
package com.mivavan.rambooster.privacy.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.privacy.fragment.AppDetailFragment;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.belrolia.rambooster.R;

import java.util.ArrayList;

/**
 * Pages the privacy detail of each app of LIST_APP_INFO, opened on POSITION_APP. When the shown
 * app is uninstalled it returns RESULT_OK with that app under DATA_BACK_PAKAG.
 */
public class AppDetailPermissionActivity extends BaseActivity {
    public static final String LIST_APP_INFO = "LIST_APP_INFO";
    public static final String POSITION_APP = "POSITION_APP";

    private ArrayList<AppInfo> mApps;
    private ViewPager mPager;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_pager);
        setDisplayHomeAsUpEnabled(true);
        mApps = (ArrayList<AppInfo>) getIntent().getSerializableExtra(LIST_APP_INFO);
        // A missing extra leaves an empty list, which shows no pages and turns off both the
        // uninstall item and the resume check.
        if (mApps == null)
            mApps = new ArrayList<AppInfo>();
        mPager = (ViewPager) findViewById(R.id.pager_privacy);
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Only the package name goes to the fragment, and the state pager builds fragments
                // from it again when pages are restored.
                return AppDetailFragment.getInstance(mApps.get(position).pkg);
            }

            @Override
            public int getCount() {
                return mApps.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                AppInfo a = mApps.get(position);
                // Records that were never run through loadAppInfo have no label, so the package
                // name is used as the title.
                return a.label != null ? a.label : a.pkg;
            }
        });
        mPager.setCurrentItem(getIntent().getIntExtra(POSITION_APP, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the uninstaller (or the system app screen): hand the removed app back
        if (mApps.isEmpty())
            return;
        AppInfo shown = mApps.get(mPager.getCurrentItem());
        try {
            // NameNotFoundException here means the package is gone. The check also runs on the
            // first resume, so an app removed before the screen opened closes it at once.
            getPackageManager().getApplicationInfo(shown.pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            setResult(RESULT_OK, new Intent().putExtra("DATA_BACK_PAKAG", shown));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_privacy_app_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_privacy_uninstall && !mApps.isEmpty()) {
            // ACTION_DELETE with a package: URI opens the system uninstall prompt. Its outcome is
            // seen only when onResume runs again.
            startActivity(new Intent(Intent.ACTION_DELETE,
                    Uri.parse("package:" + mApps.get(mPager.getCurrentItem()).pkg)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
