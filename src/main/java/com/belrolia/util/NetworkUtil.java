/*
 * Reads and switches mobile data, auto sync, Bluetooth and Wi-Fi. Mobile data goes through hidden
 * ConnectivityManager methods found by reflection, and setting it falls back to root shell
 * commands. The other toggles use public APIs and flip whatever stable state they find.
 */
package com.belrolia.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

import com.stericson.RootShell.execution.Shell;

import com.stericson.RootShell.execution.Command;

public class NetworkUtil {
    /**
     * Any reflection failure is printed and reported as disabled.
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    /**
     * The empty finally catches nothing, so exceptions reach the caller.
     */
    public static void runRootCmd(String cmd) {

        try {
            Command command = new Command(0, cmd);
            Shell shell = Shell.getShell(true);
            shell.add(command);
        } finally {

        }
    }

    /**
     * Returns true when the state read after the call differs from the one requested. Asking for
     * true and reading true returns false; a failed read gives false, so asking for true then
     * returns true.
     */
    public static boolean setMobileDataEnable(Context context, boolean isEnable) {
        setMobileDataEnableV9(context, isEnable);
        return NetworkUtil.isMobileDataEnabled(context) != isEnable;
    }

    public static void setMobileDataEnableV9(Context context, boolean isMobileDataEnable) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The manager's private mService field holds the service object, whose
        // setMobileDataEnabled(boolean) is made accessible and invoked.
        try {
            final Class conmanClass = Class.forName(cm.getClass().getName());
            final java.lang.reflect.Field iConnectivityManagerField = conmanClass
                    .getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField
                    .get(cm);
            final Class iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager,
                    isMobileDataEnable);
        } catch (Throwable e) {
            e.printStackTrace();
            // fall back to the root shell
            try {
                String cmd = "svc data disable";
                if (isMobileDataEnable)
                    cmd = "svc data enable";
                runRootCmd(cmd);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void toggleAutoSync(Context context) {
        // Flips the global auto-sync switch that covers all accounts.
        boolean autoSync = !ContentResolver.getMasterSyncAutomatically();
        ContentResolver.setMasterSyncAutomatically(autoSync);
    }

    public static void toggleBluetooth(Context context) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Only the two stable states act; turning-on and turning-off states fall to default
            // and change nothing. On a device without Bluetooth, getDefaultAdapter returns null
            // and the exception is swallowed.
            switch (bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_OFF:
                    bluetoothAdapter.enable();
                    break;
                case BluetoothAdapter.STATE_ON:
                    // No break is needed: the next label is default, which only breaks.
                    bluetoothAdapter.disable();
                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }

    public static void toggleWifi(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Enabling, disabling and unknown states change nothing.
            switch (wifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLED:
                    wifiManager.setWifiEnabled(true);
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    wifiManager.setWifiEnabled(false);
                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }
}
