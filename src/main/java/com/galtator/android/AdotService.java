/*
 * Runs as a foreground service that keeps one local HTTP server alive among processes embedding
 * this SDK. The server is loaded from a versioned jar copied out of assets. onCreate loads the
 * server and starts a looper thread whose Handler runs the periodic work. It also schedules a
 * 30-second repeating start broadcast and registers a receiver for player, port, debug, parse and
 * seek actions. Each onStartCommand queues SelfCheckRunnable, which scans peers over UDP, starts
 * or stops the server and saves the surviving port in default shared preferences, where
 * getAdotPort(Context) reads it.
 */
package com.galtator.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.galtator.android.utils.DeviceUtils;
import com.galtator.android.utils.LogUtils;
import com.galtator.android.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AdotService extends Service implements Runnable {

	private static final String TAG = "AdotSelfService";
	protected static final String ADOT_JAR = "adot.jar";
	protected static final String UPDATE_ADOT_JAR = "update.adot.jar";
	static final String ACTION_PARSE_REQUEST = "com.galtator.action.PARSE_VIDEO_REQ";
	static final String ACTION_PLAY_WITHSDK = "com.galtator.action.PLAY_VIDEO_START_WITHSDK";
	static final String ACTION_STARTSDK = "com.galtator.action.START_SDK";
	static final String ACTION_ASYNC_SEEK = "com.galtator.action.SEEK_ASYNC";
	static final String ACTION_SET_PORT = "com.galtator.action.NotifyAdotPort";
	static final String ACTION_SET_DEBUG = "com.galtator.action.SetDebug";
	/**
	 * Static, so every service instance in the process shares one server; it stays null while the
	 * jar fails to load.
	 */
	private static AdotServer adotServer;
	private static final int WHAT_ERROR = -1;
	/**
	 * Handled on the looper thread by showing a long toast.
	 */
	private static final int WHAT_PLAY_ERR = -2;
	/**
	 * Written by the looper thread in run and read by onDestroy on the main thread.
	 */
	private volatile Looper mLooper;
	/**
	 * Created on the looper thread; onStartCommand and onDestroy poll until it exists.
	 */
	private Handler mHandler;
	/**
	 * Set in onDestroy and checked under mutex, so a check queued before destruction returns
	 * early.
	 */
	private boolean stop = false;
	private Object mutex = new Object();

	private Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		setNotification();
		stop = false;
		try {
			// A load failure is only logged; adotServer stays null and startServer tries
			// initAdotServer again during a later self-check.
			initAdotServer();
		} catch (Exception ex) {
			LogUtils.e(TAG, "onCreate Error=" + ex.getMessage());
			ex.printStackTrace();
		}
		// The thread builds mHandler, which onStartCommand waits for.
		new Thread(this).start();

		Intent alarmIntent = new Intent(ACTION_STARTSDK);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		// Fires at once, then every 30,000 ms, waking the device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30 * 1000, pi);

		IntentFilter filter = new IntentFilter();
		filter.addAction(CommonConstant.ACTION_PLAYER_START);
		filter.addAction(ACTION_PLAY_WITHSDK);
		filter.addAction(ACTION_SET_PORT);
		filter.addAction(ACTION_SET_DEBUG);
		filter.addAction(ACTION_PARSE_REQUEST);
		filter.addAction(ACTION_ASYNC_SEEK);
		registerReceiver(mReceiver, filter);
		// Sends the channel report once at creation; connectivity changes post it again on the
		// handler.
		new Thread(PostSdkChannel).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action, so nothing is scheduled.
		if (intent == null) {
			return START_REDELIVER_INTENT;
		}
		// Blocks the calling thread in 100 ms waits until run() has created the handler.
		while (mHandler == null) {
			synchronized (this) {
				try {
					this.wait(100);
				} catch (InterruptedException ex) {
				}
			}
		}

		String action = intent.getAction();
		LogUtils.d(TAG, "onStart=" + action);
		// Connectivity change: report to the local server after 1 s and resend the channel. Any
		// other start removes a pending self-check before posting a new one, so a burst of starts
		// within 1 s runs one check.
		if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			mHandler.removeCallbacks(SelfReportRunnable);
			mHandler.postDelayed(SelfReportRunnable, 1000);
			mHandler.post(PostSdkChannel);
		} else {
			mHandler.removeCallbacks(SelfCheckRunnable);
			mHandler.postDelayed(SelfCheckRunnable, 1000);
		}
		return START_REDELIVER_INTENT;
	}

	private Runnable SelfReportRunnable = new Runnable() {
		public void run() {
			try {
				// Uses the port last saved by setAdotPort, 8300 by default.
				String url = "http://127.0.0.1:" + getAdotPort() + "/base/report";
				getHttpText(url, "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private Runnable PostSdkChannel = new Runnable() {
		public void run() {
			try {
				// Query is package name, version code (-1 if unknown) and device uuid, separated
				// by commas.
				String url = "http://stat.vendor.example/sdkchannel?" + getPackageName() + ","
						+ getVersionCode(AdotService.this, getPackageName()) + "," + NetworkUtils.getUuid(AdotService.this);
				getHttpText(url, "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private Runnable SelfCheckRunnable = new Runnable() {
		public void run() {
			// Holding mutex keeps two self-checks from overlapping; the stop flag is read inside
			// it.
			synchronized (mutex) {
				if (stop) {
					return;
				}
				int myPid = android.os.Process.myPid();
				try {
					// for reduce conflict time
					Thread.sleep((int) (Math.random() * 2000 + 1000));
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// pid to port of each process answering the scan, ordered by pid.
				TreeMap<Integer, Integer> pids = getAdotPid();
				// No answer at all, not even from this process, so this process starts its own
				// server.
				if (pids.size() == 0) {
					try {
						startServer();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (pids.size() > 1 && pids.containsKey(myPid)) {
					// More than one adot process exists
					int firstpid = pids.firstKey();
					// Example: pids {1200=8300, 1350=8301}, myPid 1200, main app absent: 1200 is
					// the first key, so it is removed, 8301 gets a report request, this server
					// stops and 8301 is saved below. With the main app present, this process
					// yields whatever its pid.
					boolean mainAppExist = isGaltatorAppExist();
					if (adotServer != null && (mainAppExist || firstpid == myPid)) {
						pids.remove(myPid);
						if (pids.size() == 1) {
							int lastport = pids.get(pids.firstKey());
							try {
								getHttpText("http://127.0.0.1:" + lastport + "/base/report", "UTF-8");
							} catch (Exception ex) {
								LogUtils.e(TAG, "report error:" + ex.getMessage());
							}
						}
						adotServer.stop();
					}
				}
				// Reached after a removal or a single answer; when several processes remain, or
				// this pid is not among them, nothing is saved.
				if (pids.size() == 1) {// change client port
					Iterator<Integer> it = pids.values().iterator();
					int port = it.next();
					LogUtils.d(TAG, "Change Port = " + port);
					setAdotPort(port);
				}
			}
		}
	};

	/**
	 * True when the package set on the intent has any activity, meaning that app is installed.
	 */
	private boolean isGaltatorAppExist() {
		Intent mainIntent = new Intent();
		mainIntent.setPackage("com.galtator.android");
		List<ResolveInfo> infos = getPackageManager().queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
		if (infos == null || infos.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	@SuppressWarnings("deprecation")
	private void setNotification() {
		Notification notification = null;
		// Older platforms get a bare notification; newer ones get one built with a system icon, a
		// title and a text.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notification = new Notification();
			notification.flags = Notification.FLAG_ONGOING_EVENT;
		} else {
			@SuppressWarnings("deprecation")
			Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
					android.R.drawable.ic_menu_always_landscape_portrait);
			android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext());
			builder.setSmallIcon(android.R.drawable.ic_menu_always_landscape_portrait).setLargeIcon(largeIcon)
					.setWhen(System.currentTimeMillis()).setAutoCancel(false).setContentTitle("TV Guard")
					.setContentText("Your Loving Companions");
			notification = builder.build();
		}
		// Set after building, so both branches mark the notification ongoing.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// startForeground needs a non-zero id; a framework string resource id serves as one.
		startForeground(android.R.string.ok, notification);
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		Looper.prepare();
		mLooper = Looper.myLooper();
		// Created after Looper.prepare, so it is bound to this thread's looper.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_PLAY_ERR:
					Toast.makeText(AdotService.this, "\u5f53\u524d\u8fde\u63a5\u65e0\u6cd5\u64ad\u653e!", Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		// Blocks until onDestroy calls mLooper.quit.
		Looper.loop();
	}

	/**
	 * Loads at most twice: after a first failure the versioned jar is deleted so getAdotFile
	 * copies it again from assets, and a second failure propagates.
	 */
	void initAdotServer() throws Exception {
		if (adotServer == null) {
			try {
				loadMyServerCls();
			} catch (Exception e) {
				e.printStackTrace();
				File file = getAdotFile();
				file.delete();
				adotServer = null;
				loadMyServerCls();
			}
		}
	}

	/**
	 * The parent loader is this class's own loader; the loaded class must have a constructor
	 * taking a Context and implement AdotServer.
	 */
	private void loadMyServerCls() throws Exception {
		File adotFile = getAdotFile();
		Class<?> cls = YDClassLoader.forName(adotFile.getAbsolutePath(), "com.galtator.android.http.MyHttpServer",
				AdotService.class.getClassLoader());
		Constructor<?> cons = cls.getDeclaredConstructor(Context.class);
		adotServer = (AdotServer) cons.newInstance(this);
	}

	/**
	 * On IOException the partial file is deleted so the next getAdotFile call copies it again.
	 */
	private void copyFileFromAssets(File file, String assetFile) {
		FileOutputStream fos = null;
		InputStream ins = null;
		try {
			fos = new FileOutputStream(file);
			ins = getAssets().open(assetFile);
			byte[] bytes = new byte[4096];
			int readed = 0;
			while ((readed = ins.read(bytes)) != -1) {
				fos.write(bytes, 0, readed);
			}
			fos.flush();
			fos.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			file.delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private final int getAdotPort() {
		return getAdotPort(getApplicationContext());
	}

	private final void setAdotPort(int port) {
		setAdotPort(getApplicationContext(), port);
	}

	/**
	 * Stored as a string; a missing or unparsable value gives 8300.
	 */
	static final int getAdotPort(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String portText = pref.getString("AdotPort", "8300");
		try {
			return Integer.parseInt(portText);
		} catch (Exception ex) {
			return 8300;
		}
	}

	static final void setAdotPort(Context context, int port) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously before returning.
		pref.edit().putString("AdotPort", String.valueOf(port)).commit();
	}



	/**
	 * Reads the whole body into memory and decodes it with the given charset; connection and read
	 * errors propagate, and the connection is always disconnected.
	 */
	public static final String getHttpText(String url, String encoding) throws IOException {
		URL u = new URL(url);
		ByteArrayOutputStream bos = null;
		HttpURLConnection urlConnection = null;
		BufferedInputStream instream = null;
		try {
			urlConnection = (HttpURLConnection) u.openConnection();
			// Asks for an uncompressed body so the bytes can be decoded directly.
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			bos = new ByteArrayOutputStream();
			instream = new BufferedInputStream(urlConnection.getInputStream(), 8092);
			byte[] bytes = new byte[4096];
			int readed = 0;
			while ((readed = instream.read(bytes)) != -1) {
				bos.write(bytes, 0, readed);
			}
			return new String(bos.toByteArray(), encoding);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception ex) {
				}
			}

			if (instream != null) {
				try {
					instream.close();
				} catch (Exception ex) {
				}
			}
		}
	}



	/**
	 * Loads the server if needed, then binds only when it isn't running yet.
	 */
	private void startServer() throws Exception {
		Log.d(TAG, "StartServer");
		if (adotServer == null) {
			initAdotServer();
		}
		Log.d(TAG, "StartServer2");
		if (adotServer != null && !adotServer.isRunning()) {
			int tryTimes = 0;
			int port = getAdotPort();
			// Ports below 8300, such as 0 saved from a port broadcast without its extra, are
			// raised to 8300.
			if (port < 8300) {
				port = 8300;
			}
			// Tries up to 1000 consecutive ports: if 8300 is bound, 8301 is tried, and so on.
			// Other exceptions from start leave the loop and propagate.
			while (tryTimes < 1000) {
				adotServer.setPort(port);
				try {
					adotServer.start();
					Log.d(TAG, "AdotSDK is running at " + port);
					break;
				} catch (java.net.BindException ex) {
					port++;
					tryTimes++;
				}
			}
		}
	}

	public static final TreeMap<Integer, Integer> getAdotPid() {
		TreeMap<Integer, Integer> pids = new TreeMap<Integer, Integer>();
		int TIMEOUT = 500;// ms
		try {
			InetAddress serverAddress = InetAddress.getByName(System.getProperty("adot.scan.host", "255.255.255.255"));
			DatagramSocket socket = new DatagramSocket();
			sendPacket(socket, serverAddress);
			long startTime = System.currentTimeMillis();
			int elapsedTime = 0;
			while (elapsedTime < TIMEOUT) {
				// Each receive waits at most 100 ms or the time remaining, whichever is less.
				socket.setSoTimeout(Math.min(TIMEOUT - elapsedTime, 100));
				byte buf[] = new byte[1024];
				DatagramPacket packet;
				packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
					// The whole 1024-byte buffer is decoded; trim strips the trailing zero
					// characters after the reply.
					String dataReceived = new String(packet.getData()).trim();

					JSONObject obj = new JSONObject(dataReceived);
					if ("127.0.0.1".equals(obj.optString("ip")) && NetworkUtils.isLocalAddress(packet.getAddress())) {
						int pid = obj.getInt("pid");
						int port = obj.getInt("port");
						if (pid > 0) {
							pids.put(pid, port);
						}
					}
				} catch (org.json.JSONException ex) {
					// Non-JSON replies, or ones missing pid or port, update the elapsed time and
					// resend the scan while time remains.
					elapsedTime = (int) (System.currentTimeMillis() - startTime);
					if (elapsedTime < TIMEOUT) {
						sendPacket(socket, serverAddress);
					}
				} catch (java.net.SocketTimeoutException ste) {
					LogUtils.d(TAG, "getAdotPid SocketTimeoutException:"+ ste.getMessage());
					// Silence for up to 100 ms also resends the scan, so the scan repeats over the
					// 500 ms window.
					elapsedTime = (int) (System.currentTimeMillis() - startTime);
					if (elapsedTime < TIMEOUT) {
						sendPacket(socket, serverAddress);
					}
				}

			}
			socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pids;
	}

	private static void sendPacket(DatagramSocket socket, InetAddress groupAddr) throws IOException {
		// Encoded with the platform default charset.
		byte[] outbuf = "ScanTV".getBytes();
		DatagramPacket packet = new DatagramPacket(outbuf, outbuf.length, groupAddr,
				9000);
		socket.send(packet);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.d(TAG, "action=" + action  + "," + context.getPackageName()
							+ "," + getPackageName());
				
			// Opens this app's SDK player with the url extra, unless that activity is already on
			// top.
			if (CommonConstant.ACTION_PLAYER_START.equals(action)
					|| ACTION_PLAY_WITHSDK.equals(action)) {
				String topClassName = null;
				// The top activity is only looked up before Lollipop; otherwise topClassName stays
				// null and the player is always started.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					try {
						ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						ComponentName component = am.getRunningTasks(1).get(0).topActivity;
						topClassName = component.getClassName();
						LogUtils.d(TAG, "currentApp is " + topClassName);
					} catch (Exception e) {
						LogUtils.e(TAG, "get task err:" + e.getMessage());
					}
				}

				Intent sdkIntent = new Intent(CommonConstant.ACTION_SDK_PLAYER_START);
				// Limits resolution and launch to this app's own package.
				sdkIntent.setPackage(context.getPackageName());
				String playlink = intent.getStringExtra("url");
				sdkIntent.putExtra("url", playlink);
				// Starting an activity from a receiver context requires a new task.
				sdkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				ResolveInfo info = getPackageManager().resolveActivity(sdkIntent, 0);
				if(info == null){
					LogUtils.e(TAG, "ACTION_SDK_PLAYER_START intent is null");
				} else {
					String appcls = info.activityInfo.name;
					LogUtils.d(TAG, "player activityInfo:" + appcls);
					if (appcls != null && appcls.equals(topClassName)) {
						return;
					}
					if (CommonConstant.ACTION_VIDEO_PARSEFAIL.equals(action)) {
						mHandler.sendEmptyMessage(WHAT_PLAY_ERR);
					} else {
						try {
							context.startActivity(sdkIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			} else if (ACTION_SET_PORT.equals(action)) {
				// A missing extra gives 0, which is saved as the port.
				int port = intent.getIntExtra("AdotPort", 0);
				LogUtils.e(TAG, "Set Port = " + port);
				setAdotPort(port);
			} else if(ACTION_SET_DEBUG.equals(action)){
				CommonConstant.debug = intent.getBooleanExtra("debug", false);
			} else if (ACTION_PARSE_REQUEST.equals(action)) {
				final String pageUrl = intent.getStringExtra(CommonConstant.KEY_URL);
				final String srcApp = intent.getStringExtra("srcApp");
				// The page fetch in parseVideo runs on the looper thread, not the receiver's
				// thread.
				mHandler.post(new Runnable() {
					public void run() {
						parseVideo(pageUrl, srcApp);
					}
				});
			} else if (ACTION_ASYNC_SEEK.equals(action)) {
				// Relays the position, -1 if absent, to the package named on the incoming intent.
				Intent seekIntent = new Intent("com.galtator.action.HLS_SEEKTO");
				seekIntent.putExtra("position", intent.getIntExtra("position", -1));
				seekIntent.setPackage(intent.getPackage());
				sendBroadcast(seekIntent);
			}

		}
	};

	/**
	 * Captures a quoted string of characters other than quotes, whitespace, < and >.
	 */
	private static final Pattern QUOTED_LINK = Pattern.compile("[\"']([^\"'\\s<>]+)[\"']");
	private static final String[] PLAY_ENDINGS = { ".m3u8", ".m3u", ".mp4", ".3gp", ".wmv", ".mp3", ".avi", ".rmvb", ".rm" };

	/**
	 * Answers a parse request with the first link in the page to a file the players play directly.
	 */
	private void parseVideo(String pageUrl, String srcApp) {
		String playlink = null;
		try {
			Matcher matcher = QUOTED_LINK.matcher(getHttpText(pageUrl, "UTF-8"));
			while (playlink == null && matcher.find()) {
				try {
					URL link = new URL(new URL(pageUrl), matcher.group(1));
					for (String ending : PLAY_ENDINGS) {
						if (link.getPath().endsWith(ending)) {
							playlink = link.toString();
						}
					}
				} catch (java.net.MalformedURLException ex) {
					// not a link this can follow
				}
			}
		} catch (IOException ex) {
			LogUtils.e(TAG, "parse error:" + ex.getMessage());
		}
		// A null playlink gives the fail action with a null url extra; both results carry the page
		// URL and go only to srcApp's package.
		Intent result = new Intent(playlink != null ? CommonConstant.ACTION_VIDEO_PARSEOK : CommonConstant.ACTION_VIDEO_PARSEFAIL);
		result.putExtra(CommonConstant.KEY_URL, playlink);
		result.putExtra(CommonConstant.KEY_ORIGINAL, pageUrl);
		result.setPackage(srcApp);
		sendBroadcast(result);
	}

	/**
	 * Opens a connection for the Content-Type header; returns "unknow" on IOException and null
	 * when the header is absent.
	 */
	public static String getContentType(String url) {
		HttpURLConnection urlConnection = null;
		try {
			URL u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			return urlConnection.getContentType();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return "unknow";
	}



	/**
	 * Returns -1 when package info can't be read, which goes into the channel report.
	 */
	public static final int getVersionCode(Context mContext, String pName) {
		PackageInfo pinfo = null;
		try {
			pinfo = mContext.getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
		} catch (Exception ex) {
		}
		if (pinfo != null) {
			return pinfo.versionCode;
		} else {
			return -1;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		if (adotServer != null) {
			adotServer.stop();
		}
		while (mHandler == null) {
			synchronized (this) {
				try {
					this.wait(100);
				} catch (InterruptedException ex) {
				}
			}
		}
		stop = true;
		mHandler.removeMessages(WHAT_ERROR);
		mHandler.removeCallbacks(SelfCheckRunnable);
		mHandler.removeCallbacks(SelfReportRunnable);
		mHandler.removeCallbacks(PostSdkChannel);
		// Ends Looper.loop in run, so the looper thread exits.
		mLooper.quit();
	}


	private IBinder mProcessBinder = new ProcessBinder();

	/**
	 * Returned to every bind call, whatever the action.
	 */
	public class ProcessBinder extends Binder {
		String getName() {
			return "AdotService";
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onBind=" + action);
		return mProcessBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * The jar is named after the app's version code and copied from assets when absent.
	 */
	private File getAdotFile() {
		int vcode = DeviceUtils.getVersionCode(mContext, mContext.getPackageName());
		File jarfile = mContext.getFileStreamPath(ADOT_JAR + "." + vcode);
		if (!jarfile.exists()) {
			copyFileFromAssets(jarfile, ADOT_JAR);
		}
		return jarfile;
	}

	/**
	 * True when any service on the device resolves for the action.
	 */
	public boolean isServiceExisting(Context context, String action){
	    PackageManager packageManager = context.getPackageManager();
	    Intent intent = new Intent(action);
	    List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, PackageManager.GET_SERVICES);
	    if(resolveInfo.size()>0){
	        return true;
	    }
	    return false;
	}
}
