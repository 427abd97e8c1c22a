/*
 * Screen that shows RunningAppFragment as its whole content and may show an interstitial ad when
 * the user goes back.
 */
package com.mivavan.rambooster;

import android.os.Bundle;

import com.mivavan.rambooster.runningapps.RunningAppFragment;
import com.mivavan.rambooster.util.FabricHelper;

public class RunningAppActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // The interstitial is requested before the back press is handled, and only when hasAd
        // allows ads.
        if (RamBoosterApplication.hasAd(this)) {
            AdHelper.showInterstitialOnBack();
        }
        // If default back handling throws, the error is reported and finish() still closes the
        // screen.
        try {
            super.onBackPressed();
        } catch (Throwable t) {
            FabricHelper.report("onBackPressed", t);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager has already restored the list.
        if (savedInstanceState == null) {
            RunningAppFragment fragment = new RunningAppFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }
}
