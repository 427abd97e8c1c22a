/*
 * Frees app caches by two routes: the hidden PackageManager.freeStorageAndNotify method reached
 * through reflection, and root deletion of one package's cache folders. clearCache derives the
 * target paths from this app's own cache directories, so the singleton's stored context decides
 * which paths are used.
 */
package com.mivavan.rambooster.util;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.mivavan.rambooster.RamBoosterApplication;
import com.belrolia.rambooster.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.stericson.RootShell.RootShell;

public class CacheUtil {
	private Context mContext;
	private static CacheUtil mInstance = null;

	/**
	 * Calls the hidden freeStorageAndNotify method by reflection, with an observer that ignores
	 * its callback, and then pauses for 2 ms. Reflection failures propagate to the caller.
	 */
	private static void cleanAllCache(PackageManager pm, long freeStorageSize)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Method method = PackageManager.class.getDeclaredMethod("freeStorageAndNotify",
				long.class,
				Class.forName("android.content.pm.IPackageDataObserver"));

		method.invoke(pm, freeStorageSize, new IPackageDataObserver.Stub() {
			@Override
			public void onRemoveCompleted(String packageName, boolean succeeded) {
			}
		});
		try {
			Thread.sleep(2);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void clearAllCache(Context context)
			throws ClassNotFoundException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		Context appContext = context.getApplicationContext();
		PackageManager pm = appContext.getPackageManager();
		// Requests storage freeing with a fixed series of sizes in this order. An exception from
		// any call stops the calls that follow and skips the toast.
		cleanAllCache(pm, Long.MAX_VALUE);
		cleanAllCache(pm, 4611686018427387903L);
		cleanAllCache(pm, 1722499072);
		cleanAllCache(pm, 76926976L);
		cleanAllCache(pm, Integer.MAX_VALUE);
		cleanAllCache(pm, -20L);
		cleanAllCache(pm, -200L);
		cleanAllCache(pm, 51200L);
		Config config = Config.get(context);
		int options = config.getKeyReportCache();
		// The confirmation toast appears only when the cache-report setting is 200.
		if (options == 200)
			Toast.makeText(context, R.string.app_cache_clear,
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Creates the instance lazily and keeps the context from the first call. Later calls return
	 * that same instance and ignore the context they pass.
	 */
	public static final CacheUtil get(Context ctx) {
		if (mInstance == null) {
			synchronized (CacheUtil.class) {
				mInstance = new CacheUtil();
				mInstance.mContext = ctx;
			}
		}
		return mInstance;

	}

	/**
	 * Returns true right away when Xposed is active. Without root it returns false. With root it
	 * deletes the internal and external cache folders of packageName.
	 */
	public boolean clearCache(String packageName, boolean hasRoot) {
		if (RamBoosterApplication.isXposedActive()) {
			return true;
		}
		boolean isClearCacheSuccess = false;
		if (hasRoot) {
			try {
				{
					File cacheDir = mContext
							.getCacheDir();
					if (cacheDir != null) {
						// Builds the target path by swapping this app's package name for
						// packageName inside its own cache path. For example,
						// /data/user/0/<own>/cache becomes /data/user/0/<packageName>/cache.
						RootShell.deleteFile(cacheDir.getAbsolutePath()
								.replace(mContext.getPackageName(), packageName), true);
					}
				}
				{
					File cacheDir = mContext.getExternalCacheDir();
					if (cacheDir != null) {
						RootShell.deleteFile(cacheDir.getAbsolutePath()
								.replace(mContext.getPackageName(), packageName), true);
					}
				}
				// The result becomes true only when both deletion steps finish without throwing.
				isClearCacheSuccess = true;
			} catch (Throwable e) {

			}
		}
		return isClearCacheSuccess;
	}
}
