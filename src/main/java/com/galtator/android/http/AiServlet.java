/*
 * Answers opt=getVideos with a JSON object holding both configured addresses with the key filled
 * in. Its static withKey and write helpers are reused by ReportServlet and VideoByChannelServlet.
 */
package com.galtator.android.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * /base/ai?opt=getVideos&key=K: where channel K's videos are listed, from the params videos and
 * reserve, in which {key} stands for the channel.
 */
public class AiServlet extends HttpServlet {

	private String videosUrl;
	private String reserveUrl;

	@Override
	public void init(ServletConfig config) {
		videosUrl = config.getInitParameter("videos");
		reserveUrl = config.getInitParameter("reserve");
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String key = request.getParamter("key");
		// Opt is checked first, so a wrong opt gives 404 even when key is missing.
		if (!"getVideos".equals(request.getParamter("opt"))) {
			response.setState(404);
		} else if (key == null || key.length() == 0) {
			response.setState(400);
		} else {
			try {
				JSONObject obj = new JSONObject();
				obj.put("url", withKey(videosUrl, key));
				obj.put("reserveurl", withKey(reserveUrl, key));
				write(response, obj.toString());
			} catch (JSONException ex) {
				response.setState(500);
			}
		}
	}

	static String withKey(String url, String key) throws IOException {
		// Replaces every {key} with the UTF-8 URL-encoded key, so the key a b becomes a+b.
		return url.replace("{key}", URLEncoder.encode(key, "UTF-8"));
	}

	static void write(HttpServletResponse response, String text) throws IOException {
		// Flushes so the text reaches the response before service returns.
		PrintWriter writer = response.getWriter();
		writer.print(text);
		writer.flush();
	}
}
