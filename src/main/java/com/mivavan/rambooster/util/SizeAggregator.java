package com.mivavan.rambooster.util;

import android.content.pm.PackageStats;

/**
 * Sums the parts of a PackageStats: internal code, data and cache plus their copies on external
 * storage (media and obb included in data).
 */
public class SizeAggregator {
    public long total(PackageStats stats) {
        return stats.codeSize + stats.externalCodeSize + data(stats) + cache(stats);
    }

    public long cache(PackageStats stats) {
        return stats.cacheSize + stats.externalCacheSize;
    }

    public long data(PackageStats stats) {
        return stats.dataSize + stats.externalDataSize + stats.externalMediaSize + stats.externalObbSize;
    }
}
