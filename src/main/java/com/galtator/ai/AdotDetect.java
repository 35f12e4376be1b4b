/*
 * Loads a logo detector from a jar copied out of the app's assets and uses it to turn a bitmap
 * into a channel string. The first getChannel call runs initDetect, which looks for a jar named
 * after the app's version code. If that file is absent, it copies the asset to a ".0" name, loads
 * LogoDetect through YDClassLoader, casts it to BaseDetect and calls init. Load errors are only
 * logged, so getChannel returns "" and tries loading again on its next call.
 */
package com.galtator.ai;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.galtator.android.YDClassLoader;
import com.galtator.android.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class AdotDetect {

	private static final String TAG = "AdotDetect";
	private Context mContext;
	/**
	 * Null until initDetect succeeds; it stays null after a failure, so every later getChannel
	 * call retries the load.
	 */
	private BaseDetect mDetect;
	private static final String SERVLETS_JAR_FILE = "servlets.jar";

	public AdotDetect(Context context) {
		mContext = context;
	}

	// LogoDetect
	public String getChannel(Bitmap bitmap) throws JSONException {
		if (mDetect == null) {
			try {
				initDetect(mContext);
			} catch (Exception e) {
				LogUtils.e(TAG, "initDetect ERROR:" + e.getMessage());
			}
		}
		// Covers both an exception thrown by initDetect and a jar that never appeared on disk.
		if (mDetect == null) {
			LogUtils.e(TAG, "mDetect is null");
			return "";
		}
		return mDetect.detector(bitmap);
	}

	private void initDetect(Context context) throws Exception {
		if (mDetect == null) {
			// For example, version code 12 looks for "servlets.jar.12" in the app files directory;
			// an unreadable package info gives 0 and so "servlets.jar.0".
			int vcode = getVersionCode(context, context.getPackageName());
			File jarfile = context.getFileStreamPath(SERVLETS_JAR_FILE + "." + vcode);
			if (!jarfile.exists()) {
				// Each time the versioned file is missing, the asset is copied again over this
				// ".0" file.
				jarfile = context.getFileStreamPath(SERVLETS_JAR_FILE  + ".0");
				copyFileFromAssets(mContext, jarfile, SERVLETS_JAR_FILE);
			}
			// copyFileFromAssets swallows IOException, so this check only rules out a file that
			// was never created.
			if (jarfile.exists()) {
				Class<?> cls = YDClassLoader.forName(jarfile.getAbsolutePath(), "com.galtator.android.ai.LogoDetect",
						getClass().getClassLoader());
				// Needs a no-argument constructor; a failed cast or instantiation is caught and
				// logged in getChannel.
				mDetect = (BaseDetect) cls.newInstance();
				mDetect.init(context);
			}
		}
	}

	/**
	 * Returns 0 when package info can't be read, which selects the ".0" jar name.
	 */
	private static final int getVersionCode(Context mContext, String pName) {
		PackageInfo pinfo = null;
		try {
			pinfo = mContext.getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
		} catch (Exception ex) {
		}
		if (pinfo != null) {
			return pinfo.versionCode;
		} else {
			return 0;
		}
	}

	/**
	 * Creates missing parent directories, then streams the asset into the file in 4096-byte
	 * chunks; on IOException the trace is printed and a partly written file is left in place.
	 */
	private static void copyFileFromAssets(Context ctx, File file, String assetFile) {
		FileOutputStream fos = null;
		InputStream ins = null;
		try {
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(file);
			ins = ctx.getAssets().open(assetFile);
			byte[] bytes = new byte[4096];
			int readed = 0;
			while ((readed = ins.read(bytes)) != -1) {
				fos.write(bytes, 0, readed);
			}
			fos.flush();
			fos.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
