package com.galtator.ir;

import com.galtator.android.utils.AESUtils;
import com.galtator.android.utils.MD5Util;

public class ETUtils {

	public static String BytesToHexString(byte[] bytes) {
		return MD5Util.byte2hex(bytes);
	}

	/**
	 * Throws NumberFormatException on text that is not hex.
	 */
	public static byte[] HexStringToBytes(String hex) {
		return AESUtils.toByte(hex);
	}
}
