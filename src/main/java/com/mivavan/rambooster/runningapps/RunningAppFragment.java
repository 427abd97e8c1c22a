/*
 * Scans running processes on a background task and shows them in a checkable list, then stops the
 * checked ones when the button is pressed. onCreateView wires the views and an adapter over
 * mProcesses, then starts load. The loaded result replaces the list contents, and showList syncs
 * the adapter, the empty text and the button. onClick walks the same list, kills and removes each
 * checked entry, and calls showList again. mProcesses is the one list shared by the adapter and
 * both paths, and it is only changed on the main thread.
 */
package com.mivavan.rambooster.runningapps;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.model.DetailProcess;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.BoostUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists the processes a boost may stop (whitelist and system processes left out) and stops the
 * checked ones.
 */
public class RunningAppFragment extends Fragment implements View.OnClickListener {

    private static final int MAX_PROCESS = 100;

    /**
     * The adapter is built over this very list, so it is only changed in place (clear, addAll,
     * remove) and then redrawn by notifyDataSetChanged.
     */
    private final ArrayList<DetailProcess> mProcesses = new ArrayList<>();
    private ArrayAdapter<DetailProcess> mAdapter;
    private TextView mSummary;
    private TextView mEmpty;
    private ListView mList;
    private Button mStop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        mSummary = (TextView) view.findViewById(R.id.summary);
        mEmpty = (TextView) view.findViewById(R.id.empty);
        mEmpty.setText(R.string.no_running_app);
        mList = (ListView) view.findViewById(R.id.list);
        mStop = (Button) view.findViewById(R.id.action);
        mStop.setText(R.string.stop_selected);
        mStop.setOnClickListener(this);
        // Stays off until showList finds at least one process.
        mStop.setEnabled(false);
        // Resource id 0 is never used, since getView below inflates row_app_size itself.
        mAdapter = new ArrayAdapter<DetailProcess>(getActivity(), 0, mProcesses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row keeps its old content, so every field below is set again on each
                // call.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_app_size, parent, false);
                }
                final DetailProcess item = getItem(position);
                ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
                ((TextView) convertView.findViewById(R.id.name)).setText(item.getTitle());
                ((TextView) convertView.findViewById(R.id.size)).setText(
                        Formatter.formatFileSize(getContext(), item.getMemory()));
                CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
                check.setChecked(item.isChecked());
                // This is a click listener, not a checked-change one, so the setChecked above does
                // not write back. It is replaced on each bind, so a recycled checkbox updates the
                // item it now shows.
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.setChecked(((CheckBox) v).isChecked());
                    }
                });
                return convertView;
            }
        };
        mList.setAdapter(mAdapter);
        mSummary.setText(R.string.scanning);
        load();
        return view;
    }

    private void load() {
        // The background scan is given the application context, which outlives the activity.
        final Context context = getActivity().getApplicationContext();
        new AsyncTaskCompat<Void, Void, ArrayList<DetailProcess>>() {
            @Override
            protected ArrayList<DetailProcess> doInBackground(Void... params) {
                return BoostUtil.getRunningProcess(context, MAX_PROCESS);
            }

            @Override
            protected void onPostExecute(ArrayList<DetailProcess> result) {
                // The scan may end after the fragment is detached, when getString and the views
                // can no longer be used.
                if (!isAdded()) {
                    return;
                }
                // Replacing rather than appending keeps a second load from listing a process
                // twice.
                mProcesses.clear();
                mProcesses.addAll(result);
                showList();
                mSummary.setText(getString(R.string.running_count, mProcesses.size()));
            }
        }.executeParalel();
    }

    private void showList() {
        mAdapter.notifyDataSetChanged();
        boolean empty = mProcesses.isEmpty();
        mList.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The button depends only on the list being non-empty, so pressing it with nothing checked
        // stops nothing and reports 0.
        mStop.setEnabled(!empty);
    }

    /**
     * Stops the checked processes as a boost does without root, then shows the memory they held
     * and drops them from the list.
     */
    @Override
    public void onClick(View v) {
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        long freed = 0;
        int count = 0;
        // The iterator's remove drops each stopped process during the walk without a
        // ConcurrentModificationException.
        for (Iterator<DetailProcess> it = mProcesses.iterator(); it.hasNext(); ) {
            DetailProcess process = it.next();
            if (!process.isChecked()) {
                continue;
            }
            // freed adds up the memory the list reported, not a new reading; two checked rows of
            // 50 MB and 30 MB give 80 MB in the summary.
            freed += process.getMemory();
            am.killBackgroundProcesses(process.getPackageName());
            count++;
            it.remove();
        }
        // If every process was stopped, this hides the list, shows the empty text and turns the
        // button off.
        showList();
        mSummary.setText(getString(R.string.running_freed, count,
                Formatter.formatFileSize(getActivity(), freed)));
    }
}
