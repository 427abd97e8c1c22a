package com.belrolia.util;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin of the app (screen-off toggle); removed before the app uninstalls itself.
 */
public class QuickSettingDeviceAdminReceiver extends DeviceAdminReceiver {
}
