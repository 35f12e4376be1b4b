/*
 * Stand-in for the logo recogniser that servlets.jar would hold, which is not available here.
 * It knows three reference logos by the MD5 of their pixels (ARGB, row by row) and returns the
 * channel whose logo the bitmap's pixels are, or "" when none is. The references are 8x8 logos
 * of one colour: red 0xFFFF0000 is cctv1, green 0xFF00FF00 is cctv5, blue 0xFF0000FF is hunan.
 */
package com.galtator.android.ai;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtator.ai.BaseDetect;
import com.galtator.android.utils.MD5Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;

public class LogoDetect extends BaseDetect {

	private final HashMap<String, String> logos = new HashMap<String, String>();

	@Override
	public void init(Context context) {
		logos.put("FE9B540AEF2D83C9517BEFD7BF766CB7", "cctv1");
		logos.put("CFA5BF40EC13651C1FD2097C9EB4CDF7", "cctv5");
		logos.put("B528A4757D1A18AC171E870188661A8E", "hunan");
	}

	@Override
	public String detector(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4);
		buffer.asIntBuffer().put(pixels);
		try {
			String md5 = MD5Util.byte2hex(MessageDigest.getInstance("MD5").digest(buffer.array()));
			String channel = logos.get(md5);
			return channel == null ? "" : channel;
		} catch (Exception ex) {
			return "";
		}
	}
}
