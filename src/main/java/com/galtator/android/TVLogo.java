/*
 * Loads the native "adotlogo" library the first time the class is used and exposes its logo and
 * text functions; all logic is native.
 */
package com.galtator.android;

import android.graphics.Bitmap;
import android.widget.TextView;

public class TVLogo {
		
	static{
		System.loadLibrary("adotlogo");
	} 
	
	public static native void setJNIBitmap(int intLogoID, String strMd5, int intEpgLen,
			String strEpgArr, int intBgWidth, int intBgHeight, int intDisplayWidth,
			int intDisplayHeight, Bitmap bLogo, int intAdType, 
			int btR, int btG, int btB);
	public native String getCString(String jsonData);
	public native void TVback(TextView view);
	
	public static native String SBbmp(Bitmap im, byte[] SN);
	
	public static native int getID();
	
}
