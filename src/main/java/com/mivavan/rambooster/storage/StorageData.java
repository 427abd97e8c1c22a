/*
 * Scans one storage root on a background task for image, video and audio files, sorting each match
 * into its own list with a running size total per kind. scan starts ScanTask once; the task walks
 * the tree, publishes each match as a (type, FileEntry) pair, and onProgressUpdate appends it,
 * adds its size to that kind's total and calls that kind's listener. onPostExecute marks the
 * status done and calls onDone on every listener that is set. A listener set after that gets
 * onDone at once from its setter.
 */
package com.mivavan.rambooster.storage;

import android.content.Context;
import android.content.res.Resources;

import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.belrolia.rambooster.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

public class StorageData {

	/**
	 * Callbacks for one media kind. onItemUpdated fires after each added file, always with a null
	 * entry in the calls here, so a listener must read the totals itself; onDone fires once the
	 * walk has ended.
	 */
	public interface OnStorageListener {
		void onDone();

		void onItemUpdated(FileEntry entry);
	}

	/**
	 * Status only moves forward, from INIT to RUNNING to DONE; nothing here resets it, so each
	 * instance scans at most once.
	 */
	static int STATUS_INIT = 0;
	static int STATUS_RUNNING = 2;
	static int STATUS_DONE = 3;

	class ScanTask extends AsyncTaskCompat<Void, Object, Void> {

		/**
		 * Each filter array is built on the first check of its kind and reused for the rest of the
		 * walk; the extension lists behind them are cached on the outer object.
		 */
		private FilenameFilter[] filter_image;

		private FilenameFilter[] filter_video;

		private FilenameFilter[] filter_audio;

		/**
		 * Scan types are 0 for image, 1 for video and 2 for audio. The pair goes to
		 * onProgressUpdate, which is the only place the lists and totals change.
		 */
		private void addItem(int type, FileEntry item) {
			publishProgress(type, item);
		}

		private void filterFile(File folder) {
			// A one-slot array lets every recursive call share and update the same depth counter.
			// Any Throwable from the walk is printed and swallowed, so a failure ends the walk
			// early while doInBackground still returns normally with whatever was found.
			int[] deep = new int[] { 0 };
			try {
				filterFileInternal(folder, deep);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		private void filterFileInternal(File folder, int[] deep) {
			if (!folder.exists()) {
				return;
			}

			if (folder.isDirectory()) {
				// The counter holds how many directories on the current path are open. A folder
				// reached at depth 15 or more is dropped before the increment, so no decrement is
				// owed for it. The root is listed at depth 0, so the root and 14 levels below it
				// are listed, and files in the level-14 folders are still classified.
				if (deep[0] >= 15) {
					return;
				} else {
					deep[0]++;
				}
				// skip app-private data folders
				if (!folder.getAbsolutePath().contains("Android/data")) {

					// listFiles gives null when the folder cannot be read, which is handled like
					// an empty folder.
					File[] files = folder.listFiles();

					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							if (files[i].isDirectory()) {
								filterFileInternal(files[i], deep);
							} else if (isImage(files[i])) {
								addItem(0, FileEntry.from(files[i]));
							} else if (isVideo(files[i])) {
								addItem(1, FileEntry.from(files[i]));
							} else if (isAudio(files[i])) {
								addItem(2, FileEntry.from(files[i]));
							}
						}
					}
				}
				// Also runs for skipped Android/data folders, undoing the increment above so
				// sibling folders see the same depth as this one.
				deep[0]--;

			} else {
				// The root itself can be a plain file, and it is classified the same way.
				if (isImage(folder)) {
					addItem(0, FileEntry.from(folder));
				} else if (isVideo(folder)) {
					addItem(1, FileEntry.from(folder));
				} else if (isAudio(folder)) {
					addItem(2, FileEntry.from(folder));
				}

			}
		}

		private boolean isAudio(File file) {
			// The filters are rebuilt whenever the array is empty, so an empty extension list
			// makes every call rebuild and return false.
			if (filter_audio == null || filter_audio.length == 0) {
				// If reading the resource array throws, a short built-in list is used instead;
				// either result is stored on the outer object and reused.
				if (audiotypes == null) {
					try {
						audiotypes = resources.getStringArray(R.array.music);
					} catch (Throwable th) {
						audiotypes = new String[] { "mp3", "wav" };
					}
				}
				filter_audio = new FilenameFilter[audiotypes.length];
				for (int i = 0; i < audiotypes.length; i++) {
					final String type = audiotypes[i];
					filter_audio[i] = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							// The dot is prepended, so "jpg" matches "a.jpg" but not "ajpg". The
							// match ignores case, so "A.JPG" matches too.
							return filename.toLowerCase(Locale.ROOT).endsWith("." + type);
						}
					};
				}
			}
			for (FilenameFilter filter : filter_audio) {
				if (filter.accept(file, file.getName())) {
					return true;
				}
			}

			return false;
		}

		private boolean isImage(File file) {
			if (filter_image == null || filter_image.length == 0) {
				// Same lazy load as the audio list, with a longer built-in fallback.
				if (imageTypes == null) {
					try {
						imageTypes = resources.getStringArray(R.array.image);
					} catch (Throwable th) {
						imageTypes = new String[] { "bmp", "cmx", "cod", "gif", "ico", "ief", "jpe", "jpeg", "jpg",
								"jfif", "pbm", "pgm", "png", "pnm", "ppm", "ras", "rgb", "svg", "tif", "tiff", "xbm",
								"xpm", "xwd" };
					}
				}
				filter_image = new FilenameFilter[imageTypes.length];
				for (int i = 0; i < imageTypes.length; i++) {
					final String type = imageTypes[i];
					filter_image[i] = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.toLowerCase(Locale.ROOT).endsWith("." + type);
						}
					};
				}
			}
			for (FilenameFilter filter : filter_image) {
				if (filter.accept(file, file.getName())) {
					return true;
				}
			}

			return false;
		}

		private boolean isVideo(File file) {
			if (filter_video == null || filter_video.length == 0) {
				// Same lazy load, falling back to three video extensions.
				if (typeVideos == null) {
					try {
						typeVideos = resources.getStringArray(R.array.video);
					} catch (Throwable th) {
						typeVideos = new String[] { "3gp", "mp4", "mov" };
					}
				}

				filter_video = new FilenameFilter[typeVideos.length];
				for (int i = 0; i < typeVideos.length; i++) {
					final String type = typeVideos[i];
					filter_video[i] = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.toLowerCase(Locale.ROOT).endsWith("." + type);
						}
					};
				}
			}
			for (FilenameFilter filter : filter_video) {
				if (filter.accept(file, file.getName())) {
					return true;
				}
			}

			return false;
		}

		private void scanFile() {

			// filterFile already catches errors from the walk, so this catch mainly covers
			// building the root File, such as when storageInfo is null.
			try {
				filterFile(new File(storageInfo.path));
			} catch (Throwable th) {
				FabricHelper.report("StorageData", th);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			scanFile();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Marking done first means a listener set from now on gets onDone from its setter
			// instead of waiting for this call.
			status = STATUS_DONE;
			if (listenerPhoto != null) {
				listenerPhoto.onDone();
			}

			if (listenerVideo != null) {
				listenerVideo.onDone();
			}

			if (listenerMusic != null) {
				listenerMusic.onDone();
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// values is the (type, entry) pair from addItem; type 0, 1 or 2 picks photos, videos
			// or music, and the entry's size is added to that kind's total. For example, photos of
			// 100 and 250 bytes leave the photo total at 350.
			int type = (Integer) values[0];
			FileEntry item = (FileEntry) values[1];

			switch (type) {
				case 0:
					mPhotos.add(item);
					setTotalSizePhoto(getTotalSizePhoto() + item.size);

					if (listenerPhoto != null) {
						listenerPhoto.onItemUpdated(null);
					}
					break;

				case 1:
					mVideos.add(item);
					setTotalSizeVideo(getTotalSizeVideo() + item.size);

					if (listenerVideo != null) {
						listenerVideo.onItemUpdated(null);
					}
					break;
				case 2:
					mMusics.add(item);
					setTotalSizeMusic(getTotalSizeMusic() + item.size);
					if (listenerMusic != null) {
						listenerMusic.onItemUpdated(null);
					}
					break;
				default:
					break;
			}
		}

	}

	private Context mContext;

	private int status = STATUS_INIT;

	private StorageInfo storageInfo;

	private OnStorageListener listenerPhoto;
	private OnStorageListener listenerVideo;

	private OnStorageListener listenerMusic;

	/**
	 * These lists and totals are only ever appended to or increased here; nothing clears them.
	 */
	private final ArrayList<FileEntry> mMusics = new ArrayList<FileEntry>();
	private final ArrayList<FileEntry> mPhotos = new ArrayList<FileEntry>();
	private final ArrayList<FileEntry> mVideos = new ArrayList<FileEntry>();
	private long mTotalSizePhoto;
	private long mTotalSizeVideo;
	private long mTotalSizeMusic;
	private ScanTask scanTask;
	private final Resources resources;

	/**
	 * Extension lists filled lazily by the task's checks, from resources or the built-in fallback.
	 */
	private String[] typeVideos;
	private String[] audiotypes;
	private String[] imageTypes;

	public StorageData(Context context) {
		mContext = context;
		resources = mContext.getResources();
	}

	/**
	 * The codes here are StorageFragment's FLAG_PHOTO, FLAG_VIDEO and FLAG_MUSIC, not the scan
	 * types 0, 1 and 2. Any other code returns 0.
	 */
	public long getSize(int typeOfData) {
		switch (typeOfData) {
			case StorageFragment.FLAG_PHOTO:
				return getTotalSizePhoto();
			case StorageFragment.FLAG_VIDEO:
				return getTotalSizeVideo();
			case StorageFragment.FLAG_MUSIC:
				return getTotalSizeMusic();
			default:
				return 0;
		}
	}

	public long getTotalSizeMusic() {
		return mTotalSizeMusic;
	}

	public long getTotalSizePhoto() {
		return mTotalSizePhoto;
	}

	public long getTotalSizeVideo() {
		return mTotalSizeVideo;
	}

	public void scan(StorageInfo si) {
		// Any call after the first is ignored, even once the scan has finished, because status
		// never returns to INIT.
		if (status != STATUS_INIT) {
			return;
		}
		this.storageInfo = si;

		status = STATUS_RUNNING;
		scanTask = new ScanTask();
		scanTask.executeParalel();
	}

	/**
	 * A listener set after the scan finished gets onDone right away, since that callback has
	 * already passed; one set during the scan waits for onPostExecute.
	 */
	public void setListenerMusic(OnStorageListener listenerMusic) {
		this.listenerMusic = listenerMusic;
		if (listenerMusic != null) {
			if (status == STATUS_DONE) {
				listenerMusic.onDone();
			}
		}
	}

	public void setListenerPhoto(OnStorageListener listenerPhoto) {
		this.listenerPhoto = listenerPhoto;
		if (listenerPhoto != null) {
			if (status == STATUS_DONE) {
				listenerPhoto.onDone();
			}
		}
	}

	public void setTotalSizeMusic(long totalSizeMusic) {
		this.mTotalSizeMusic = totalSizeMusic;
	}

	public void setTotalSizePhoto(long totalSizePhoto) {
		this.mTotalSizePhoto = totalSizePhoto;
	}

	public void setTotalSizeVideo(long totalSizeVideo) {
		this.mTotalSizeVideo = totalSizeVideo;
	}

	public void setlistenerVideo(OnStorageListener listenerVideo) {
		this.listenerVideo = listenerVideo;
		if (listenerVideo != null) {
			if (status == STATUS_DONE) {
				listenerVideo.onDone();
			}
		}
	}

}
