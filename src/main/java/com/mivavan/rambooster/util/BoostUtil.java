/*
 * Helpers for a RAM booster that read memory, battery and running-process state through
 * ActivityManager and end a chosen set of processes. The main path runs killProcessV2 →
 * killProcessLollipop, which builds keep lists from the recent tasks, home launchers and a saved
 * list from DataHelper, kills the rest through ProcessUtil and measures available memory before
 * and after. The measured result can be shown as a custom toast through setReport, and a broadcast
 * asks views to refresh. Several methods catch Throwable and fall back to a default value instead
 * of failing.
 */
package com.mivavan.rambooster.util;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.model.DetailProcess;
import com.mivavan.rambooster.model.PackagesInfo;
import com.mivavan.rambooster.process.ProcessInfo;
import com.mivavan.rambooster.process.ProcessManager;
import com.mivavan.rambooster.service.AppRamBoosterWidget;
import com.mivavan.rambooster.service.RamBoosterWidget;
import com.mivavan.rambooster.service.RamBoosterWidget_1x2;
import com.mivavan.rambooster.service.RamBoosterWidget_2x1;
import com.mivavan.rambooster.service.SystemViewService;
import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.stericson.RootShell.RootShell;

import com.stericson.RootShell.execution.RootCommand;

public class BoostUtil {

	/**
	 * Outcome of one boost pass, filled by killProcessLollipop.
	 */
	public static class BoostResult {
		/**
		 * Absolute difference in bytes between available memory after and before the pass.
		 */
		public long mTotalMemoryKill;
		/**
		 * Available memory in bytes measured after the pass.
		 */
		public long mAvailMemory;
		/**
		 * Always set to an empty string by killProcessLollipop.
		 */
		public String mKillAppList;
	}

	/**
	 * Returns the mean PSS in bytes per measured process, counting only processes that
	 * DetailProcess.isGoodProcess accepts. If nothing is counted, dem is 0 and the division
	 * throws, so the catch returns 70% of total memory instead. If that also fails, it returns
	 * 1000.
	 */
	public static long calMemoryAverage(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		long pss = 0;
		int dem = 0;
		try {
			List<RunningAppProcessInfo> list = activityManager
					.getRunningAppProcesses();
			PackagesInfo pkgInfo = new PackagesInfo(context);
			for (RunningAppProcessInfo process : list) {
				// The system process, the phone process and this app itself are never counted.
				if (process.processName.equals("system")
						|| process.processName.equals("com.android.phone")
						|| process.processName.equals(context.getPackageName()))
					continue;
				DetailProcess detail = new DetailProcess(context, process);
				detail.fetchApplicationInfo(pkgInfo);
				if (detail.isGoodProcess()) {
					Debug.MemoryInfo[] listMemoryInfo = activityManager
							.getProcessMemoryInfo(new int[] { process.pid });
					for (Debug.MemoryInfo memoryInfo : listMemoryInfo) {
						// getTotalPss is in kilobytes, so it is scaled to bytes. For example,
						// 20000 KB and 40000 KB add up to 61,440,000 bytes, and the method returns
						// 30,720,000.
						pss += memoryInfo.getTotalPss() * 1024;
						dem++;
					}
				}
			}
			return pss / dem;
		} catch (Throwable e) {
			// The catch is also reached when the running-process list is null or a lookup throws.
			try {
				MemoryInfo mi = new MemoryInfo();
				activityManager.getMemoryInfo(mi);
				return mi.totalMem * 7 / 10;
			} catch (Throwable e0) {
				return 1000;
			}
		}
	}

	/**
	 * Counts running processes whose importance code, as a decimal string, appears in
	 * AppUtil.getArrayApp, leaving out this app. If an error occurs, it returns the count reached
	 * up to that point, which is 0 when the list cannot be read.
	 */
	public static int countAppRunning(Context context) {
		int countRunning = 0;
		ActivityManager am;
		try {
			am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> mAppList = am
					.getRunningAppProcesses();
			ArrayList<String> importanceCodes = AppUtil.getArrayApp(context);
			ApplicationInfo mAppInfo = new ApplicationInfo();
			for (RunningAppProcessInfo mInfo : mAppList) {
				if (importanceCodes.contains(mInfo.importance + ""))
					if (!mInfo.processName.equals(context.getPackageName())) {
						countRunning++;
					}
			}
		} catch (Throwable e) {

		}
		return countRunning;
	}

	/**
	 * Gives feedback first, then ends processes. With root it kills system_server through a root
	 * shell. Without root it calls restartPackage for each running process name except this app's
	 * own, and ignores any per-process failure.
	 */
	public static void fastReboot(Context context) {
		notifyOnBoost(context);
		boolean busybox = false;
		if (RootShell.isRooted()) {
			busybox = RootShell.isBusyboxInstalled();
			try {
				if (busybox) {
					runRootCmd("busybox killall system_server");
					// Returning here keeps the plain killall from also running once busybox has
					// handled it.
					return;
				}
				runRootCmd("killall system_server");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> list = activityManager
					.getRunningAppProcesses();

			for (RunningAppProcessInfo process : list) {
				try {
					if(process.processName.equals(context.getPackageName())) {
						continue;
					}
					activityManager.restartPackage(process.processName);
				} catch(Exception e) {
				}

			}
		}

	}

	/**
	 * Available memory in bytes, as reported by ActivityManager.MemoryInfo.
	 */
	public static long getAvailMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		activityManager.getMemoryInfo(mi);
		return mi.availMem;
	}

	/**
	 * Process names that must not be killed, including this app's own package.
	 */
	private static ArrayList<String> getIgnoreApps(Context context) {
		ArrayList<String> arr = new ArrayList<String>();
		arr.add("android");
		arr.add("com.android.bluetooth");
		arr.add("android.process.acore");
		arr.add("system");
		arr.add("com.android.phone");
		arr.add(context.getPackageName());
		return arr;
	}

	/**
	 * Passing a null receiver returns the last sticky battery broadcast without registering
	 * anything. Missing extras default to 100.
	 */
	public static int getRemainBattery(Context ctg) {
		Intent batteryIntent = ctg.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

		// Scales the level to a percentage. For example, level 90 with scale 200 gives 45.
		return (level * 100) / scale;
	}

	/**
	 * lấy danh sách các process đang chạy cần kill
	 */
	public static ArrayList<DetailProcess> getRunningProcess(Context context,
			int max) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> list = activityManager
				.getRunningAppProcesses();

		ArrayList<DetailProcess> allProcess = new ArrayList<DetailProcess>();
		PackagesInfo pkgInfo = new PackagesInfo(context);
		// Packages that the user saved in DataHelper are skipped, just like system processes.
		ArrayList<String> arrayAppSave = DataHelper.getInstance(context)
				.showData();
		ArrayList<String> arrImImportance = AppUtil.getArrayApp(context);
		int count = 0;
		for (RunningAppProcessInfo process : list) {
			if (process.processName.equals("android")
					|| process.processName.equals("com.android.bluetooth")
					|| process.processName.equals("android.process.acore")
					|| process.processName.equals("system")
					|| process.processName.equals("com.android.bluetooth")
					|| process.processName.equals("com.android.phone")
					|| process.processName.equals(context.getPackageName()))
				continue;
			// Only processes whose importance code is in the configured list qualify.
			if (!arrImImportance.contains(process.importance + ""))
				continue;
			if (arrayAppSave.contains(process.processName))
				continue;

			DetailProcess detail = new DetailProcess(context, process);
			detail.fetchApplicationInfo(pkgInfo);
			// Once max entries have been collected, the loop keeps going but adds nothing more.
			if (detail.isGoodProcess() && count < max) {
				count++;
				allProcess.add(detail);
			}
		}
		return allProcess;
	}

	/**
	 * Inflates the toast layout, fills in the recovered memory, the free memory and the formatted
	 * kill count, and shows it for a long duration. Any failure is only printed, so the boost
	 * result is not affected.
	 */
	private static void internalShowCustomToast(Context context,
			String memory_recovered, int killCount, String memory_free) {
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.toast_custom_layout, null);
			TextView memoryRecovered = (TextView) view
					.findViewById(R.id.memory_recovered);
			TextView memoryFree = (TextView) view
					.findViewById(R.id.memory_free);
			TextView appKill = (TextView) view
					.findViewById(R.id.listappkill);

			memoryRecovered.setText(memory_recovered);
			memoryFree.setText(memory_free);
			appKill.setText(context.getString(R.string.application_text,
					killCount));
			Toast toast = new Toast(context);
			toast.setView(view);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * A negative ram means "read it now" in megabytes. For example, 3,221,225,472 bytes becomes
	 * 3072 MB, which is not below the 420 threshold.
	 */
	public static boolean isRamWeak(Context context, long ram) {
		if (ram < 0) {
			ram = readTotalRam(context);
		}
		return ram < 420;
	}

	/**
	 * Boost core. It gives feedback, builds the keep lists, kills each remaining process from
	 * ProcessManager, optionally clears recent tasks, waits, and then measures the memory gained.
	 * Feedback and reporting depend on cause and doReport, and the refresh broadcast is always
	 * sent at the end.
	 */
	private static BoostResult killProcessLollipop(Context ctx, int cause,
			boolean doReport, Handler handler) {
		Config prefs = Config.get(ctx);
		BoostResult boostResult = new BoostResult();
		ArrayList<String> deny = null;
		// Causes 1 and 5 run without the vibrate or sound feedback.
		if (cause != 1 && cause != 5) {
			notifyOnBoost(ctx);
		}

		deny = DataHelper.getInstance(ctx).showData();

		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ProcessInfo> procList = ProcessManager.getRunningProcess(ctx);
		// This setting sets how many recent tasks stay alive. When it is 0, no recent-task list is
		// built, so nothing is kept on that basis.
		int keepImportant = prefs.getNumberIgnoreAppBooster();
		ArrayList<String> recentTask = new ArrayList<String>();
		if (keepImportant != 0) {
			ArrayList<String> laucher = listLaucher(ctx);
			recentTask = listIgnoreApp(am, laucher, keepImportant);
		}

		// This baseline has to be read before any kill so that the difference reflects the pass.
		long before = getAvailMemory(ctx);
		int count = 0;

		try {
			getIgnoreApps(ctx);
			// Root-based killing is used only when the root setting is on and the device is
			// rooted.
			boolean useRootApi = ExpConfig.get(ctx).isRootRamBoost()
					&& RootShell.isRooted();
			CmdUtil cu = new CmdUtil(ctx);
			for (ProcessInfo process : procList) {
				try {
					// recent tasks are kept alive unless the cause is 5
					if (cause != 5) {
						if (recentTask != null && !recentTask.isEmpty()) {
							if (recentTask.contains(process.package_name)) {
								continue;
							}
						}
					}
					if (deny.contains(process.package_name))
						continue;
					ProcessUtil.kill(am, process, cu, useRootApi);
					count++;
				} catch (Throwable e) {
					FabricHelper.report("killProcessLollipop", e);
				}
			}
			if (ExpConfig.get(ctx).isClearRecentTasks() && RamBoosterApplication.isXposedActive()) {
				new MemoryUtil.TaskManager(ctx).clearRecentTasks();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			// Gives the system a short time to reclaim memory before the second reading.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		long after = getAvailMemory(ctx);
		// Math.abs keeps the figure positive even if memory dropped. For example, 800 MB before
		// and 950 MB after gives 150 MB.
		boostResult.mTotalMemoryKill = Math.abs(after - before);
		boostResult.mAvailMemory = after;
		boostResult.mKillAppList = "";

		if (doReport) {
			setReport(ctx, shared, cause, boostResult.mTotalMemoryKill, count,
					boostResult.mAvailMemory, handler);
		}
		// Runs whether or not a report was shown, so widgets and views refresh after every pass.
		onKillProcessFinished(ctx);

		return boostResult;
	}

	/**
	 * Same as the four-argument form with no handler, so any toast is shown on the calling thread.
	 */
	public static BoostResult killProcessV2(Context ctx, int cause,
			boolean doReport) {
		return killProcessV2(ctx, cause, doReport, null);
	}

	public static BoostResult killProcessV2(Context ctx, int cause,
			boolean doReport, Handler handler) {
		return killProcessLollipop(ctx, cause, doReport, handler);
	}

	/**
	 * Returns the packages of up to keepImportant + 1 recent tasks, leaving out launchers. Any
	 * exception stops the scan and returns what was collected so far.
	 */
	private static ArrayList<String> listIgnoreApp(ActivityManager am,
			ArrayList<String> laucher, int keepImportant) {
		ArrayList<String> ignore = new ArrayList<String>();
		if (keepImportant == 0)
			return ignore;
		try {
			List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(
					keepImportant + 1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

			for (Iterator<ActivityManager.RecentTaskInfo> iterator = list
					.iterator(); iterator.hasNext();) {
				ActivityManager.RecentTaskInfo taskInfo = iterator.next();

				// Home launchers are never added, so they do not use up the kept-task slots in the
				// result.
				if (!laucher.contains(taskInfo.baseIntent.getComponent()
						.getPackageName()))

					ignore.add(taskInfo.baseIntent.getComponent()
							.getPackageName());

			}

		} catch (Exception e) {
		}

		return ignore;

	}

	/**
	 * Package names of every activity that resolves the HOME intent, which means the installed
	 * launchers.
	 */
	private static ArrayList<String> listLaucher(Context ctx) {
		Intent homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = ctx.getPackageManager();

		List<ResolveInfo> listApps = pm.queryIntentActivities(homeIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		ArrayList<String> listLaucher = new ArrayList<String>();
		for (ResolveInfo resolve : listApps) {
			listLaucher.add(resolve.activityInfo.packageName);
		}

		return listLaucher;
	}

	/**
	 * Reads the feedback_sensor preference. "1000" gives no feedback, "2000" (the default)
	 * vibrates, "3000" beeps and "4000" does both. Any other value does nothing.
	 */
	private static void notifyOnBoost(Context ctx) {

		SharedPreferences shared = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String when = shared.getString("feedback_sensor", "2000");
		if (when.equals("1000"))
			return;
		else if (when.equals("2000")) {

			AppUtil.setVibrate(ctx);

		} else if (when.equals("3000")) {
			AppUtil.setSoundBip(ctx);
		} else if (when.equals("4000")) {

			AppUtil.setVibrate(ctx);
			AppUtil.setSoundBip(ctx);
		}
	}

	/**
	 * Marks the RAM data for refresh and then broadcasts through the application context so that
	 * listeners update.
	 */
	private static void onKillProcessFinished(Context context) {
		SystemViewService.setResfreshDataRam(context);
		Intent it = new Intent("com.rambooster.broad_cast_smart_booster_refesh_view");
		context.getApplicationContext().sendBroadcast(it);
	}

	/**
	 * Total RAM in whole megabytes, found by dividing the byte count by 1048576.
	 */
	public synchronized static long readTotalRam(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		activityManager.getMemoryInfo(mi);
		return mi.totalMem / 1048576L;
	}

	/**
	 * Runs one command in a root shell. A failure propagates to the caller.
	 */
	private static void runRootCmd(String cmd) {
		try {
			RootCommand command = new RootCommand(0, new String[] { cmd });
			RootShell.getShell(true).execute(command);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Chooses whether to show the result toast based on cause. Causes 2 and 4 always show it
	 * through the handler. Cause 1 shows it only when report_automatically is 200, and its default
	 * of 203 leaves it off. Cause 3 shows it when report_widget is 200 or 201, which includes the
	 * default, and always runs it directly on the calling thread. Any other cause shows nothing. A
	 * non-numeric preference makes parseInt throw.
	 */
	public static void setReport(final Context context,
								 SharedPreferences shared, int cause, long memory_recovered,
								 int killCount, long memory_free, Handler handler) {
		int report_in_app;
		switch (cause) {
		// Causes 2 and 4 always show the toast; only cause 1 asks report_automatically.
		case 2:
		case 4:
			showCustomToast(
					context,
					Formatter.formatFileSize(context,
							memory_recovered),
					killCount,
					Formatter.formatFileSize(context,
							memory_free), handler);
			break;
		case 1:
			report_in_app = Integer.parseInt(shared.getString(
					"report_automatically", "203"));
			if (report_in_app == 200) {
				showCustomToast(context, Formatter
						.formatFileSize(context, memory_recovered),
						killCount, Formatter
								.formatFileSize(context, memory_free), handler);
			}
			break;
		case 3:
			report_in_app = Integer.parseInt(shared.getString(
					"report_widget", "200"));
			if (report_in_app != 200 && report_in_app != 201) {
				return;
			}
			showCustomToast(
					context,
					Formatter.formatFileSize(context,
							memory_recovered),
					killCount,
					Formatter.formatFileSize(context,
							memory_free), null);
			break;
		}

	}

	/**
	 * With a handler, the toast is posted to that handler's thread. Otherwise it is shown
	 * immediately on the caller's thread.
	 */
	private static void showCustomToast(final Context context,
			final String memory_recovered, final int killCount,
			final String memory_free, Handler handler) {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					internalShowCustomToast(context, memory_recovered,
							killCount, memory_free);
				}
			});
		} else {
			internalShowCustomToast(context, memory_recovered, killCount,
					memory_free);
		}

	}

	/**
	 * Updates the main widget every time. The 2x1, 1x2 and app widgets are updated only when hasAd
	 * returns false. Errors are swallowed.
	 */
	public static void updateWidget(Context context, long memoryAvailable,
			int stateName) {
		try {
			RamBoosterWidget.updateWidgetInfo(context, memoryAvailable);
			final boolean hasAd = RamBoosterApplication.hasAd(context);
			if (hasAd) {
				return;
			}
			RamBoosterWidget_2x1.updateWidgetInfo_2x1(context, memoryAvailable,
					stateName);
			RamBoosterWidget_1x2.updateWidgetInfo_1x2(context, memoryAvailable,
				stateName);

			// Converts megabytes to bytes for the app widgets. For example, 512 becomes
			// 536,870,912.
			long availFinal = memoryAvailable * 1024 * 1024;
			AppRamBoosterWidget.updateWidgetInfo(context, availFinal,
				AppRamBoosterWidget.MaxIcon4x1);
			AppRamBoosterWidget.updateWidgetInfo(context, availFinal,
				AppRamBoosterWidget.MaxIcon3x1);
		} catch (Throwable e) {
		}
	}

}
