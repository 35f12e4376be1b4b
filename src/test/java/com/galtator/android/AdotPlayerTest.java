/*
 * Tests AdotPlayer under Robolectric. Direct links play at once, while pages and links without a
 * known ending are resolved through AdotService and a local CloudStandIn server. Failures finish
 * the player with a toast, seek keys apply after a delay, and back must be pressed twice. The
 * shared helpers find views depth-first.
 */
package com.galtator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdotPlayerTest {

	/**
	 * Each test gets its own support object; tearDown destroys it so the service and its static
	 * server do not leak into the next test.
	 */
	private final AdotServiceSupport service = new AdotServiceSupport();

	@After
	public void tearDown() throws Exception {
		service.destroy();
	}

	private static AdotPlayer play(String url) {
		// The url extra is what the player reads; setup runs the activity through to resume.
		return Robolectric.buildActivity(AdotPlayer.class, new Intent().putExtra("url", url)).setup().get();
	}

	@Test
	public void playsDirectLink() {
		String url = "http://127.0.0.1:1/live/channel1.mp4";
		// A link ending in .mp4 is handed to the VideoView unchanged, with no service running.
		assertEquals(url, shadowOf(videoView(play(url))).getVideoURIString());
	}

	@Test
	public void noUrlIsParaError() {
		AdotPlayer player = Robolectric.buildActivity(AdotPlayer.class, new Intent()).setup().get();
		assertEquals("Para Error ", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
	}

	@Test
	public void pageIsParsedByAdotService() throws Exception {
		CloudStandIn web = service.web = CloudStandIn.start(8400);
		web.pages.put("/show/page.html", new String[] { "text/html",
				"<a href=\"/about.html\">About</a><video src='../media/clip.mp4?x=1'></video>" });
		web.pages.put("/show/empty.html", new String[] { "text/html", "<p>no video here</p>" });
		// It has no file ending, but an HTML content type with a charset still makes it a page to
		// parse.
		web.pages.put("/show/watch", new String[] { "text/html; charset=utf-8", "<video src=\"/media/clip2.mp4\">" });
		service.start(new Intent(AdotService.ACTION_STARTSDK));

		AdotPlayer player = play("http://127.0.0.1:8400/show/page.html");
		// Resolution is asynchronous, so await polls while letting the main looper run.
		AdotServiceSupport.await(() -> shadowOf(videoView(player)).getVideoURIString() != null);
		assertEquals("http://127.0.0.1:8400/media/clip.mp4?x=1", shadowOf(videoView(player)).getVideoURIString());

		AdotPlayer page = play("http://127.0.0.1:8400/show/watch");
		AdotServiceSupport.await(() -> shadowOf(videoView(page)).getVideoURIString() != null);
		assertEquals("http://127.0.0.1:8400/media/clip2.mp4", shadowOf(videoView(page)).getVideoURIString());

		AdotPlayer failed = play("http://127.0.0.1:8400/show/empty.html");
		AdotServiceSupport.await(failed::isFinishing);
		assertEquals("链接解析失败，无法播放", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownEndingGoesByContentType() throws Exception {
		CloudStandIn web = service.web = CloudStandIn.start(8400);
		// Neither path has a known ending, so only the content type tells video from image.
		web.pages.put("/live/stream", new String[] { "video/mp2t", "ts" });
		web.pages.put("/live/picture", new String[] { "image/png", "png" });

		AdotPlayer player = play("http://127.0.0.1:8400/live/stream");
		AdotServiceSupport.await(() -> shadowOf(videoView(player)).getVideoURIString() != null);
		assertFalse(player.isFinishing());

		AdotPlayer refused = play("http://127.0.0.1:8400/live/picture");
		AdotServiceSupport.await(refused::isFinishing);
		assertEquals("不支持此链接格式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seekBarSeeksThroughAdotService() throws Exception {
		service.start(new Intent(AdotService.ACTION_STARTSDK));
		AdotPlayer player = play("http://127.0.0.1:1/live/channel1.mp4");
		SeekBar seekBar = find((ViewGroup) player.findViewById(android.R.id.content), SeekBar.class);
		// With max 100000, the SeekBar's key step becomes max/20, so one right press moves 5000.
		seekBar.setMax(100000);
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

		// After 1.9 s of looper time the seek is still pending; by 2.1 s it has taken effect.
		AdotServiceSupport.idle(1900);
		assertEquals(0, videoView(player).getCurrentPosition());
		AdotServiceSupport.idle(200);
		assertEquals(5000, videoView(player).getCurrentPosition());
	}

	@Test
	public void backTwiceQuits() {
		AdotPlayer player = play("http://127.0.0.1:1/live/channel1.mp4");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		player.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(player.isFinishing());
		player.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(player.isFinishing());
	}

	static VideoView videoView(Activity activity) {
		return find((ViewGroup) activity.findViewById(android.R.id.content), VideoView.class);
	}

	/**
	 * Depth-first search in child order that returns the first view of the type, or null when
	 * there is none.
	 */
	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			T found = type.isInstance(child) ? type.cast(child)
					: child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
