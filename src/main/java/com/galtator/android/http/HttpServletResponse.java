/*
 * Collects a response in memory and writes it as HTTP/1.1 text: handlers set a status, headers and
 * a body, then output sends the status line, a Server header, the stored headers and a computed
 * Content-Length, followed by the body. The body buffer is created on first request for a stream
 * or writer and is dropped after output.
 */
package com.galtator.android.http;

import com.galtator.android.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class HttpServletResponse {
	/**
	 * Created lazily and shared by getOutputStream and getWriter, so both write into the same
	 * buffer.
	 */
	private ByteArrayOutputStream body = null;

	private HashMap<String, String> headers = new HashMap<String, String>();

	private String status = "HTTP/1.1 200 OK";

	public OutputStream getOutputStream() {
		if (body == null) {
			body = new ByteArrayOutputStream();
		}
		return body;
	}

	public PrintWriter getWriter() throws IOException {
		if (body == null) {
			body = new ByteArrayOutputStream();
		}
		// Autoflush pushes text into body only on println, printf or format; after plain print the
		// writer needs a flush before output.
		return new PrintWriter(new OutputStreamWriter(body, "UTF-8"), true);
	}

	/**
	 * Codes not listed fall to the default: 502 becomes 500 Internal Server Error, while 204 or
	 * 418 become 200 OK.
	 */
	public void setState(int state) {
		switch (state) {
		case 101:
			status = "HTTP/1.1 101 Switching Protocols";
			break;
		case 301:
			status = "HTTP/1.1 301 Moved Permanently";
			break;
		case 302:
			status = "HTTP/1.1 302 Found";
			break;
		case 303:
			status = "HTTP/1.1 303 See Other";
			break;
		case 304:
			status = "HTTP/1.1 304 Not Modified";
			break;
		case 401:
			status = "HTTP/1.1 401 Unauthorized";
			break;
		case 400:
			status = "HTTP/1.1 400 Bad Request";
			break;
		case 404:
			status = "HTTP/1.1 404 Not Found";
			break;
		case 403:
			status = "HTTP/1.1 403 Forbidden";
			break;
		default:
			if (state >= 500) {
				status = "HTTP/1.1 500 Internal Server Error";
			} else {
				status = "HTTP/1.1 200 OK";
			}
			break;
		}
	}

	public void setError(int error) {
		setState(error);
	}

	public void sendRedirect(String path) {
		setState(302);
		setHeader("Location", path);
	}

	public void setHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public void output(OutputStream output) throws IOException {
		StringBuffer httpHead = new StringBuffer();

		httpHead.append(status).append("\r\n");

		httpHead.append("Server: AdotServer").append("\r\n");

		// 输出头部
		Set<String> keys = headers.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			String val = headers.get(key);
			httpHead.append(key + ": " + val).append("\r\n");
		}

		// 主体内容长度
		int size = 0;
		if (body != null) {
			size = body.size();
		}
		// Content-Length always comes from the buffered body, 0 when nothing was written.
		httpHead.append("Content-Length: " + size).append("\r\n").append("\r\n");

		LogUtils.d("AdotServer", httpHead.toString());
		// getBytes uses the platform default charset for the header text.
		output.write(httpHead.toString().getBytes());

		if (body != null) {
			try {
				body.writeTo(output);
			} finally {
				// The body is closed and cleared, so a second output sends Content-Length: 0 and
				// no body.
				body.close();
				body = null;
			}
		}

		output.flush();
	}
}
