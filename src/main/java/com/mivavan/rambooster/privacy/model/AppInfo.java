/*
 * Holds a scanned app in two layers: fields that DbHelper stores and the Parcel carries, and
 * display fields (appInfo, label, size, icon) filled from the PackageManager. createAppInfo starts
 * a record from an installed ApplicationInfo, and caculatorPrivacyIndexes has PrivacyUtil fill the
 * indexes from a PackageInfo. loadAppInfo completes a record read back from the database or a
 * Parcel. Equality and hash use only pkg, so lists and sets treat two records of one package as
 * the same.
 */
package com.mivavan.rambooster.privacy.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivavan.rambooster.privacy.util.PrivacyUtil;

import java.io.File;

/**
 * One scanned app. The indexes, scores, trust and date are what DbHelper stores; label, size,
 * appInfo and the icon are filled from the package manager when shown.
 */
public class AppInfo implements Parcelable {
	public String pkg;
	public ApplicationInfo appInfo;
	public int permIndex;
	public int apiIndex;
	public int adIndex1;
	public int adIndex2;
	public int riskscore;
	public int dangerousLevel;
	public int trust;
	public long createdDate;
	public CharSequence label;
	public long size;
	public boolean isIconLoaded;
	public Drawable cachedIcon;

	public AppInfo() {
	}

	public static AppInfo createAppInfo(PackageManager pm, ApplicationInfo ai) {
		AppInfo info = new AppInfo();
		info.pkg = ai.packageName;
		info.appInfo = ai;
		info.createdDate = installDate(pm, ai.packageName);
		return info;
	}

	private static long installDate(PackageManager pm, String pkg) {
		try {
			// lastUpdateTime serves as the created date, so an update of the app moves it. A
			// package that cannot be found gives 0.
			return pm.getPackageInfo(pkg, 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Rows read from the database carry no ApplicationInfo, so it is fetched here; throws when the
	 * package is gone.
	 */
	public void loadAppInfo(PackageManager pm) throws PackageManager.NameNotFoundException {
		if (appInfo == null)
			appInfo = pm.getApplicationInfo(pkg, 0);
		// The label is reloaded on every call, even when appInfo was already set.
		label = appInfo.loadLabel(pm);
		if (appInfo.sourceDir != null)
			size = new File(appInfo.sourceDir).length();
		// A date of 0 means none was found before, so it is looked up again here.
		if (createdDate == 0)
			createdDate = installDate(pm, pkg);
	}

	public boolean isTrustApp() {
		return trust == 1;
	}

	public void caculatorPrivacyIndexes(PackageManager pm, PrivacyUtil pu) {
		try {
			// These flags decide which parts of the PackageInfo are filled before it is passed to
			// scanPrivacyIndexes.
			PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES
					| PackageManager.GET_META_DATA);
			pu.scanPrivacyIndexes(this, pi);
		} catch (PackageManager.NameNotFoundException e) {
			// uninstalled meanwhile: the stored indexes stay
		}
	}

	@Override
	public boolean equals(Object o) {
		// A null pkg makes equals return false whatever the argument, while hashCode gives 0.
		return o instanceof AppInfo && pkg != null && pkg.equals(((AppInfo) o).pkg);
	}

	@Override
	public int hashCode() {
		return pkg == null ? 0 : pkg.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Only the stored fields travel; the whole list goes in one Intent.
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pkg);
		dest.writeInt(permIndex);
		dest.writeInt(apiIndex);
		dest.writeInt(adIndex1);
		dest.writeInt(adIndex2);
		dest.writeInt(riskscore);
		dest.writeInt(dangerousLevel);
		dest.writeInt(trust);
		dest.writeLong(createdDate);
		dest.writeLong(size);
		// The label is flattened to a String. appInfo and the icon are not written, so after
		// unparceling they have to be filled again through loadAppInfo.
		dest.writeString(label == null ? null : label.toString());
	}

	public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
		@Override
		public AppInfo createFromParcel(Parcel in) {
			AppInfo info = new AppInfo();
			// Reads follow the exact order of writeToParcel, since the Parcel holds values without
			// field names.
			info.pkg = in.readString();
			info.permIndex = in.readInt();
			info.apiIndex = in.readInt();
			info.adIndex1 = in.readInt();
			info.adIndex2 = in.readInt();
			info.riskscore = in.readInt();
			info.dangerousLevel = in.readInt();
			info.trust = in.readInt();
			info.createdDate = in.readLong();
			info.size = in.readLong();
			info.label = in.readString();
			return info;
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};
}
