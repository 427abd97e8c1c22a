/*
 * Sorts by descending app count: rhs minus lhs is negative when lhs has more apps, so that group
 * comes first.
 */
package com.mivavan.rambooster.privacy.comparator;

import com.mivavan.rambooster.privacy.model.PrivacyGroup;

import java.util.Comparator;

/** Groups with the most apps first. */
public class PrivacyGroupAppCountComparator implements Comparator<PrivacyGroup> {
	@Override
	public int compare(PrivacyGroup lhs, PrivacyGroup rhs) {
		return rhs.appList.size() - lhs.appList.size();
	}
}
