/*
 * Shows the device's RAM on a ProgressWheel and frees memory on request. The wheel holds degrees
 * (0-360) from caculterPercent. It is filled either by a short animation thread or by a Handler
 * loop that re-reads free memory; onPause and onDetach stop that loop and onResume starts it
 * again. A boost runs BoostRAM in the background, shows the freed amount, and after 2.5 s returns
 * to the free-memory view. The flags boosting and running keep a boost, the animation and the
 * periodic refresh from overwriting the wheel at the same time.
 */
package com.mivavan.rambooster.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.ActivityMain;
import com.mivavan.rambooster.RunningAppActivity;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.view.ProgressWheel;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.belrolia.rambooster.R;

public class MainFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Carries the RAM refresh loop; onPause, onDetach, updateRAM and BoostRAM.onPreExecute each
	 * clear everything queued on it with removeCallbacksAndMessages(null).
	 */
	Handler mHandler = new Handler();

	private Context context;

	private ProgressWheel mProgressWheel;

	private View mBoostNow;

	private View layoutInfo;

	private View btOptimize;

	/**
	 * Current degree of the sweep in the animation thread, stepped one at a time up to the target.
	 */
	private int progress;
	/**
	 * Total RAM in MB as set by loadTotalRam; it is multiplied by 1024 * 1024 wherever it is
	 * compared with available memory in bytes.
	 */
	private long ramTotal;

	private TextView mTextUsed;

	private TextView mStatusRam;

	/**
	 * True while the animation thread sweeps the wheel; volatile because that thread writes it and
	 * the main thread reads it.
	 */
	private volatile boolean running = false;
	/**
	 * True from boostRam until the boost result has been shown; it blocks new boosts, receiver
	 * refreshes and refresh-loop ticks.
	 */
	private boolean boosting = false;

	private Runnable mRefreshRamRunnable;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Refresh requests are ignored while a boost or the animation owns the wheel.
			if ("com.rambooster.broad_cast_smart_booster_refesh_view".equals(action)) {
				if (!boosting&&!running) {
					updateProgress();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		mProgressWheel = (ProgressWheel) view.findViewById(R.id.progressBarTwo);
		mProgressWheel.setOnClickListener(this);
		mProgressWheel.setText("\n"+getString(R.string.boosting));
		mProgressWheel.setTextVisible(false);
		mTextUsed = (TextView) view.findViewById(R.id.ram_used);
		mBoostNow = view.findViewById(R.id.boost_now);
		mStatusRam = (TextView) view.findViewById(R.id.status_ram);
		layoutInfo = view.findViewById(R.id.layout_info);
		layoutInfo.setOnClickListener(this);
		mBoostNow.setOnClickListener(this);
		// isDark is the negation of the large_screen flag and is passed to every FormatUtil call
		// here.
		isDark = !getResources().getBoolean(R.bool.large_screen);

		loadTotalRam(view);

		btOptimize = view.findViewById(R.id.optimize_now);

		btOptimize.setOnClickListener(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.rambooster.broad_cast_smart_booster_refesh_view");
		// Registered here and unregistered in onDestroyView, pairing one registration with each
		// created view.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Errors such as a receiver that is not registered are swallowed.
		try {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		} catch (Throwable e) {
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the refresh loop so it no longer touches the views after detach.
		mHandler.removeCallbacksAndMessages(null);
	}

	protected void actionShowRunningApp() {
		Intent it = new Intent(getActivity(), RunningAppActivity.class);
		it.putExtra("src", "Main");
		startActivity(it);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.boost_now) {
			boostRam();
			return;
		}
		// Both the info block and the wheel open the running-apps screen.
		if (id == R.id.layout_info || id == R.id.progressBarTwo) {
			actionShowRunningApp();
			return;
		}
		if (R.id.optimize_now == id) {
			// ActivityMain opens the screen and marks its cache and storage buttons for reload
			((ActivityMain) getActivity()).onClick(v);
			return;
		}
	}

	private class BoostRAM extends AsyncTaskCompat<Void, Void, BoostUtil.BoostResult> {

		@Override
		protected BoostUtil.BoostResult doInBackground(Void... params) {
			return BoostUtil.killProcessV2(context, 0, false);
		}

		@Override
		protected void onPostExecute(final BoostUtil.BoostResult result) {
			try {
				// A detached fragment has nothing to show the result on, so it is dropped.
				if (isDetached()) {
					return;
				}
				mProgressWheel.stopSpinning();
				mProgressWheel.setTextVisible(false);
				layoutInfo.setVisibility(View.VISIBLE);
				mStatusRam.setText(getString(R.string.released));
				if (result != null) {
					// Bytes to MB: 524288000 freed bytes / 1048576 = 500.0, formatted with the MB
					// pattern (false) whatever the total RAM.
					float ram = result.mTotalMemoryKill
							/ 1048576f;
					String temp = String.format(
							FormatUtil.hightLightRamUseMain(false, isDark), ram);
					mTextUsed.setText(Html.fromHtml(temp));
					// A fresh Handler is used instead of mHandler, so clearing mHandler in onPause
					// or onPreExecute does not cancel this 2.5 s restore; the null check and the
					// catch cover views that are gone by then.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								if (mStatusRam==null||context==null) {
									return;
								}
								mStatusRam.setText(getString(R.string.free_view));
								// Clearing boosting lets the receiver and the refresh loop update
								// the wheel again; updateProgress then restarts the sweep and the
								// loop.
								boosting = false;
								refeshDataProgress();
								mBoostNow.setEnabled(true);
								updateProgress();
							} catch (Throwable e) {
							}
						}
					}, 2500);
				} else {
					// With no result there is nothing to display, so the restore happens at once.
					boosting = false;
					mBoostNow.setEnabled(true);
					mStatusRam.setText(getString(R.string.free_view));
					updateProgress();
				}
			} catch (Throwable e) {
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The wheel spins and shows its boosting text while the task runs; the button stays
			// disabled until the result is handled.
			if (!mProgressWheel.isSpining()) {
				mProgressWheel.spin();
			}
			mProgressWheel.setTextVisible(true);
			layoutInfo.setVisibility(View.GONE);
			mStatusRam.setText(getString(R.string.released));
			mBoostNow.setEnabled(false);
			// Stops the refresh loop so it cannot overwrite the spinning wheel; updateProgress
			// restarts it after the result.
			mHandler.removeCallbacksAndMessages(null);
			super.onPreExecute();
		}

	}

	private boolean ramgreatGb;

	/**
	 * Shows the total RAM of the phone (in MB); totals of 1024 MB or more
	 * are shown in GB.
	 */
	private void loadTotalRam(View view) {
        ramTotal = BoostUtil.readTotalRam(getActivity());
        // For example, 2048 MB is shown as 2.0 GB, while 1023 MB stays 1023.0 MB.
        ramgreatGb = ramTotal>=1024;
		String value = FormatUtil.hightLightRamTotalMain(ramgreatGb, isDark);
		String message = String.format(value, ramgreatGb ? ramTotal
				/ 1024.0F : (float) ramTotal);
		TextView textTotal = (TextView) view.findViewById(R.id.total_ram);
		textTotal.setText(Html.fromHtml(getString(R.string.information_memoryTotal)
				+ message));
	}

	/**
	 * Converts used/total into degrees (0-360) of the progress wheel.
	 * 
	 * @param u used amount
	 * @param t total amount
	 * @return the whole percentage of u in t, scaled to 360
	 */
	private int caculterPercent(float u, float t) {
		// The percentage is truncated before scaling: 3 of 4 GB gives 75, then 270 degrees; 33.9%
		// gives 33, then 118 degrees (11880 / 100).
		int percent = (int) ((u * 100) / t);
		return percent * 360 / 100;
	}
	private void updateProgress() {
		try {
			
			// On weak-RAM devices the wheel jumps straight to its value and the loop is asked for
			// a 3 s interval instead of animating.
			boolean weakRam = BoostUtil.isRamWeak(context, ramTotal);
			
			if (weakRam) {
				// Used bytes are the total MB converted to bytes minus the available bytes.
				long use = ramTotal * 1024 * 1024 - BoostUtil.getAvailMemory(getActivity());
				long total = ramTotal * 1024 * 1024;
				int progressUse =  caculterPercent(use, total);
				mProgressWheel.setProgress(progressUse);
				updateRAM(3000);
				running = false;
				return;
			}
			// One animation at a time; the running one restarts the refresh loop when it ends.
			if (running) {
				return;
			}
			// Set before the thread starts, so a second call arriving before the thread runs
			// returns above.
			running = true;
			Thread thread = new Thread(animation);
			thread.start();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sweep starts 90 degrees below the target (at 0 for targets under 90) and climbs one degree every 6 ms, about 540 ms
	 * in all.
	 */
	final Runnable animation = new Runnable() {
		
		@Override
		public void run() {
            long availMemory = BoostUtil.getAvailMemory(context);
            running = true;

            // Example: a 270-degree target starts at 180 and takes 90 steps; a 60-degree target
            // starts at 0 and takes 60 steps.
            int percent = caculterPercent(ramTotal * 1024 * 1024 - availMemory, ramTotal * 1024 * 1024);
            progress = percent-90;
			if (progress<0) {
				progress = 0;
			}
			mProgressWheel.setProgress(progress);
			while (progress< percent) {
				mProgressWheel.incrementProgress();
				progress++;
				try {
					Thread.sleep(6);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			running = false;
			// The refresh loop restarts after the sweep; 1500 only takes effect if this call is
			// the one that creates the runnable.
			updateRAM(1500);
		}
	};

	private void updateRAM(long time) {
		// Clears pending posts so at most one copy of the loop is queued.
		mHandler.removeCallbacksAndMessages(null);
		// The runnable is built once, so it keeps the interval from the first call; later calls
		// only reschedule it, always with a 1000 ms first delay.
		if (mRefreshRamRunnable == null) {
			mRefreshRamRunnable = new Runnable() {

				@Override
				public void run() {
					// Skipped ticks still repost, so the loop keeps going through a boost or an
					// animation.
					if (!boosting&&!running) {						
						refeshDataProgress();
					}
					mHandler.postDelayed(this, time);
				}
			};
		}
		mHandler.postDelayed(mRefreshRamRunnable, 1000);
	}

	/**
	 * Uses the GB pattern when the total is 1024 MB or more, so use must already be in that unit.
	 */
	private void updateRamUsed(float use) {
		String value = FormatUtil.hightLightRamUseMain(ramgreatGb, isDark);
		String message = String.format(value, use);
		mTextUsed.setText(Html.fromHtml(message));
	}

	private boolean isDark = false;

	@Override
	public void onResume() {
		super.onResume();
		// Shows current values at once, then starts the sweep and the refresh loop.
		refeshDataProgress();
		updateProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the refresh loop while the screen is away; onResume starts it again.
		mHandler.removeCallbacksAndMessages(null);
	}

	protected void refeshDataProgress() {
		// The animation thread owns the wheel while it runs.
		if (running) {
			return;
		}
		try {
			float avail = BoostUtil.getAvailMemory(getActivity());
			float used = ramTotal * 1024 * 1024 - avail;
			mProgressWheel
					.setProgress(caculterPercent(used, ramTotal * 1024 * 1024));

			// The text shows available memory, not used memory: 1610612736 bytes / 1073741824 =
			// 1.5 on GB devices.
			updateRamUsed(avail / (ramgreatGb ? 1073741824f
					: 1048576f));
		} catch (Throwable e) {
		}
	}

	private void boostRam() {
		// Ignored while a boost or a sweep is in progress.
		if (boosting || running) {
			return;
		}
		if (mConf.canBoost()) {
			mConf.setTimeBoostRecent();
			// Set on the main thread before the task starts, so a second click is ignored.
			boosting = true;
			new BoostRAM().executeParalel();
		} else {
			Toast.makeText(context, R.string.not_boost, Toast.LENGTH_SHORT)
					.show();
		}
	}

}
