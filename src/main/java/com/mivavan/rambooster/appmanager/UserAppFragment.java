/*
 * Shows the user-installed apps from the shared AppManBeta catalogue as a list. A header above the
 * list gives the app count and the storage use, and checkboxes select apps for a batch uninstall.
 * Selection lives on each App's mChecked flag in the catalogue's list. mSelectedCount and
 * mSelectedSize mirror that flag: they are recounted in calculateSelectedCount, changed one step
 * at a time by the adapter's click handler, and reset in onDoneUninstall. The loader callbacks
 * refresh the list and the header; they are registered in onCreateView and removed in
 * onDestroyView. A tap opens an app dialog, a long press opens the app's details, and results from
 * the system uninstaller remove apps that are no longer installed.
 */
package com.mivavan.rambooster.appmanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.appman.AppManBeta;
import com.mivavan.rambooster.dialog.BaseDialogFragment;
import com.mivavan.rambooster.dialog.UninstallDialogFragment;
import com.mivavan.rambooster.dialog.UserAppDialogFragment;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.PackageUtil;
import com.belrolia.rambooster.R;
import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.Comparator;

public class UserAppFragment extends BaseFragment implements
		AppManBeta.OnAppLoaderListener, AdapterView.OnItemClickListener, CONST,
		View.OnClickListener, AdapterView.OnItemLongClickListener {

	private ListView mListView;
	private AppListAdapter mAdapter;
	private AppManBeta mAm;

	private TextView mEmptyTextView;
	private ProgressBar mEmptyProgressView;
	private TextView mHeaderAppCountView;
	private TextView mHeaderAppStorageView;
	private App mCurCheckItem;
	private int mCurCheckPosition;

	/**
	 * Request codes that onActivityResult uses to tell a details result from an uninstall result.
	 */
	private final static int ACTIVITY_APP_DETAIL = 1000;
	private final static int ACTIVITY_UNINSTALL = 1001;
	private int mSelectedCount = 0;
	private Button mbuttonUninstall;
	/**
	 * Sum of getSize() over the checked apps, in the byte units that formatFileSize expects; it
	 * always moves together with mSelectedCount.
	 */
	public long mSelectedSize;

	public static UserAppFragment newInstance() {
		return new UserAppFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_userapp, null);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// The empty view shows a progress bar until onAppLoaded or onAppLoadError replaces it with
		// text.
		mListView.setEmptyView(view.findViewById(R.id.empty));

		mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
		mEmptyProgressView = (ProgressBar) view
				.findViewById(R.id.empty_progress);

		mAm = AppManBeta.get(getActivity());
		mAdapter = new AppListAdapter(getActivity().getApplicationContext(),
				mAm.getUserApp());
		// The header goes in before setAdapter, because older ListView versions reject
		// addHeaderView after an adapter is set.
		addHeaderView();

		mListView.setAdapter(mAdapter);
		mbuttonUninstall = (Button) view.findViewById(R.id.action_uninstall);
		mbuttonUninstall.setOnClickListener(this);
		// Must run before updateUninstallButton below, which reads the count and size it fills.
		calculateSelectedCount();
		mListView.setOnScrollListener(new ScrollControler());

		// Paired with removeAppLoadListener in onDestroyView, so callbacks stop once the views
		// they touch are gone.
		mAm.addAppLoadListener(this);
		updateUninstallButton();
		return view;
	}

	private void calculateSelectedCount() {
		ArrayList<App> apps = mAm.getUserApp();
		// Counted from zero, since the fragment outlives its view.
		mSelectedCount = 0;
		mSelectedSize = 0;
		// Locks on the list object itself, as the uninstall click handler does, while the checked
		// flags are read.
		synchronized (apps) {
			for (App app : apps) {
				if (app.mChecked) {
					mSelectedCount++;
					mSelectedSize += app.getSize();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getSorter reads mConf, so it has to be set here, before any view or sort exists.
		mConf = Config.get(getActivity());
	}

	private void addHeaderView() {
		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.header_user_app, null);

		mHeaderAppCountView = (TextView) headerView.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) headerView.findViewById(R.id.text2);

		mListView.addHeaderView(headerView);
		notifyHeaderDataChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAm.removeAppLoadListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Row 0 is the header, so list positions are one past adapter positions: a tap on the
		// first app gives 1 and becomes 0, while a tap on the header gives -1 and is ignored.
		position--;
		if (position != -1 & position < mAdapter.getCount()) {
			mCurCheckPosition = position;
			App data = mAdapter.getItem(position);
			showDetails(data);
		}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_APP_DETAIL:
			onAppDetailResult(resultCode, data);
			break;
		case ACTIVITY_UNINSTALL:
			onUninstallResult(resultCode, data);
			break;
		default:
			break;
		}
	}

	/**
	 * Success is judged by whether the package still exists, not by resultCode.
	 */
	private void onUninstallResult(int resultCode, Intent data) {
		try {
			App app = mCurCheckItem;
			if (!PackageUtil.hasPackage(getActivity(), app.getPackage())) {
				/**
				 * we uninstalled the app
				 */
				app.removeState(App.STATE_FREEZE);
				app.addState(App.STATE_DELETE);
				maybeRemoveApp(app);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void onAppDetailResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			/**
			 * remove app if removed
			 */
			int count = mAdapter.getCount();
			// Bounds check, because the list may have shrunk or been filtered while the details
			// screen was open.
			if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
				App item = mAdapter.getItem(mCurCheckPosition);
				maybeRemoveApp(item);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Removes the app only when the package manager no longer knows its package; an app that is
	 * still installed stays listed.
	 */
	public void maybeRemoveApp(App app) {
		if (!PackageUtil.hasPackage(getActivity(), app.getPackage())) {
			removeApp(app);
		}
	}

	public void removeApp(App app) {
		if (app == null || mAdapter == null)
			return;
		mAdapter.remove(app);
		mAdapter.notifyDataSetChanged();
		// The header counts the same list.
		notifyHeaderDataChanged();
		// The catalogue forgets it too: the other lists and the storage totals drop it.
		mAm.removePackage(app.getPackage());
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Filtering waits until loading reports STATUS_APP_DONE, so a query typed during loading
		// is not applied.
		if (mAdapter != null && mAm.getAppStatus() == AppManBeta.STATUS_APP_DONE) {
			mAdapter.getFilter().filter(newText);
		}
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			// A null constraint clears the query when search closes.
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	public void onAppLoaded() {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter();
	}

	private void applySorter() {
		if (mAdapter != null) {
			mAdapter.sort(getSorter());
		}
	}

	/**
	 * Maps the stored sort key to a comparator: 0 sorts by name A-Z, 3 by install time, and any
	 * other value, such as 1 or 2, by size.
	 */
	private Comparator<App> getSorter() {
		int sorter = mConf.getSortUserApp();
		Comparator<App> comparator;
		switch (sorter) {
		case 0:
			comparator = new App.AppNameComparatorAZ();
			break;
		case 3:
			comparator = new App.AppInstallComparator90();
			break;
		default:
			comparator = new App.AppSizeComparator90();
			break;
		}
		return comparator;
	}

	@Override
	protected void setSorter(int sorter) {
		mConf.setSortUserApp(sorter);

		applySorter();
	}

	@Override
	public void onAppLoadError(String msg) {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		position--;
		if (position != -1 & position < mAdapter.getCount()) {
			mCurCheckPosition = position;
			final App app = mAdapter.getItem(position);
			// The dismiss listener redraws rows in case the dialog changed the app's state; the
			// callback starts the system uninstaller for this one app.
			UserAppDialogFragment.showDialog(getFragmentManager(), app,
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							mAdapter.notifyDataSetChanged();
						}
					}, new BaseDialogFragment.Callback() {

						@Override
						public void runCallback() {
							uninstallApp(app);
						}
					});
		}
	}

	public void updateUninstallButton() {
		// Hidden while nothing is checked.
		mbuttonUninstall.setVisibility(mSelectedCount == 0 ? View.GONE
				: View.VISIBLE);
		// The size is wrapped in a grey font tag and rendered through Html.fromHtml, giving a
		// label like "Uninstall 12.3 MB" with the size in grey.
		String text = getString(R.string.uninstall)
				+ " "
				+ String.format(
						"<font color=\"#8c8c8c\">%s</font>",
						Formatter.formatFileSize(getActivity(), mSelectedSize));
		mbuttonUninstall.setText(Html.fromHtml(text));
	}

	protected void showDetails(App app) {
		if (app != null) {
			try {
				app.showAppDetail(getActivity());
				// Recorded once the details screen has opened; an uninstall records its own item
				// (uninstallApp), which onUninstallResult reads.
				mCurCheckItem = app;
			} catch (Throwable e) {
				Toast.makeText(getActivity(), R.string.uninstall_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onAppChanged(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppAdded(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppRemoved(App app) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	/**
	 * Rewrites both header lines: the number of apps in the catalogue's user list, and the storage
	 * used by user apps against the total size of the data partition.
	 */
	private void notifyHeaderDataChanged() {

		mHeaderAppCountView.setText(getString(R.string.apps_, mAm.getUserApp()
				.size()));
		String useStr = Formatter.formatFileSize(getActivity(),
				mAm.getUserAppStorageSize());

		StatFs stat = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		long totalSize;

		// From KitKat on, the long getters are used. On older versions blockCount is an int, but
		// multiplying it by the long blockSize still yields a long. For example, 3,000,000 blocks
		// of 4096 bytes give 12,288,000,000, which is beyond int range.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			long blockSize = stat.getBlockSizeLong();
			long totalBlocks = stat.getBlockCountLong();
			totalSize = totalBlocks * blockSize;
		} else {
			long blockSize = stat.getBlockSize();
			int totalBlocks = stat.getBlockCount();
			totalSize = totalBlocks * blockSize;
		}
		String totalStr = Formatter.formatFileSize(getActivity(), totalSize);
		mHeaderAppStorageView.setText(getString(R.string.storage_use_total,
				useStr, totalStr));
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		switch (viewId) {
		case R.id.action_uninstall:
			// Copies the apps checked at this moment into a new list, so the dialog and
			// onDoneUninstall work on a fixed set.
			ArrayList<App> apps = mAm.getUserApp();
			final ArrayList<App> selectedApps = new ArrayList<App>();
			synchronized (apps) {
				for (App data : apps) {
					if (data.mChecked)
						selectedApps.add(data);
				}
			}
			UninstallDialogFragment.show(getFragmentManager(), selectedApps,
					new UninstallDialogFragment.Callback() {

						@Override
						public void onDone() {
							onDoneUninstall(selectedApps);
						}
					});
			break;

		default:
			break;
		}

	}

	/**
	 * Recounts from the apps that were sent to uninstall: each one that is gone is removed, and
	 * each one still installed stays checked and counted. For example, with 3 selected and 2
	 * uninstalled, the count becomes 1 with that app's size.
	 */
	protected void onDoneUninstall(ArrayList<App> selectedApps) {
		if (selectedApps != null) {
			mSelectedCount = 0;
			mSelectedSize = 0;
			for (App app : selectedApps) {
				boolean hasPackage = PackageUtil.hasPackage(getActivity(),
						app.getPackage());
				if (!hasPackage) {
					removeApp(app);
				} else {
					mSelectedCount++;
					mSelectedSize += app.getSize();
				}
			}
			updateUninstallButton();
		}
	}

	private void uninstallApp(App data) {
		// The "package:" URI names the app for the system uninstaller; its result comes back as
		// ACTIVITY_UNINSTALL.
		// Recorded so onUninstallResult checks this app.
		mCurCheckItem = data;
		Uri packageURI = Uri.parse("package:" + data.getPackage());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivityForResult(uninstallIntent, ACTIVITY_UNINSTALL);

	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_userapp_option;
	}

	/**
	 * Binds App rows from the catalogue's user-app list; clicks on a row's select area, checkbox
	 * or size toggle that app's selection.
	 */
	class AppListAdapter extends ArrayAdapter<App> implements View.OnClickListener {

		private Context mContext;
		protected LayoutInflater mInflater;
		private boolean isRoot = false;
		private int mColorEnableAutoStart;
		private int mColorDisableAutoStart;

		public AppListAdapter(Context context, ArrayList<App> data) {
			super(context, data);
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
			mColorEnableAutoStart = context.getResources().getColor(
					R.color.color_default_app);
			mColorDisableAutoStart = context.getResources().getColor(
					R.color.auto_start_off);
			// Root access is checked once, when the adapter is built; later changes are not seen
			// until a new adapter exists.
			isRoot = RootTools.isAccessGiven();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final ItemItemHolder holder;
			// A recycled row keeps its holder in the view tag, so the lookups happen only once per
			// inflated row.
			if (v == null) {
				v = mInflater.inflate(R.layout.item_user_app, null);
				holder = new ItemItemHolder();
				holder.mIcon = (ImageView) v.findViewById(R.id.app_icon);
				holder.mName = (TextView) v.findViewById(R.id.app_name);
				holder.mAutoStart = (TextView) v
						.findViewById(R.id.app_auto_start);
				holder.mSize = (TextView) v.findViewById(R.id.app_size);
				holder.mCheck = (CheckBox) v.findViewById(R.id.check);
				holder.mSelectView = v.findViewById(R.id.select_view);
				v.setTag(holder);
			} else {
				holder = (ItemItemHolder) v.getTag();
			}

			App data = getItem(position);
			// Each clickable view carries the App it shows in its tag, because recycled rows
			// change apps and onClick reads the tag.
			holder.mSelectView.setOnClickListener(this);
			holder.mSelectView.setTag(data);
			holder.mSize.setText(data.getSize(mContext));
			holder.mSize.setOnClickListener(this);
			holder.mSize.setTag(data);

			setAutoStart(holder.mAutoStart, data);

			holder.mCheck.setChecked(data.mChecked);
			holder.mCheck.setOnClickListener(this);
			holder.mCheck.setTag(data);
			holder.mName.setText(data.getName());

			// A cached drawable takes priority, then the loaded bitmap, and the default icon is
			// used when both are missing.
			if (data.isIconLoaded) {
				if (data.cachedIcon != null) {
					holder.mIcon.setImageDrawable(data.cachedIcon);
				} else {
					Bitmap icon = data.getIcon();
					if (icon == null) {
						holder.mIcon.setImageResource(R.drawable.app);
					} else {
						holder.mIcon.setImageBitmap(icon);
					}
				}
			} else {
				holder.mIcon.setImageResource(R.drawable.app);
				// The placeholder stays visible until the background task sets the real icon on
				// this ImageView.
				new IconLoaderTask(mContext, data, holder.mIcon)
						.executeParalel();
			}
			return v;
		}

		private void setAutoStart(TextView autoStartView, App data) {
			// The label shows only when the app has an auto-start entry and root was granted; its
			// colour tells whether auto-start is on or off.
			if (data.hasAutoStart() & isRoot) {
				autoStartView.setVisibility(View.VISIBLE);
				if (data.autoStart()) {
					autoStartView.setTextColor(mColorEnableAutoStart);
				} else {
					autoStartView.setTextColor(mColorDisableAutoStart);
				}
			} else {
				autoStartView.setVisibility(View.GONE);
			}
		}

		/**
		 * Joins labels with "|" only between them, so a frozen, deleted app gives
		 * "Frozen|Deleted", and an app with no flags gives an empty string.
		 */
		private CharSequence getFlagsText(App app) {
			final StringBuffer buff = new StringBuffer();
			boolean first = true;
			// FLAG_EXTERNAL_STORAGE exists only on API levels above ECLAIR_MR1.
			if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)) {
				if ((app.getFlags() & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					buff.append(first ? "" : "|").append("sdcard");
					first = false;
				}
			}

			if (app.isBackup()) {
				buff.append(first ? "" : "|").append("Bak");
				first = false;
			}
			if (app.isFrozen()) {
				buff.append(first ? "" : "|").append("Frozen");
				first = false;
			}
			if (app.isDelete()) {
				buff.append(first ? "" : "|").append("Deleted");
			}
			return buff.toString();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.select_view:
			case R.id.check:
			case R.id.app_size: {
				App data = (App) v.getTag();
				// Flips the app's flag and adjusts the count and size by one app, instead of
				// recounting the whole list.
				data.mChecked = !data.mChecked;
				if (data.mChecked) {
					mSelectedCount++;
					mSelectedSize += data.getSize();
				} else {
					mSelectedCount--;
					mSelectedSize -= data.getSize();
				}
				notifyDataSetChanged();
				updateUninstallButton();
				break;
			}
			default:
				break;
			}
		}

		class ItemItemHolder {
			public TextView mSize;
			public TextView mName;
			public ImageView mIcon;
			public View mSelectView;
			public CheckBox mCheck;
			public TextView mAutoStart;
		}

	}

}
