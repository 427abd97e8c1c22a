/*
 * Lists privacy groups for one category (permissions, ad networks or APIs). Each group holds the
 * installed apps whose stored bitmask has that group's bit set. buildGroups does the grouping from
 * the database and the package manager, and a background task feeds its groups to the adapter one
 * at a time. Tapping a group opens AppListActivityByGroup at that position. An OK result is
 * broadcast as RECEIVER_APP_UNINSTALL, and the receiver registered with the view then clears the
 * list and rebuilds it.
 */
package com.mivavan.rambooster.privacy.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.privacy.adapter.PrivacyGroupAdapter;
import com.mivavan.rambooster.privacy.comparator.PrivacyGroupAppCountComparator;
import com.mivavan.rambooster.privacy.comparator.PrivacyGroupPermissionOrderComparator;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.mivavan.rambooster.privacy.ui.AppListActivityByGroup;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PrivacyGroupFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private ListView mListViewListPrivacy;
	private PrivacyGroupAdapter mPrivacyGroupAdapter;
	private TextView mTv_EmptyViewListPrivacy;
	ArrayList<PrivacyGroup> mListPrivacyGroup;
	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so it lives as long as the
	 * view.
	 */
	private BroadcastReceiver mBroadcastReceiverAppUninstall;

	// 1 = permissions, 2 = ad networks, 3 = APIs
	int categoryGroup = 0;

	public static PrivacyGroupFragment getInstance(int id) {
		PrivacyGroupFragment frag = new PrivacyGroupFragment();
		Bundle b = new Bundle();
		b.putInt("EXTRA_CATEGORY_PRIVACY_GROUP", id);
		frag.setArguments(b);
		return frag;
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Forwards the result to the host. On OK it broadcasts RECEIVER_APP_UNINSTALL, which this
		// fragment's own receiver turns into a full reload.
		if (requestCode == 11) {
			getActivity().setResult(resultCode);
			if (resultCode == Activity.RESULT_OK) {
				getActivity().sendBroadcast(new Intent("RECEIVER_APP_UNINSTALL"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_privacy_permission,
				container, false);
		mListViewListPrivacy = (ListView) v.findViewById(R.id.lv_listPermission);
		mTv_EmptyViewListPrivacy = (TextView) v
				.findViewById(R.id.tv_EmptyViewPermissionListPermission);

		mListViewListPrivacy.setEmptyView(mTv_EmptyViewListPrivacy);
		mListViewListPrivacy.setOnItemClickListener(this);

		mListPrivacyGroup = new ArrayList<PrivacyGroup>();

		Bundle data = getArguments();
		// A missing category defaults to 1 (permissions). The category also chooses the icon array
		// passed to the adapter.
		categoryGroup = data.getInt("EXTRA_CATEGORY_PRIVACY_GROUP", 1);

		if (categoryGroup == 1) {
			mPrivacyGroupAdapter = new PrivacyGroupAdapter(getActivity(),
					mListPrivacyGroup, R.array.permission_icon);
		} else if (categoryGroup == 2) {
			mPrivacyGroupAdapter = new PrivacyGroupAdapter(getActivity(),
					mListPrivacyGroup, R.array.ad_network1_icon);
		} else if (categoryGroup == 3) {
			mPrivacyGroupAdapter = new PrivacyGroupAdapter(getActivity(),
					mListPrivacyGroup, R.array.api_icon);
		}

		mListViewListPrivacy.setAdapter(mPrivacyGroupAdapter);
		// Loading starts at once; the empty view shows loading text until the task finishes.
		new initDataApp().executeParalel();

		mBroadcastReceiverAppUninstall = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					return;
				}
				if ("RECEIVER_APP_UNINSTALL".equals(intent.getAction())) {
					// Clearing before the reload keeps groups from being listed twice.
					mListPrivacyGroup.clear();
					mPrivacyGroupAdapter.notifyDataSetChanged();
					new initDataApp().executeParalel();
				}
			}
		};
		getActivity().registerReceiver(mBroadcastReceiverAppUninstall,
				new IntentFilter("RECEIVER_APP_UNINSTALL"));

		return v;
	}

	@Override
	public void onDestroyView() {
		if (mBroadcastReceiverAppUninstall != null)
			getActivity().unregisterReceiver(mBroadcastReceiverAppUninstall);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position == -1)
			return;

		// There is no header here, so the list position is the adapter index. It is passed on as
		// the tab to open.
		PrivacyGroup item = mPrivacyGroupAdapter.getItem(position);

		if (item != null) {
			Intent mIntent = new Intent(getActivity(),
					AppListActivityByGroup.class);
			// set tab default
			mIntent.putExtra("EXTRA_CURRENT_ITEM", position);
			mIntent.putExtra("EXTRA_CATEGORY", categoryGroup);
			startActivityForResult(mIntent, 11);

		}
	}

	/**
	 * The category's groups that hold apps, in display order. AppListActivityByGroup pages through
	 * the same list, so its positions match this fragment's rows.
	 */
	public static ArrayList<PrivacyGroup> buildGroups(Context context, int categoryGroup) {
		ArrayList<PrivacyGroup> privacyGroups = new ArrayList<PrivacyGroup>();
		try {

			// Every app stored in the database is examined. Any failure during the build is
			// caught, and whatever groups were added so far are returned, possibly none.
			ArrayList<AppInfo> mApps = DbHelper.getInstance(context).queryAppInfos();
			PackageManager mPm = context.getPackageManager();
			Config mConf = Config.get(context);
			List<String> perNames = null;
			List<String> pergroupdesc = null;

			if (categoryGroup == 1) {
				perNames = Arrays.asList(context.getResources().getStringArray(
						R.array.permission_name));
			} else if (categoryGroup == 2) {
				perNames = Arrays.asList(context.getResources().getStringArray(
						R.array.ad_network1_name));
				pergroupdesc = Arrays.asList(context.getResources()
						.getStringArray(R.array.ad_network1_desc));
			}
			if (categoryGroup == 3) {
				perNames = Arrays.asList(context.getResources().getStringArray(
						R.array.api_name));
				pergroupdesc = Arrays.asList(context.getResources()
						.getStringArray(R.array.api_desc));
			}
			// For a category outside 1 to 3, perNames stays null and this call throws; the outer
			// catch then turns that into an empty result.
			int sizeGroup = perNames.size();
			// Groups are created in array order, so group i matches bit i of an app's mask.
			// pg.index keeps that position after removal and sorting.
			for (int i = 0; i < sizeGroup; i++) {
				PrivacyGroup pg = new PrivacyGroup();
				pg.name = perNames.get(i);
				if (pergroupdesc != null)
					pg.desc = pergroupdesc.get(i);
				pg.index = i;
				privacyGroups.add(pg);
			}

			for (AppInfo ai : mApps) {
				int size = privacyGroups.size();

				ApplicationInfo appInfo = null;
				// An app that is not installed, or whose details fail to load, is skipped.
				try {
					appInfo = mPm.getApplicationInfo(ai.pkg, 0);
					ai.appInfo = appInfo;
					ai.loadAppInfo(mPm);
				} catch (Throwable e) {

					continue;
				}

				boolean isnotScanSys = false;
				boolean isSysApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				// System apps are dropped unless the config enables scanning them.
				if (isSysApp) {
					isnotScanSys = !mConf.isScanSystemApp();
				}

				if (isnotScanSys)
					continue;

				if (categoryGroup == 1) {
					// check bit mask
					for (int i = 0; i < size; i++) {
						// Bit i set means the app belongs to group i. For example, a mask of 5
						// (binary 101) adds the app to groups 0 and 2.
						int bit = (int) Math.pow(2, i);
						if ((ai.permIndex & bit) != 0) {

							privacyGroups.get(i).appList.add(ai);
						}
					}

				} else if (categoryGroup == 2) {
					for (int i = 0; i < size; i++) {
						int bit = (int) Math.pow(2, i);
						if ((ai.adIndex1 & bit) != 0) {

							privacyGroups.get(i).appList.add(ai);
						}
					}
				}
				if (categoryGroup == 3) {
					for (int i = 0; i < size; i++) {
						int bit = (int) Math.pow(2, i);
						if ((ai.apiIndex & bit) != 0) {

							privacyGroups.get(i).appList.add(ai);
						}
					}
				}

			}
			
			// Empty groups are removed only after every app is assigned, because assignment relies
			// on list position equalling the array index. Walking backwards keeps the indices
			// still to be visited valid while removing.
			for(int i = privacyGroups.size() -1 ; i >= 0 ; i--){
				if(privacyGroups.get(i).appList.size() == 0){
					privacyGroups.remove(i);
				}
			}
			
			
			// Permissions use their own order comparator; ad networks and APIs share the app-count
			// comparator.
			if (categoryGroup == 1)
				Collections.sort(privacyGroups,
						new PrivacyGroupPermissionOrderComparator());
			 else if (categoryGroup == 2)
				 Collections.sort(privacyGroups,
				 new PrivacyGroupAppCountComparator());
			 else if (categoryGroup == 3)
				 Collections.sort(privacyGroups,
						 new PrivacyGroupAppCountComparator());

		} catch (Throwable e) {
			Logging.e(e);
		}
		return privacyGroups;
	}

	/**
	 * Builds the groups in the background and publishes them one at a time. Each group is appended
	 * to mListPrivacyGroup and shown as it arrives.
	 */
	private class initDataApp extends
			AsyncTaskCompat<Void, PrivacyGroup, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			for (PrivacyGroup pg : buildGroups(getActivity(), categoryGroup))
				publishProgress(pg);
			return null;
		}

		@Override
		protected void onPreExecute() {
			mTv_EmptyViewListPrivacy.setText(getResources().getString(
					R.string.text_loading));
		}

		@Override
		protected void onPostExecute(Void result) {
			// The final empty text is set only while the fragment is attached. Any exception here,
			// such as getResources on a detached fragment, is ignored.
			try {
				if (!isDetached())
					mTv_EmptyViewListPrivacy.setText(getResources().getString(
							R.string.tv_emptyview_listGroup));
			} catch (Throwable e) {

			}
		}

		@Override
		protected void onProgressUpdate(PrivacyGroup... values) {
			mListPrivacyGroup.add(values[0]);
			mPrivacyGroupAdapter.notifyDataSetChanged();
		}

	}
}
