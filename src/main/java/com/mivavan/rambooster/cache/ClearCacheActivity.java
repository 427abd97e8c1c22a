package com.mivavan.rambooster.cache;

import com.mivavan.rambooster.BaseActivity;

/**
 * Placeholder so the storage screen's cache "detail" has its target; issue 7 writes the screen.
 */
public class ClearCacheActivity extends BaseActivity {
}
