package com.mivavan.rambooster.storage;

import com.mivavan.rambooster.util.StorageUtil;

/**
 * A storage volume: its root path, whether it is internal (1) or external (2), and its size.
 */
public class StorageInfo {
    public static final int INTERNAL = 1;
    public static final int EXTERNAL = 2;

    public String path;
    public int type;
    private StorageUtil.StorageSize size;

    public StorageInfo(String path, int type) {
        this.path = path;
        this.type = type;
    }

    public StorageUtil.StorageSize getSize() {
        return size;
    }

    public void setSize(StorageUtil.StorageSize size) {
        this.size = size;
    }
}
