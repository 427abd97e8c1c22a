package com.mivavan.rambooster.util;

/**
 * Hands out the summing rule for PackageStats; every supported API level has the external fields.
 */
public class SizeAggregatorFactory {
    public SizeAggregator newSizeAggregator() {
        return new SizeAggregator();
    }
}
