/*
 * Takes one snapshot of the installed applications at construction, through the application
 * context, and looks up an ApplicationInfo by process name with a linear scan.
 */
package com.mivavan.rambooster.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.List;

public class PackagesInfo {
    
    private List<ApplicationInfo> appList;
    
    public PackagesInfo(Context context) {
        
        appList = context.getApplicationContext().getPackageManager().getInstalledApplications(0);
    }
    
    /**
     * Returns the first match, or null for a null name or no match; apps installed after
     * construction are not in the snapshot.
     */
    public ApplicationInfo getInfo(String processName) {
        if(processName == null)
            return null;
        for (ApplicationInfo applicationInfo: appList) {
          if(processName.equals(applicationInfo.processName)) {
              return applicationInfo;
          }
        }
        return null;
    }
}
