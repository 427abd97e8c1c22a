/*
 * Stand-in for the billing service (not rebuilt here): nothing is ever bought, so every SKU
 * answers unpaid. Only a test's own call to setPurchasedForTest may mark one paid.
 */
package com.mivavan.rambooster.iap;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
    public static final BillingHelper Companion = new BillingHelper();
    private static final Set<String> purchased = new HashSet<String>();

    public boolean isAwesome(Context context, String sku) {
        return purchased.contains(sku);
    }

    /** Purchases are refused here; a test may record one. */
    public boolean purchase(Context context, String sku) {
        return false;
    }

    static void setPurchasedForTest(String sku, boolean paid) {
        if (paid) purchased.add(sku); else purchased.remove(sku);
    }
}
