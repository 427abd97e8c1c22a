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
    public static List<StorageInfo> getStorageInformation(Context context) {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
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
}
