/*
 * Formats bytes as uppercase hex, zero-padded to two digits each: {10, -1} gives 0AFF.
 */
package com.galtator.android.utils;

public class MD5Util {

	public static String byte2hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String s = Integer.toHexString(bytes[i] & 0xFF);
			if (s.length() < 2) {
				hex.append('0');
			}
			hex.append(s);
		}
		return hex.toString().toUpperCase();
	}
}
