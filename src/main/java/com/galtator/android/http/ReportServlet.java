/*
 * Builds the report URL from device details and the first active card's address, fetches it
 * through AdotService.getHttpText, and writes the reply through AiServlet.write.
 */
package com.galtator.android.http;

import com.galtator.android.AdotService;
import com.galtator.android.utils.DeviceUtils;
import com.galtator.android.utils.LogUtils;
import com.galtator.android.utils.NetworkCardInfo;
import com.galtator.android.utils.NetworkUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * /base/report: reports this box (id, name, version, address, port) to the address in the param
 * report, unless the report switches are off, and answers with the cloud's reply.
 */
public class ReportServlet extends HttpServlet {

	private static final String TAG = "ReportServlet";
	private String reportUrl;

	@Override
	public void init(ServletConfig config) {
		reportUrl = config.getInitParameter("report");
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// With either switch off, it returns without writing anything or setting a state.
		if (!DeviceUtils.isReportState(context) || !DeviceUtils.getSyncAble(context)) {
			LogUtils.d(TAG, "report is off");
			return;
		}
		ArrayList<NetworkCardInfo> cards = NetworkUtils.getActiveCards();
		// With no active card, the loopback address is reported.
		String ip = cards.isEmpty() ? "127.0.0.1" : cards.get(0).getIp();
		// Id, name and version are URL-encoded; port is the value MyHttpServer passed through
		// setPort.
		String url = reportUrl + "?id=" + URLEncoder.encode(String.valueOf(DeviceUtils.getUuid(context)), "UTF-8")
				+ "&name=" + URLEncoder.encode(DeviceUtils.getBoxName(context), "UTF-8")
				+ "&version=" + URLEncoder.encode(DeviceUtils.getVersion(context), "UTF-8")
				+ "&ip=" + ip + "&port=" + port;
		try {
			AiServlet.write(response, AdotService.getHttpText(url, "UTF-8"));
		} catch (IOException ex) {
			LogUtils.e(TAG, "report error:" + ex.getMessage());
			response.setState(500);
		}
	}
}
