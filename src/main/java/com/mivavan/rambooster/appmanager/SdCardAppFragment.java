/*
 * Shows the apps that AppManBeta reports for the SD card and lets the user check rows and
 * uninstall them, either one at a time through the system prompt or in a batch through a dialog.
 * Selection lives on each App's mChecked flag in AppManBeta's shared list. mSelectedCount and
 * mSelectedSize mirror that flag: they are rebuilt in calculateSelectedCount and onDoneUninstall
 * and adjusted per click in the adapter. Loader callbacks, registered in onCreateView and removed
 * in onDestroyView, refresh the rows and the header. After any uninstall or detail screen, an app
 * is dropped from the adapter and from AppManBeta only if its package is no longer installed.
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

/**
 * Lists the apps reported by AppManBeta.getSdcardApp(), with a header showing count and storage, a
 * check per row and a button to uninstall every checked app.
 */
public class SdCardAppFragment extends BaseFragment implements AppManBeta.OnAppLoaderListener,
		AdapterView.OnItemClickListener, CONST, View.OnClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Request codes that onActivityResult uses to tell the detail screen's result from the
	 * uninstall prompt's result.
	 */
	private static final int ACTIVITY_APP_DETAIL = 1000;
	private static final int ACTIVITY_UNINSTALL = 1001;

	private AppListAdapter mAdapter;

	private TextView mEmptyTextView;
	private ProgressBar mEmptyProgressView;
	private ListView mListView;

	private AppManBeta mAm;
	/**
	 * Adapter index, with header rows already subtracted, of the row last tapped or long-pressed;
	 * onAppDetailResult reads it.
	 */
	private int mCurCheckPosition;

	private TextView mHeaderAppCountView;

	private TextView mHeaderAppStorageView;

	private Button mbuttonUninstall;
	/**
	 * Number of checked apps and the sum of their sizes; the uninstall button's visibility and
	 * label follow these two values.
	 */
	private int mSelectedCount = 0;
	public long mSelectedSize;
	private App mCurCheckItem;

	public static SdCardAppFragment newInstance() {
		return new SdCardAppFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_userapp, null);

		mListView = (ListView) view.findViewById(R.id.list);

		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mListView.setEmptyView(view.findViewById(R.id.empty));
		mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
		mEmptyProgressView = (ProgressBar) view.findViewById(R.id.empty_progress);
		
		mAm = AppManBeta.get(getActivity());
		
		mAdapter = new AppListAdapter(getActivity().getApplicationContext(), mAm.getSdcardApp());
		
		// The header is added before setAdapter, since ListView before KitKat only accepts header
		// views before an adapter is set.
		addHeaderView();
		
		mListView.setAdapter(mAdapter);

		mbuttonUninstall = (Button) view.findViewById(R.id.action_uninstall);
		mbuttonUninstall.setOnClickListener(this);
		
		// Counts apps already checked in the shared AppManBeta list, so the selection carries over
		// when the view is recreated.
		calculateSelectedCount();
		
		mListView.setOnScrollListener(new ScrollControler());
		
		// Paired with removeAppLoadListener in onDestroyView, so loader callbacks only touch views
		// that still exist.
		mAm.addAppLoadListener(this);

		updateUninstallButton();
		return view;
	}
	
	private void calculateSelectedCount() {
    	ArrayList<App> apps = mAm.getSdcardApp();
    	// Counted from zero, since the fragment outlives its view.
    	mSelectedCount = 0;
    	mSelectedSize = 0;
    	// The list is locked while it is iterated, as the uninstall button's handler also does.
    	synchronized (apps) {
    		for (App app : apps) {
    			if(app.mChecked) {
    				mSelectedCount++;
    				mSelectedSize += app.getSize();
    			}
    		}
    	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mConf is set here, before onCreateView runs, because getSorter reads it once loading
		// finishes.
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
		// The header shifts list positions by one, so a tap on the first app gives 1 - 1 = 0, and
		// a tap on the header gives -1 and is ignored.
		position = position - mListView.getHeaderViewsCount();
		if (position != -1 & position < mAdapter.getCount()) {
			mCurCheckPosition = position;
			showDetails(mAdapter.getItem(position));
		}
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

	private void onUninstallResult(int resultCode, Intent data) {
		try {
			App app = mCurCheckItem;
			// If the user cancelled the system prompt, the package is still installed and nothing
			// changes; any failure is only printed.
			boolean rm = !PackageUtil.hasPackage(getActivity(), app.getPackage()); 
			if(rm) {
				// The state moves from frozen to deleted before the row is removed.
				app.removeState(App.STATE_FREEZE);
				app.addState(App.STATE_DELETE);
				maybeRemoveApp(app);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void onAppDetailResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return;

		// The bounds check guards against the list having shrunk while the detail screen was open.
		int count = mAdapter.getCount();
		if (mCurCheckPosition >= 0 && mCurCheckPosition < count) {
			final App item = mAdapter.getItem(mCurCheckPosition);
				maybeRemoveApp(item);
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void maybeRemoveApp(App item) {
		if (!PackageUtil.hasPackage(getActivity(), item.getPackage())) {
			removeApp(item);
		}
	}

	public void removeApp(App item) {
		if (item != null && mAdapter != null) {
			mAdapter.remove(item);
			mAdapter.notifyDataSetChanged();
			// The header counts the same list.
			notifyHeaderDataChanged();
			// The catalogue forgets it too: the other lists and the storage totals drop it.
			mAm.removePackage(item.getPackage());
		}
	}

	@Override
	protected void onSearchQueryTextChange(String newText) {
		// Search is ignored until AppManBeta reports STATUS_APP_DONE, so loading rows are not
		// filtered.
		if (mAdapter != null && mAm.getAppStatus() == AppManBeta.STATUS_APP_DONE) {
			mAdapter.getFilter().filter(newText);
		}
	}

	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter != null) {
			mAdapter.getFilter().filter(null);
		}
	}

	@Override
	public void onAppLoaded() {
		// Loading has finished: the spinner is hidden, the empty view's text changes from loading
		// to "no application", and the rows are sorted.
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(R.string.no_application);
		applySorter();
	}

	private void applySorter() {
		if(mAdapter == null) return;
		mAdapter.sort(getSorter());
	}
	
	private Comparator<App> getSorter() {
		Comparator<App> c;
		int sorter = mConf.getSortUserApp();
		// Stored value 0 sorts by name A–Z and 3 by install order; any other value, such as 1 or
		// 2, falls to the size comparator.
		switch (sorter) {
		case 0:
			c = new App.AppNameComparatorAZ();
			break;
		case 3:
			c = new App.AppInstallComparator90();
			break;
		default:
			c = new App.AppSizeComparator90();
			break;
		}
		return c;
	}

	@Override
	protected void setSorter(int sorter) {
		// The choice is saved first because applySorter reads it back through getSorter.
		mConf.setSortUserApp(sorter);
		applySorter();
	}
	
	@Override
	public void onAppLoadError(String msg) {
		mEmptyProgressView.setVisibility(View.GONE);
		mEmptyTextView.setText(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		final int p = position - mListView.getHeaderViewsCount();
		// -1 is the header row; indexes past the adapter's count are footers or stale positions.
		if (p == -1 || p >= mAdapter.getCount())
			return;

		mCurCheckPosition = p;
		final App app = mAdapter.getItem(p);
		// Dismissing the dialog redraws the rows, and its callback starts the system uninstall for
		// this app.
		UserAppDialogFragment.showDialog(getFragmentManager(), app, new DialogInterface.OnDismissListener() {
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

	public void updateUninstallButton() {
		// The button is hidden while nothing is checked; otherwise its label reads like "Uninstall
		// 12.3 MB", with the size shown in grey.
		mbuttonUninstall.setVisibility(mSelectedCount == 0 ? View.GONE : View.VISIBLE);
        String str = getString(R.string.uninstall) + " " + String.format("<font color=\"#8c8c8c\">%s</font>", Formatter.formatFileSize(getActivity(), mSelectedSize));
        mbuttonUninstall.setText(Html.fromHtml(str));
	}

	/**
	 * The item is remembered once the detail screen has opened; an uninstall records its own item
	 * (uninstallApp), which onUninstallResult reads.
	 */
	protected void showDetails(App app) {
		try {
			if (app != null) {
				// mCurCheckItem is set only if showAppDetail returns normally; if it throws, a
				// toast is shown and the previous item stays.
				app.showAppDetail(getActivity());
				mCurCheckItem = app;
			}
		} catch (Throwable e) {
			Toast.makeText(getActivity(), R.string.uninstall_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onAppChanged(App data) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppAdded(App data) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	@Override
	public void onAppRemoved(App data) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			notifyHeaderDataChanged();
		}
	}

	private void notifyHeaderDataChanged() {
		// The count is taken from AppManBeta's full list, so a search filter does not change it.
		mHeaderAppCountView.setText(getString(R.string.apps_, mAm
				.getSdcardApp().size()));
		String useStr = Formatter.formatFileSize(getActivity(), mAm
				.getSdCardAppStorageSize());
		// The total is the size of the data partition. The product is computed in long, so
		// 4096-byte blocks × 4,000,000 blocks gives 16,384,000,000 bytes, beyond the int range.
		StatFs stat = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		long totalSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			long blockSize = stat.getBlockSizeLong();
			long totalBlocks = stat.getBlockCountLong();
			totalSize = totalBlocks * blockSize;
		} else {
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			totalSize = totalBlocks * blockSize;
		}
		String totalStr = Formatter.formatFileSize(getActivity(), totalSize);
		mHeaderAppStorageView.setText(getString(R.string.storage_use_total,
				useStr, totalStr));
	}

	/**
	 * Binds one row per App and toggles its check when the row's select area, checkbox or size
	 * label is clicked.
	 */
	class AppListAdapter extends ArrayAdapter<App> implements View.OnClickListener {
		private Context mContext;
		protected LayoutInflater mInflater;
		private int mColorEnableAutoStart;
		private int mColorDisableAutoStart;
		private boolean isRoot = false;

		public AppListAdapter(Context context, ArrayList<App> data) {
			super(context, data);
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
			mColorEnableAutoStart = context.getResources().getColor(
					R.color.color_default_app);
			mColorDisableAutoStart = context.getResources().getColor(
					R.color.auto_start_off);
			// Root access is checked once, here, and decides whether auto-start labels can appear.
			isRoot = RootTools.isAccessGiven();
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			ItemItemHolder holder;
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

			final App data = getItem(position);
			
			// Tags are reset on every bind because a recycled row may now show a different App.
			holder.mSelectView.setOnClickListener(this);
			holder.mSelectView.setTag(data);
			
			holder.mSize.setText(data.getSize(mContext));
			holder.mSize.setOnClickListener(this);
			holder.mSize.setTag(data);
			setAutoStart(holder.mAutoStart, data);
			
				// The checkbox is driven from data.mChecked, so recycling a row never carries
				// another app's check.
				holder.mCheck.setChecked(data.mChecked);
				holder.mCheck.setOnClickListener(this);
				holder.mCheck.setTag(data);

			holder.mName.setText(data.getName());
			// A loaded icon comes from the cached drawable, then the bitmap, then the default; an
			// unloaded one shows the default while IconLoaderTask runs.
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
				new IconLoaderTask(mContext, data, holder.mIcon)
						.executeParalel();
			}

			return v;
		}

		private void setAutoStart(TextView autoStartView, App data) {
			// The label shows only when the app has an auto-start entry and root was granted; its
			// colour tells whether auto-start is on.
			boolean showAutoStart = data.hasAutoStart() & isRoot;
			if (!showAutoStart) {
				autoStartView.setVisibility(View.GONE);
			} else {
				autoStartView.setVisibility(View.VISIBLE);
				if (data.autoStart()) {
					autoStartView.setTextColor(mColorEnableAutoStart);
				} else {
					autoStartView.setTextColor(mColorDisableAutoStart);
				}

			}
		}

		/**
		 * Joins the flags that apply with "|": an app on external storage that is also frozen
		 * gives "sdcard|Frozen", and an app with none gives an empty string.
		 */
		private CharSequence getFlagsText(App app) {
			StringBuffer buff = new StringBuffer();
			boolean first = true;
			// FLAG_EXTERNAL_STORAGE is only tested on versions after Eclair MR1.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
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
			int id = v.getId();
			// Checking a 10 MB app while nothing is selected makes the count 1 and the size 10 MB;
			// clicking it again returns both to 0.
			if (id == R.id.select_view || id == R.id.check || id == R.id.app_size) {
				App data = (App) v.getTag();
				data.mChecked = !data.mChecked;
				if(data.mChecked) {
					mSelectedCount ++;
					mSelectedSize += data.getSize();
				} else {
					mSelectedCount --;
					mSelectedSize -= data.getSize();
				}
				notifyDataSetChanged();
				updateUninstallButton();
			}
		}

		class ItemItemHolder {
			public ImageView mIcon;
			public TextView mName;
			public TextView mAutoStart;
			public TextView mSize;
			public CheckBox mCheck;
			public View mSelectView;
		}
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.action_uninstall) {
			ArrayList<App> apps = mAm.getSdcardApp();
			// Checked apps are taken from the full AppManBeta list rather than the adapter, so apps
			// hidden by a search are included.
			final ArrayList<App> selectedApps = new ArrayList<App>();
			synchronized (apps) {
				for (App data : apps) {
					if(data.mChecked) selectedApps.add(data);
				}
			}
			
			// onDone hands the same snapshot of checked apps to onDoneUninstall once the dialog
			// finishes.
			UninstallDialogFragment.show(getFragmentManager(), selectedApps, new UninstallDialogFragment.Callback() {
				@Override
				public void onDone() {
					onDoneUninstall(selectedApps);
				}
			});
		}
	}

	/**
	 * The counters are rebuilt from the snapshot: apps that are still installed stay checked and
	 * are counted again, and removed ones are dropped. With 3 selected and 2 removed, the count
	 * becomes 1.
	 */
	protected void onDoneUninstall(ArrayList<App> selectedApps) {
		if(selectedApps != null) {
			mSelectedCount = 0;
			mSelectedSize = 0;
			boolean hasPackage;
			for (App app : selectedApps) {
				hasPackage = PackageUtil.hasPackage(getActivity(), app.getPackage());
				if(!hasPackage) {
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
		// A "package:" URI with ACTION_DELETE opens the system uninstall prompt; its result
		// arrives in onActivityResult under ACTIVITY_UNINSTALL.
		// Recorded so onUninstallResult checks this app.
		mCurCheckItem = data;
		Uri packageURI = Uri.parse("package:" + data.getPackage());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		// The result comes back through onActivityResult under ACTIVITY_UNINSTALL.
		startActivityForResult(uninstallIntent, ACTIVITY_UNINSTALL);
	}

	@Override
	protected int getMenuResId() {
		// The options menu is inflated from this resource.
		return R.menu.menu_appman_userapp_option;
	}
}
