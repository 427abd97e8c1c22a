/*
 * Wraps an ApplicationInfo and lazily loads its label and icon from the PackageManager, caching
 * each after the first successful load. Equality and hashing use the package name taken at
 * construction. Both compareTo and the checked-first sorter read the cached label, so getLabel
 * must have run for every compared object first.
 */
package com.mivavan.rambooster.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.mivavan.rambooster.task.IconLoadable;

import java.util.Comparator;

public class AppDetail implements  Comparable , IconLoadable {
	private ApplicationInfo applicationInfo;
	private String mCachedLabel = null;
	private android.graphics.drawable.Drawable mCachedIcon = null;
    public String mPakge_name;
    public boolean isCheck = false;
    
    public AppDetail(ApplicationInfo appInfo){
    	mPakge_name = appInfo.packageName;
    	applicationInfo = appInfo;
    }
    
    public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public void setApplicationInfo(ApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	@Override
	public Drawable getIcon(Context context){
    	// A failed load is swallowed, so null is returned and the load is tried again on the next
    	// call.
    	if (mCachedIcon == null){
    		try {
        		mCachedIcon = getApplicationInfo().loadIcon(context.getPackageManager());
			} catch (Throwable e) {
			
			}
    		
    	}
    	return mCachedIcon;
    }
    
    public String getLabel(Context context){
    	// An empty label counts as not cached, so it is reloaded on every call.
    	if (TextUtils.isEmpty(mCachedLabel)){
    		mCachedLabel = getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    	}
		
    	return mCachedLabel;
    }
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof AppDetail)
			return mPakge_name.equals(((AppDetail) o).mPakge_name);
		else 
			return false;
	}

	@Override
	public int hashCode() {
		return mPakge_name.hashCode();
	}

	@Override
	public int compareTo(Object o) {
		// Anything that is not an AppDetail, null included, sorts as -1.
		if (o instanceof AppDetail && o != null)
			return mCachedLabel.compareTo(((AppDetail) o).mCachedLabel);
		else 
			return -1;
	}

	
	public static class AppSorterWhileList implements Comparator<AppDetail> {
		@Override
		public int compare(AppDetail lhs, AppDetail rhs) {

			// Checked entries come first; ties compare the cached labels case-sensitively.
			if ((lhs.isCheck && rhs.isCheck) || (!lhs.isCheck && !rhs.isCheck)) {
				return (lhs.mCachedLabel.compareTo(rhs.mCachedLabel));
			} else if (lhs.isCheck) {
				return -1;
			} else {
				return 1;
			}
		}
	}
	
	public void setCheck(boolean check) {
		isCheck = check;
	}

}
