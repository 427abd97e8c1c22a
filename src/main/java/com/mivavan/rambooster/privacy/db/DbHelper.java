/*
 * Keeps one row per package in the privacy_app table of privacy.db, behind a process-wide
 * singleton built on the application context. Every read goes through query, which maps the nine
 * COLUMNS by position onto new AppInfo objects, so COLUMNS and the getters must stay in the same
 * order. Writes go through updateApp, which tries an update first and inserts only when no row
 * matched.
 */
package com.mivavan.rambooster.privacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavan.rambooster.privacy.model.AppInfo;

import java.util.ArrayList;

/**
 * Scan results, one row per package.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String TABLE = "privacy_app";
	private static final String[] COLUMNS = { "pkg", "permIndex", "apiIndex", "adIndex1", "adIndex2", "riskscore",
			"dangerousLevel", "trust", "createdDate" };

	private static DbHelper instance;

	public static synchronized DbHelper getInstance(Context c) {
		// Building on the application context keeps the long-lived singleton from holding an
		// Activity.
		if (instance == null)
			instance = new DbHelper(c.getApplicationContext());
		return instance;
	}

	private DbHelper(Context c) {
		super(c, "privacy.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// pkg is the primary key, so a package never has two rows. trust defaults to 0, which
		// isTrustApp does not treat as trusted because it tests for 1.
		db.execSQL("CREATE TABLE " + TABLE + " (pkg TEXT PRIMARY KEY, permIndex INTEGER, apiIndex INTEGER,"
				+ " adIndex1 INTEGER, adIndex2 INTEGER, riskscore INTEGER, dangerousLevel INTEGER,"
				+ " trust INTEGER DEFAULT 0, createdDate INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public AppInfo getAppInfo(String pkg) {
		ArrayList<AppInfo> list = query("pkg=?", new String[] { pkg }, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Inserts or updates the row of info.pkg. The stored trust is written only with withTrust, so
	 * a rescan keeps what the user chose. A trusted app counts as level 0, as PrivacyUtil rates it.
	 */
	public synchronized void updateApp(AppInfo info, boolean withTrust) {
		// The level is changed on the caller's object too, before the values are copied.
		if (info.isTrustApp())
			info.dangerousLevel = 0;
		ContentValues v = new ContentValues();
		v.put("permIndex", info.permIndex);
		v.put("apiIndex", info.apiIndex);
		v.put("adIndex1", info.adIndex1);
		v.put("adIndex2", info.adIndex2);
		v.put("riskscore", info.riskscore);
		v.put("dangerousLevel", info.dangerousLevel);
		v.put("createdDate", info.createdDate);
		if (withTrust)
			v.put("trust", info.trust);
		SQLiteDatabase db = getWritableDatabase();
		// update returns the number of rows changed, and 0 means the package has no row yet, so
		// pkg is added and the row is inserted. A row inserted without withTrust takes the column
		// default of 0.
		if (db.update(TABLE, v, "pkg=?", new String[] { info.pkg }) == 0) {
			v.put("pkg", info.pkg);
			db.insert(TABLE, null, v);
		}
	}

	/** Apps of one dangerous level (0 normal, 1 warning), highest risk score first. */
	public ArrayList<AppInfo> getListAppByAppLevel(int level) {
		return query("dangerousLevel=?", new String[] { String.valueOf(level) }, "riskscore DESC");
	}

	public ArrayList<AppInfo> queryAppInfos() {
		return query(null, null, null);
	}

	private ArrayList<AppInfo> query(String selection, String[] args, String order) {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		// A null selection and null order, as queryAppInfos passes, return every row in no set
		// order.
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, order);
		try {
			while (c.moveToNext()) {
				AppInfo a = new AppInfo();
				a.pkg = c.getString(0);
				a.permIndex = c.getInt(1);
				a.apiIndex = c.getInt(2);
				a.adIndex1 = c.getInt(3);
				a.adIndex2 = c.getInt(4);
				a.riskscore = c.getInt(5);
				a.dangerousLevel = c.getInt(6);
				a.trust = c.getInt(7);
				a.createdDate = c.getLong(8);
				list.add(a);
			}
		} finally {
			// Closing in finally releases the cursor even when a read throws.
			c.close();
		}
		return list;
	}
}
