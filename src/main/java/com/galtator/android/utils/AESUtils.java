/*
 * Parses hex text two digits per byte; an odd trailing digit is dropped, so 0a1 gives {10}.
 */
package com.galtator.android.utils;

public class AESUtils {

	public static byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
