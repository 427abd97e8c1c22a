package com.mivavan.rambooster.storage;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.util.StorageUtil;

import java.util.List;

/**
 * The storage screen: one StorageFragment per volume that StorageUtil finds, each under its name
 * when there are several.
 */
public class StorageInfoFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_storage_info, container, false);
		LinearLayout list = (LinearLayout) root.findViewById(R.id.storage_list);
		List<StorageInfo> storages = StorageUtil.getStorageInformation(getActivity());
		boolean single = storages.size() == 1;

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// volumes restored after a re-creation have lost their sizes and containers: start afresh
		for (Fragment old : fm.getFragments()) {
			ft.remove(old);
		}
		for (StorageInfo info : storages) {
			info.setSize(StorageUtil.getStorageSize(info.path));
			String name = getString(info.type == StorageInfo.INTERNAL ? R.string.device_storage : R.string.external_storage);
			int flags = StorageFragment.FLAG_APP | StorageFragment.FLAG_MUSIC | StorageFragment.FLAG_PHOTO
					| StorageFragment.FLAG_VIDEO | StorageFragment.FLAG_OTHER | StorageFragment.FLAG_AVIAL;
			// the system cache lives on the device storage
			if (info.type == StorageInfo.INTERNAL) {
				flags |= StorageFragment.FLAG_CACHE;
			}
			if (!single) {
				TextView title = (TextView) inflater.inflate(R.layout.item_storage_title, list, false);
				title.setText(name);
				list.addView(title);
			}
			FrameLayout frame = new FrameLayout(getActivity());
			frame.setId(View.generateViewId());
			list.addView(frame);
			ft.add(frame.getId(), StorageFragment.newInstance(name, info, flags));
		}
		ft.commitNow();
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// BetaUtil starts the app manager from the activity; its result (101) is handed on here
		for (Fragment f : getChildFragmentManager().getFragments()) {
			f.onActivityResult(requestCode, resultCode, data);
		}
	}
}
