/*
 * Shows installed system apps in a list so the user can disable (freeze) them or enable them
 * again. onCreateView adds a count header, starts an AppLoader that keeps only packages flagged
 * FLAG_SYSTEM, and starts the root check. The adapter wraps mData, the same list the loader
 * appends to, so each progress step refreshes the rows and the header count. When loading ends,
 * the list is sorted by name and search filtering is switched on. A tap opens a root dialog when
 * mIsRoot is set and otherwise the system details screen with a hint; onResume then re-reads the
 * enabled state of the last tapped app.
 */
package com.mivavan.rambooster.appman;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivavan.rambooster.adapter.ArrayAdapter;
import com.mivavan.rambooster.dialog.SysAppDialogFragment;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.service.HintViewService;
import com.mivavan.rambooster.util.FabricHelper;
import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.Comparator;

public class DisableAppFragment extends BaseAppFragment implements OnItemClickListener, OnItemLongClickListener {
	private ArrayList<App> mData;
	private ListView mListView;
	private ProgressBar mEmptyProgressView;
	private TextView mEmptyTextView;
	
	/**
	 * Set once loading completes; search queries are ignored until then.
	 */
	private boolean mLoaded = false;
	private AppListAdapter mAdapter;
	private AppLoader mAppLoader;
	
	/**
	 * Adapter index of the last tapped app, with the header excluded; onAppDetailResult rechecks
	 * this app on resume.
	 */
	private int mCurCheckPosition;
	private TextView mHeaderAppCountView;
	private TextView mHeaderAppStorageView;

	private void addHeaderView(){
		LayoutInflater li = LayoutInflater.from(getActivity());
		View v = li.inflate(R.layout.header_system_app, null);
		mHeaderAppCountView = (TextView) v.findViewById(R.id.text1);
		mHeaderAppStorageView = (TextView) v.findViewById(R.id.text2);
		mListView.addHeaderView(v);
		// Called before loading starts, so the header first shows a count of 0.
		notifyHeaderDataChanged();
	}
	
	private void applySorter(int type){
		if (mAdapter!=null)
			mAdapter.sort(getSorter(type));
	}
	
	private Comparator<App> getSorter(int type){
		
		// Type 0 sorts by name A-Z and type 2 by state; any other value, including 1, falls to the
		// system-type comparator.
		switch (type) {
		case 0:
			return new App.AppNameComparatorAZ();
			
		case 2:
			return new App.AppStateComparatorM();

		default:
			return new App.SystemTypeComparator();
		}
	}
	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_disable;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.disable);
		mData = new ArrayList<App>();
		View rootview = inflater.inflate(R.layout.fragment_sysapp, null);
		mListView = (ListView) rootview.findViewById(R.id.list);
		mListView.setEmptyView(rootview.findViewById(R.id.empty));
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
		mEmptyProgressView = (ProgressBar)rootview.findViewById(R.id.empty_progress);
		mEmptyTextView = (TextView)rootview.findViewById(R.id.empty_text);
		
		addHeaderView();
		
		// mData is shared with the loader and, through the loader's onPreExecute, with the
		// adapter.
		mAppLoader = new AppLoader(getActivity().getApplicationContext(), mData);
		mAppLoader.executeParalel();
		
		checkRoot();
		return rootview;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAppLoader != null) {
			// Cancels with interruption, and doInBackground also polls isCancelled for each
			// package.
			mAppLoader.cancel(true);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Positions include the header row. With one header, tapping it gives 0 - 1 = -1, which
		// the check below ignores.
		position-=mListView.getHeaderViewsCount();
		
		if (position != -1) {
			mCurCheckPosition = position;
			App app = mAdapter.getItem(position);
			// mIsRoot is false until checkRoot finishes, so early taps take the details path.
			if (mIsRoot) {
				SysAppDialogFragment.showDialog(getFragmentManager(), app, new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mAdapter.notifyDataSetChanged();
					}
				});
			} else {
				showDetails(app);
			}
			
			addActionCount(1);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		position-=mListView.getHeaderViewsCount();
		
		if (position != -1) {
			mCurCheckPosition = position;
			App app = mAdapter.getItem(position);
			showDetails(app);
		}
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides any hint left over from showDetails when the user comes back to this screen.
		HintViewService.hide(getActivity());
		onAppDetailResult();
	}
	
	@Override
	protected void onSearchClose() {
		super.onSearchClose();
		if (mAdapter!=null)
			mAdapter.getFilter().filter(null);
	}
	
	@Override
	protected void onSearchQueryTextChange(String query) {
		if (mAdapter!=null && mLoaded)
			mAdapter.getFilter().filter(query);
	}
	
	private void notifyDataChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void notifyHeaderDataChanged(){
		// The storage line is hidden, and only the count of loaded apps is shown.
		mHeaderAppCountView.setText(getString(R.string.apps_, mData.size() ));
		mHeaderAppStorageView.setVisibility(View.INVISIBLE);
	}

	private void onAppDetailResult() {
		try {
			if (mAdapter!=null) {
				int count = mAdapter.getCount();
				
				// The bounds check skips a stored position that no longer fits the current list.
				if (mCurCheckPosition>=0 && mCurCheckPosition< count) {
					App app = mAdapter.getItem(mCurCheckPosition);
					// Uses the same frozen rule as updateState: DISABLED or DISABLED_USER means
					// frozen.
					int state = getActivity().getPackageManager().getApplicationEnabledSetting(app.getPackage());
					
					if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
						app.addState(App.STATE_FREEZE);
					} else if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
						app.removeState(App.STATE_FREEZE);
					}
				}
				// Refreshes all rows even when the stored position was out of range.
				notifyDataChanged();
			}
		} catch (Throwable t) {
			FabricHelper.report("DisableAppFragment -onAppDetailResult", t);
		}
	}
	
	@Override
	protected void setSorter(int sortType) {
		applySorter(sortType);
	}
	
	protected void showDetails(App app){
		if (app != null && showRequestOverlay()) {
			app.showAppDetail(getActivity());
			// The hint tells the user what to do next: enable the app if it is frozen, disable it
			// otherwise.
			HintViewService.show(getActivity(), getString(app.isFrozen() ? R.string.guild_text_enable_system_app : R.string.guild_text_disable_system_app));
		}
	}
	
	public static DisableAppFragment newInstance(){
		return new DisableAppFragment();
	}
	
	class AppListAdapter extends ArrayAdapter<App> {
		private Context mContext;
		protected LayoutInflater mInflater;
		private int mBgColorFrozen;

		public AppListAdapter(Context context, ArrayList<App> list) {
			super(context, list);
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
			mBgColorFrozen = context.getResources().getColor(R.color.bg_app_frozen);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A new view gets an ItemItemHolder stored in its tag, and a reused
			// view reads that holder back.
			View view = convertView;
			ItemItemHolder holder;

			if (view == null) {
				view = mInflater.inflate(R.layout.item_running_app, parent, false);

				holder = new ItemItemHolder();
				holder.mIcon = (ImageView) view.findViewById(R.id.app_icon);
				holder.mName = (TextView) view.findViewById(R.id.app_name);
				holder.mFlags = (TextView) view.findViewById(R.id.app_running);

				view.setTag(holder);
			} else {
				holder = (ItemItemHolder) view.getTag();
			}

			App app = getItem(position);
			// Deleted apps and frozen apps share the frozen background color.
			if (app.isDelete() || app.isFrozen()) {
				view.setBackgroundColor(mBgColorFrozen);
				
			} else {
				view.setBackgroundResource(R.drawable.bg_selector_common);
			}
			
			holder.mName.setText(app.getName());

			if (app.isIconLoaded) {
				// A cached drawable takes precedence over the app's bitmap; without either, the
				// default icon is shown.
				if (app.cachedIcon != null) {
					holder.mIcon.setImageDrawable(app.cachedIcon);
				} else {
					Bitmap icon = app.getIcon();
					if (icon == null) {
						holder.mIcon.setImageResource(R.drawable.app);
					} else {
						holder.mIcon.setImageBitmap(icon);
					}
				}
			} else {
				// For an app whose icon is not loaded yet, shows the placeholder and loads the
				// real icon in the background.
				holder.mIcon.setImageResource(R.drawable.app);
				new IconLoaderTask(mContext, app, holder.mIcon).executeParalel();
			}
			
			if (app.isRunning()) {
				holder.mFlags.setVisibility(View.VISIBLE);
			} else {
				holder.mFlags.setVisibility(View.GONE);
			}

			return view;
		}

		class ItemItemHolder {
			public ImageView mIcon;
			public TextView mName;
			public TextView mFlags;
		}

	}
	
	class AppLoader extends AppLoaderTask {
		public AppLoader(Context context, ArrayList<App> data) {
			super(context, data);
		}

		@Override
		protected App makeAndFilter(PackageInfo packageInfo) {
			int flag = ApplicationInfo.FLAG_SYSTEM;
			
			ApplicationInfo ai = packageInfo.applicationInfo;
			// Keeps only system apps, and skips packages that have no ApplicationInfo.
			if (ai == null || (ai.flags & flag) == 0)
				return null;
			
			App item = new App(mPm, packageInfo);
			// Frozen and running flags are set here in the background, so rows show them from the
			// first update.
			updateState(item);
			
			if (isRunning(packageInfo.packageName))
				item.addState(App.STATE_RUNNING);
			
			return item;
		}
		
		@Override
		protected void onPostExecute(ArrayList<App> result) {
			super.onPostExecute(result);
			
			try {
				mEmptyProgressView.setVisibility(View.GONE);
				mEmptyTextView.setText(R.string.no_application);
				// Sorting by name happens only after all apps are in. An exception in this block
				// is swallowed and leaves mLoaded false.
				applySorter(0);
				mLoaded = true;
			} catch (Throwable t) {}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created on the UI thread before the background work starts, wrapping mData so that
			// each app the base onProgressUpdate adds appears on the next notify.
			mAdapter = new AppListAdapter(getActivity().getApplicationContext(), mData);
			mListView.setAdapter(mAdapter);
		}

		@Override
		protected void onProgressUpdate(App... values) {
			// The base call appends the app to mData and adds its size to the total; the adapter
			// and header are refreshed afterwards.
			super.onProgressUpdate(values);
			try {
				mAdapter.notifyDataSetChanged();
				notifyHeaderDataChanged();
			} catch (Throwable t) {}
		}
	}
	
}
