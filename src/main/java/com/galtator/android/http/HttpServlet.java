/*
 * Abstract base for request handlers: subclasses implement service to fill a response, and may
 * override the empty init and onDestroy hooks; port and context are plain public fields.
 */
package com.galtator.android.http;

import android.content.Context;

import java.io.IOException;

public abstract class HttpServlet {
	public int port;

	public Context context;

	public void setPort(int port) {
		this.port = port;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public abstract void service(HttpServletRequest request, HttpServletResponse response) throws IOException;

	public void init(ServletConfig config) {

	}

	public void onDestroy() {

	}
}
