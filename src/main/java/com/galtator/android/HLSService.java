/*
 * Runs as a foreground service that starts a native HLS server on creation, using TCP and UDP
 * ports and a key string read from the shared "hls" preferences. Destroying the service kills its
 * whole process, which ends the server with it.
 */
package com.galtator.android;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galtator.android.utils.AESUtils;
import com.galtator.android.utils.LogUtils;

public class HLSService extends Service {

	private static final String TAG = "HLSService";

	private static final String ACTION_START_HLS = "com.galtator.action.START_HLS";

	private MyBind binder = new MyBind();

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		Notification notification = new Notification();
		startForeground(android.R.drawable.bottom_bar, notification);
		startHls();
	}
	
	private int getTcpPort() {
		// The stored value must be a number; a missing or empty value makes parseInt throw, which
		// fails startHls and so onCreate.
		String tmp = getSharedPreferences("hls", MODE_MULTI_PROCESS).getString("tcpport", "");
		return Integer.parseInt(tmp);
	}
	
	private int getUdpPort() {
		String tmp = getSharedPreferences("hls", MODE_MULTI_PROCESS).getString("udpport", "");
		return Integer.parseInt(tmp);
	}

	private synchronized void startHls() {
		int tcpport = getTcpPort();
		int udpport = getUdpPort();
		String sectxt = getSharedPreferences("hls", MODE_MULTI_PROCESS).getString("sectxt", "");
		LogUtils.e(TAG, "start hls server "+tcpport+","+udpport);
		// The key text is converted to bytes by AESUtils before it reaches the native server.
		Rserver.rserverstart(tcpport, udpport, AESUtils.toByte(sectxt));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The log call after this may never run because the process is already gone.
		android.os.Process.killProcess(android.os.Process.myPid());
		LogUtils.d(TAG, "stop hls server ");
	}

	public class MyBind extends Binder {
		public String getName() {
			return "HLS service";
		}
	}
}
