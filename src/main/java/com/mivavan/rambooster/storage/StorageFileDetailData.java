/*
 * Scans one storage root for a single media kind chosen by typeScan (0 image, 1 video, 2 audio),
 * collecting matching files into one list with a running size total. scan starts ScanTask once;
 * its walk tests each file against that kind's extensions and publishes matches, and
 * onProgressUpdate appends each one, adds its size and calls the listener with a null entry.
 * onPostExecute marks the status done and calls onDone, and a listener set after that gets onDone
 * from its setter.
 */
package com.mivavan.rambooster.storage;

import android.content.Context;
import android.content.res.Resources;

import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.belrolia.rambooster.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

public class StorageFileDetailData {

	class ScanTask extends AsyncTaskCompat<Void, Object, Void> {

		/**
		 * One filter array serves all three checks; since typeScan fixes the single check addFile
		 * calls, it is built once from that kind's extension list and reused.
		 */
		private FilenameFilter[] filter;

		private void addFile(File file) {
			// A typeScan other than 0, 1 or 2 matches nothing, so the scan finishes with an empty
			// list and a zero total.
			switch (typeScan) {
				case 0:
					if (isImage(file)) {
						addItem(0, FileEntry.from(file));
					}
					break;
				case 1:
					if (isVideo(file)) {
						addItem(1, FileEntry.from(file));
					}
					break;
				case 2:
					if (isAudio(file)) {
						addItem(2, FileEntry.from(file));
					}
					break;
				default:
					break;
			}
		}

		private void addItem(int type, FileEntry item) {
			publishProgress(type, item);
		}

		private void filterFile(File folder) {
			// A one-slot array shares one depth counter across the recursion. No catch surrounds
			// this walk, so errors propagate out of doInBackground.
			filterFileInternal(folder, new int[] { 0 });
		}

		private void filterFileInternal(File folder, int[] deep) {
			if (!folder.exists()) {
				return;
			}

			if (folder.isDirectory()) {
				// The root is depth 0, and a folder at depth 15 or more is skipped before the
				// increment, so no decrement is owed for it.
				if (deep[0] >= 15) {
					return;
				} else {
					deep[0]++;
				}
				// skip app-private data folders
				if (!folder.getAbsolutePath().contains("Android/data")) {

					File[] files = folder.listFiles();

					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							if (files[i].isDirectory()) {
								filterFileInternal(files[i], deep);
							} else {
								addFile(files[i]);
							}
						}
					}
				}
				// Also runs for skipped Android/data folders, undoing the increment above.
				deep[0]--;

			} else {
				addFile(folder);
			}
		}

		private boolean isAudio(File file) {
			if (filter == null || filter.length == 0) {
				// An empty resource array leaves the filter empty, so the check rebuilds on each
				// call and returns false.
				String[] audiotypes = resources.getStringArray(R.array.music);

				filter = new FilenameFilter[audiotypes.length];
				for (int i = 0; i < audiotypes.length; i++) {
					final String type = audiotypes[i];
					filter[i] = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							// The dot is prepended and the match ignores case, so "mp3"
							// matches "a.mp3" and "A.MP3" but not "amp3".
							return filename.toLowerCase(Locale.ROOT).endsWith("." + type);
						}
					};
				}
			}
			for (FilenameFilter filter : filter) {
				if (filter.accept(file, file.getName())) {
					return true;
				}
			}

			return false;
		}

		private boolean isImage(File file) {
			if (filter == null || filter.length == 0) {
				String[] imageTypes = resources.getStringArray(R.array.image);

				filter = new FilenameFilter[imageTypes.length];
				for (int i = 0; i < imageTypes.length; i++) {
					final String type = imageTypes[i];
					filter[i] = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.toLowerCase(Locale.ROOT).endsWith("." + type);
						}
					};
				}
			}
			for (FilenameFilter filter : filter) {
				if (filter.accept(file, file.getName())) {
					return true;
				}
			}

			return false;
		}

		private boolean isVideo(File file) {
			if (filter == null || filter.length == 0) {
				String[] typeVideos = resources.getStringArray(R.array.video);

				filter = new FilenameFilter[typeVideos.length];
				for (int i = 0; i < typeVideos.length; i++) {
					final String type = typeVideos[i];
					filter[i] = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.toLowerCase(Locale.ROOT).endsWith("." + type);
						}
					};
				}
			}
			for (FilenameFilter filter : filter) {
				if (filter.accept(file, file.getName())) {
					return true;
				}
			}

			return false;
		}

		private void scanFile() {
			filterFile(new File(storageInfo.path));
		}

		@Override
		protected Void doInBackground(Void... params) {
			scanFile();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			status = STATUS_DONE;
			if (listener != null) {
				listener.onDone();
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// The type is read, but every entry goes into the single list, since this instance
			// publishes only its own kind. Sizes accumulate: files of 10 and 30 bytes leave the
			// total at 40.
			int type = (Integer) values[0];
			FileEntry item = (FileEntry) values[1];

			mData.add(item);
			setTotalSize(getTotalSize() + item.size);

			if (listener != null) {
				listener.onItemUpdated(null);
			}

		}
	}

	/**
	 * Status moves one way, from INIT to RUNNING to DONE, so a second call to scan is ignored.
	 */
	static int STATUS_INIT = 0;
	static int STATUS_RUNNING = 2;

	static int STATUS_DONE = 3;

	private Context mContext;

	private int status = STATUS_INIT;

	private final int typeScan;

	private StorageInfo storageInfo;

	private StorageData.OnStorageListener listener;

	/**
	 * getData returns this list itself, so callers see entries as the task appends them.
	 */
	private final ArrayList<FileEntry> mData = new ArrayList<FileEntry>();

	private long mTotalSize;

	private ScanTask scanTask;

	private final Resources resources;

	public StorageFileDetailData(Context context, StorageInfo si, int typeScan) {
		this.mContext = context;
		resources = mContext.getResources();
		storageInfo = si;
		this.typeScan = typeScan;
	}

	public ArrayList<FileEntry> getData() {
		return mData;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public void scan() {
		if (status != STATUS_INIT) {
			return;
		}

		status = STATUS_RUNNING;
		scanTask = new ScanTask();
		scanTask.executeParalel();
	}

	/**
	 * A listener set after the scan ended gets onDone at once.
	 */
	public void setListener(StorageData.OnStorageListener listener) {
		this.listener = listener;
		if (listener != null) {
			if (status == STATUS_DONE) {
				listener.onDone();
			}
		}
	}

	public void setTotalSize(long totalSize) {
		mTotalSize = totalSize;
	}
}
