/*
 * Shows a list of apps under a header that holds a description and a live app count, with a sort
 * menu and per-app navigation. Rows come either from a parcelable list in the arguments or, when a
 * key_app is given, from a background database query. That query resolves each package, filters
 * system apps by config and appends the results one by one. mAppInfos is the single list shared by
 * the adapter, loader, sorter and result handler, and each change to it is followed by a header or
 * adapter refresh. Tapping a row opens the detail screen with the whole list, and its result
 * removes the returned app.
 */
package com.mivavan.rambooster.privacy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.task.IconLoaderTask;
import com.mivavan.rambooster.privacy.ui.AppDetailPermissionActivity;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.util.IntentUtil;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AppListFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Backing list for the adapter, the background loader, the sorter and the detail screen. It is
	 * final and outlives the view, which is why onDestroyView clears it.
	 */
	public final ArrayList<AppInfo> mAppInfos = new ArrayList<AppInfo>();
	private ListView mLv_ListApp;
	private AppListAdapter mAdapter;

	/**
	 * Last applied sort key, using the same codes as sort; it starts at 2, matching the sort(2)
	 * call in onCreateView.
	 */
	private int key_sort = 2;
	private TextView countApp;
	private String desc;
	private String name = "";
	private boolean mShowRickScore = false;
	/**
	 * A value of -1 means no database load; only the key_app factory stores another value.
	 */
	private int key_app = -1;
	private Config mConf;

	/**
	 * The list, name, desc and flag go into the arguments, so a recreated fragment reads them back
	 * in onCreate.
	 */
	public static AppListFragment NewInstance(ArrayList<AppInfo> ar,
			String name, String desc, boolean mShowRickScore) {
		AppListFragment frag = new AppListFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("al", ar);
		args.putString("desc", desc);
		args.putString("name", name);
		args.putBoolean("risk", mShowRickScore);
		frag.setArguments(args);
		Log.e("aaaaaaaaaaaaaaaaaa", "new install");
		return frag;
	}

	/**
	 * No "al" list is set here, which is why onCreateView accepts a missing list.
	 */
	public static AppListFragment NewInstance(int key_app, String name,
			String desc, boolean mShowRickScore) {
		AppListFragment frag = new AppListFragment();
		Bundle args = new Bundle();
		args.putString("desc", desc);
		args.putString("name", name);
		args.putInt("key_app", key_app);
		args.putBoolean("risk", mShowRickScore);
		frag.setArguments(args);
		Log.e("aaaaaaaaaaaaaaaaaa", "new install");
		return frag;
	}

	public CharSequence getTitle() {
		return name;
	}

	/**
	 * Must run before setAdapter, since older ListView versions reject headers added afterwards.
	 * It must also run before any setInfoHeader call, because it assigns countApp. The header
	 * takes list position 0.
	 */
	private void addHearder() {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.item_header_permission_group, null);
		TextView tv = (TextView) v.findViewById(R.id.text_desc_fragmentAppList);
		tv.setText(desc);
		countApp = (TextView) v
				.findViewById(R.id.text_size_apps_fragmentAppList);
		setInfoHeader();
		mLv_ListApp.addHeaderView(v);

		// An empty description hides its text view, and desc is normalised to an empty string.
		if (TextUtils.isEmpty(desc)) {
			desc = "";
			tv.setVisibility(View.GONE);
		}

	}

	/**
	 * Loads apps of the given level only after a scan has run, that is when the last scan date is
	 * not -1. Each accepted app is published separately, so the list and count grow as items
	 * resolve instead of appearing all at once.
	 */
	private void loatdata(final int key_app) {
		if (mConf.getLastScanDate() != -1) {
			// Clearing first keeps a repeated load from duplicating rows. It also drops any list
			// that was passed in the arguments.
			mAppInfos.clear();
			final ArrayList<AppInfo> listApps = new ArrayList<AppInfo>();
			final DbHelper mDb = DbHelper.getInstance(getActivity());
			final PackageManager mPm = getActivity().getPackageManager();
			new AsyncTaskCompat<Void, AppInfo, Void>() {
				@Override
				protected Void doInBackground(Void... args) {

					listApps.addAll(mDb.getListAppByAppLevel(key_app));
					for (AppInfo a : listApps) {
						try {
							// An app recorded in the database but no longer installed throws
							// NameNotFoundException and is skipped.
							a.appInfo = mPm.getApplicationInfo(a.pkg, 0);

							if (a.appInfo != null) {
								boolean isSysApp = (a.appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
								boolean isScanSys = false;
								// Non-system apps are always kept; system apps are kept only when
								// the config allows scanning them.
								if (isSysApp) {
									isScanSys = mConf.isScanSystemApp();
								} else {
									isScanSys = true;
								}

								if (isScanSys) {

									try {
										a.loadAppInfo(mPm);
									} catch (Throwable e) {
										e.printStackTrace();
										// An app whose details fail to load is dropped, and the
										// loop goes on with the remaining apps.
										continue;
									}
									publishProgress(a);

								}

							}
						} catch (PackageManager.NameNotFoundException nnep) {
							continue;
						}

					}

					return null;
				}

				@Override
				protected void onProgressUpdate(AppInfo... values) {
					// Items reach mAppInfos only in this callback, never from doInBackground,
					// which fills its own listApps. The header count is refreshed with each item.
					try {
						mAppInfos.add(values[0]);
						setInfoHeader();
						if (mAdapter != null)
							mAdapter.notifyDataSetChanged();
					} catch (Throwable e) {

						Logging.e(e);
					}
				}

				@Override
				protected void onPostExecute(Void result) {
				}

			}.executeParalel();

		}
	}

	private void setInfoHeader() {
		// Picks the plural form for mAppInfos.size() and formats that same size into it.
		countApp.setText(getResources().getQuantityString(R.plurals.app_count,
				mAppInfos.size(), mAppInfos.size()));
	}

	/**
	 * Wraps the fragment's own mAppInfos, so sorting or removing from that list and then calling
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	class AppListAdapter extends ArrayAdapter<AppInfo> {
		protected Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<AppInfo> data;
		private PackageManager mPm;

		public AppListAdapter(Context context, ArrayList<AppInfo> apps) {
			super(context, 0, apps);
			mContext = context;
			mInflater = LayoutInflater.from(context);
			data = apps;
			mPm = mContext.getPackageManager();

		}

		String getSizeFromBytes(long bytes) {
			return Formatter.formatFileSize(mContext, bytes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView and its ViewHolder tag to avoid repeated findViewById calls; a
			// fresh row is inflated only when no view is recycled.
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_privacy_app, null);

				holder = new ViewHolder();

				holder.mIcon = (ImageView) convertView
						.findViewById(R.id.image_icon);
				holder.mName = (TextView) convertView
						.findViewById(R.id.text_name);
				holder.text_size = (TextView) convertView
						.findViewById(R.id.text_size);
				holder.text_create_date = (TextView) convertView
						.findViewById(R.id.text_create_date);
				holder.text_risk_score = (TextView) convertView
						.findViewById(R.id.text_risk_score);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AppInfo item = data.get(position);
			holder.mName.setText(item.label);
			holder.text_size.setText(getSizeFromBytes(item.size));

			holder.text_create_date.setText(FormatUtil
					.convertTime(item.createdDate));

			// The flag is fragment-wide, so every row is bound the same way. When the flag is
			// false, the visibility set by the layout is left unchanged.
			if (mShowRickScore) {
				holder.text_risk_score.setVisibility(View.VISIBLE);
				holder.text_risk_score.setText(item.riskscore + "");
			}

			// A cached icon is set directly; otherwise an IconLoaderTask is started with this
			// row's ImageView.
			if (item.isIconLoaded)
				holder.mIcon.setImageDrawable(item.cachedIcon);
			else
				new IconLoaderTask(item, holder.mIcon, mPm).execute();

			return convertView;
		}

		class ViewHolder {
			ImageView mIcon;
			TextView mName;
			TextView text_size;
			TextView text_create_date;
			TextView text_risk_score;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_privacy_applist, container,
				false);
		// mConf must be set before loatdata runs, because loatdata reads it.
		mConf = Config.get(getActivity());
		mLv_ListApp = (ListView) v.findViewById(R.id.lv_AppListFragment);
		mLv_ListApp.setOnItemClickListener(this);
		mLv_ListApp.setOnItemLongClickListener(this);

		Bundle bd = getArguments();
		// fragments created by key_app carry no "al" list
		ArrayList<AppInfo> ar = bd != null ? bd.<AppInfo> getParcelableArrayList("al") : null;

		mLv_ListApp.setEmptyView(v.findViewById(R.id.text_emptyAppListFragment));

		// Rows from the list argument are copied into mAppInfos, which the adapter then wraps.
		if (ar != null) {
			mAppInfos.addAll(ar);
		}

		mAdapter = new AppListAdapter(getActivity(), mAppInfos);

		addHearder();

		mLv_ListApp.setAdapter(mAdapter);

		// Starts the background load. Its items arrive after the sort(2) below, so they are
		// appended in the order they load.
		if (key_app != -1)
			loatdata(key_app);

		sort(2);
		return v;
	}

	@Override
	public void onDestroyView() {
		// mAppInfos outlives the view. Clearing it here stops a later onCreateView from adding the
		// argument list a second time.
		mAppInfos.clear();
		mAdapter.notifyDataSetChanged();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the header view
		if (position != -1 && position > 0) {
			// Subtracting one skips the header, so the result is an index into mAppInfos.
			AppInfo mAppinfo = mAdapter.getItem(position - 1);
			handleOnClick(mAppinfo, position - 1);
		}
	}

	protected void handleOnClick(AppInfo mAppinfo, int position) {
		// Passes the whole list plus the index so the detail screen can move between apps. Request
		// code 11 is the one onActivityResult matches.
		if (mAppinfo != null) {

			Intent mIntent = new Intent(getActivity(),
					AppDetailPermissionActivity.class);
			mIntent.putExtra(AppDetailPermissionActivity.LIST_APP_INFO,
					mAppInfos);
			mIntent.putExtra(AppDetailPermissionActivity.POSITION_APP, position);
			startActivityForResult(mIntent, 11);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				// set update info app to listview

				if (data != null) {
					try {
						AppInfo mAppInfo = data
								.getParcelableExtra("DATA_BACK_PAKAG");
						// Removes the app returned by the detail screen, then refreshes the count
						// and the rows.
						mAppInfos.remove(mAppInfo);
						setInfoHeader();
						setDataChange();

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			// Any result for request 11, OK or not, is forwarded to the hosting activity.
			getActivity().setResult(resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long-pressing an app row opens its package detail and consumes the event; the header at
		// position 0 is not consumed.
		if (position != -1 && position > 0) {
			AppInfo item = mAdapter.getItem(position - 1);
			IntentUtil.showPackageDetail(getActivity(), item.pkg);

			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			desc = bd.getString("desc");
			name = bd.getString("name");
			// An absent key_app means the list-based factory was used, so -1 disables loading.
			key_app = bd.getInt("key_app", -1);
			mShowRickScore = bd.getBoolean("risk");
		}

		// Without this call onCreateOptionsMenu is never invoked, and the sort menu would not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_permission_sort, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Menu items map to sort keys: name is 0, risk is 2 and date is 1.
		if (itemId == R.id.menu_sort_by_name) {
			sort(0);
		} else if (itemId == R.id.menu_sort_by_risk) {
			sort(2);
		} else if (itemId == R.id.menu_sort_by_date) {
			sort(1);
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setDataChange() {
		mAdapter.notifyDataSetChanged();
	}

	// 0 = by name, 1 = by created date, 2 = by risk score
	protected void sort(final int sort_key) {
		// An unknown key changes only key_sort. The adapter is notified even if sorting throws.
		try {
			key_sort = sort_key;
			switch (sort_key) {
			case 1:
				Collections.sort(mAppInfos, new AppComparatorTime());
				break;
			case 0:
				Collections.sort(mAppInfos, new AppComparator());
				break;
			case 2:
				Collections.sort(mAppInfos, new AppComparatorRickScore());
				break;

			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		setDataChange();
	}

	/**
	 * Sorts by label, ignoring case. A null item or null label sorts first.
	 */
	class AppComparator implements Comparator<AppInfo> {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			if (lhs == null || lhs.label == null) {
				return rhs == null || rhs.label == null ? 0 : -1;
			} else {
				if (rhs == null || rhs.label == null)
					return 1;

				return lhs.label.toString().compareToIgnoreCase(
						rhs.label.toString());
			}

		}

	}

	/**
	 * Newest first: rhs is compared against lhs. For example, lhs 1000 and rhs 2000 gives a
	 * positive result, so rhs comes first. A null item or a createdDate of 0 sorts first.
	 */
	class AppComparatorTime implements Comparator<AppInfo> {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			if (lhs == null || lhs.createdDate == 0) {
				return rhs == null || rhs.createdDate == 0 ? 0 : -1;
			} else {
				if (rhs == null || rhs.createdDate == 0)
					return 1;
				return new Date(rhs.createdDate).compareTo(new Date(lhs.createdDate));
			}

		}

	}

	/**
	 * Highest risk first: for lhs 30 and rhs 70 the result is 40, so rhs is placed ahead.
	 */
	class AppComparatorRickScore implements Comparator<AppInfo> {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			if (lhs == null) {
				return -1;
			} else {
				if (rhs == null)
					return 1;

				return rhs.riskscore - lhs.riskscore;
			}

		}

	}

}
