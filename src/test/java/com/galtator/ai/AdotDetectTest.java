/*
 * Tests that AdotDetect names the reference channel only for a logo that matches it exactly.
 */
package com.galtator.ai;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdotDetectTest {

	/**
	 * Builds an 8x8 ARGB bitmap filled with a single color.
	 */
	private static Bitmap logo(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void findsReferenceLogoChannelOnly() throws Exception {
		AdotDetect detect = new AdotDetect(RuntimeEnvironment.getApplication());
		assertEquals("cctv5", detect.getChannel(logo(0xFF00FF00)));
		Bitmap other = logo(0xFF00FF00);
		// One pixel off by one in green is enough for the test to expect no channel, which is an
		// empty string.
		other.setPixel(3, 3, 0xFF00FE00);
		assertEquals("", detect.getChannel(other));
	}
}
