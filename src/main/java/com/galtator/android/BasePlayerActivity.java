/*
 * Serves as the base for player screens. It turns a page URL into a playable link and relays
 * player events through broadcasts. onCreate registers one receiver for start, parse-result and
 * HLS control actions, and onDestroy unregisters it, so subclasses must call both supers.
 * startParse either reports the URL as playable at once or broadcasts a parse request. The reply
 * reaches playerReceiver, which stores HLS segment durations and start/end times before it calls
 * the abstract callbacks. A delayed handler message debounces seeks and snaps them to segment
 * boundaries when durations are known.
 */
package com.galtator.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Formatter;
import java.util.Locale;

import org.json.JSONObject;

public abstract class BasePlayerActivity extends Activity {
	/**
	 * Shared by every instance through formatTimeMillSec, which clears it before each format, so
	 * each returned string is built from an empty buffer.
	 */
	private static final StringBuilder mFormatBuilder = new StringBuilder();
	private static final Formatter mFormatter = new Formatter(mFormatBuilder,
			Locale.getDefault());

	@Deprecated
	public static final int DEFINITION_SD = 0;
	public static final int DEFINITION_HD = 1;

	public static final int BASE_RESOLUTION = 10;

	private static final String ACTION_HLS_BYTERATE = "com.galtator.action.HLS_BYTERATE";
	private static final String ACTION_HLS_RESUME = "com.galtator.action.HLS_RESUME";
	private static final String ACTION_HLS_PAUSE = "com.galtator.action.HLS_PAUSE";
	private static final String ACTION_HLS_SEEK = "com.galtator.action.HLS_SEEKTO";

	/**
	 * Per-segment durations from the last parse-ok broadcast, set to null when a new video starts;
	 * isHls, the seek handler and getAdjustPostion only snap positions while it is non-empty.
	 */
	private int[] hlsPartDurations;

	private static final int MSG_SEEK = 100000;

	/**
	 * parse web video pagse ok.
	 * 
	 * @param original
	 *            original url.
	 * @param playUrl
	 *            play url
	 * @param current
	 *            current url, could be null
	 * @param resolution
	 *            current video resolution, could be null
	 */
	protected abstract void onVideoParseOk(String original, String playUrl,
			String current, String resolution);

	/**
	 * parse video fail
	 * 
	 * @param pageUrl
	 */
	protected abstract void onVideoParseFail(String pageUrl);

	/**
	 * page changed
	 * 
	 * @param pageUrl
	 */
	protected abstract void onVideoPageChange(String pageUrl);

	@Deprecated
	protected void onVideoSeekTo(int position) {
		// empty for deprecated..
	}

	@Deprecated
	protected void onHlsPause() {
		// empty for deprecated..
	}

	@Deprecated
	protected void onHlsResume() {
		// empty for deprecated..
	}

	@Deprecated
	protected void onHlsBuffering(String speed) {
		// empty for deprecated..
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CommonConstant.ACTION_PLAYER_START);
		intentFilter.addAction(CommonConstant.ACTION_VIDEO_PARSEOK);
		intentFilter.addAction(CommonConstant.ACTION_VIDEO_PARSEFAIL);
		intentFilter.addAction(ACTION_HLS_SEEK);
		intentFilter.addAction(ACTION_HLS_RESUME);
		intentFilter.addAction(ACTION_HLS_PAUSE);
		intentFilter.addAction(ACTION_HLS_BYTERATE);
		// With a high priority this receiver gets ordered broadcasts early, and it aborts the
		// start and parse-result ones after handling them, so lower-priority receivers never see
		// them.
		intentFilter.setPriority(999); // set the priority for order broadcast
		registerReceiver(playerReceiver, intentFilter);
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(playerReceiver);
	}

	@Deprecated
	protected void startSeekTo(int pos, boolean isForward) {
		// Only the latest seek within 2000 ms survives: any pending MSG_SEEK is removed before the
		// new one is queued, so rapid seek requests collapse into one.
		Message m = mHandler.obtainMessage(MSG_SEEK, pos, 0, isForward);
		if (mHandler.hasMessages(MSG_SEEK)) {
			mHandler.removeMessages(MSG_SEEK);
		}
		mHandler.sendMessageDelayed(m, 2000);
	}

	@Deprecated
	protected void startSeekTo(int pos, int resolu, boolean isForward) {
		Message m = mHandler.obtainMessage(MSG_SEEK, pos, 0, isForward);
		if (mHandler.hasMessages(MSG_SEEK)) {
			mHandler.removeMessages(MSG_SEEK);
		}
		mHandler.sendMessageDelayed(m, resolu);
	}

	@Deprecated
	public boolean isHls() {
		if (hlsPartDurations != null && hlsPartDurations.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	private Handler mHandler = new Handler() {

		// For HLS with a positive target, the position is snapped by getAdjustPostion and
		// broadcast as "seekTo"; otherwise onVideoSeekTo gets the raw position. msg.obj is
		// unboxed, so it must be a Boolean, as both startSeekTo overloads supply.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEEK:
				int position = msg.arg1;
				boolean isFastForward = (Boolean) msg.obj;
				if (hlsPartDurations != null && hlsPartDurations.length > 0
						&& position > 0) {
					int adjustposition = getAdjustPostion(position,
							isFastForward);
					Intent i = new Intent("com.galtator.action.HLS_GET_SEEKTIME");
					i.putExtra("seekTo", adjustposition);
					sendBroadcast(i);
				} else {
					onVideoSeekTo(position);
				}
				break;
			}
		}
	};

	/**
	 * A directly playable URL skips the parser and is passed as both original and play link. Any
	 * other URL goes out with its definition and this package name, and the answer comes back as a
	 * parse-ok or parse-fail action in playerReceiver.
	 */
	protected void startParse(String pageUrl,int resolution) {
		if (canPlayDirect(pageUrl)) {
			onVideoParseOk(pageUrl, pageUrl, null, null);
		} else {
			Intent intent = new Intent(
					AdotService.ACTION_PARSE_REQUEST);
			intent.putExtra(CommonConstant.KEY_URL, pageUrl);
			intent.putExtra("definition", resolution);
			intent.putExtra("srcApp", this.getPackageName());
			sendBroadcast(intent);
		}
	}

	/**
	 * Looks for the URL in three places in order: the "url" extra, then the "url" field of a JSON
	 * "param" extra, then the intent data. Bad JSON or a missing field is swallowed and falls
	 * through, and the result can still be null.
	 */
	protected String getVideoUrl(Intent i) {
		String pageUrl = i.getStringExtra(CommonConstant.KEY_URL);
		if (pageUrl == null) {
			String param = i.getStringExtra("param");
			if (param != null) {
				try {
					JSONObject obj = new JSONObject(param);
					pageUrl = obj.getString(CommonConstant.KEY_URL);
				} catch (Exception e) {
				}
			}
		}
		if (pageUrl == null) {
			pageUrl = i.getDataString();
		}
		return pageUrl;
	}

	protected boolean canPlayDirect(String pageUrl) {
		Uri uri = Uri.parse(pageUrl);
		String schema = uri.getScheme();
		String path = uri.getPath();
		if (schema != null && (schema.startsWith("rtsp") || schema.startsWith("mms"))
				|| pageUrl.startsWith("rtmp") || path.endsWith(".m3u8")
				|| path.endsWith(".m3u") || path.endsWith(".mp4")
				|| path.endsWith(".3gp") || path.endsWith(".wmv")
				|| path.endsWith(".mp3") || path.endsWith(".avi")
				|| path.endsWith(".rmvb") || path.endsWith(".rm")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tests the end of the whole string, so a query string after the extension makes it false.
	 */
	protected boolean isWebPage(String pageUrl) {
		if (pageUrl.endsWith(".htm") || pageUrl.endsWith(".html")
				|| pageUrl.endsWith(".shtml") || pageUrl.endsWith(".shtm")
				|| pageUrl.endsWith(".php") || pageUrl.endsWith(".jsp")
				|| pageUrl.endsWith(".asp")) {
			return true;
		} else {
			return false;
		}
	}

	@Deprecated
	protected int getAdjustPostion(int postion, boolean isForward) {
		if (hlsPartDurations != null && hlsPartDurations.length > 0) {
			int ds = 0;
			for (int i = 0, len = hlsPartDurations.length; i < len; i++) {
				int cd = hlsPartDurations[i];
				ds += cd;
				if (ds >= postion) {
					if (isForward) {
						return ds; // adjust the position to next currentloop
									// start
					} else {
						return ds - cd; // adjust the position to pre currentloop
										// start
					}
				}
			}
			return ds;
		}
		return postion;
	}

	@Deprecated
	public void stopHls() {
		Intent i = new Intent("com.galtator.action.STOP_HLS");
		sendBroadcast(i);
	}

	/**
	 * Whole seconds only, with hours shown only when nonzero: 3725000 ms gives 3725 s, which
	 * prints as "1:02:05", while 65000 ms prints as "01:05".
	 */
	protected static String formatTimeMillSec(int time) {
		int totalSeconds = time / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Start and end times parsed from the last parse-ok extras, 0 when absent or empty. If the
	 * start value fails to parse, the end is left at its previous value because the exception
	 * skips that step.
	 */
	private int mSTime = 0;
	private int mETime = 0;

	public int getStime() {
		return mSTime;
	}

	public int getETime() {
		return mETime;
	}

	private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("BasePlayerActivity", "action:"+action);
			if (CommonConstant.ACTION_PLAYER_START.equals(action)) {
				// Without this reset a new video would still be seeked as HLS until its own parse
				// result arrived.
				hlsPartDurations = null;
				onVideoPageChange(getVideoUrl(intent));
				if (isOrderedBroadcast())
					abortBroadcast();
			} else if (CommonConstant.ACTION_VIDEO_PARSEOK.equals(action)) {
				// Null when the extra is absent, which turns HLS seek snapping off for this video.
				hlsPartDurations = intent.getIntArrayExtra("duration");
				String playlink = intent.getStringExtra("url");
				String originallink = intent.getStringExtra("original");
				String current = intent.getStringExtra("current");
				String resolution = intent.getStringExtra("resolution");
				String stime = intent.getStringExtra("starttime");
				String etime = intent.getStringExtra("endtime");
				try {
					if (stime != null && !stime.isEmpty()) {
						mSTime = Integer.parseInt(stime);
					} else {
						mSTime = 0;
					}
					if (etime != null && !etime.isEmpty()) {
						mETime = Integer.parseInt(etime);
					} else {
						mETime = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				onVideoParseOk(originallink, playlink, current, resolution);
				if (isOrderedBroadcast())
					abortBroadcast();
			} else if (CommonConstant.ACTION_VIDEO_PARSEFAIL.equals(action)) {
				String originallink = intent.getStringExtra("original");
				onVideoParseFail(originallink);
				if (isOrderedBroadcast())
					abortBroadcast();
			} else if (ACTION_HLS_SEEK.equals(action)) {
				// Falls back to -1 when the broadcast carries no position.
				int position = intent.getIntExtra("position", -1);
				onVideoSeekTo(position);
			} else if (ACTION_HLS_PAUSE.equals(action)) {
				onHlsPause();
			} else if (ACTION_HLS_RESUME.equals(action)) {
				onHlsResume();
			} else if (ACTION_HLS_BYTERATE.equals(action)) {
				// Takes the text between "speed:" and "KB/s", so "buf speed: 120 KB/s" yields
				// "120". Text without both markers in that order is ignored.
				String text = intent.getStringExtra("byterate");
				if (text == null)
					return;
				String speed = null;
				int start = text.indexOf("speed:");
				int end = text.indexOf("KB/s");
				if (end > start && start > -1) {
					speed = text.substring(start + 6, end);
				}
				if (speed == null)
					return;
				onHlsBuffering(speed.trim());
			}
		}
	};
}
