package com.mivavan.rambooster;

import android.os.Build;

public interface CONST {
    boolean API11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
}
