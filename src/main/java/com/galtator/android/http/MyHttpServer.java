/*
 * Serves HTTP for the SDK and answers LAN discovery. start binds the TCP port, loads servlets from
 * the servlets.json asset into the static RequestDispatcher.mappings, and serves each accepted
 * connection on its own thread. UDP port 9000 answers ScanTV datagrams with a reply IP, the
 * process id and the HTTP port. stop closes both sockets, which ends both loops, and calls
 * onDestroy on every mapped servlet.
 */
package com.galtator.android.http;

import android.content.Context;

import com.galtator.android.AdotServer;
import com.galtator.android.utils.LogUtils;
import com.galtator.android.utils.NetworkCardInfo;
import com.galtator.android.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHttpServer implements AdotServer {

	private static final String TAG = "MyHttpServer";
	private static final String SERVLETS_FILE = "servlets.json";
	private static final int SCAN_PORT = 9000;

	private Context mContext;
	private int port = 8300;
	private volatile ServerSocket serverSocket;
	private DatagramSocket scanSocket;

	public MyHttpServer(Context context) {
		mContext = context;
	}

	@Override
	public synchronized void start() throws IOException {
		// Binding first lets a busy port fail start before any servlet loads; if loading then
		// fails, the socket is closed and serverSocket is left unchanged.
		final ServerSocket server = new ServerSocket(port);
		try {
			loadServlets();
		} catch (IOException ex) {
			server.close();
			throw ex;
		}
		// Published only after the servlets are loaded, so isRunning, which other threads read
		// through the volatile field, turns true only with mappings in place.
		serverSocket = server;
		new Thread(new Runnable() {
			public void run() {
				accept(server);
			}
		}, TAG).start();
		try {
			// Created unbound so address reuse can be set before bind; a failure here is only
			// logged, and the HTTP server keeps running.
			scanSocket = new DatagramSocket(null);
			scanSocket.setReuseAddress(true);
			scanSocket.bind(new InetSocketAddress(SCAN_PORT));
			new Thread(new Runnable() {
				public void run() {
					answerScan(scanSocket);
				}
			}, TAG + "Scan").start();
		} catch (IOException ex) {
			LogUtils.e(TAG, "scan port error:" + ex.getMessage());
		}
	}

	private void loadServlets() throws IOException {
		// Clearing both static maps drops servlets from an earlier start; one failing entry aborts
		// the load and leaves the entries before it mapped.
		RequestDispatcher.mappings.clear();
		RequestDispatcher.dispatchers.clear();
		try {
			JSONArray list = new JSONArray(readAsset(SERVLETS_FILE));
			for (int i = 0; i < list.length(); i++) {
				ServletConfig config = new ServletConfig(list.getJSONObject(i));
				HttpServlet servlet = (HttpServlet) Class.forName(config.getServletClass()).newInstance();
				servlet.setContext(mContext);
				servlet.setPort(port);
				servlet.init(config);
				// Keyed by the entry's name; a repeated name replaces the earlier servlet.
				RequestDispatcher.mappings.put(config.getName(), servlet);
			}
		} catch (Exception ex) {
			throw new IOException("servlets error:" + ex.getMessage(), ex);
		}
	}

	private String readAsset(String name) throws IOException {
		InputStream ins = mContext.getAssets().open(name);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int readed = 0;
		while ((readed = ins.read(bytes)) != -1) {
			bos.write(bytes, 0, readed);
		}
		ins.close();
		return bos.toString("UTF-8");
	}

	private void accept(ServerSocket server) {
		// Ends once stop closes the socket: accept then throws, the error is logged, and isClosed
		// turns true.
		while (!server.isClosed()) {
			try {
				final Socket client = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}).start();
			} catch (IOException ex) {
				LogUtils.d(TAG, "accept end:" + ex.getMessage());
			}
		}
	}

	private void serve(Socket client) {
		try {
			HttpServletRequest request = HttpServletRequest.parse(client.getInputStream(),
					client.getInetAddress().getHostAddress());
			// A null request writes nothing; the finally block closes the connection in every
			// case.
			if (request != null) {
				HttpServletResponse response = new HttpServletResponse();
				RequestDispatcher.getRequestDispatcher(request.uri).forward(request, response);
				response.output(client.getOutputStream());
			}
		} catch (Exception ex) {
			LogUtils.e(TAG, "serve error:" + ex.getMessage());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private void answerScan(DatagramSocket socket) {
		byte[] buf = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				// The shared 1024-byte buffer caps the text read, and trim lets a trailing newline
				// through; any other payload is ignored.
				if (!"ScanTV".equals(new String(packet.getData(), 0, packet.getLength()).trim())) {
					continue;
				}
				JSONObject obj = new JSONObject();
				obj.put("ip", getReplyIp(packet.getAddress()));
				obj.put("pid", android.os.Process.myPid());
				obj.put("port", port);
				byte[] out = obj.toString().getBytes("UTF-8");
				socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
			} catch (Exception ex) {
				LogUtils.d(TAG, "scan end:" + ex.getMessage());
			}
		}
	}

	private String getReplyIp(InetAddress from) throws IOException {
		ArrayList<NetworkCardInfo> cards = NetworkUtils.getActiveCards();
		// A sender on this device gets loopback, as does any sender when no card is active;
		// otherwise the first active card's address is given.
		if (NetworkUtils.isLocalAddress(from) || cards.isEmpty()) {
			return "127.0.0.1";
		}
		return cards.get(0).getIp();
	}

	@Override
	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ex) {
			LogUtils.e(TAG, "stop error:" + ex.getMessage());
		}
		if (scanSocket != null) {
			scanSocket.close();
		}
		for (HttpServlet servlet : RequestDispatcher.mappings.values()) {
			servlet.onDestroy();
		}
	}

	@Override
	public boolean isRunning() {
		return serverSocket != null && !serverSocket.isClosed();
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public int getPort() {
		return port;
	}
}
