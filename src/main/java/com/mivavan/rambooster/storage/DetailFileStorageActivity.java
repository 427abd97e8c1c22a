/*
 * Lists the files of one kind found under a storage path and lets the user open or delete them.
 * onCreate reads the kind and path extras, builds the list and calls load, which starts a
 * StorageFileDetailData scan. The scan reports back through onItemUpdated and onDone, which copy
 * new entries into mFiles and refresh the count and total. A tap goes through open to an external
 * viewer by a FileProvider uri. The delete button confirms, asks for write permission if needed,
 * then deletes the checked files. Subclasses override load, totalSize, setTotalSize and open to
 * reuse the rest.
 */
package com.mivavan.rambooster.storage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belrolia.rambooster.R;
import com.belrolia.util.PermissionUtil;
import com.mivavan.rambooster.BaseActivity;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The photos (kind 0) or videos (kind 1) under one storage path, found by StorageFileDetailData.
 * A tap opens the file; checked files can be deleted. DetailMusicActivity and
 * SdcardBoosterActivity reuse the list, the total and the delete.
 */
public class DetailFileStorageActivity extends BaseActivity implements StorageData.OnStorageListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Intent extras read in onCreate: the kind is 0 when absent, and the path is null when absent.
	 */
	public static final String EXTRA_KIND = "kind";
	public static final String EXTRA_PATH = "path";

	/**
	 * Request code matched in onRequestPermissionsResult to resume a delete that waited for
	 * permission.
	 */
	private static final int PERMISSION_WRITE = 17;

	// kind of file to MIME family, for files whose extension the platform does not know
	private static final String[] MIME = { "image/*", "video/*", "audio/*" };

	public static void start(Activity activity, int kind, String path) {
		activity.startActivity(new Intent(activity, DetailFileStorageActivity.class)
				.putExtra(EXTRA_KIND, kind).putExtra(EXTRA_PATH, path));
	}

	/**
	 * The rows shown; in this class it is kept as a prefix of mData's list, so each update only
	 * appends the tail.
	 */
	protected final ArrayList<FileEntry> mFiles = new ArrayList<FileEntry>();
	protected FileAdapter mAdapter;
	protected TextView mTotal;
	protected TextView mEmpty;
	protected Button mDelete;
	protected int mKind;
	protected String mPath;
	/**
	 * Stays null in subclasses whose load does not call this class's load, which is why totalSize
	 * and deleteChecked check it.
	 */
	private StorageFileDetailData mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_storage);
		setDisplayHomeAsUpEnabled(true);
		mKind = getIntent().getIntExtra(EXTRA_KIND, 0);
		mPath = getIntent().getStringExtra(EXTRA_PATH);
		mTotal = (TextView) findViewById(R.id.total);
		mEmpty = (TextView) findViewById(R.id.empty);
		mDelete = (Button) findViewById(R.id.delete);
		ListView list = (ListView) findViewById(R.id.list);
		mAdapter = new FileAdapter();
		list.setAdapter(mAdapter);
		list.setEmptyView(mEmpty);
		list.setOnItemClickListener(this);
		mDelete.setOnClickListener(this);
		// load runs first so updateTotal shows what is known, zero files before the scan reports.
		load();
		updateTotal();
	}

	protected void load() {
		// Kind 0 is photos, 1 is videos, and any other value is music.
		setTitle(mKind == 0 ? R.string.photo : mKind == 1 ? R.string.video : R.string.music);
		mEmpty.setText(R.string.storage_loading);
		mData = new StorageFileDetailData(this, new StorageInfo(mPath, 0), mKind);
		mData.setListener(this);
		// Results arrive through onItemUpdated and onDone, since this activity was registered as
		// listener just above.
		mData.scan();
	}

	@Override
	public void onItemUpdated(FileEntry entry) {
		// the scan only appends; deletes remove from both lists
		ArrayList<FileEntry> data = mData.getData();
		// Copies only the entries past the current size: with 3 rows shown and 5 in the scan's
		// list, indices 3 and 4 are added. The entry argument is not used, so onDone can pass
		// null.
		for (int i = mFiles.size(); i < data.size(); i++) {
			mFiles.add(data.get(i));
		}
		mAdapter.notifyDataSetChanged();
		updateTotal();
	}

	@Override
	public void onDone() {
		// One last sync picks up any entries added since the previous update; only then does the
		// empty view switch from the loading text to the no-file text.
		onItemUpdated(null);
		mEmpty.setText(R.string.storage_no_file);
	}

	protected long totalSize() {
		return mData == null ? 0 : mData.getTotalSize();
	}

	// after a delete; the sizes of deleted entries have already been subtracted
	protected void setTotalSize(long size) {
		mData.setTotalSize(size);
	}

	protected void updateTotal() {
		// The checked count is recomputed from mFiles on each call, so it stays right after
		// deletes and checkbox taps without separate bookkeeping.
		int checked = 0;
		for (FileEntry e : mFiles) {
			if (e.checked) checked++;
		}
		mTotal.setText(getString(R.string.storage_files_total, mFiles.size(),
				Formatter.formatFileSize(this, totalSize())));
		mDelete.setText(getString(R.string.storage_delete_count, checked));
		// With nothing checked the button is disabled, so the delete dialog can't open for an
		// empty selection.
		mDelete.setEnabled(checked > 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		open(mFiles.get(position));
	}

	protected void open(FileEntry entry) {
		File file = new File(entry.path);
		// The extension comes from the file uri and is lower-cased for the lookup, so "Clip.MP4"
		// gives "mp4" and then video/mp4.
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		if (type == null) type = mKind >= 0 && mKind < MIME.length ? MIME[mKind] : "*/*";
		try {
			// targetSdk 24+ forbids file:// uris in intents; the viewer reads through our provider
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
			startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		} catch (Throwable e) {
			Toast.makeText(this, R.string.storage_cant_open, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		// Only mDelete has this activity as click listener, so every call is a delete request;
		// Cancel just closes the dialog.
		new AlertDialog.Builder(this).setMessage(R.string.storage_delete_confirm)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.storage_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteChecked();
					}
				}).show();
	}

	protected void deleteChecked() {
		// the storage screen asked for reading only; writing is asked (silently, same group) here
		if (!PermissionUtil.isPermissionGrant(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			PermissionUtil.requestGrantPermission(this, PERMISSION_WRITE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}
		long total = totalSize();
		// Walks backwards so removing index i does not shift the entries still to visit.
		for (int i = mFiles.size() - 1; i >= 0; i--) {
			FileEntry e = mFiles.get(i);
			if (e.checked) {
				StorageUtil.delete(e.path);
				// An entry is dropped and its size subtracted only when its file is really gone; a
				// file that could not be deleted stays listed and checked. Example: total 10 MB,
				// checked files of 3 MB and 2 MB, the 2 MB one fails, and the new total is 7 MB.
				if (!new File(e.path).exists()) {
					mFiles.remove(i);
					// Removing it from the scan's list too keeps mFiles its prefix, so a later
					// onItemUpdated neither copies a deleted entry back nor skips one.
					if (mData != null) mData.getData().remove(e);
					total -= e.size;
				}
			}
		}
		setTotalSize(total);
		mAdapter.notifyDataSetChanged();
		updateTotal();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denied request does nothing, leaving the checked entries as they were.
		if (requestCode == PERMISSION_WRITE
				&& PermissionUtil.isPermissionGrant(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			deleteChecked();
		}
	}

	/**
	 * Reads mFiles directly, so callers must call notifyDataSetChanged after changing it; the
	 * position doubles as the item id.
	 */
	class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public FileEntry getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_storage_file, parent, false);
			}
			final FileEntry e = mFiles.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(e.name);
			((TextView) convertView.findViewById(R.id.detail)).setText(Formatter.formatFileSize(parent.getContext(), e.size)
					+ "  " + FormatUtil.convertTime(e.date));
			CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
			check.setOnCheckedChangeListener(null);
			check.setChecked(e.checked);
			// A click listener fires only on user taps, not on the setChecked above, so binding a
			// recycled row never writes into an entry. It is replaced on each bind, so a tap
			// updates the row's current entry.
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					e.checked = ((CheckBox) v).isChecked();
					updateTotal();
				}
			});
			return convertView;
		}
	}
}
