package com.mivavan.rambooster.privacy.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the app detail: a permission (label and description) or an API/ad group name.
 */
public class PermissionDetail {
	public String permName;
	public String name;
	public String detail;
	public int index_group = -1;
	/** 1 = new in compare mode */
	public int status;
	public Drawable mIcon;

	public PermissionDetail(String permName, String detail, String label) {
		this.permName = permName;
		this.detail = detail;
		this.name = label;
	}

	public PermissionDetail(String name) {
		this.name = name;
	}
}
