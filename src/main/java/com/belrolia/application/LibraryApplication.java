package com.belrolia.application;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * Start-up of the toggle library: caches which hardware features the toggles can use.
 */
public class LibraryApplication {
    public static HashMap<String, Boolean> FEATUREMAP = new HashMap<String, Boolean>();

    public static void initialize(Application application) {
        // Only the mobile-data toggle asks (MobileDataAction.isSupportedEnabled).
        FEATUREMAP.put(PackageManager.FEATURE_TELEPHONY,
                application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
    }
}
