package com.galtator.android;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The JDK's HttpServer over stubs/cloud on 127.0.0.1, as the shipped servlet list expects; tests may add pages. */
class CloudStandIn {

	/**
	 * Written on the server's handler thread and read on the test thread.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	/** path to {content type, body} */
	final HashMap<String, String[]> pages = new HashMap<String, String[]>();
	private HttpServer server;

	static CloudStandIn start(int port) throws IOException {
		CloudStandIn cloud = new CloudStandIn();
		cloud.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		cloud.server.createContext("/", exchange -> {
			// The full URI is kept, query included, so tests can match prefixes such as
			// "/report.json?id=".
			cloud.requests.add(exchange.getRequestURI().toString());
			// getPath drops the query, so pages and files are looked up by path alone.
			String path = exchange.getRequestURI().getPath();
			File file = new File("stubs/cloud", path);
			String[] page = cloud.pages.get(path);
			// A page overrides a file at the same path. A null body means neither exists.
			byte[] body = page != null ? page[1].getBytes("UTF-8") : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.getResponseHeaders().add("Content-Type", page != null ? page[0] : "application/json");
			// A length of -1 sends headers with no body, which the 404 case needs.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		cloud.server.start();
		return cloud;
	}

	void stop() {
		server.stop(0);
	}
}
