package com.mivavan.rambooster.privacy.model;

import java.util.ArrayList;

/**
 * A permission group, ad network or API with the apps that have it. index is the position in
 * the resource arrays.
 */
public class PrivacyGroup {
	public String name;
	public String desc;
	public int index;
	public ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
}
