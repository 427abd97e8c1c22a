package com.mivavan.rambooster.task;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An item whose icon is loaded when its row is shown.
 */
public interface IconLoadable {
    Drawable getIcon(Context context);
}
