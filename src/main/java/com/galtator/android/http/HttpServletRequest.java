/*
 * Parses one HTTP request from an input stream into method, URI, query parameters, headers and
 * body. parse reads until the blank line that ends the header block, splits the request line and
 * the header lines, then reads as many more body bytes as Content-Length asks for.
 * getRequestDispatcher rewrites uri and hands off to RequestDispatcher's shared, cached lookup.
 */
package com.galtator.android.http;

import com.galtator.android.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

public class HttpServletRequest {

	private static final String TAG = "HttpServer";

	public HashMap<String, String> headers = new HashMap<String, String>();

	private byte[] content;

	private HashMap<String, String> parameters = new HashMap<String, String>();

	public byte[] getContent() {
		return content;
	}

	public String method;
	public String uri;

	public String remoteip;

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String getParamter(String key) {
		return parameters.get(key);
	}

	/**
	 * Returns null when the stream ends before any byte arrives; ip is stored as remoteip and,
	 * when it is not local, turns on logging of each header line.
	 */
	public static final HttpServletRequest parse(InputStream ins, String ip) throws IOException {
		HttpServletRequest request = null;

		// data keeps every byte read so far; bytes is a 256-byte read buffer; pos ends up at the
		// first CR of the CRLFCRLF header terminator.
		byte[] data = null, bytes = new byte[256];
		int readed = 0, pos = 0, start2 = 0;
		while ((readed = ins.read(bytes)) != -1) {

			// 先将原始数据保存起来
			if (data == null) {
				data = new byte[readed];
				System.arraycopy(bytes, 0, data, 0, readed);
			} else {
				byte[] temp = new byte[data.length + readed];
				System.arraycopy(data, 0, temp, 0, data.length);
				System.arraycopy(bytes, 0, temp, data.length, readed);
				data = temp;
			}

			// 把头部信息取出,结束符是两个0D0A
			for (int i = start2; i < data.length - 3; i++) {
				if (data[i] == 0x0d && data[i + 1] == 0x0A && data[i + 2] == 0x0d && data[i + 3] == 0x0A) {
					pos = i;
					break;
				}
			}

			// 找到了头部信息
			if (pos > 0) {
				break;
			}

			// 每次比较只比较剩余的数据
			start2 = Math.max(0, data.length - 4);
		}
		if (data == null) {
			return null;
		}
		// 头部数据
		String str = null;
		// With no terminator found, the whole buffer is treated as header text.
		if (pos > 0) {
			str = new String(data, 0, pos, "UTF-8");
		} else {
			str = new String(data, "UTF-8");
		}
		String lines[] = str.split("\r\n");
		if (lines.length == 0) {
			return null;
		}
		request = new HttpServletRequest();

		request.remoteip = ip;

		if (!"127.0.0.1".equals(ip) && !"localhost".equals(ip)) {
			LogUtils.d(TAG, "=========" + Thread.currentThread().getName() + " =====");
		}

		for (int i = 0; i < lines.length; i++) {
			final String line = lines[i];
			if (!"127.0.0.1".equals(ip) && !"localhost".equals(ip)) {
				LogUtils.d(TAG, line);
			}
			if (i == 0) {
				// 第一行
				int idx = line.indexOf('/');
				int lastSlash = -1;// 查找最后一个/
				String uri = line.substring(idx);// 剩余的后面
				String params = "";
				lastSlash = uri.lastIndexOf('/');
				if (lastSlash > 5) {
					uri = uri.substring(0, lastSlash - 5);
				}
				// The method is the first whitespace-separated token of the request line.
				request.method = new StringTokenizer(line).nextElement().toString();
				idx = uri.indexOf("?");
				if (idx != -1) {
					params = uri.substring(idx + 1);// 参数字符串var=xxx&xx=xx
					uri = uri.substring(0, idx);
					// 分析参数
					String[] pp = params.split("&");
					for (int j = 0; j < pp.length; j++) {
						String p = pp[j];

						// Limit 2 keeps any further '=' inside the value; a pair with no '=' maps
						// its key to null, and a value that fails to decode is kept raw.
						String[] tmp = p.split("=", 2);
						String key = tmp[0];
						String value = null;
						if (tmp.length > 1) {
							value = tmp[1];
							try {
								// 对参数进行解码
								value = URLDecoder.decode(value, "UTF-8");
							} catch (Exception ex) {

							}
						}

						request.parameters.put(key, value);
					}
				}

				request.uri = uri;
			
			}

			/**
			 * HTTP请求头部
			 */
			else {
				// Only ": " with a space separates name from value; lines without it are skipped.
				int idx = line.indexOf(": ");// 每一项都是后面有个空格
				if (idx != -1) {
					final String name = line.substring(0, idx);
					final String value = line.substring(idx + 2);
					// Content-Length is stored under one fixed spelling whatever its case, so the
					// lookup below finds it; other names keep their case.
					request.headers.put("Content-Length".equalsIgnoreCase(name) ? "Content-Length" : name, value);
				}
			}
		}

		if (request.headers.containsKey("Content-Length")) {
			int length = Integer.parseInt(request.headers.get("Content-Length"));
			if (length > 0) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					// offset is the number of body bytes already pulled in past the four
					// terminator bytes while reading the headers.
					int offset = data.length - (pos + 4);
					if (pos > 0 && offset > 0) {
						bos.write(data, pos + 4, offset);
					}
					length -= offset;

					if (length > 0) {
						// Each read asks for at most 1514 bytes and never more than is still owed;
						// the loop ends when the count reaches zero or the stream ends.
						bytes = new byte[Math.min(1514, length)];
						while ((readed = ins.read(bytes)) != -1) {
							bos.write(bytes, 0, readed);
							length -= readed;
							if (length == 0) {
								break;
							}
							bytes = new byte[Math.min(1514, length)];
						}
					}
					request.content = bos.toByteArray();
				} finally {
					if (bos != null) {
						bos.close();
					}
				}

			}
		}

		return request;
	}

	public void clear() {
		this.content = null;
		this.uri = null;
		this.headers.clear();
		this.method = null;
		this.remoteip = null;
	}

	/**
	 * Asking for the URI already set returns EMPTY, whose forward sets 404; any other URI replaces
	 * uri before the lookup.
	 */
	public RequestDispatcher getRequestDispatcher(String uri) {
		if (this.uri.equals(uri)) {
			return RequestDispatcher.EMPTY;
		}
		this.uri = uri;
		return RequestDispatcher.getRequestDispatcher(uri);
	}
}
