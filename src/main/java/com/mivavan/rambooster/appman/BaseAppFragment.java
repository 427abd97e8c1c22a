/*
 * Shared base for app-manager list fragments. It provides background tasks that list installed
 * packages and fill in per-app sizes, plus helpers for root detection, install-location lookups
 * and move broadcasts. AppLoaderTask walks the installed packages off the UI thread and passes
 * each one to a subclass's makeAndFilter. It appends the apps that are kept on the UI thread and
 * adds their sizes to the fragment's mTotalAppSize. AppInfoLoaderTask queries package sizes one
 * app at a time through a SizeObserver and a latch, then writes the sizes back on the UI thread,
 * adding to the same total.
 */
package com.mivavan.rambooster.appman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.appmanager.BaseFragment;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.RootUtil;
import com.mivavan.rambooster.util.SizeAggregator;
import com.mivavan.rambooster.util.SizeAggregatorFactory;
import com.mivavan.rambooster.task.AsyncTaskCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@SuppressLint("NewApi")
@SuppressWarnings("unused")
public class BaseAppFragment extends BaseFragment {
	protected static final String TAG = BaseAppFragment.class.getSimpleName();
	/**
	 * Device-wide default install location. It is refreshed each time an AppLoaderTask is built,
	 * and isMovable compares it with 2.
	 */
	protected int mInstallLocation;
	/**
	 * Running sum of mAppSize over the loaded apps. AppLoaderTask's constructor resets it to 0,
	 * and both tasks' progress callbacks add to it on the UI thread.
	 */
	protected long mTotalAppSize;
	
	/**
	 * Stays false until checkRoot's background task finishes, so early reads see the non-root
	 * value.
	 */
	protected boolean mIsRoot;
	
	@Override
	protected void addActionCount(int count) {
		Activity ac = getActivity();
		if (ac != null && ac instanceof BaseActivity)
			((BaseActivity)ac).addActionCount(count);
	}
	
    protected void checkRoot() {
    	// The root check runs in parallel off the UI thread, and its result is written straight
    	// into mIsRoot rather than delivered through onPostExecute.
    	new AsyncTaskCompat<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				mIsRoot = RootUtil.checkRoot();
				return mIsRoot;
			}
    	}.executeParalel();
	}
	
	/**
	 * Reads the package's declared install location by reflection on the installLocation field;
	 * any failure is logged and 0 is returned.
	 */
	public static int getInstallLocation(ApplicationInfo info) {
		try {
			Field field = info.getClass().getDeclaredField("installLocation");
			field.setAccessible(true);
			return field.getInt(info);
		} catch (Throwable e) {
			Logging.e(e);
			return 0;
		}
	}
	
	/**
	 * Fetches the package service binder by reflection and asks it for the system-wide install
	 * location; any failure is logged and yields 0.
	 */
	public static int getInstallLocation(Context context) {
		try {
			IBinder serviceBinder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "package");
			
			IPackageManager service = IPackageManager.Stub.asInterface(serviceBinder);
			
			Method getInstallLocationMethod = service.getClass().getMethod("getInstallLocation");
			getInstallLocationMethod.setAccessible(true);
			return (Integer) getInstallLocationMethod.invoke(service);
			
		} catch (Throwable e) {
			Logging.e(e);
			return 0;
		}
		
	}
	
	/**
	 * No-op hook that AppReceiver calls for the two move broadcasts; a subclass overrides it to
	 * react.
	 */
	public void onAppUpdate(Intent intent) {
		
	}
	
	/**
	 * Returns the receiver so the caller can later unregister it with the same context.
	 */
	AppReceiver register(Context ac, String action) {
		AppReceiver receiver = new AppReceiver();
		ac.registerReceiver(receiver, new IntentFilter(action));
		return receiver;
	}
	
	public boolean showRequestOverlay() {
		
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	public class AppLoaderTask extends AsyncTaskCompat<Void, App, ArrayList<App>> {
		protected PackageManager mPm;
		protected Context mContext;
		protected ArrayList<App> mApps;
		private String mMyPackage;
		private String mSysPackage;
		
		/**
		 * The three lookups below are computed lazily on first use and cached for the life of this
		 * task, so each system query runs at most once per load.
		 */
		private List<ResolveInfo> mAutoStartComps;
		
		private ArrayList<String> mDeviceAdminPkgs;
		private ArrayList<String> mRunningPkgs;

		/**
		 * A null data list is replaced with a fresh one; otherwise kept apps are appended to the
		 * caller's own list.
		 */
		public AppLoaderTask(Context context, ArrayList<App> data) {
			mContext = context;
			mTotalAppSize = 0;
			mPm = context.getPackageManager();
			mApps =  data == null ? new ArrayList<App>() : data;
			mInstallLocation = getInstallLocation(context);
			mMyPackage = context.getPackageName();
			// doInBackground skips this app's own package and the core "android" package.
			mSysPackage = "android";
		}
		
		private List<ResolveInfo> getAutoStartPkg(){
			if (mAutoStartComps == null) {
				Intent autoIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);
				// Receivers of the boot-completed broadcast, disabled ones included, so an app
				// whose auto-start was switched off still counts as an auto-start app.
				mAutoStartComps = mPm.queryBroadcastReceivers(autoIntent, PackageManager.GET_DISABLED_COMPONENTS);
			}
			
			return mAutoStartComps;
		}
		
		private ArrayList<String> getDeviceAdminPkgs() {
			if (mDeviceAdminPkgs == null) {
				mDeviceAdminPkgs = new ArrayList<String>();
				DevicePolicyManager devicePolicyManager = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
				List<ComponentName> deviceAdminComps = devicePolicyManager.getActiveAdmins();
				
				if (deviceAdminComps != null) {
					for(ComponentName compName : deviceAdminComps) {
						// Several admin components can belong to one package, and the contains
						// check keeps each package name only once.
						if(!mDeviceAdminPkgs.contains(compName.getPackageName())) {
							mDeviceAdminPkgs.add(compName.getPackageName());
						}
					}
				}
			}
			
			return mDeviceAdminPkgs;
		}
		
		private ArrayList<String> getRunningPkgs() {
			if (mRunningPkgs == null) {
				mRunningPkgs = new ArrayList<String>();
				
				ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> psis = am.getRunningAppProcesses();
				if (psis != null) {
					for( RunningAppProcessInfo psi : psis){
						// A process can host several packages, and a package can appear in several
						// processes; each name is added once.
						if(psi.pkgList != null) {
							for (String pkg : psi.pkgList) {
								if (!mRunningPkgs.contains(pkg))
									mRunningPkgs.add(pkg);
							}
						}
					}
				}
			}
			
			return mRunningPkgs;
		}

		@Override
		protected ArrayList<App> doInBackground(Void... params) {
			// Any exception during enumeration is swallowed, and whatever was published up to that
			// point is still returned.
			try {
				List<PackageInfo> infos = mPm.getInstalledPackages(0);
				
				for (PackageInfo info : infos) {
					// Checked per package so that cancel(true) from the fragment stops the walk
					// between packages.
					if (isCancelled()) 
						break;
					
					if (mMyPackage.equals(info.packageName) || mSysPackage.equals(info.packageName)) {
						continue;
					}
					
					App item = makeAndFilter(info);
					if (item != null) {
						// Hands the app to onProgressUpdate on the UI thread, which is the only
						// place mApps and mTotalAppSize change.
						publishProgress(item);
					}
				}
			} catch (Throwable e) {

			}
			return mApps;
		}

		// Subclasses provide the filtering
		protected App makeAndFilter(PackageInfo info) {
			// This base version throws a NullPointerException, so a loader has to override it;
			// returning null drops the package.
			throw null;
		}
		
		protected void updateState(App app){
			try {
				// Treats both DISABLED and DISABLED_USER as frozen. The two branches flip the
				// freeze flag only when it disagrees with the package manager, and a failed lookup
				// leaves the flag unchanged.
				int state = mPm.getApplicationEnabledSetting(app.getPackage());
				if (!app.isFrozen() && (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
					app.addState(App.STATE_FREEZE);
				} else if (app.isFrozen() && (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER )){
					app.removeState(App.STATE_FREEZE);
				}
			} catch (Throwable e) {
				Logging.e(e);
			}
		}
		
		protected boolean isAutoStart(App app) {
			List<ResolveInfo> resolveInfoList = getAutoStartPkg();
			for (ResolveInfo resolveInfo : resolveInfoList) {
				// Stops at the first boot receiver found in this package and records that
				// component on the app.
				if (app.getPackage().equals(resolveInfo.activityInfo.packageName)) {
					app.addState(App.STATE_HAS_AUTO_START);
					app.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					// If the enabled setting cannot be read, the value stays -1, which falls to
					// the else branch and marks auto-start as enabled.
					int state = -1;
					try {
						state = mPm.getComponentEnabledSetting(app.component);
					} catch (Throwable t) {}
					if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
						app.removeState(App.STATE_ENABLE_AUTO_START);
					} else 
						app.addState(App.STATE_ENABLE_AUTO_START);
					return true;
				}
			}
			
			return false;
		}
		
		protected boolean isDeviceAdmin(String pkg){
			return getDeviceAdminPkgs().contains(pkg);
		}
		
		protected boolean isMovable(ApplicationInfo ai, PackageInfo pi) {
			// Only apps that are neither already on external storage nor system apps can be
			// movable.
			if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0 
					&& (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				
				int installLoc = getInstallLocation(ai);
				
				// 2: prefer external, 0: auto, -1: unspecified (falls back to the system default)
				return installLoc == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
						|| installLoc == PackageInfo.INSTALL_LOCATION_AUTO
						|| installLoc == -1 && mInstallLocation == 2;
			}
			
			return false;
		}
		
		protected boolean isRunning(String pkg){
			return getRunningPkgs().contains(pkg);
		}

		protected void onProgressUpdate(App... values) {
			// An app already in the list, as judged by App.equals, is neither added again nor
			// counted twice in mTotalAppSize.
			if (!mApps.contains(values[0])) {
				mTotalAppSize += values[0].mAppSize;
				mApps.add(values[0]);
			}
		}
	};
	
	class AppReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logging.e("%s %s", intent.getAction(), intent.getStringExtra("app"));
			// Only these two move actions reach onAppUpdate; any other action is just logged.
			if ("ACTION_TO_SDCARD".equals(intent.getAction()) 
					|| "ACTION_TO_INTERNAL".equals(intent.getAction())) {
				onAppUpdate(intent);
			}
		}
		
	}
	
	/**
	 * Bridges the asynchronous package-size callback to a blocking caller. invokeGetSize records
	 * the latch, and the callback stores the result and then counts the latch down.
	 */
	class SizeObserver extends IPackageStatsObserver.Stub {

		/**
		 * Holds the result of the last callback. One observer is reused per task, so each request
		 * overwrites these fields.
		 */
		PackageStats stats;
		boolean succeeded;

		private PackageManager mPm;
		private CountDownLatch mCount;

		public SizeObserver(PackageManager pm) {
			mPm = pm;
		}
		
		public void invokeGetSize(String pkg, CountDownLatch count){
			mCount = count;
			PackageUtil.getPackageSizeInfo(mPm, pkg, this);
		}

		@Override
		public void onGetStatsCompleted(PackageStats s, boolean succeeded) {
			this.succeeded = succeeded;
			this.stats = s;

			// Counting down after the fields are set lets a thread returning from await see this
			// call's stats and succeeded values.
			mCount.countDown();
		}
	}
	
	@SuppressLint("UseSparseArrays") 
	@SuppressWarnings("rawtypes")
	class AppInfoLoaderTask extends AsyncTaskCompat<App, Object, Void> {
		protected Context mContext;
		protected PackageManager mPm;
		private SizeAggregator mSA;
		/**
		 * Bit mask of what onAppInfoLoad fetches; only bit 1 (package size) is acted on here.
		 */
		private int mTypes;
		private SizeObserver mSizeObserver;

		public AppInfoLoaderTask(Context context, int types) {
			mContext = context;
			mPm = context.getPackageManager();
			mSA = new SizeAggregatorFactory().newSizeAggregator();
			this.mTypes = types;
			
			mSizeObserver = new SizeObserver(mPm);
		}

		@Override
		protected Void doInBackground(App... params) {
			// Apps are handled one after another because they share a single SizeObserver.
			for (App app: params) {
				onAppInfoLoad(app);
			}
			
			return null;
		}
		
		@SuppressLint("NewApi") 
		protected void onAppInfoLoad(App app) {
			PackageStats stats = null;
			// bit 1 requests the package size
			if ((mTypes&1)!= 0) {
				try {
					// A fresh latch of 1 for each app makes the background thread wait for that
					// app's own callback.
					CountDownLatch count = new CountDownLatch(1);
					mSizeObserver.invokeGetSize(app.getPackage(), count);
					
					try {
						count.await();
					} catch (InterruptedException e) {
						Log.i(TAG, "Failed computing size for pkg : " + app.getPackage());
					}
					
					// A failed query yields null stats, which onProgressUpdate then skips.
					stats = mSizeObserver.succeeded ? mSizeObserver.stats : null;
				} catch (Throwable t) {
					Logging.e(t);
				};
			}
			
			// The app is published even without stats, so every app passes through
			// onProgressUpdate.
			publishProgress(app, stats);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			App app = (App)values[0];
			PackageStats stats = (PackageStats)values[1];
			
			if (stats != null) {
				app.mAppSize = mSA.total(stats);
				app.cacheSize = mSA.cache(stats);
				app.dataSize = mSA.data(stats);
				// appSize counts code only, internal plus external, while mAppSize holds the
				// aggregator's total.
				app.appSize = stats.codeSize + stats.externalCodeSize;
				
				mTotalAppSize += app.mAppSize;
			}
		}
	}
}
