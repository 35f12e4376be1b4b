package com.galtator.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HLSServiceTest {

	@Test
	public void startsRelayOnPreferencePorts() throws Exception {
		int tcpport = freePort();
		int udpport = freePort();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("hls", 4).edit().putString("tcpport", String.valueOf(tcpport))
				.putString("udpport", String.valueOf(udpport)).putString("sectxt", "00ff7a").commit();

		Robolectric.buildService(HLSService.class).create();

		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", tcpport)) {
				break;
			} catch (java.io.IOException ex) {
				if (System.currentTimeMillis() > deadline) {
					fail("tcp port " + tcpport + " not bound");
				}
				Thread.sleep(50);
			}
		}
		try (DatagramSocket udp = new DatagramSocket(udpport)) {
			fail("udp port " + udpport + " not bound");
		} catch (BindException expected) {
			assertTrue(expected.getMessage() != null);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
