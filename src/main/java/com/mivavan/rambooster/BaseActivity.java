package com.mivavan.rambooster;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mivavan.util.LocaleUtil;

/**
 * Base of the app's screens: sets up the action bar and paces the interstitial ads.
 */
public class BaseActivity extends AppCompatActivity {
    private int actionCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the display language chosen in the settings, also in screens relaunched by AppUtil.restartApp
        LocaleUtil.setLocale(this);
        super.onCreate(savedInstanceState);
        alterActionBar();
    }

    protected void alterActionBar() {
    }

    /** Whether this screen may show an interstitial when an action asks for one. */
    protected boolean showInterstitial() {
        return false;
    }

    public void displayInterstitialAd() {
        if (showInterstitial() && RamBoosterApplication.hasAd(this)) {
            AdHelper.showInterstitial(this, "KEY_INTERTISIAL");
        }
    }

    public void showActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** Counts user actions; every few of them may show an interstitial. */
    public void addActionCount(int count) {
        actionCount += count;
        if (actionCount >= 5) {
            actionCount = 0;
            displayInterstitialAd();
        }
    }

    // Screens started from the activity on a fragment's behalf (BetaUtil's app manager, code 101)
    // answer here, in FragmentWrapper and in ActivityMain's tablet pane alike; the fragment rebinds
    // what they changed.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
