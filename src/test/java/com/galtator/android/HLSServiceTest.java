/*
 * Checks that creating HLSService opens relay ports. The TCP and UDP ports come from the "tcpport"
 * and "udpport" strings in the "hls" preferences, which are written before the service is created.
 */
package com.galtator.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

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
		// commit writes synchronously, so the values are stored before create runs.
		context.getSharedPreferences("hls", Context.MODE_MULTI_PROCESS).edit().putString("tcpport", String.valueOf(tcpport))
				.putString("udpport", String.valueOf(udpport)).putString("sectxt", "00ff7a").commit();

		Robolectric.buildService(HLSService.class).create();

		// The TCP side is checked by waiting until the port accepts.
		AdotServiceSupport.waitForPort(tcpport);
		// The UDP side is checked by trying to bind it here. Success means nothing holds the port
		// and reaches fail, while BindException is the passing case.
		try (DatagramSocket udp = new DatagramSocket(udpport)) {
			fail("udp port " + udpport + " not bound");
		} catch (BindException expected) {
			assertTrue(expected.getMessage() != null);
		}
	}

	/**
	 * Port 0 makes the OS pick a free port. The socket closes on return, leaving that number
	 * unbound for the test to reuse.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
