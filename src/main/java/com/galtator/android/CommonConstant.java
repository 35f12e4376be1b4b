/*
 * Holds shared constants for broadcast action names, intent extra keys, player status codes and
 * handler message ids. It also has a few mutable static fields that any class in the same process
 * can read and write. Both the keys and the action strings must match on the sending and the
 * receiving side. For example, BasePlayerActivity listens for the start and parse-result actions
 * and reads the url key.
 */
package com.galtator.android;

public class CommonConstant {

	public static final String PLAYER_DURATION = "duration";
	public static final String PLAYER_STATE = "playing";
	public static final String PLAYER_POSITION = "position";
	/**
	 * Used both as the intent extra name and as the JSON field name that
	 * BasePlayerActivity.getVideoUrl reads.
	 */
	public static final String KEY_URL = "url";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DEVICE = "device";
	public static final String KEY_DEGREE = "degree";
	public static final String KEY_JSON = "jsonurl";
	public static final String KEY_USER = "user";
	public static final String KEY_ORIGINAL = "original";
	public static final String KEY_DEFINITION = "definition";

	/**
	 * Player state codes, distinct values from 0 to 6; playstate below holds one of them.
	 */
	public static final int STATUS_STOPED = 0;
	public static final int STATUS_START = 1;
	public static final int STATUS_PLAYING = 2;
	public static final int STATUS_PAUSE = 3;

	public static final int STATUS_ERROR = 4;

	public static final int STATUS_RETRY = 5;
	public static final int STATUS_READY = 6;
	public static final int CONTINUEPLAY_MAX_COUNT = 100;

	public static final String ACTION_SHOWIMG = "com.galtator.action.SHOW_IMG";
	public static final String ACTION_SDK_PLAYER_START = "com.galtator.sdk.action.PLAY_VIDEO_START";
	public static final String ACTION_PLAYER_START = "com.galtator.action.PLAY_VIDEO_START";
	public static final String ACTION_PLAYER_SEEK = "com.galtator.action.PLAY_VIDEO_SEEK";
	public static final String ACTION_PLAYER_PAUSE = "com.galtator.action.PLAYVIDEO_PAUSE";
	public static final String ACTION_PLAYER_STOP = "com.galtator.action.PLAYVIDEO_STOP";
	public static final String ACTION_PLAYER_SET_DEFINITION = "com.galtator.action.PLAYVIDEO_SETDEF";
	public static final String ACTION_VIDEO_PARSEOK = "com.galtator.action.PARSE_VIDEO_OK";
	public static final String ACTION_VIDEO_PARSEFAIL = "com.galtator.action.PARSE_VIDEO_FAIL";
	public static final String ACTION_UPGRADEAPK = "com.galtator.action.UPGRADE_APK";
	public static final String ACTION_IMAGE_ROTATE = "com.galtator.action.ROTATE_IMG";

	/**
	 * Message ids, 1 to 9 for actions and -1 for failure.
	 */
	public static final int WHAT_STARTPLAY = 1;
	public static final int WHAT_STOPPLAY = 2;
	public static final int WHAT_PAUSEPLAY = 3;
	public static final int WHAT_SEEKPLAY = 4;
	public static final int WHAT_SET_DEFINITION = 5;
	public static final int WHAT_LOADIMG = 6;
	public static final int WHAT_ROTATE = 7;
	public static final int WHAT_DOWN_OK = 8;
	public static final int WHAT_SHOWIMG = 9;

	public static final int WHAT_FAIL = -1;

	// Player ----------------------------------------------------
	public static int playstate = STATUS_PLAYING;
	/**
	 * Process-wide mutable player state without synchronization; each process that loads this
	 * class has its own copy.
	 */
	public static int position = 0;
	public static int duration = 0;

	public static boolean showWebBeforePlay = false;

    //show debug info
    public static boolean debug = false;

    //adot enable recommend list
    public static boolean enableRecommend = false;

    public static boolean applist = true;
}
