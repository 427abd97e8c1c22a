package com.mivavan.rambooster;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.belrolia.rambooster.R;

/**
 * Explains the integration with the 1Tap quick-bar notification and opens that app in the store.
 */
public class QuickBarIntergrationActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_bar_integration);
		setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.get_quick_bar).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q="
				+ Uri.encode(getString(R.string.quick_bar_app_name)))));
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
