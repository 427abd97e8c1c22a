package com.mivavan.rambooster;

import android.os.Bundle;
import android.view.View;

import com.belrolia.rambooster.R;
import com.mivavan.about.Intents;

/**
 * Explains the integration with the maker's quick-bar notification and opens the maker's store.
 */
public class QuickBarIntergrationActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_bar_integration);
		setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.get_quick_bar).setOnClickListener(this);
	}

	/** The quick bar comes from the same maker: its store page lists it. */
	@Override
	public void onClick(View v) {
		Intents.openMivaVanStore(this);
	}
}
