/*
 * Shows the files and folders directly under a path, largest first, reusing the list, checkboxes
 * and delete of DetailFileStorageActivity. load lists the children on a background thread,
 * measuring each folder with StorageUtil.calculateSize. It then fills mFiles and its own running
 * total on the main thread. No StorageFileDetailData is made, so totalSize and setTotalSize use
 * mTotalSize instead. Opening a folder starts another instance on that folder.
 */
package com.mivavan.rambooster.storage;

import android.content.Intent;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The "Others" row: the folders and files right under the path extra with their sizes, largest
 * first. A folder opens its own list; checked entries can be deleted.
 */
public class SdcardBoosterActivity extends DetailFileStorageActivity {

	private long mTotalSize;

	@Override
	protected void load() {
		mKind = -1;
		File root = new File(mPath);
		setTitle(getIntent().hasExtra("folder") ? root.getName() : getString(R.string.others));
		mEmpty.setText(R.string.storage_loading);
		new AsyncTaskCompat<Void, Void, ArrayList<FileEntry>>() {
			@Override
			protected ArrayList<FileEntry> doInBackground(Void... params) {
				ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
				// listFiles returns null for a path that is not a readable directory, which leaves
				// the list empty.
				File[] files = new File(mPath).listFiles();
				if (files != null) {
					for (File f : files) {
						FileEntry e = FileEntry.from(f);
						if (e.isFolder) e.size = StorageUtil.calculateSize(f);
						entries.add(e);
					}
				}
				Collections.sort(entries, new Comparator<FileEntry>() {
					@Override
					public int compare(FileEntry a, FileEntry b) {
						// Sorts by size, largest first, using explicit comparisons rather than
						// casting a difference of longs to int, which could overflow: 5 MB comes
						// before 2 MB.
						return a.size < b.size ? 1 : a.size > b.size ? -1 : 0;
					}
				});
				return entries;
			}

			@Override
			protected void onPostExecute(ArrayList<FileEntry> entries) {
				mFiles.clear();
				mFiles.addAll(entries);
				mTotalSize = 0;
				for (FileEntry e : entries) mTotalSize += e.size;
				mAdapter.notifyDataSetChanged();
				mEmpty.setText(R.string.storage_no_file);
				updateTotal();
			}
		}.executeParalel();
	}

	@Override
	protected long totalSize() {
		return mTotalSize;
	}

	@Override
	protected void setTotalSize(long size) {
		mTotalSize = size;
	}

	@Override
	protected void open(FileEntry entry) {
		if (entry.isFolder) {
			startActivity(new Intent(this, SdcardBoosterActivity.class).putExtra(EXTRA_PATH, entry.path)
					.putExtra("folder", true));
		} else {
			super.open(entry);
		}
	}
}
