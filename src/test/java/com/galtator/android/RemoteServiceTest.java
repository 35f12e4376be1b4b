/*
 * Runs AdotService through AdotServiceSupport against a CloudStandIn on port 8400. It checks the
 * service's HTTP servlets by status code, the bound IRemote interface, the report call and the
 * connectivity broadcast path. Each test starts from a fresh cloud and service, and tearDown
 * destroys the service.
 */
package com.galtator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.galtator.android.utils.DeviceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AdotServiceSupport service = new AdotServiceSupport();
	private CloudStandIn cloud;
	private String local;

	@Before
	public void setUp() throws Exception {
		// The cloud is started and handed to the support before the service starts, so it is
		// listening when the service first calls it.
		cloud = service.web = CloudStandIn.start(8400);
		AdotService.setAdotPort(context, AdotServiceSupport.freePortPair());
		// The base URL uses the port that start returns.
		local = "http://127.0.0.1:" + service.start(new Intent(AdotService.ACTION_STARTSDK));
	}

	@After
	public void tearDown() throws Exception {
		service.destroy();
	}

	/**
	 * Only the response code matters here.
	 */
	private int status(String path) throws Exception {
		return AdotServiceSupport.request(local + path, null).getResponseCode();
	}

	@Test
	public void boundRemoteServiceGivesChannelVideosAndEpg() throws Exception {
		// Builds the service, binds with an empty intent and wraps the returned binder as an
		// IRemote.
		IRemote remote = IRemote.Stub.asInterface(
				Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));

		// Answers are JSON strings built from what the cloud serves for each channel.
		JSONObject videos = new JSONObject(remote.getVideoByChannel("cctv1"));
		assertEquals(2, videos.getJSONArray("videos").length());
		assertEquals("News at Seven", videos.getJSONArray("videos").getJSONObject(0).getString("title"));
		JSONObject epg = new JSONObject(remote.getEpgByChannel("cctv5"));
		assertEquals("Football Live", epg.getJSONArray("epg").getJSONObject(0).getString("title"));
		// An unknown channel must reach the caller as a RemoteException.
		try {
			remote.getVideoByChannel("nochannel");
			fail("unknown channel");
		} catch (RemoteException expected) {
		}
	}

	@Test
	public void servletsAnswerErrorStatuses() throws Exception {
		// A missing key gives 400, and an unknown opt or type gives 404. These checks happen
		// before any cloud call.
		assertEquals(400, status("/base/ai?opt=getVideos"));
		assertEquals(404, status("/base/ai?opt=other&key=cctv1"));
		assertEquals(404, status("/getVideoByChannel?type=other&key=cctv1"));
		assertEquals(400, status("/getVideoByChannel?type=epg"));
		// With the cloud stopped, calls that need it fail with 500.
		cloud.stop();
		assertEquals(500, status("/getVideoByChannel?type=epg&key=cctv1"));
		assertEquals(500, status("/base/report"));
		// The cloud is already stopped here, so the reference is cleared.
		service.web = null;
	}

	@Test
	public void reportCarriesBoxIdUnlessOff() throws Exception {
		// The report is the first cloud request, and its first query parameter is the device's
		// uuid.
		assertEquals(200, status("/base/report"));
		assertTrue(cloud.requests.get(0).startsWith("/report.json?id=" + DeviceUtils.getUuid(context) + "&"));

		// Once the online state is off, the servlet still answers 200 but makes no cloud call, so
		// requests stays at 1.
		DeviceUtils.setOnlineState(context, false);
		assertEquals(200, status("/base/report"));
		assertEquals(1, cloud.requests.size());
	}

	@Test
	public void connectivityBroadcastEndsInReport() throws Exception {
		context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// Lets the broadcast's handling run.
		AdotServiceSupport.idle(10);
		// Robolectric only records alarms, so each alarm aimed at a service is fired by hand.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isServiceIntent()) {
				alarm.operation.send();
			}
		}
		// The alarm's intent carries the connectivity action through to a service start.
		Intent scheduled = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("android.net.conn.CONNECTIVITY_CHANGE", scheduled.getAction());
		// No report is made before that intent is delivered.
		assertFalse(cloud.requests.stream().anyMatch(r -> r.startsWith("/report.json")));
		service.startCommand(scheduled);
		// The report is sent off the test thread, so the test polls every 100 ms for up to 5 s.
		long deadline = System.currentTimeMillis() + 5000;
		while (!cloud.requests.stream().anyMatch(r -> r.startsWith("/report.json")) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(cloud.requests.stream().anyMatch(r -> r.startsWith("/report.json")));
	}
}
