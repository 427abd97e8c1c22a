/*
 * Binds each PrivacyGroup to a recycled item_privacy_group row. The icon comes from a typed array
 * at the group's index, the description is hidden when empty, and the count text is a plural
 * chosen by the size of the group's app list.
 */
package com.mivavan.rambooster.privacy.adapter;

import android.app.Activity;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.rambooster.privacy.model.PrivacyGroup;
import com.belrolia.rambooster.R;

import java.util.ArrayList;

/**
 * Rows of privacy groups: the icon at the group's array index, name, description and app count.
 */
public class PrivacyGroupAdapter extends ArrayAdapter<PrivacyGroup> {
	private LayoutInflater mInflater;
	private TypedArray mIcons;

	public PrivacyGroupAdapter(Activity context, ArrayList<PrivacyGroup> groups, int iconArray) {
		super(context, 0, groups);
		mInflater = LayoutInflater.from(context);
		// The typed array is obtained once and held for the adapter's life. Each group's index
		// selects its drawable in it, so the groups and this array share one order.
		mIcons = context.getResources().obtainTypedArray(iconArray);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.item_privacy_group, parent, false);
		PrivacyGroup pg = getItem(position);
		((ImageView) convertView.findViewById(R.id.image_icon)).setImageDrawable(mIcons.getDrawable(pg.index));
		((TextView) convertView.findViewById(R.id.text_name)).setText(pg.name);
		TextView desc = (TextView) convertView.findViewById(R.id.text_desc);
		desc.setText(pg.desc);
		// GONE rather than INVISIBLE lets the row close up when a group has no description.
		// Because rows are recycled, visibility is set both ways on every bind.
		desc.setVisibility(TextUtils.isEmpty(pg.desc) ? View.GONE : View.VISIBLE);
		((TextView) convertView.findViewById(R.id.text_count)).setText(getContext().getResources()
				.getQuantityString(R.plurals.app_count, pg.appList.size(), pg.appList.size()));
		return convertView;
	}
}
