/*
 * Rates an installed app's privacy risk from its PackageInfo and writes the results into an
 * AppInfo. scanPrivacyIndexes is the entry point: it builds a permission-group bitmask and risk
 * score from the requested permissions. It then builds ad-network and API bitmasks, either by
 * loading class names through a class loader over the app's APK or, when the APK file cannot be
 * read, by checking declared activities and manifest metadata. The package manager, the
 * resource-backed class lists and the permission map are built once per shared instance. The
 * running flag decides whether destroy may drop that instance.
 */
package com.mivavan.rambooster.privacy.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivavan.rambooster.privacy.model.AppInfo;
import com.belrolia.rambooster.R;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PrivacyUtil {
	/**
	 * Package manager taken from the context in init; used for installer lookup and activity
	 * queries.
	 */
	private PackageManager pm;

	private static PrivacyUtil instance;

	private Context context;

	/**
	 * Maps a permission name to a group number, which is also the bit position in
	 * AppInfo.permIndex. Many permissions share one group.
	 */
	private HashMap<String, Integer> permIndexMap;

	/**
	 * Ad-network entries from a string-array resource; entry i owns bit 2^i of adIndex1, and each
	 * entry may hold several ';'-separated class names.
	 */
	private List<String> adClass1;

	/**
	 * API entries with the same layout as adClass1; entry i owns bit 2^i of apiIndex.
	 */
	private List<String> apiClass;

	/**
	 * Package-name prefixes whose apps get their risk score divided by three.
	 */
	private List<String> productTrust;

	private HashMap<String, Integer> apiIndexMap;
	
	/**
	 * While true, destroy leaves the shared instance in place.
	 */
	private boolean running = false;

	/**
	 * Lazily creates one shared instance; the first caller's context is kept for later calls.
	 */
	public static PrivacyUtil getInstance(Context c) {
		if (instance == null) {
			instance = new PrivacyUtil(c);
		}
		return instance;
	}

	private PrivacyUtil(Context c) {
		this.context = c;
		init();
	}

	/**
	 * Drops the shared instance only when no scan is marked running, so the next getInstance
	 * rebuilds all lists from resources.
	 */
	public void destroy() {
		if (!running)
			instance = null;
	}

	/**
	 * Loads the resource lists before initPerms; every scan reads these fields, so they must be
	 * filled first.
	 */
	private void init() {
		pm = context.getPackageManager();

		adClass1 = Arrays.asList(context.getResources().getStringArray(R.array.ad_network1_class));
		apiClass = Arrays.asList(context.getResources().getStringArray(R.array.api_class));
		productTrust = Arrays.asList(context.getResources().getStringArray(R.array.product_trust));

		initPerms();
	}

	private void initPerms() {
		// Later puts replace earlier ones for the same key, so VIBRATE and FLASHLIGHT end in group
		// 20 rather than 22.
		permIndexMap = new HashMap<String, Integer>();
		
		permIndexMap.put("android.permission.CALL_PHONE", 0);
		permIndexMap.put("android.permission.SEND_SMS", 0);

		permIndexMap.put("android.permission.ACCESS_COARSE_LOCATION", 1);
		permIndexMap.put("android.permission.ACCESS_FINE_LOCATION", 1);

		permIndexMap.put("android.permission.READ_CONTACTS", 3);

		permIndexMap.put("android.permission.INTERNET", 11);

		permIndexMap.put("android.permission.WRITE_OWNER_DATA", 12);
		permIndexMap.put("android.permission.WRITE_CALENDAR", 12);
		permIndexMap.put("com.android.browser.permission.WRITE_HISTORY_BOOKMARKS", 12);
		permIndexMap.put("android.permission.DELETE_SMS", 12);

		permIndexMap.put("com.android.browser.permission.READ_HISTORY_BOOKMARKS", 9);
		permIndexMap.put("android.permission.WRITE_SMS", 16);
		permIndexMap.put("android.permission.READ_SMS", 4);
		permIndexMap.put("android.permission.RECEIVE_SMS", 4);
		permIndexMap.put("android.permission.RECEIVE_MMS", 4);
		permIndexMap.put("android.permission.READ_CALL_LOG", 5);
		permIndexMap.put("android.permission.WRITE_CALL_LOG", 17);

		permIndexMap.put("android.permission.RECORD_AUDIO", 7);

		permIndexMap.put("android.permission.READ_PHONE_STATE", 2);
		permIndexMap.put("android.permission.PROCESS_OUTGOING_CALLS", 14);
		permIndexMap.put("android.permission.MODIFY_PHONE_STATE", 14);

		permIndexMap.put("android.permission.WRITE_EXTERNAL_STORAGE", 18);
		permIndexMap.put("android.permission.MANAGE_ACCOUNTS", 6);
		permIndexMap.put("android.permission.GET_ACCOUNTS", 6);
		permIndexMap.put("android.permission.AUTHENTICATE_ACCOUNTS", 6);
		permIndexMap.put("com.google.android.googleapps.permission.GOOGLE_AUTH", 6);
		permIndexMap.put("android.permission.USE_CREDENTIALS", 6);
		permIndexMap.put("android.permission.ACCOUNT_MANAGER", 6);
		permIndexMap.put("android.permission.CHANGE_WIFI_STATE", 19);
		permIndexMap.put("android.permission.WRITE_SECURE_SETTINGS", 19);
		permIndexMap.put("android.permission.WRITE_SETTINGS", 19);
		permIndexMap.put("android.permission.MODIFY_AUDIO_SETTINGS", 19);
		permIndexMap.put("android.permission.WRITE_SYNC_SETTINGS", 19);
		permIndexMap.put("android.permission.CHANGE_WIMAX_STATE", 19);
		permIndexMap.put("android.permission.WRITE_APN_SETTINGS", 19);
		permIndexMap.put("android.permission.CHANGE_NETWORK_STATE", 19);
		permIndexMap.put("android.permission.CLEAR_APP_CACHE", 19);
		permIndexMap.put("android.permission.SET_TIME", 19);
		permIndexMap.put("android.permission.WRITE_POLICIES", 19);
		permIndexMap.put("android.permission.SYSTEM_ALERT_WINDOW", 19);
		permIndexMap.put("com.android.launcher.permission.INSTALL_SHORTCUT", 19);
		permIndexMap.put("android.permission.BLUETOOTH", 19);

		permIndexMap.put("android.permission.CAMERA", 8);
		permIndexMap.put("android.permission.ACCESS_WIFI_STATE", 23);
		permIndexMap.put("android.permission.READ_SYNC_SETTINGS", 23);
		permIndexMap.put("android.permission.READ_POLICIES", 23);

		permIndexMap.put("android.permission.CHANGE_WIFI_MULTICAST_STATE", 22);
		permIndexMap.put("android.permission.WAKE_LOCK", 22);
		permIndexMap.put("android.permission.FLASHLIGHT", 22);
		permIndexMap.put("android.permission.TRANSMIT_IR", 22);
		permIndexMap.put("android.permission.VIBRATE", 22);

		permIndexMap.put("android.permission.READ_EXTERNAL_STORAGE", 10);
		permIndexMap.put("android.permission.WRITE_CONTACTS", 15);

		permIndexMap.put("android.permission.VIBRATE", 20);
		permIndexMap.put("android.permission.GET_TASKS", 20);
		permIndexMap.put("android.permission.FLASHLIGHT", 20);

		permIndexMap.put("android.permission.ACCESS_CACHE_FILESYSTEM", 21);
		permIndexMap.put("android.permission.READ_LOGS", 21);

		permIndexMap.put("android.permission.RECEIVE_BOOT_COMPLETED", 13);

		apiIndexMap = new HashMap<String, Integer>();
		apiIndexMap.put("com.android.vending.BILLING", 6);
	}

	/**
	 * Returns 1 when the app has phone-state (group 2) and internet (group 11) access and was not
	 * installed by one of the four listed installer packages. An app from those installers also
	 * needs boot (13), location (1), SMS read (4) and contacts (3). Any app not from those
	 * installers that has call or send-SMS (group 0) also gets 1. Otherwise it returns 0.
	 */
	private int dangerousLevel(int permissionIndex, int totalPerm, String pkg) {
		String installer = pm.getInstallerPackageName(pkg);
		boolean installByStore = ("com.android.vending".equals(installer) || "com.sec.android.app.samsungapps".equals(installer) || "com.amazon.venezia"
				.equals(installer)) || "com.google.android.feedback".equals(installer);

		if (hasPermission(permissionIndex, 2) && hasPermission(permissionIndex, 11)) {
			if (!installByStore)
				return 1;
			else if (hasPermission(permissionIndex, 13) && hasPermission(permissionIndex, 1)
					&& hasPermission(permissionIndex, 4) && hasPermission(permissionIndex, 3))
				return 1;
		}
		if (!installByStore && hasPermission(permissionIndex, 0))
			return 1;

		return 0;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * @return group permission index or -1 if not found
	 */
	public int getIndexGroup(String permission) {
		// Unknown permissions give -1, never a valid group number.
		Integer idx = permIndexMap.get(permission);
		if (idx == null)
			return -1;
		else
			return idx;
	}

	/**
	 * Sets bit 2^i for each apiClass entry found through the APK class loader, metadata or a
	 * dotless resource name; bits accumulate over the loop.
	 */
	private int getApiIndex(Bundle metadata, PathClassLoader classLoader, String pkg) {
		int count = apiClass.size();
		int index = 0;
		for (int i = 0; i < count; i++) {
			index = getAdsIndex(classLoader, apiClass.get(i), index, (int) Math.pow(2, i), metadata, pkg);
		}
		return index;
	}

	/**
	 * Variant used when the APK cannot be read: entries are checked as activity components of the
	 * package or as metadata keys.
	 */
	private int getApiIndex(Bundle metadata, String pkg) {
		int count = apiClass.size();
		int index = 0;
		for (int i = 0; i < count; i++) {
			index = getAdsIndex(pkg, apiClass.get(i), index, (int) Math.pow(2, i), metadata);
		}
		return index;
	}

	/**
	 * Writes permIndex, dangerousLevel, adIndex1, adIndex2 and apiIndex into info, plus riskscore.
	 * Example: a score of 109 with ads found gives 114, and 38 after integer division if the
	 * package is trusted.
	 */
	public void scanPrivacyIndexes(AppInfo info, PackageInfo pkgInfoFull) {
		PathClassLoader classLoader = null;
		int adsIndex = 0;
		int apiIndex = 0;
		// Any failure here leaves the ad or API index at 0 or a partial value; the permission scan
		// below still runs.
		try {
			File f = new File(pkgInfoFull.applicationInfo.sourceDir);
			// A readable APK lets classes be looked up directly; otherwise only manifest data is
			// available.
			if (f.isFile() && f.canRead()) {
				classLoader = new PathClassLoader(pkgInfoFull.applicationInfo.sourceDir, ClassLoader.getSystemClassLoader());
				adsIndex = getAdsIndex(classLoader, adClass1, pkgInfoFull.activities);

				apiIndex = getApiIndex(pkgInfoFull.applicationInfo.metaData, classLoader, pkgInfoFull.packageName);
			} else {
				adsIndex = getAdsIndex(pkgInfoFull.packageName, adClass1, pkgInfoFull.activities);
				apiIndex = getApiIndex(pkgInfoFull.applicationInfo.metaData, pkgInfoFull.packageName);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Must come before the additions below because it assigns riskscore outright, which would
		// erase the +5 bonuses.
		getPermissionIndex(info, pkgInfoFull);
		info.adIndex1 = adsIndex;
		info.adIndex2 = 0;
		info.apiIndex = apiIndex;

		if (adsIndex > 0)
			info.riskscore += 5;
		if (apiIndex > 0)
			info.riskscore += 5;
		if (hasTrustApp(info.pkg) == 1) {
			info.riskscore /= 3;
		}

	}

	/**
	 * Returns 1 when pkg begins with any trusted prefix; an exact match also begins with it.
	 */
	private int hasTrustApp(String pkg) {
		if (productTrust != null && !productTrust.isEmpty()) {
			Iterator<String> it = productTrust.iterator();
			while (it.hasNext()) {
				String trust = it.next();
				if (pkg.startsWith(trust) || pkg.equals(trust))
					return 1;
			}
		}
		return 0;
	}

	/**
	 * Example: requesting INTERNET, READ_PHONE_STATE and one unmapped permission gives index
	 * 2^11|2^2 = 2052 and score 8+100+1 = 109. With no requested permissions, permIndex and
	 * dangerousLevel keep their old values and riskscore becomes 0.
	 */
	private void getPermissionIndex(AppInfo info, PackageInfo pkgInfo) {
		int index = 0;
		String[] perms = pkgInfo.requestedPermissions;
		int riskscore = 0;
		if (perms != null && pm != null) {
			for (String perm : perms) {
				Integer idx = permIndexMap.get(perm);
				if (idx != null) {
					index |= (int) Math.pow(2, idx);
					riskscore += getRickScore(idx);
				} else {
					// Each permission not in the map adds 1 to the score.
					riskscore++;
				}
			}
			info.permIndex = index;
			if (info.isTrustApp()) {
				info.dangerousLevel = 0;
			} else
				info.dangerousLevel = dangerousLevel(index, perms.length, info.pkg);
		}
		info.riskscore = riskscore;

	}

	/**
	 * Score added per mapped permission, looked up by its group; phone-state access (group 2)
	 * weighs most at 100, and unlisted groups add 1.
	 */
	private int getRickScore(int idx) {
		switch (idx) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 22:
				return 10;

			case 2:
				return 100;

			case 11:
			case 13:
			case 18:
				return 8;

			case 12:
			case 14:
			case 16:
			case 17:
				return 3;

			default:
				return 1;
		}
	}

	/**
	 * Tests whether the group's bit is set, e.g. group 11 checks bit 2048.
	 */
	private boolean hasPermission(int permissionIndex, int targetPermIndex) {
		return ((permissionIndex & (int) Math.pow(2, targetPermIndex)) != 0);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Entries containing "com.google" are matched only against declared activity class names;
	 * other entries are looked up as classes, with no metadata or package.
	 */
	private int getAdsIndex(PathClassLoader classLoader, List<String> ads, ActivityInfo[] activities) {
		int count = ads.size();
		int index = 0;
		for (int i = 0; i < count; i++) {
			if (ads.get(i).contains("com.google"))
				index = getAdsIndexAdmod(classLoader, ads.get(i), index, (int) Math.pow(2, i), activities);
			else
				index = getAdsIndex(classLoader, ads.get(i), index, (int) Math.pow(2, i), null, null);
		}
		return index;
	}

	/**
	 * @param classNames 'x;y;z'
	 */
	private int getAdsIndex(String pkg, String classNames, int index, int bit, Bundle metadata) {
		String[] checkClass = classNames.split(";");
		int length = checkClass.length;

		for (int j = 0; j < length; j++) {
			String value = checkClass[j];
			int tmp = getAdsWithActivity(pkg, value, index, bit, metadata);
			if (tmp != index)
				return tmp;
		}

		return index;
	}

	/**
	 * Manifest-only counterpart of the class-loader ad scan, used when the APK file is unreadable.
	 */
	private int getAdsIndex(String pkg, List<String> ads, ActivityInfo[] activities) {
		int count = ads.size();
		int index = 0;
		for (int i = 0; i < count; i++) {
			if (ads.get(i).contains("com.google"))
				index = getAdsIndexAdmobGoogle(pkg, ads.get(i), index, (int) Math.pow(2, i), activities);
			else
				index = getAdsIndex(pkg, ads.get(i), index, (int) Math.pow(2, i), null);
		}
		return index;
	}

	/**
	 * Sets the bit when any listed class name equals the name of an activity in the given array;
	 * an empty or null array leaves index unchanged.
	 */
	private int getAdsIndexAdmobGoogle(String pkg, String classNames, int index, int bit, ActivityInfo[] activities) {
		String[] checkClass = classNames.split(";");
		int length = checkClass.length;

		if (activities != null && activities.length > 0)
			for (String checkCl : checkClass) {
				for (int i = 0; i < activities.length; i++) {
					ActivityInfo ac = activities[i];
					if (checkCl.equals(ac.name))
						return index |= bit;
				}
			}
		return index;
	}

	/**
	 * Same activity-name match as getAdsIndexAdmobGoogle for the class-loader path; a null array
	 * leaves index unchanged.
	 */
	private int getAdsIndexAdmod(PathClassLoader classLoader, String classNames, int index, int bit, ActivityInfo[] activities) {
		String[] admodCheck = classNames.split(";");

		if (activities != null)
			for (String admobClass : admodCheck) {
				for (int i = 0; i < activities.length; i++) {
					ActivityInfo ac = activities[i];
					if (admobClass.equals(ac.name))
						return index |= bit;
				}
			}
		return index;
	}

	/**
	 * Finds a hit when the package declares an activity with that class, or when its metadata
	 * holds a non-empty string under that name.
	 */
	private int getAdsWithActivity(String pkgname, String cls, int index, int bit, Bundle metadata) {

		// check activities
		if (hasActivity(new ComponentName(pkgname, cls))) {
			return index |= bit;
		}

		if (metadata != null && !TextUtils.isEmpty(metadata.getString(cls)))
			return index |= bit;

		return index;

	}

	/**
	 * A missing component raises NameNotFoundException, which counts as not found.
	 */
	private boolean hasActivity(ComponentName componentName) {
		try {
			ActivityInfo act = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
			if (act != null)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	private int getAds(String ads, ClassLoader classLoader, int index, int bit, Bundle metadata, String pkg) {
		try {
			// Passing false loads the class without running its static initializers.
			Class<?> findAd = Class.forName(ads, false, classLoader);
			if (findAd != null)
				return index |= bit;
		} catch (ClassNotFoundException ignore) {
		}

		if (metadata != null && !TextUtils.isEmpty(metadata.getString(ads)))
			return index |= bit;

		// names without a dot are looked up as string resources of the package
		if (!ads.contains(".") && !TextUtils.isEmpty(pkg)) {
			try {
				// Opens the other app's resources to check whether it defines a string resource
				// with this name; a positive id means it exists.
				Context pkgContext = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
				Resources res = pkgContext.getResources();
				int resId = res.getIdentifier(ads, "string", pkg);
				if (resId > 0)
					return index |= bit;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return index;
	}

	/**
	 * Class-loader counterpart of the string-based variant: the first name that sets the bit ends
	 * the search.
	 */
	private int getAdsIndex(PathClassLoader classLoader, String classNames, int index, int bit, Bundle metadata, String pkg) {
		String[] checkClass = classNames.split(";");
		int length = checkClass.length;

		for (int j = 0; j < length; j++) {
			String value = checkClass[j];
			int tmp = getAds(value, classLoader, index, bit, metadata, pkg);
			if (tmp != index)
				return tmp;
		}

		return index;
	}

	/**
	 * Reverse lookup of permIndexMap, listing every permission mapped to the group; order follows
	 * HashMap iteration, and an unknown group gives an empty list.
	 */
	public ArrayList<String> getDetailPermisson(int group) {
		ArrayList<String> perms = new ArrayList<String>();
		for (String permission : permIndexMap.keySet()) {
			if (group == permIndexMap.get(permission)) {
				perms.add(permission);
			}
		}
		return perms;
	}
}
