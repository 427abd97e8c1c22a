/*
 * Stand-in for the billing service (not rebuilt here): nothing is ever bought, so every SKU
 * answers unpaid and a purchase is refused.
 */
package com.mivavan.rambooster.iap;

import android.content.Context;

public class BillingHelper {
    public static final BillingHelper Companion = new BillingHelper();

    public boolean isAwesome(Context context, String sku) {
        return false;
    }

    public boolean purchase(Context context, String sku) {
        return false;
    }
}
