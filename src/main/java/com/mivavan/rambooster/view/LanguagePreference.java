/*
 * List preference for choosing the display language. Both constructors call init, which takes its
 * title, summary, entries and values from resources and relabels the negative button. A click
 * first goes through the parent's normal list handling. If the negative button was pressed, the
 * localization web address from resources then opens in a viewing activity.
 */
package com.mivavan.rambooster.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.belrolia.rambooster.R;

public class LanguagePreference extends ListPreference {

	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LanguagePreference(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		setNegativeButtonText(R.string.translate);
		setTitle(R.string.display_language);
		setSummary(R.string.display_language_summary);
		setDialogTitle(R.string.display_language);

		setEntries(R.array.display_language_entries);
		setEntryValues(R.array.display_language_values);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.get_localization_url)));
			getContext().startActivity(i);
		}
	}
}
