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
        PackageManager pm = application.getPackageManager();
        for (String feature : new String[]{"android.hardware.bluetooth", "android.hardware.wifi",
                "android.hardware.telephony", "android.hardware.location.gps",
                "android.hardware.camera", "android.hardware.camera.flash"}) {
            FEATUREMAP.put(feature, pm.hasSystemFeature(feature));
        }
    }
}
