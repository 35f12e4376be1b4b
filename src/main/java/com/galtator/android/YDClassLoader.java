/*
 * Loads native "adotloader" on first use for keyed class lookup, encryption and decryption.
 */
package com.galtator.android;

public class YDClassLoader {
	static{
		try{
			System.loadLibrary("adotloader");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public static native Class forName(String cname,String key,ClassLoader applicationLoader);
	
	public static native byte[] encrpt(String key,String txt);
	
	public static native String decrypt(String key,byte[] txt);
}
