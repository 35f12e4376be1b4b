package com.galtator.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.VideoView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the SDK as a box does, Robolectric doing Android's part, until interrupted.
 * mvn -q test -Dtest=AdotStart [-Durl=URL] [-Dchannel=K] [-Dhls.tcpport=P -Dhls.udpport=P -Dhls.sectxt=HEX] [-Ddebug=true]
 */
@RunWith(RobolectricTestRunner.class)
public class AdotStart {

	private final Application app = RuntimeEnvironment.getApplication();
	private final HashMap<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();

	@Test
	public void run() throws Exception {
		// Sends Robolectric's log output to stdout so the SDK's log lines show.
		ShadowLog.stream = System.out;
		Process cloud = new ProcessBuilder("python3", "-m", "http.server", "8400", "--bind", "127.0.0.1", "--directory",
				"stubs/cloud").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The loop below never returns, so the Python server is stopped when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(cloud::destroy));
		// Makes android.os.Process.myPid report the JVM's real pid, which MyHttpServer includes in
		// its scan replies.
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		app.sendBroadcast(new Intent(AdotService.ACTION_STARTSDK));
		step();
		// Boolean.getBoolean reads the debug system property and gives false when it is absent.
		app.sendBroadcast(new Intent(AdotService.ACTION_SET_DEBUG).putExtra("debug", Boolean.getBoolean("debug")));
		if (System.getProperty("hls.tcpport") != null) {
			// commit writes the preferences synchronously, before the HLS service is started;
			// sectxt defaults to empty text.
			app.getSharedPreferences("hls", Context.MODE_MULTI_PROCESS).edit().putString("tcpport", System.getProperty("hls.tcpport"))
					.putString("udpport", System.getProperty("hls.udpport"))
					.putString("sectxt", System.getProperty("hls.sectxt", "")).commit();
			app.startService(new Intent("com.galtator.action.START_HLS").setPackage(app.getPackageName()));
		}
		if (System.getProperty("url") != null) {
			app.sendBroadcast(new Intent(CommonConstant.ACTION_PLAYER_START).putExtra("url", System.getProperty("url")));
		}
		Activity player = null;
		String played = null, toast = null;
		for (long tick = 0;; tick++) {
			step();
			if (tick % 300 == 299) { // as the service's 30 s alarm does
				app.sendBroadcast(new Intent(AdotService.ACTION_STARTSDK));
			}
			// This fires about 60 steps of 100 ms into the loop.
			if (tick == 60 && System.getProperty("channel") != null) {
				// Builds its own RemoteService instance and wraps the binder that onBind returns.
				IRemote remote = IRemote.Stub.asInterface(Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
				try {
					System.out.println("videos: " + remote.getVideoByChannel(System.getProperty("channel")));
					System.out.println("epg: " + remote.getEpgByChannel(System.getProperty("channel")));
				} catch (android.os.RemoteException ex) {
					System.out.println("RemoteService: RemoteException for " + System.getProperty("channel"));
				}
			}
			// Each started activity is taken from the queue once and built; player then tracks the
			// newest one.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(started, 0);
				player = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), started)
						.setup().get();
			}
			VideoView video = player == null ? null : AdotPlayerTest.videoView(player);
			// played holds the last printed URI, so each new one prints once.
			if (video != null && shadowOf(video).getVideoURIString() != null && !shadowOf(video).getVideoURIString().equals(played)) {
				played = shadowOf(video).getVideoURIString();
				System.out.println("AdotPlayer plays " + played);
			}
			if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
				toast = ShadowToast.getTextOfLatestToast();
				System.out.println("Toast: " + toast + (player != null && player.isFinishing() ? " (player finishes)" : ""));
			}
		}
	}

	/** Moves Android's clock on in real time and gives each started service its start command. */
	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(100);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Implicit intents are resolved to a component through the package manager.
			ComponentName component = intent.getComponent() != null ? intent.getComponent()
					: app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
			ServiceController<?> controller = services.get(component.getClassName());
			// The first intent for a class creates its service; later ones reuse that controller,
			// so onCreate runs once per class.
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(android.app.Service.class), intent).create();
				services.put(component.getClassName(), controller);
			}
			controller.withIntent(intent).startCommand(0, 1);
		}
	}
}
