/*
 * Lets the user choose which installed apps are in the whitelist stored through DataHelper. A
 * background task builds one AppDetail per installed app, reads whether it is already stored, and
 * passes each one to the UI thread, where it is added to the adapter and the list is re-sorted.
 * Tapping a row or its check view toggles the stored entry, with a set of core system packages
 * that can only be added. A long press opens the system's details screen for that app.
 */
package com.mivavan.rambooster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavan.rambooster.adapter.WhitelistAdapter;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.model.AppDetail;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WhitelistAppActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {
    ListView mListView;

    private WhitelistAdapter adapter = null;

    ActivityManager mAm = null;

    PackageManager pm;

    public DataHelper mDB;

    private ArrayList<AppDetail> mApps = new ArrayList<>();

    /**
     * Field initializers run after the Activity object is constructed, so this holds the activity
     * itself and is usable wherever a Context is needed.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);
        setTitle(R.string.white_list_app);
        mDB = DataHelper.getInstance(context);

        mListView = (ListView) findViewById(R.id.listView1);
        mAm = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        pm = getPackageManager();
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        setDisplayHomeAsUpEnabled(true);
        initViewData();

    }

    private void initViewData() {
        // The adapter starts over the empty mApps list; items arrive from the background
        // scan.
        adapter = new WhitelistAdapter(this, mApps);
        adapter.setOnclickListener(this);
        mListView.setAdapter(adapter);
        loaddata();
    }

    private void loaddata() {
        showProgress();
        getDataApp();
    }

    /**
     * Runs off the UI thread and reports apps one at a time, so rows appear while the scan is
     * still going.
     */
    private void getDataApp() {
        AsyncTaskCompat<Void, AppDetail, Void> loadAppsTask = new AsyncTaskCompat<Void, AppDetail, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installedApplications = pm
                        .getInstalledApplications(PackageManager.GET_META_DATA);
                // Each app is handled on its own; if any step throws for one app, that app is
                // skipped and the scan continues with the next.
                for (ApplicationInfo app : installedApplications) {
                    try {
                        AppDetail appDetail = new AppDetail(app);
                        appDetail.setApplicationInfo(app);
                        // Icon and label are fetched here on the background thread and their
                        // return values are discarded, so any work they do stays off the UI
                        // thread.
                        appDetail.getIcon(context);
                        appDetail
                                .getLabel(context);
                        appDetail
                                .setCheck(mDB.CheckData(appDetail.mPakge_name));
                        publishProgress(appDetail);
                    } catch (Throwable ignore) {

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                adapter.notifyDataSetChanged();
                hideProgress();
            }

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected void onProgressUpdate(AppDetail... params) {
                // Runs on the UI thread for each published app; mApps, the list the adapter was
                // built with, is fully re-sorted after every single add, and a sort failure is
                // only logged.
                adapter.add(params[0]);
                try {
                    Collections.sort(mApps, new AppDetail.AppSorterWhileList());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        loadAppsTask.executeParalel();
    }

    private void showProgress() {
        setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgress() {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppDetail item = adapter.getItem(position);
        addAppToWhileList(item);
    }

    @Override
    public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        AppDetail item = adapter.getItem(position);
        ApplicationInfo ai = item
                .getApplicationInfo();
        handleManage(ai);
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    /**
     * Does nothing for a null ApplicationInfo. It first tries the standard app-details settings
     * action with a package URI; only if starting that throws does it try the explicit Settings
     * component with the package name in the pkg extra, and a failure there is only logged.
     */
    private void handleManage(ApplicationInfo ai) {

        if (ai == null)
            return;
        boolean opened = false;
        try {
            Intent intent = new Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + ai.packageName));
            startActivityForResult(intent, 0);
            opened = true;
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        if (!opened)
            try {
                Intent intent = new Intent();
                String pkg = "com.android.settings";
                String cls = "com.android.settings.InstalledAppDetails";
                intent.setClassName(pkg, cls);
                intent.putExtra("pkg", ai.packageName);
                startActivityForResult(intent, 0);
            } catch (Throwable t) {
                t.printStackTrace();
            }

    }

    @Override
    public void onClick(View v) {
        // Only the check view is handled, and it is expected to carry its row's AppDetail as its
        // tag.
        if (v.getId() == R.id.check) {
            AppDetail item = (AppDetail) v.getTag();
            addAppToWhileList(item);
        }
    }

    /**
     * For the listed core packages the entry can only be added, never removed, and the toast
     * appears on every tap. Tapping com.android.phone twice, for example, stores it and shows the
     * toast on the first tap, then only shows the toast on the second. Every other package
     * toggles: an unchecked app is stored, and a checked app is deleted.
     */
    private void addAppToWhileList(AppDetail item) {
        if (item.mPakge_name.equals("com.android.systemui")
                || item.mPakge_name.equals("system")
                || item.mPakge_name.equals("android")
                || item.mPakge_name.equals("android.process.acore")
                || item.mPakge_name.equals("com.android.phone")
                || item.mPakge_name.equals("android.process.media")
                || item.mPakge_name.equals("com.android.bluetooth") || item.mPakge_name.equals("com.android.settings")) {
            if (!item.isCheck) {
                mDB.CreateData(item.mPakge_name);
                item.setCheck(true);
                adapter.notifyDataSetChanged();
            }
            Toast.makeText(this.context,
                    getString(R.string.app_should_inside_whitelist, item.getLabel(this.context)),
                    Toast.LENGTH_SHORT).show();

        } else {
            if (!item.isCheck) {
                mDB.CreateData(item.mPakge_name);
                item.setCheck(true);
                adapter.notifyDataSetChanged();
            } else {
                mDB.DeleteData(item.mPakge_name);
                item.setCheck(false);
                adapter.notifyDataSetChanged();

                // After a removal, a second toast is shown when AppUtil finds a stored preference
                // string for that package.
                if (AppUtil.getPreferenceStringExist(this.context, item.mPakge_name)) {
                    Toast.makeText(
                            this.context,
                            this.context.getString(
                                    R.string.launcher_should_inside_whitelist, item.getLabel(this.context)),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, but the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
