/*
 * Builds a list of installed apps whose cache is above zero by asking for each package's sizes.
 * Each answer is handled on the main thread, and a countdown of pending answers shows the list,
 * the total and the clean button once the last answer is in. mItems and mTotal are filled only
 * through mHandler, and the adapter, showResult and onClick all read them. Cleaning clears the
 * cache system-wide, and with root also for each listed package. It then empties the list, reports
 * the freed total and sets the activity result.
 */
package com.mivavan.rambooster.cache;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;

import com.stericson.RootShell.RootShell;

/**
 * Lists the installed apps that hold cache, with their sizes and the total, and clears it all with
 * one button.
 */
public class CacheInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Backs the adapter directly, so rows added here appear once showResult calls
     * notifyDataSetChanged.
     */
    private final ArrayList<CacheItem> mItems = new ArrayList<>();
    /**
     * Size answers arrive on a binder thread and are posted through this main-looper handler, so
     * mItems, mTotal and mPending are only touched on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<CacheItem> mAdapter;
    private TextView mSummary;
    private TextView mEmpty;
    private ListView mList;
    private Button mClean;
    /**
     * Sum of cacheSize over mItems in bytes; for example, apps holding 1 MB and 3 MB give 4 MB.
     * onClick resets it to zero.
     */
    private long mTotal;
    /**
     * Answers still outstanding: it starts at the installed package count, and the answer that
     * brings it to zero shows the result.
     */
    private int mPending;

    /**
     * One listed app, with its label and icon loaded once when its answer arrives, and its cache
     * size in bytes.
     */
    static class CacheItem {
        ApplicationInfo info;
        String label;
        Drawable icon;
        long size;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        mSummary = (TextView) view.findViewById(R.id.summary);
        mEmpty = (TextView) view.findViewById(R.id.empty);
        mList = (ListView) view.findViewById(R.id.list);
        mClean = (Button) view.findViewById(R.id.action);
        mClean.setText(R.string.clean_cache_now);
        mClean.setOnClickListener(this);
        // Passing resource id 0 is possible because getView inflates row_app_size itself, so the
        // adapter never inflates its own layout.
        mAdapter = new ArrayAdapter<CacheItem>(getActivity(), 0, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_app_size, parent, false);
                    // The shared row layout carries a check box that this list hides.
                    convertView.findViewById(R.id.check).setVisibility(View.GONE);
                }
                CacheItem item = getItem(position);
                ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(item.icon);
                ((TextView) convertView.findViewById(R.id.name)).setText(item.label);
                ((TextView) convertView.findViewById(R.id.size)).setText(Formatter.formatFileSize(getContext(), item.size));
                return convertView;
            }
        };
        mList.setAdapter(mAdapter);
        mSummary.setText(R.string.scanning);
        // Clean stays off until showResult finds at least one app with cache.
        mClean.setEnabled(false);
        scan();
        return view;
    }

    /**
     * Asks the package manager for every app's sizes through the hidden getPackageSizeInfo, as
     * ActivityMain's TaskRunner does. Answers come on a binder thread and are handed to the main
     * thread; the list shows when the last one is in.
     */
    private void scan() {
        final Context context = getActivity().getApplicationContext();
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        mPending = apps.size();
        // With no apps no answer would ever arrive to count down, so the empty result is shown at
        // once.
        if (mPending == 0) {
            showResult();
            return;
        }
        for (final ApplicationInfo info : apps) {
            IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(final PackageStats stats, final boolean succeeded) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Failed answers, null stats and apps with zero cache still count as
                            // done but are not listed.
                            if (succeeded && stats != null && stats.cacheSize > 0) {
                                CacheItem item = new CacheItem();
                                item.info = info;
                                // Label and icon are loaded on the main thread, only for apps that
                                // make the list.
                                item.label = info.loadLabel(pm).toString();
                                item.icon = info.loadIcon(pm);
                                item.size = stats.cacheSize;
                                mItems.add(item);
                                mTotal += stats.cacheSize;
                            }
                            onePackageDone();
                        }
                    });
                }
            };
            // A failed call answers the observer at once, which counts the package as done.
            PackageUtil.getPackageSizeInfo(pm, info.packageName, observer);
        }
    }

    private void onePackageDone() {
        mPending--;
        if (mPending == 0) {
            showResult();
        }
    }

    private void showResult() {
        // Answers can come after the fragment has left its activity; then the views are left
        // alone.
        if (getActivity() == null) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        boolean empty = mItems.isEmpty();
        mList.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Set on every call so the empty view reads cache_empty both after a scan and after a
        // clean.
        mEmpty.setText(R.string.cache_empty);
        mClean.setEnabled(!empty);
        mSummary.setText(empty ? getString(R.string.cache_empty)
                : getString(R.string.cache_, Formatter.formatFileSize(getActivity(), mTotal)));
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        try {
            // Clears system-wide first, then sets Config's stored system cache figure to 0.
            CacheUtil.clearAllCache(activity);
            Config.get(activity).setCacheSystem(0);
            // With root, each app's own cache folders are deleted as well.
            if (RootShell.isRooted()) {
                for (CacheItem item : mItems) {
                    CacheUtil.get(activity.getApplicationContext()).clearCache(item.info.packageName, true);
                }
            }
            // The total is kept before the reset because showResult, on the now empty list, writes
            // cache_empty into the summary, and the line below replaces that with the freed
            // amount.
            long cleared = mTotal;
            mTotal = 0;
            mItems.clear();
            showResult();
            mSummary.setText(getString(R.string.cache_cleared,
                    Formatter.formatFileSize(activity, cleared)));
            // Tells a caller that started this screen for result (StorageFragment) to rebind.
            activity.setResult(Activity.RESULT_OK);
        } catch (Throwable e) {
            // Any throwable from the clearing calls skips the reset, so the list, total and
            // summary keep their values.
            e.printStackTrace();
        }
    }
}
