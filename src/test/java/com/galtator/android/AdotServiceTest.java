/*
 * Tests AdotService with a real server. When the stored port is taken, the server is expected on
 * the next one, serving 404 for unknown paths and running servlets added to
 * RequestDispatcher.mappings; a later start command then stores the new port. Port and debug
 * broadcasts are expected to update the stored port and CommonConstant.debug.
 */
package com.galtator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.galtator.android.http.HttpServlet;
import com.galtator.android.http.HttpServletRequest;
import com.galtator.android.http.HttpServletResponse;
import com.galtator.android.http.RequestDispatcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdotServiceTest {

	private final AdotServiceSupport service = new AdotServiceSupport();

	@After
	public void tearDown() throws Exception {
		service.destroy();
		// The debug flag is static, so it is reset to keep later tests from inheriting it.
		CommonConstant.debug = false;
	}

	@Test
	public void serverMovesToNextPortAndSelfCheckAdoptsIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The pair makes sure port + 1 is free at check time, for when the server moves off the
		// taken port.
		int port = AdotServiceSupport.freePortPair();
		AdotService.setAdotPort(context, port);
		// Held open for the whole test so the stored port stays busy.
		try (ServerSocket taken = new ServerSocket(port)) {
			assertEquals(port + 1, service.start(new Intent(AdotService.ACTION_STARTSDK)));

			HttpURLConnection nope = AdotServiceSupport.request("http://127.0.0.1:" + (port + 1) + "/nope", null);
			assertEquals(404, nope.getResponseCode());
			assertEquals("AdotServer", nope.getHeaderField("Server"));

			// Added after start; the test expects it to serve the next request.
			RequestDispatcher.mappings.put("/echo", new HttpServlet() {
				public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
					java.io.PrintWriter writer = response.getWriter();
					writer.print(request.getParamter("a") + "|" + request.getParamter("b") + "|"
							+ new String(request.getContent(), "UTF-8"));
					writer.flush();
				}
			});
			HttpURLConnection echo = AdotServiceSupport.request(
					"http://127.0.0.1:" + (port + 1) + "/echo?a=1&b=x%20y", "hello body");
			assertEquals(200, echo.getResponseCode());
			assertEquals("1|x y|hello body", AdotServiceSupport.read(echo));

			assertEquals(port, AdotService.getAdotPort(context));
			service.startCommand(new Intent(AdotService.ACTION_STARTSDK));
			long deadline = System.currentTimeMillis() + 10000;
			// Polled for up to 10 s in real time.
			while (AdotService.getAdotPort(context) != port + 1 && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			assertEquals(port + 1, AdotService.getAdotPort(context));
		}
	}

	@Test
	public void portAndDebugBroadcastsTakeEffect() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AdotService.setAdotPort(context, AdotServiceSupport.freePortPair());
		service.start(new Intent(AdotService.ACTION_STARTSDK));

		context.sendBroadcast(new Intent(AdotService.ACTION_SET_PORT).putExtra("AdotPort", 8456));
		context.sendBroadcast(new Intent(AdotService.ACTION_SET_DEBUG).putExtra("debug", true));
		// Lets the main looper deliver both broadcasts to the service's receivers.
		AdotServiceSupport.idle(10);

		assertEquals(8456, AdotService.getAdotPort(context));
		assertTrue(CommonConstant.debug);
	}
}
