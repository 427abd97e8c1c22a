/*
 * Flag that is true when running on API 23 (Android 6.0) or later.
 */
package com.belrolia.model;

import android.os.Build;

public interface CONST {
    boolean API23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
}
