/*
 * Static helpers for device settings and app metadata: values kept in shared preferences (bar
 * code, cached device id, port, online flag) and values read from the app's manifest meta-data
 * (product name, key, sync switch), plus package version lookups. getBoxName combines the product
 * name with the tail of the device id from getUuid, which falls back to NetworkUtils when nothing
 * is cached.
 */
package com.galtator.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class DeviceUtils {

	public final static String getSkyBarCode(Context mContext) {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString("BarCode", "");
	}

	public final static void setSkyBarCode(Context mContext, String value) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("BarCode", value).commit();
	}

	/**
	 * The id is cached under TVID in default preferences; the fixed value NetworkUtils returns
	 * when it finds no interface is not stored, so a later call tries again.
	 */
	public final static String getUuid(Context mContext) {
		String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString("TVID", "");
		if (value == null || value.trim().length() == 0) {
			value = NetworkUtils.getUuid(mContext);
			if (!"88888888".equals(value)) {
				PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("TVID", value).commit();
			}
		}
		return value;
	}

	/**
	 * The stored "prd" preference, default "TV", is used unless manifest meta-data has a "prd"
	 * string; missing meta-data throws and is caught, keeping the preference value.
	 */
	public final static String getPrd(Context mContext) {
		String boxName = mContext.getSharedPreferences("prd", Context.MODE_PRIVATE).getString("prd", "TV");
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			boxName = appInfo.metaData.getString("prd", boxName);

		} catch (Exception ex) {
		}
		return boxName;
	}

	/**
	 * Example: product "Skyworth_X1" with id "AABBCCDDEEFF" gives "Skyworth_EEFF"; ids shorter
	 * than six characters add no suffix.
	 */
	public final static String getBoxName(Context mContext) {
		String boxName = getPrd(mContext);
		if (boxName != null) {
			if (boxName.indexOf("Skyworth") != -1) {
				boxName = "Skyworth";
			} else if (boxName.indexOf("Coocaa") != -1) {
				boxName = "Coocaa";
			}
		}
		String uuid = DeviceUtils.getUuid(mContext);
		if (uuid != null && uuid.length() >= 6) {
			boxName += "_" + uuid.substring(uuid.length() - 4, uuid.length());
		}
		return boxName;
	}

	public final static String getVersion(Context mContext) {
		return getVersion(mContext, mContext.getPackageName());
	}

	/**
	 * Returns "unknown" when the package cannot be looked up.
	 */
	public final static String getVersion(Context mContext, String pName) {
		PackageInfo pinfo = null;
		try {
			pinfo = mContext.getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {

		}
		if (pinfo != null) {
			return pinfo.versionName;
		}
		return "unknown";
	}

	/**
	 * Returns 0 when the package cannot be looked up.
	 */
	public final static int getVersionCode(Context mContext, String pName) {
		PackageInfo pinfo = null;
		try {
			pinfo = mContext.getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {

		}
		if (pinfo != null) {
			return pinfo.versionCode;
		}
		return 0;
	}

	/**
	 * The port is stored as a string in the "Set" file; a missing or unparsable value gives 8200.
	 */
	public final static int getAdotPort(Context mContext) {
		SharedPreferences preferences = mContext.getSharedPreferences("Set", Context.MODE_MULTI_PROCESS);
		String p = preferences.getString("HttpPort", "8200");
		try {
			return Integer.parseInt(p);
		} catch (Exception ex) {

		}
		return 8200;
	}

	public final static void setAdotPort(Context mContext, int port) {
		SharedPreferences preferences = mContext.getSharedPreferences("Set", Context.MODE_MULTI_PROCESS);
		preferences.edit().putString("HttpPort", port + "").commit();
	}

	/**
	 * Boolean.parseBoolean does not throw: "true" in any case gives true and any other stored text
	 * gives false.
	 */
	public final static boolean isReportState(Context mContext) {
		String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString("onlineState", "true");
		if (value != null) {
			try {
				return Boolean.parseBoolean(value);
			} catch (Exception ex) {
			}
		}
		return true;
	}

	public static void setOnlineState(Context mContext, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("onlineState", String.valueOf(value)).commit();
	}

	/**
	 * Manifest meta-data "AdotKey" overrides the built-in default; a lookup failure keeps the
	 * default.
	 */
	public static final int getAdotKey(Context mContext) {
		int key = 4128;
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			key = appInfo.metaData.getInt("AdotKey", key);
		} catch (Exception ex) {

		}
		return key;
	}

	/**
	 * Sync is off only when meta-data "sync2server" equals "disable"; missing meta-data, a missing
	 * key or a lookup failure all leave it on.
	 */
	public static boolean getSyncAble(Context mContext) {
		String syncString = "";
		boolean syncAvailable = true;
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if (bundle == null) {
				syncString = "";
			} else {
				syncString = bundle.getString("sync2server");
			}
			syncAvailable = !"disable".equals(syncString);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return syncAvailable;
	}
}
