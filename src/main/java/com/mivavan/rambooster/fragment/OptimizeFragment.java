/*
 * Shows memory in use against total memory, and Config's stored system cache size. The optimize
 * button is disabled while a background task runs the boost. Back on the main thread, the stored
 * cache size is read, the cache is cleared and the stored size set to 0. The memory freed and the
 * cache cleared are then shown and the figures refreshed. If clearing throws, the cache figure
 * reported is zero.
 */
package com.mivavan.rambooster.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;

/**
 * One-tap optimize: shows RAM in use and the system cache size, then boosts and clears the cache
 * and shows what was freed.
 */
public class OptimizeFragment extends Fragment implements View.OnClickListener {

    private TextView mRamInfo;
    private TextView mCacheInfo;
    private TextView mResult;
    private Button mOptimize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_optimize, container, false);
        mRamInfo = (TextView) view.findViewById(R.id.ram_info);
        mCacheInfo = (TextView) view.findViewById(R.id.cache_info_text);
        mResult = (TextView) view.findViewById(R.id.result);
        mOptimize = (Button) view.findViewById(R.id.action);
        mOptimize.setText(R.string.optimize);
        mOptimize.setOnClickListener(this);
        showFigures();
        return view;
    }

    private void showFigures() {
        Context context = getActivity();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Used memory is total minus available; for example, 4 GB total and 1.5 GB available shows
        // 2.5 GB of 4 GB.
        mRamInfo.setText(getString(R.string.ram_in_use,
                Formatter.formatFileSize(context, mi.totalMem - mi.availMem),
                Formatter.formatFileSize(context, mi.totalMem)));
        // A stored figure of 0 is shown as cache_empty rather than as zero bytes.
        long cache = Config.get(context).getSystemCacheSize();
        mCacheInfo.setText(cache == 0 ? getString(R.string.cache_empty)
                : getString(R.string.cache_, Formatter.formatFileSize(context, cache)));
    }

    @Override
    public void onClick(View v) {
        mOptimize.setEnabled(false);
        // Application context for the task, since the fragment may leave its activity before the
        // task ends.
        final Context context = getActivity().getApplicationContext();
        new AsyncTaskCompat<Void, Void, BoostUtil.BoostResult>() {
            @Override
            protected BoostUtil.BoostResult doInBackground(Void... params) {
                // Runs with cause 0 and false as the last argument; the returned result's
                // mTotalMemoryKill is what the result line reports as freed memory.
                return BoostUtil.killProcessV2(context, 0, false);
            }

            @Override
            protected void onPostExecute(BoostUtil.BoostResult result) {
                // If the fragment was removed while the task ran, nothing is drawn and the button
                // stays disabled.
                if (!isAdded()) {
                    return;
                }
                // The cache is cleared here, on the main thread, because clearAllCache may toast.
                Config conf = Config.get(context);
                // Read before clearing, because the stored figure is set to 0 right after, so it
                // is the amount reported as freed.
                long cache = conf.getSystemCacheSize();
                try {
                    CacheUtil.clearAllCache(getActivity());
                    conf.setCacheSystem(0);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // A failed clear reports no cache freed and leaves the stored figure
                    // unchanged.
                    cache = 0;
                }
                mResult.setText(getString(R.string.optimize_result,
                        Formatter.formatFileSize(context, result.mTotalMemoryKill),
                        Formatter.formatFileSize(context, cache)));
                // Refreshes the RAM and cache lines; after a successful clear the cache line reads
                // empty.
                showFigures();
                mOptimize.setEnabled(true);
            }
        }.executeParalel();
    }
}
