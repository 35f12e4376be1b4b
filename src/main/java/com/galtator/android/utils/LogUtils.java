/*
 * Debug lines reach the Android log only while CommonConstant.debug is set; error lines always do.
 */
package com.galtator.android.utils;

import android.util.Log;

import com.galtator.android.CommonConstant;

public class LogUtils {

	public static void d(String tag, String msg) {
		if (CommonConstant.debug) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
