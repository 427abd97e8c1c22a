package com.mivavan.rambooster.storage;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.mivavan.rambooster.util.StorageUtil;

/**
 * The music files of the storage of one type (1 internal, 2 external): the same list as
 * DetailFileStorageActivity with kind 2 (audio).
 */
public class DetailMusicActivity extends DetailFileStorageActivity {

	public static final String EXTRA_TYPE = "type";

	public static void start(Activity activity, int type) {
		activity.startActivity(new Intent(activity, DetailMusicActivity.class).putExtra(EXTRA_TYPE, type));
	}

	@Override
	protected void load() {
		int type = getIntent().getIntExtra(EXTRA_TYPE, StorageInfo.EXTERNAL);
		// the volume of that type; the primary shared storage when none has it
		mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		for (StorageInfo info : StorageUtil.getStorageInformation(this)) {
			if (info.type == type) {
				mPath = info.path;
				break;
			}
		}
		mKind = 2;
		super.load();
	}
}
