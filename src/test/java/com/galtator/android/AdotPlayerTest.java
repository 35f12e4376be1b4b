package com.galtator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdotPlayerTest {

	@Test
	public void playsDirectLink() {
		String url = "http://127.0.0.1:1/live/channel1.mp4";
		AdotPlayer player = Robolectric.buildActivity(AdotPlayer.class,
				new Intent().putExtra("url", url)).setup().get();
		assertEquals(url, shadowOf(videoView(player)).getVideoURIString());
	}

	@Test
	public void noUrlIsParaError() {
		AdotPlayer player = Robolectric.buildActivity(AdotPlayer.class, new Intent()).setup().get();
		assertEquals("Para Error ", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
	}

	static VideoView videoView(Activity activity) {
		return find((ViewGroup) activity.findViewById(android.R.id.content));
	}

	private static VideoView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof VideoView) {
				return (VideoView) child;
			}
			if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
				return find((ViewGroup) child);
			}
		}
		return null;
	}
}
