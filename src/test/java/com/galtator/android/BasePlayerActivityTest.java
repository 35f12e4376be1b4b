/*
 * Checks BasePlayerActivity through a subclass that records each callback as a string in calls.
 * Direct media links and local paths are expected to be reported at once, while page links go
 * through a running AdotService and end in either the found source or a failure. Broadcasts for a
 * new page, an HLS byte rate and segment durations drive the callbacks and the position
 * adjustment.
 */
package com.galtator.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasePlayerActivityTest {

	/** A host app's player, as the SDK's users write it. */
	public static class HostPlayer extends BasePlayerActivity {
		final List<String> calls = new ArrayList<String>();

		protected void onVideoParseOk(String original, String playUrl, String current, String resolution) {
			calls.add("ok " + original + " " + playUrl);
		}

		protected void onVideoParseFail(String pageUrl) {
			calls.add("fail " + pageUrl);
		}

		protected void onVideoPageChange(String pageUrl) {
			calls.add("page " + pageUrl);
		}

		protected void onHlsBuffering(String speed) {
			calls.add("speed " + speed);
		}
	}

	private final AdotServiceSupport service = new AdotServiceSupport();

	@After
	public void tearDown() throws Exception {
		service.destroy();
	}

	@Test
	public void startParseDirectOrThroughAdotService() throws Exception {
		CloudStandIn web = service.web = CloudStandIn.start(8400);
		web.pages.put("/show/page.php", new String[] { "text/html", "<source src=\"http://127.0.0.1:8400/v/a.m3u8\">" });
		web.pages.put("/show/none.php", new String[] { "text/html", "nothing" });
		service.start(new Intent(AdotService.ACTION_STARTSDK));
		HostPlayer player = Robolectric.buildActivity(HostPlayer.class).setup().get();

		// Asserted without waiting, because direct media links are expected to be reported at
		// once.
		player.startParse("http://127.0.0.1:8400/v/b.mp4", BasePlayerActivity.DEFINITION_HD);
		assertEquals("ok http://127.0.0.1:8400/v/b.mp4 http://127.0.0.1:8400/v/b.mp4", player.calls.get(0));
		player.startParse("/sdcard/movies/c.3gp", BasePlayerActivity.DEFINITION_HD);
		// Removing the second call brings the list back to one entry, so the later waits count to
		// 2 and 3.
		assertEquals("ok /sdcard/movies/c.3gp /sdcard/movies/c.3gp", player.calls.remove(1));

		player.startParse("http://127.0.0.1:8400/show/page.php", BasePlayerActivity.DEFINITION_HD);
		AdotServiceSupport.await(() -> player.calls.size() == 2);
		assertEquals("ok http://127.0.0.1:8400/show/page.php http://127.0.0.1:8400/v/a.m3u8", player.calls.get(1));

		player.startParse("http://127.0.0.1:8400/show/none.php", BasePlayerActivity.DEFINITION_HD);
		AdotServiceSupport.await(() -> player.calls.size() == 3);
		assertEquals("fail http://127.0.0.1:8400/show/none.php", player.calls.get(2));
	}

	@Test
	public void pageChangeByterateAndHlsSeekPositions() {
		HostPlayer player = Robolectric.buildActivity(HostPlayer.class, new Intent().putExtra("url", "http://127.0.0.1:1/old.mp4"))
				.setup().get();
		// The new page arrives as JSON in the param extra.
		player.sendBroadcast(new Intent(CommonConstant.ACTION_PLAYER_START).putExtra("param", "{\"url\":\"http://127.0.0.1:1/new.html\"}"));
		// Only the number from the byte-rate text is expected to reach onHlsBuffering.
		player.sendBroadcast(new Intent("com.galtator.action.HLS_BYTERATE").putExtra("byterate", "speed: 12 KB/s"));
		player.sendBroadcast(new Intent(CommonConstant.ACTION_VIDEO_PARSEOK).putExtra("duration", new int[] { 10000, 10000, 10000 }));
		AdotServiceSupport.idle(10);

		assertEquals("page http://127.0.0.1:1/new.html", player.calls.get(0));
		assertEquals("speed 12", player.calls.get(1));
		// Three 10 s segments total 30000. 15000 lies in the second segment, so forward gives its
		// end, 20000, and back gives its start, 10000; 45000 is past the end and gives 30000.
		assertEquals(20000, player.getAdjustPostion(15000, true));
		assertEquals(10000, player.getAdjustPostion(15000, false));
		assertEquals(30000, player.getAdjustPostion(45000, true));
	}
}
