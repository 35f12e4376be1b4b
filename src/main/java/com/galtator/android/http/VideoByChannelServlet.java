package com.galtator.android.http;

import com.galtator.android.AdotService;
import com.galtator.android.utils.LogUtils;

import java.io.IOException;

/**
 * /getVideoByChannel?type=T&key=K: the cloud's document for channel K at the address that the
 * param named T gives, in which {key} stands for the channel.
 */
public class VideoByChannelServlet extends HttpServlet {

	private static final String TAG = "VideoByChannel";
	private ServletConfig config;

	@Override
	public void init(ServletConfig config) {
		this.config = config;
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String type = request.getParamter("type");
		String key = request.getParamter("key");
		String url = type == null ? "" : config.getInitParameter(type);
		if (url.length() == 0) {
			response.setState(404);
		} else if (key == null || key.length() == 0) {
			response.setState(400);
		} else {
			try {
				AiServlet.write(response, AdotService.getHttpText(AiServlet.withKey(url, key), "UTF-8"));
			} catch (IOException ex) {
				LogUtils.e(TAG, "cloud error:" + ex.getMessage());
				response.setState(500);
			}
		}
	}
}
