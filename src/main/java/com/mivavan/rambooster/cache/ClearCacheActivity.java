package com.mivavan.rambooster.cache;

import android.os.Bundle;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.BaseActivity;

/**
 * Hosts CacheInfoFragment for StorageFragment's cache dialog; the fragment sets RESULT_OK after a
 * clean.
 */
public class ClearCacheActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cache_info);
        setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new CacheInfoFragment()).commit();
        }
    }
}
