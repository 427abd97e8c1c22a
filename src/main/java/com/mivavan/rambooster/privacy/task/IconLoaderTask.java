/*
 * Fetches an icon on a background thread and caches it in the AppInfo, flagged by isIconLoaded, so
 * later binds of the same app skip the package manager. The ImageView is set only after a
 * successful load that yields a non-null icon.
 */
package com.mivavan.rambooster.privacy.task;

import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.task.AsyncTaskCompat;

/**
 * Loads an app icon off the UI thread and keeps it in the AppInfo for later rows.
 */
public class IconLoaderTask extends AsyncTaskCompat<Void, Void, Boolean> {
	private AppInfo app;
	private ImageView view;
	private PackageManager pm;

	public IconLoaderTask(AppInfo app, ImageView view, PackageManager pm) {
		this.app = app;
		this.view = view;
		this.pm = pm;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (!app.isIconLoaded) {
				// A missing package throws here; the catch turns that into false and leaves the
				// view as it was.
				app.cachedIcon = pm.getApplicationIcon(app.pkg);
				app.isIconLoaded = true;
			}
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result && app.cachedIcon != null)
			view.setImageDrawable(app.cachedIcon);
	}
}
