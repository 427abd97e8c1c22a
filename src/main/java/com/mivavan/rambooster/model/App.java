/*
 * Models one installed package for listing and sorting. The PackageManager constructor copies its
 * label, package name, paths, flags and last update time, while bit flags in mState record backup,
 * freeze, delete, auto-start, running and device-admin status. Size lives in mAppSize, where -1
 * means unknown, and callers fill it in before the size text or size comparators are used.
 * Equality and hashing rest on the package name alone, so sets and lists treat two App objects for
 * one package as the same. Nested comparators give the sort orders, and the Parcelable methods
 * carry a subset of the fields between components.
 */
package com.mivavan.rambooster.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.Comparator;

public class App implements Parcelable {
    /**
     * Each state is a distinct power of two, so several can be held at once in mState; for example
     * backup plus running gives 1 | 32 = 33.
     */
    public static int STATE_BACKUP = Integer.valueOf(1);//backup apk
    public static int STATE_FREEZE = Integer.valueOf(2);//frozen apk
    public static int STATE_DELETE = Integer.valueOf(4);//delete apk
    public static int STATE_HAS_AUTO_START = Integer.valueOf(8);//is autostart
    public static int STATE_RUNNING = Integer.valueOf(32);//is running
    public static int STATE_ENABLE_AUTO_START = Integer.valueOf(16);//auto start enabled
    public static int STATE_DEVICE_ADMIN = Integer.valueOf(64);

    public  long appSize;
    public  long cacheSize;
    public  long dataSize;

    public boolean isIconLoaded;
    private Bitmap mIcon;
    private long mId;
    private int mState;
    private String mSize;
    private String mSourceDir;
    private String mDataDir;
    private String mName;
    private String mPackage;
    private int mFlags;
    /**
     * Backup files for this package; only the PackageManager constructor creates this list, so
     * addBackupItem and removeBackupItem need an App built that way.
     */
    private ArrayList<ApkFileItem> mBackupItems;
    public Drawable cachedIcon;
    /**
     * Size in bytes, or -1 while not yet known; getSize, getAppSize and the size-based comparators
     * all read this field.
     */
    public long mAppSize = -1;
    private ApplicationInfo mAppInfo = null;
    public boolean mChecked = false;
    private long mBackupDate;
    public long mInstallDate;
    /**
     * Last-used time, -1 until something sets it; AppLastTimeUsed is the only reader here.
     */
    public long mUsedDate = -1;
    public boolean isCoreApp = false;
    public boolean isUninstalled = false;
    public ComponentName component = null;
    public boolean isCanMove = false;

    public App() {

    }

    /**
     * Copies fields out of the package's ApplicationInfo once, so later flag changes must come
     * through setFlags. The label is turned into a String by concatenating it with an empty
     * string, and mInstallDate takes the last update time, not the first install time.
     */
    public App(PackageManager pm, PackageInfo pkg) {
        mAppInfo = pkg.applicationInfo;
        mFlags = mAppInfo.flags;
        mName = "" + mAppInfo.loadLabel(pm);
        mPackage = mAppInfo.packageName;
        mSourceDir = mAppInfo.sourceDir;
        mDataDir = mAppInfo.dataDir;
        mBackupItems =  new ArrayList<ApkFileItem>();
        mInstallDate = pkg.lastUpdateTime;
    }

    public void setComponent(ComponentName component) {
        this.component = component;
    }

    /**
     * Puts the size back to the unknown marker, so getSize(Context) returns an empty string until
     * a new size is set.
     */
    public void resetAppSize() {
        mAppSize = -1;
    }

    public ApplicationInfo getAppInfo() {
        return mAppInfo;
    }

    public void setBackupDate(long backupDate) {
        mBackupDate = backupDate;
    }

    /**
     * The STATE_BACKUP bit is set even when the item was already in the list, so a repeated add
     * still marks the app as backed up.
     */
    public void addBackupItem(ApkFileItem item) {
        if (mBackupItems.contains(item) == false) {
            mBackupItems.add(item);
        }
        this.addState(STATE_BACKUP);
    }

    /**
     * An app can hibernate only when it is not marked as a device admin and the platform has not
     * already flagged it as stopped; both masked values must be zero. For example, a state of 64
     * gives false whatever the flags are.
     */
    public boolean canHibernate() {
        Log.e("mState", mState + " and " + mFlags);
        return (mState & STATE_DEVICE_ADMIN) == 0 && (mFlags & ApplicationInfo.FLAG_STOPPED) == 0;
    }

    /**
     * The backup bit is cleared only once the list is empty, so removing one of two items leaves
     * the app marked as backed up.
     */
    public void removeBackupItem(ApkFileItem item) {
        mBackupItems.remove(item);
        if (mBackupItems.size() == 0) {
            this.removeState(STATE_BACKUP);
        }
    }

    public boolean isSdCardApp() {
        return (mFlags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public boolean isSystemApp() {
        return (mFlags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public final void setFlags(int flags) {
        mFlags = flags;
    }

    public final int getFlags() {
        return mFlags;
    }

    public boolean isBackup() {
        return (mState & STATE_BACKUP) != 0;
    }

    public boolean isRunning() {
        return (mState & STATE_RUNNING) != 0;
    }

    public boolean hasAutoStart() {
        return (mState & STATE_HAS_AUTO_START) != 0;
    }

    public boolean autoStart() {
        return (mState & STATE_ENABLE_AUTO_START) != 0;
    }

    /**
     * OR sets the given bits and leaves the others alone; removeState clears them with an AND of
     * the complement, e.g. 33 & ~1 = 32.
     */
    public final void addState(int state) {
        mState |= state;
    }

    public final void removeState(int state) {
        mState = mState & ~state;
    }

    public final String getName() {
        return mName;
    }

    public final String getPackage() {
        return mPackage;
    }

    public final long getSize() {
        return this.getAppSize();
    }

    public final Bitmap getIcon() {
        return mIcon;
    }

    public final int getState() {
        return mState;
    }

    /**
     * A negative size means not measured, so an empty string is returned and mSize keeps its
     * earlier text; otherwise the formatted text is stored in mSize, which writeToParcel also
     * sends.
     */
    public final String getSize(Context context) {
        long size = this.getAppSize();
        if (size < 0) {
            // size not known yet
            return "";
        }
        mSize = Formatter.formatFileSize(context, size);
        return mSize;
    }

    public long getAppSize() {
        return mAppSize;
    }

    @Override
    public String toString() {
        // Name and package are joined with no separator.
        return mName + mPackage;
    }


    /**
     * Field order here must match the Parcel constructor exactly. The icon, ApplicationInfo,
     * backup items, install and used dates, component and public booleans are not written, so a
     * copy read back holds the values their declarations give.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mPackage);
        dest.writeString(mSize);
        dest.writeString(mSourceDir);
        dest.writeString(mDataDir);
        dest.writeInt(mFlags);
        dest.writeString(mName);
        dest.writeInt(mState);
        dest.writeLong(mAppSize);
        dest.writeLong(mBackupDate);
    }

    /**
     * Reads in the same order writeToParcel wrote; mBackupItems stays null on this path.
     */
    protected App(Parcel in) {
        mId = in.readLong();
        mPackage = in.readString();
        mSize = in.readString();
        mSourceDir = in.readString();
        mDataDir = in.readString();
        mFlags = in.readInt();
        mName = in.readString();
        mState = in.readInt();
        mAppSize = in.readLong();
        mBackupDate = in.readLong();
    }

    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        @Override
        public App createFromParcel(Parcel source) {
            return new App(source);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Largest size first: the arguments are swapped inside Long.compare to reverse the natural
     * order. A null argument compares as equal.
     */
    public static class AppSizeComparator90 implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {

            if (lhs == null || rhs == null) {
                return 0;
            } else {
                return Long.compare(rhs.getAppSize(), lhs.getAppSize());
            }
        }
    }

    /**
     * Case-insensitive A to Z by label; a null on either side, or a null left name, counts as a
     * tie.
     */
    public static class AppNameComparatorAZ implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {
            if (lhs == null || rhs == null || lhs.getName() == null) {
                return 0;
            } else {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        }
    }

    /**
     * Apps with auto start enabled come first; within each group, apps are ordered by name,
     * ignoring case.
     */
    public static class AppAutoStartComparatorM implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            if (lhs.autoStart() && rhs.autoStart() || !lhs.autoStart() && !rhs.autoStart()) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            } else if (lhs.autoStart()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Running apps come first; within each group, apps are ordered by name, ignoring case.
     */
    public static class AppRunningComparatorM implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            if (lhs.isRunning() && rhs.isRunning() || !lhs.isRunning() && !rhs.isRunning()) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            } else if (lhs.isRunning()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public static class AppInstallComparator90 implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            } else {
                // The time difference is scaled down by 10000 before the int cast, so updates less
                // than 10000 ms apart count as a tie and fall back to the name. Otherwise the sign
                // is flipped so the newer app comes first; for example, 50000 against 20000 gives
                // 3, which is returned as -3.
                int result = (int) ((lhs.mInstallDate - rhs.mInstallDate) / 10000L);
                if (result == 0) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                } else {
                    return -result;
                }
            }
        }
    }

    public static class SystemTypeComparator implements Comparator<App> {

        @Override
        public int compare(App lhs, App rhs) {
            if (lhs == null || rhs == null || lhs.getName() == null) {
                return 0;
            } else {
                // Non-core apps are placed before core apps, and within each group the larger size
                // comes first.
                if (lhs.isCoreApp && rhs.isCoreApp || !lhs.isCoreApp && !rhs.isCoreApp) {
                    return Long.compare(rhs.getAppSize(), lhs.getAppSize());
                } else if (lhs.isCoreApp) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }
    }

    public static class AppStateComparatorM implements Comparator<App> {

        @Override
        public int compare(App lhs, App rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            } else {
                // State words are compared as whole numbers and negated, so a higher value comes
                // first; an app with only the running bit (32) ranks above one with backup and
                // freeze (1 + 2 = 3).
                int result = lhs.getState() - rhs.getState();
                if (result == 0) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                } else {
                    return -result;
                }
            }
        }
    }

    public static class AppLastTimeUsed implements Comparator<App> {
        @Override
        public int compare(App lhs, App rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            } else {
                // Uses the same 10000 scaling as the install comparator but without negation, so
                // the earlier last-used time sorts first and an unset -1 lands ahead of recorded
                // times.
                int result = (int) ((lhs.mUsedDate - rhs.mUsedDate) / 10000);
                if (result == 0) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                } else {
                    return result;
                }
            }
        }
    }

    /**
     * Only the package name decides equality, matching hashCode, so two App objects for one
     * package with different labels or states are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        App other = (App) obj;
        if (mPackage == null) {
            if (other.mPackage != null)
                return false;
        } else if (!mPackage.equals(other.mPackage))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Yields 31 plus the package hash, or just 31 when the package is null.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mPackage == null) ? 0 : mPackage.hashCode());
        return result;
    }

    public boolean isDelete() {
        return (mState & STATE_DELETE) != 0;
    }

    public boolean isFrozen() {
        return (mState & STATE_FREEZE) != 0;
    }

    public void showAppUninstall(Context ctx){
        // The package: URI tells the system uninstall screen which app to offer; any exception
        // from startActivity reaches the caller, because nothing here catches it.
        Uri packageUri = Uri.parse("package:" + getPackage());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageUri);
        ctx.startActivity(uninstallIntent);
    }

    /**
     * Returns true when either screen opened. The standard app-details action is tried first, and
     * any Throwable from it is ignored. The older explicit settings component is then tried, with
     * the package passed in the "pkg" extra, and false comes back only if that also throws.
     */
    public boolean showAppDetail(Context ctx){
        boolean detailsOpened = false;
        boolean isNotExist = false;
        try{
            Intent detailsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            detailsIntent.setData(Uri.parse("package:" + getPackage()));
            ctx.startActivity(detailsIntent);
            detailsOpened = true;   
        }catch (Throwable e){

        }
        if (!detailsOpened){
            // fall back to the legacy settings screen
            try{
                Intent intent = new Intent();
                String packageString = "com.android.settings";
                String clsString = "com.android.settings.InstalledAppDetails";
                intent.setClassName(packageString, clsString);
                intent.putExtra("pkg",  getPackage());
                ctx.startActivity(intent);
            }catch (Throwable e){
                e.printStackTrace();
                isNotExist = true;
            }   
        }else{
            isNotExist = false;
        }

        return !isNotExist;
    }

    public void startDeviceAdmin(Context ctx) {
        // Opens system Settings with a request for the device-admin fragment, then shows a long
        // toast whose resource text is formatted with this app's name.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.android.settings.DeviceAdminSettings");
        ctx.startActivity(intent);
        Toast.makeText(ctx, ctx.getString(R.string.uncheck_,getName()), Toast.LENGTH_LONG).show();
    }
}
