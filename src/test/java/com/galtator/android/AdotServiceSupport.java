package com.galtator.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

/** Runs AdotService as the app joins it: created, given start commands, its clock moved on. */
class AdotServiceSupport {

	ServiceController<AdotService> controller;
	/** The cloud or web stand-in a test started, stopped with the service. */
	CloudStandIn web;

	AdotServiceSupport() {
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
	}

	/** Creates the service and gives it a start command; returns the port its self-check starts the server on. */
	int start(Intent intent) throws Exception {
		controller = Robolectric.buildService(AdotService.class, intent).create().startCommand(0, 1);
		idle(1500);
		long deadline = System.currentTimeMillis() + 10000;
		while (server() == null || !server().isRunning()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("AdotServer did not start");
			}
			Thread.sleep(100);
		}
		waitForPort(server().getPort());
		return server().getPort();
	}

	private static AdotServer server() throws Exception {
		return (AdotServer) serverField().get(null);
	}

	private static Field serverField() throws Exception {
		Field server = AdotService.class.getDeclaredField("adotServer");
		server.setAccessible(true);
		return server;
	}

	void startCommand(Intent intent) {
		controller.withIntent(intent).startCommand(0, 2);
		idle(1500);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the main looper run, in real time, until the condition holds. */
	static void await(java.util.function.BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in time");
			}
			idle(50);
			Thread.sleep(50);
		}
	}

	/** Waits until the server answers on the port. */
	static void waitForPort(int port) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException ex) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("nothing answers on " + port);
				}
				Thread.sleep(100);
			}
		}
	}

	/** A port that is free, with the next one free too. */
	static int freePortPair() throws Exception {
		while (true) {
			try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
				return first.getLocalPort();
			} catch (java.io.IOException ex) {
			}
		}
	}

	static HttpURLConnection request(String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return connection;
	}

	static String read(HttpURLConnection connection) throws Exception {
		InputStream ins = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (ins != null) {
			ins.transferTo(bos);
		}
		return bos.toString("UTF-8");
	}

	/** Destroys the service, stops the stand-in, and drops the server it kept in its static field for the next test. */
	void destroy() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		if (web != null) {
			web.stop();
		}
		serverField().set(null, null);
	}
}
