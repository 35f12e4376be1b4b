/*
 * Stand-in for the native HLS relay server (librserver), which is not available here.
 * rserverstart opens the TCP and UDP ports it is given on its own thread and keeps them open;
 * it relays nothing and ignores the key.
 */
package com.galtator.android;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

import com.galtator.android.utils.LogUtils;

public class Rserver {

	private static final String TAG = "Rserver";

	public static void rserverstart(final int tcpport, final int udpport, byte[] key) {
		new Thread(new Runnable() {
			public void run() {
				try {
					DatagramSocket udp = new DatagramSocket(udpport);
					ServerSocket tcp = new ServerSocket(tcpport);
					LogUtils.d(TAG, "listening on " + tcpport + "/" + udp.getLocalPort());
					while (true) {
						Socket client = tcp.accept();
						client.close();
					}
				} catch (IOException ex) {
					LogUtils.e(TAG, "rserver error:" + ex.getMessage());
				}
			}
		}, TAG).start();
	}
}
