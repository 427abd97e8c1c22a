package com.mivavan.rambooster.privacy.comparator;

import com.mivavan.rambooster.privacy.model.PrivacyGroup;

import java.util.Comparator;

/** Permission groups in the order of the permission_name array. */
public class PrivacyGroupPermissionOrderComparator implements Comparator<PrivacyGroup> {
	@Override
	public int compare(PrivacyGroup lhs, PrivacyGroup rhs) {
		return lhs.index - rhs.index;
	}
}
