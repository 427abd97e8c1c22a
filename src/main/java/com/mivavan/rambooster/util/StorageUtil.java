package com.mivavan.rambooster.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.mivavan.rambooster.storage.StorageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    /** Sizes of a volume in bytes. */
    public static class StorageSize {
        public long total;
        public long avail;
    }

    /**
     * The device's own storage, then each removable volume the app can reach.
     */
    public static ArrayList<StorageInfo> getStorageInformation(Context context) {
        ArrayList<StorageInfo> list = new ArrayList<StorageInfo>();
        File internal = Environment.getExternalStorageDirectory();
        list.add(new StorageInfo(internal.getAbsolutePath(), StorageInfo.INTERNAL));
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            // .../Android/data/<pkg>/files lies four levels below the volume's root.
            File root = dirs[i];
            for (int up = 0; up < 4 && root.getParentFile() != null; up++) {
                root = root.getParentFile();
            }
            list.add(new StorageInfo(root.getAbsolutePath(), StorageInfo.EXTERNAL));
        }
        return list;
    }

    public static StorageSize getStorageSize(String path) {
        StatFs stat = new StatFs(path);
        StorageSize size = new StorageSize();
        size.total = stat.getTotalBytes();
        size.avail = stat.getAvailableBytes();
        return size;
    }

    // --- storage screens ---

    /** A removable volume (beside the device's own storage) is mounted. */
    public static boolean isSdcardPresent(Context context) {
        return getStorageInformation(context).size() > 1;
    }

    public static boolean isExternalStorageEmulated() {
        return Environment.isExternalStorageEmulated();
    }

    /** Bytes of a file, or of everything under a folder. */
    public static long calculateSize(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File f : files) {
            size += calculateSize(f);
        }
        return size;
    }

    public static boolean delete(String path) {
        return delete(new File(path));
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        return file.delete();
    }
}
