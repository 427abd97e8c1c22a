/*
 * Shows how one storage volume is used: a header with used and total space and a good or low
 * status line, then one row per category (apps, music, photos, videos, other, available, cache),
 * each with a size label and a percent bar. newInstance copies the volume's path, type, sizes and
 * a mask of wanted rows. onCreateView fills the header, binds the rows and, once storage
 * permission is granted, starts a StorageData scan. Media rows are updated by MyStorageListener
 * callbacks and the apps row by MyAppLoaderListener, and each media category that finishes with
 * bytes is subtracted from the other row's figure. Tapping a row opens the matching detail screen
 * or, for cache, a clear dialog.
 */
package com.mivavan.rambooster.storage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.appman.AppManBeta;
import com.mivavan.rambooster.cache.ClearCacheActivity;
import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.BetaUtil;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.StorageUtil;
import com.belrolia.rambooster.R;
import com.belrolia.util.PermissionUtil;

@SuppressLint({ "DefaultLocale", "InflateParams" })
public class StorageFragment extends BaseFragment implements View.OnClickListener {

	// Free bytes of the volume, set by newInstance. They fill the available row and give used =
	// total - available.
	private long mAvailSize;

	// Total bytes of the volume and the denominator of every row bar (through barProgress) and of
	// the header percent.
	private long mTotalSize;
	// Request code sent with the permission request and matched again in
	// onRequestPermissionsResult.
	private static final int PERMISSION_FOR_APK_LIST = 16;

	// One instance per media row. Each one reads its own flag's size from the shared StorageData
	// and repaints that row's label and bar.
	class MyStorageListener implements StorageData.OnStorageListener {
		private StorageData mData;
		private ViewHolder mHolder;
		/**
		 * The size read at the last repaint. onDone tests it for zero without reading it again.
		 */
		private long size = 0;
		private int flag;

		public MyStorageListener(StorageData data, ViewHolder holder, int flag) {
			super();
			mData = data;
			mHolder = holder;
			this.flag = flag;
			// The row is painted once here, so it shows the current size before StorageData sends
			// any callback.
			updateMessage();
		}

		private void updateMessage() {
			size = mData.getSize(flag);
			// A zero size leaves the label empty instead of showing a formatted zero.
			setText(mHolder.message, Html.fromHtml(size > 0 ? Formatter
					.formatFileSize(getActivity(), size) : ""));

			mHolder.usage.setProgress(barProgress(size));
		}

		@Override
		public void onItemUpdated(FileEntry entry) {
			updateMessage();
		}

		@Override
		public void onDone() {
			// If no bytes were found, the row is hidden unless the music checks below keep it.
			if (size == 0) {
				boolean permission = PermissionUtil.isPermissionGrant(
						RamBoosterApplication.get(),
						Manifest.permission.READ_EXTERNAL_STORAGE);

				// an empty music entry stays visible only when the media store lists more than one track
				boolean show = false;
				if (permission && flag == FLAG_MUSIC) {
					show = true;
					// count_storage is the number of volumes from StorageUtil. With any count
					// other than 1 or 2, no query runs and an empty music row stays visible
					// whenever permission is granted.
					if (count_storage == 1) {
						// Counts external audio rows marked IS_MUSIC = 1. A null cursor counts as
						// no tracks, and the cursor is closed once counted.
						Cursor c = getActivity().getContentResolver().query( 
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
								MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1", 
								null, null);	

						if (c == null || c.getCount() <= 1) {
							show = false;
						}
						if (c != null) {
							c.close();
						}
					} else if (count_storage == 2) {
						Cursor c = getActivity().getContentResolver().query( 
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
								MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1", 
								null, null);										
						if (c == null || c.getCount() <= 1) {
							show = false;
						}
						if (c != null) {
							c.close();
						}
					}
				}

				// For photo and video rows, or without read permission, show is still false here,
				// so their empty rows disappear.
				mHolder.root.setVisibility(show ? View.VISIBLE
						: View.GONE);
			} else {
				updateMessage();
				
				size = mData.getSize(flag);
				// The found bytes come out of the used space, and the other row is bound again to
				// show the rest. For example, 24 GB used, then 3 GB of photos, then 1 GB of music
				// leaves 21 GB and then 20 GB.
				size_other = size_other - size;

				bindItem(root, R.id.item_other, R.drawable.others_ic,
						R.string.others, R.string.other_file, FLAG_OTHER);
			}
		}

	}

	// Each FLAG_ value must be a distinct bit, because bindItem tests it against the mFlags mask
	// with &.
	public static final int FLAG_APP = 1 << 0;
	public static final int FLAG_PHOTO = 1 << 1;
	public static final int FLAG_VIDEO = 1 << 2;
	public static final int FLAG_MUSIC = 1 << 3;
	public static final int FLAG_OTHER = 1 << 4;
	// Bit 5 is FLAG_CACHE below. The bits only need to be distinct, not declared in order.
	public static final int FLAG_AVIAL = 1 << 6;
	public static final int FLAG_CACHE = 1 << 5;

	// The media listener fields are kept so that onDetach can unhook them from storageData.
	private MyStorageListener mMyPhotoListener;

	private MyStorageListener mMyVideoListener;

	private MyStorageListener mMyMusicListener;

	private MyAppLoaderListener mMyAppListener;

	private TextView detail_size_total;

	private Config mConf;

	private StorageData storageData;

	// StorageInfo type of this volume. It picks how app sizes are added up and which app screen
	// opens.
	private int mFlagTypeStorage;

	// Volume path. It is compared with the data directory and passed to the detail screens.
	private String mPath;

	// Mask of FLAG_ bits chosen by the caller. Rows whose bit is clear are hidden.
	private int mFlags;

	public String mName = "";

	// Starts as used bytes in onCreateView and shrinks as each media category reports a nonzero
	// size.
	private long size_other = 0;

	private int count_storage;

	private StorageInfo storageInfo;

	// Stays false until permission is known. bindItem starts a row's scan only when it is true.
	private boolean requiredPermission = false;

	private View root;

	private AppManBeta mAppMan;

	// May be called again for the same row. Each call builds a fresh holder, resets the
	// placeholder text and the bar, and starts the scan again. Any failure while binding hides the
	// row.
	private void bindItem(View root, int id, int drawableRes, int titleRes,
			int detailRes, int flag) {

		View v = root.findViewById(id);

		try {
			if ((mFlags & flag) != 0) {
				ViewHolder holder = new ViewHolder(v);
				holder.title.setText(titleRes);
				holder.icon.setImageResource(drawableRes);
				holder.message.setText(detailRes);
				// onClick reads this tag back as an Integer flag, so each clickable row needs it.
				holder.root.setTag(flag);
				holder.root.setOnClickListener(this);
				holder.usage.setMax(100);
				// A progress of 1 out of 100 matches the sliver that barProgress gives an empty
				// category.
				holder.usage.setProgress(1);

				if (requiredPermission) {
					startScan(holder, flag);
				}
			} else
				v.setVisibility(View.GONE);
		} catch (Throwable e) {
			e.printStackTrace();
			v.setVisibility(View.GONE);
		}

	}

	/**
	 * The bar max is 100 and progress is percent plus 1, so an empty category still shows a
	 * sliver. For example, 5 GB of 32 GB gives 15 + 1 = 16, and 0 bytes gives 1. A zero total
	 * gives just the sliver instead of dividing by zero.
	 */
	private int barProgress(long size) {
		return mTotalSize == 0 ? 1 : (int) ((size * 100) / mTotalSize) + 1;
	}

	// The other row is bound with the full used size. Media callbacks later subtract from it and
	// bind it again.
	private void bindItems() {
		bindItem(root, R.id.item_apps, R.drawable.ic_apk,
				R.string.application, R.string.application, FLAG_APP);

		bindItem(root, R.id.item_music, R.drawable.musics_ic, R.string.music,
				R.string.music, FLAG_MUSIC);

		bindItem(root, R.id.item_photo, R.drawable.photos_ic, R.string.photo,
				R.string.photo, FLAG_PHOTO);

		bindItem(root, R.id.item_video, R.drawable.videos_ic, R.string.video,
				R.string.video, FLAG_VIDEO);

		bindItem(root, R.id.item_other, R.drawable.others_ic, R.string.others,
				R.string.other_file, FLAG_OTHER);

		bindItem(root, R.id.item_avial, R.drawable.available_ic,
				R.string.available, R.string.available, FLAG_AVIAL);

		bindItem(root, R.id.item_cache, R.drawable.cache_storage_ic,
				R.string.cache, R.string.cache, FLAG_CACHE);
	}

	public static StorageFragment newInstance(String name, StorageInfo info,
			int flag) {

		StorageFragment f = new StorageFragment();

		f.mName = name;

		f.mPath = info.path;

		f.mFlags = flag;

		// The size values are copied into fields at creation. The fragment shows these numbers and
		// does not refresh them.
		f.mTotalSize = info.getSize().total;
		f.mAvailSize = info.getSize().avail;
		f.mFlagTypeStorage = info.type;

		return f;
	}

	// Available, other and cache rows are filled at once from stored numbers. The apps and media
	// rows register listeners that fill them in later.
	private void startScan(ViewHolder holder, int flag) {
		View root = holder.root;
		TextView message = holder.message;
		ProgressBar bar = holder.usage;

		switch (flag) {
		case FLAG_AVIAL:
			setText(message, Html.fromHtml(Formatter.formatFileSize(
					getActivity(), mAvailSize)));
			bar.setProgress(barProgress(mAvailSize));

			break;
		case FLAG_APP: {
			mAppMan = AppManBeta.get(getActivity());
			// a rebound row replaces its listener on the shared app manager instead of adding another
			mAppMan.removeAppLoadListener(mMyAppListener);
			mAppMan.addAppLoadListener(mMyAppListener = new MyAppLoaderListener(mAppMan, holder));

			mAppMan.loadApp(true, true);
			break;
		}
		case FLAG_OTHER:

			setText(message, Html.fromHtml(Formatter.formatFileSize(getActivity(), size_other)));
			bar.setProgress(barProgress(size_other));

			break;
		// The listener constructor paints the row, and registering it replaces any music listener
		// set before.
		case FLAG_MUSIC: {
			mMyMusicListener = new MyStorageListener(storageData, holder,
					FLAG_MUSIC);
			storageData.setListenerMusic(mMyMusicListener);
			break;
		}

		case FLAG_PHOTO: {
			mMyPhotoListener = new MyStorageListener(storageData, holder,
					FLAG_PHOTO);
			storageData.setListenerPhoto(mMyPhotoListener);
			break;
		}

		case FLAG_VIDEO: {
			mMyVideoListener = new MyStorageListener(storageData, holder,
					FLAG_VIDEO);
			storageData.setlistenerVideo(mMyVideoListener);
			break;
		}

		case FLAG_CACHE:

			// The cache size comes from Config. A stored zero, for example after the clear action,
			// hides the row.
			if (mConf.getSystemCacheSize() == 0) {
				root.setVisibility(View.GONE);
			} else {
				setText(message, Html.fromHtml(Formatter.formatFileSize(
						getActivity(), mConf.getSystemCacheSize())));
				bar.setProgress(barProgress(mConf.getSystemCacheSize()));
			}

			break;

		default:
			break;
		}

	}

	// ================= Application ==================== //

	class MyAppLoaderListener implements AppManBeta.OnAppLoaderListener {
		private AppManBeta mData;
		private ViewHolder mHolder;

		public MyAppLoaderListener(AppManBeta data, ViewHolder holder) {
			super();
			this.mData = data;
			this.mHolder = holder;

			updateMessage();
		}

		/**
		 * The SD card app size is used only when the volume is not INTERNAL and its path is not
		 * the data directory. An external volume mounted at the data directory counts as internal:
		 * system plus user app sizes.
		 */
		private long calcuSizeApp() {
			if (mFlagTypeStorage != StorageInfo.INTERNAL
					&& !mPath.equals(Environment.getDataDirectory()
							.getAbsolutePath())) {
				// not internal storage

				return mData.getSdCardAppStorageSize();

			} else {
				// internal storage
				return mData.getSystemAppStorageSize()
						+ mData.getInternalUserAppStorageSize();
			}
		}

		@Override
		public void onAppLoaded() {

		}

		/**
		 * Unlike the media rows, there is no empty-label or hide case here, so the apps row always
		 * shows a formatted size.
		 */
		private void updateMessage() {
			long size = calcuSizeApp();
			setText(mHolder.message,
					Html.fromHtml(Formatter.formatFileSize(getActivity(),
							size)));
			mHolder.usage.setProgress(barProgress(size));
		}

		@Override
		public void onAppAdded(App app) {
			updateMessage();
		}

		@Override
		public void onAppChanged(App app) {
			updateMessage();
		}

		@Override
		public void onAppRemoved(App app) {
			updateMessage();
		}

		@Override
		public void onAppLoadError(String message) {
		}

	}

	// Finds the four child views by the same ids inside each row, so every row layout must contain
	// all four.
	class ViewHolder {
		public View root;
		public TextView title;
		public ImageView icon;
		public TextView message;
		public ProgressBar usage;

		public ViewHolder(View root) {
			super();
			this.root = root;
			title = (TextView) root.findViewById(R.id.name);
			icon = (ImageView) root.findViewById(R.id.ic_title);
			message = (TextView) root.findViewById(R.id.detail);
			usage = (ProgressBar) root.findViewById(R.id.usage);
		}

	}

	// 100 comes back from the cache details screen and 101 from either app screen. Binding again
	// repaints the row, here with cache_ic or recomendapp_ic as the icon.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {

			bindItem(root, R.id.item_cache, R.drawable.cache_ic,
					R.string.cache, R.string.cache, StorageFragment.FLAG_CACHE);
		} else if (requestCode == 101) {
			bindItem(root, R.id.item_apps, R.drawable.recomendapp_ic,
					R.string.application, R.string.application,
					StorageFragment.FLAG_APP);
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		boolean hasAction = false;

		// The available row also has this listener, but its id is not in this list, so tapping it
		// does nothing.
		if (id == R.id.item_music || id == R.id.item_apps || id == R.id.item_photo
				|| id == R.id.item_video || id == R.id.item_other || id == R.id.item_cache) {
			hasAction = true;
		}

		if (hasAction) {
			int flag = (Integer) v.getTag();
			switch (flag) {
			case FLAG_APP:
				// The SD card app screen opens only for an EXTERNAL volume that is not the data
				// directory while a card is present. Both screens return with 101.
				if (mFlagTypeStorage == StorageInfo.EXTERNAL
						&& !mPath.equals(Environment.getDataDirectory()
								.getAbsolutePath())
						&& StorageUtil.isSdcardPresent(getActivity())) {
					BetaUtil.startAppOnSDCard(getActivity(), 101);

				} else {
					BetaUtil.startAppManager(getActivity(), 101);
				}

				break;
			case FLAG_OTHER:
				startActivity(new Intent(getActivity(), SdcardBoosterActivity.class).putExtra("path",this.mPath));
				
				
				break;
			case FLAG_MUSIC: {
				// With exactly one volume, the music screen always opens as EXTERNAL, whatever
				// this fragment's type.
				DetailMusicActivity.start(getActivity(),
						count_storage != 1 ? mFlagTypeStorage
								: StorageInfo.EXTERNAL);
				break;
			}

			case FLAG_PHOTO:
				// Photos pass 0 and videos pass 1, together with this volume's path.
				DetailFileStorageActivity.start(getActivity(),
						0, mPath);

				break;

			case FLAG_VIDEO:
				DetailFileStorageActivity.start(getActivity(),
						1, mPath);

				break;
			case FLAG_CACHE:

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// The title includes the cache size only when it is nonzero.
				builder.setTitle(mConf.getSystemCacheSize() == 0 ? getString(R.string.clear_cache)
						: getString(R.string.cache_, Formatter.formatFileSize(
								getActivity(), mConf.getSystemCacheSize())));
				builder.setMessage(R.string.clear_cache_messager)
						.setNegativeButton(R.string.clear,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										try {
											CacheUtil
													.clearAllCache(getActivity());
											// The cache size is stored as zero, so binding again
											// hides the cache row once scans are enabled.
											mConf.setCacheSystem(0);

											bindItem(root, R.id.item_cache,
													R.drawable.cache_ic,
													R.string.cache,
													R.string.cache,
													StorageFragment.FLAG_CACHE);
										} catch (Throwable e) {
											e.printStackTrace();
										}
									}
								})
						.setNeutralButton(R.string.detail,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Result code 100 is handled in onActivityResult, which
										// binds the cache row again.
										startActivityForResult(new Intent(getActivity(), ClearCacheActivity.class), 100);
									}
								});

				builder.create().show();

				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Config must be ready before onCreateView reads the low-storage threshold and the cache
		// size.
		mConf = Config.get(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logging.e("StorageFlagment create");
		count_storage = StorageUtil.getStorageInformation(getActivity())
				.size();

		storageInfo = new StorageInfo(mPath, mFlagTypeStorage);
		// Inflated without a parent, which is why InflateParams is suppressed.
		root = inflater.inflate(R.layout.fragment_storage, null);

		// A new StorageData is built each time the view is created. The media listeners attach to
		// it during bindItems.
		storageData = new StorageData(getActivity());

		detail_size_total = (TextView) root.findViewById(R.id.detail_total);
		TextView status = (TextView) root.findViewById(R.id.status);

		// A single volume shows its used / total line and status too; only its title row is left
		// out (StorageInfoFragment).
		// The +1 in the divisor keeps a zero total from dividing by zero. For example, 32 GB
		// total with 8 GB available gives used = 24 GB, and 2400 / (32 GB + 1 byte) truncates to
		// 74.
		long divisor = mTotalSize + 1;
		long used = mTotalSize - mAvailSize;
		// This is the used share. Above the configured threshold the status reads low storage.
		int percent_used = (int) (((used) * 100) / divisor);
		// Two numbers with two decimals each, used then total, both in GB.
		String format = " <font color=\"#424242\">%1$.2f</font><font color=\"#757575\"><small>GB</small></font>/<font color=\"#424242\">%2$.2f</font><font color=\"#757575\"><small>GB</small></font>";
		// 2^30 as a float, so used / gb gives fractional GB. For example, 24 GB used of 32 GB
		// prints 24.00 and 32.00.
		float gb = 1024 * 1024 * 1024;
		detail_size_total.setText(Html.fromHtml(getString(R.string.percent_free)
				+ String.format(format, used / gb, mTotalSize / gb)));

		status.setText(percent_used > mConf.getInternalStorageLowThreshold() ? R.string.low_storage
				: R.string.goodstorage);

		// The other row starts from all used space, before any media size is taken out.
		size_other = mTotalSize - mAvailSize;

		// Either read or write permission counts as granted, but only read permission is requested
		// when both are missing.
		boolean permission = PermissionUtil.isPermissionGrant(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				|| PermissionUtil.isPermissionGrant(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		requiredPermission = permission;
		// bound once requiredPermission is known, or no row would start its scan
		bindItems();

		if (permission) {
			// The scan drives the media listeners' onItemUpdated and onDone callbacks.
			storageData.scan(storageInfo);
		} else {
			PermissionUtil.requestGrantPermission(this, PERMISSION_FOR_APK_LIST,
					Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the view's apps row is bound again, with a new listener, when the view is created again
		if (mAppMan != null) {
			mAppMan.removeAppLoadListener(mMyAppListener);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Only the listeners that were set are cleared, so StorageData stops calling rows of this
		// fragment.
		if (mMyPhotoListener != null) {
			storageData.setListenerPhoto(null);
		}

		if (mMyMusicListener != null) {
			storageData.setListenerMusic(null);
		}

		if (mMyVideoListener != null) {
			storageData.setlistenerVideo(null);
		}
	}

	// Writes text only while isDetached() is false, since scan and app callbacks may arrive at any
	// time.
	public void setText(TextView v, Spanned m) {
		if (!isDetached()) {
			v.setText(m);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PERMISSION_FOR_APK_LIST) {

			boolean permission = PermissionUtil.isPermissionGrant(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					|| PermissionUtil.isPermissionGrant(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// If permission is denied, the host activity closes instead of showing rows that have
			// no data.
			if (!permission) {
				Activity activity = getActivity();
				if (activity != null) activity.finish();
			} else {
				// granted: the rows bound on their placeholders start their scans now
				requiredPermission = true;
				bindItems();
				storageData.scan(storageInfo);
			}
		}

	}
}
