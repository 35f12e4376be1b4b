/*
 * Maps request paths to servlets: mappings holds the registered servlets and dispatchers caches
 * one dispatcher per path, which forward uses to call the servlet's service or set 404 when none
 * is bound.
 */
package com.galtator.android.http;

import com.galtator.android.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;

public class RequestDispatcher {

	private static final String TAG = "RequestDispatcher";

	public static HashMap<String, HttpServlet> mappings = new HashMap<String, HttpServlet>();

	public static HashMap<String, RequestDispatcher> dispatchers = new HashMap<String, RequestDispatcher>();

	private HttpServlet servlet;

	public static final RequestDispatcher EMPTY = new RequestDispatcher();

	public RequestDispatcher() {

	}

	public void forward(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (servlet != null) {
			servlet.service(request, response);
		} else {
			response.setState(404);
		}
	}

	/**
	 * The servlet is bound when a path is first looked up, so a servlet put into mappings after
	 * that first lookup is not seen for that path.
	 */
	public static synchronized RequestDispatcher getRequestDispatcher(String path) {
		RequestDispatcher dispatcher = dispatchers.get(path);
		if (dispatcher == null) {
			dispatcher = new RequestDispatcher();
			dispatcher.servlet = mappings.get(path);
			dispatchers.put(path, dispatcher);

			LogUtils.d(TAG, "put uri " + path);
		}
		return dispatcher;
	}
}
