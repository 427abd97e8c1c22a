package com.mivavan.rambooster;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.iap.BillingHelper;

/**
 * Offers the premium upgrade (no ads, pro themes) through in-app billing.
 */
public class PremiumActivity extends BaseActivity implements View.OnClickListener {
    public static String PREMIUM_SKU = "premium";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.bt_buy_premium).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (BillingHelper.Companion.purchase(this, PREMIUM_SKU)) {
            finish();
        } else {
            Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
