/*
 * Requests an immediate manual sync for every account on the device, across every sync authority
 * registered for its account type. initializeAuthorities fills two static maps once per process:
 * account type to authorities, and account type to authenticator description. syncAll reads the
 * first map to find what to sync.
 */
package com.belrolia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncNowUtil {

	private static HashMap<String, ArrayList<String>> AUTHORITYMAP;

	private static HashMap<String, AuthenticatorDescription> mTypeToAuthDescription;

	/** Load the authorities data into memory. */
	private static void initializeAuthorities(Context context) {
		// Built only when null, so adapters added after the first call are not seen until the
		// process restarts.
		if (AUTHORITYMAP == null) {
			AUTHORITYMAP = new HashMap<String, ArrayList<String>>();

			SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
			if (syncAdapterTypes != null) {
				for (SyncAdapterType type : syncAdapterTypes) {
					if (!AUTHORITYMAP.containsKey(type.accountType)) {
						AUTHORITYMAP.put(type.accountType, new ArrayList<String>());
					}
					// Two adapter types with one account type and authorities a and b give that
					// type the list [a, b].
					AUTHORITYMAP.get(type.accountType).add(type.authority);
				}
			}
		}

		if (mTypeToAuthDescription == null) {
			mTypeToAuthDescription = new HashMap<String, AuthenticatorDescription>();
			AuthenticatorDescription[] authDescs = AccountManager.get(context)
					.getAuthenticatorTypes();
			for (int i = 0; i < authDescs.length; i++) {
				mTypeToAuthDescription.put(authDescs[i].type, authDescs[i]);
			}
		}
	}

	@SuppressLint("NewApi")
	public static void syncAll(Context context) {
		initializeAuthorities(context);
		Account[] accounts = AccountManager.get(context).getAccounts();
		if (accounts != null && accounts.length > 0) {
			for (Account acc : accounts) {
				ArrayList<String> authoritiesList = AUTHORITYMAP.get(acc.type);
				if (authoritiesList != null) {
					for (String authority : authoritiesList) {
						Bundle bundle = new Bundle();
						// SYNC_EXTRAS_MANUAL makes the sync ignore the auto-sync setting and
						// backoff.
						bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,
								true);
						ContentResolver.requestSync(acc, authority, bundle);
					}
				}
			}
		}
	}
}
