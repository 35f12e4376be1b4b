/*
 * Holds one servlet's settings read from a JSON object with name, class and an optional params
 * object, and serves the params as string init parameters.
 */
package com.galtator.android.http;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServletConfig {

	private String servletClass;

	private String name = "";

	private JSONObject params = new JSONObject();

	public ServletConfig(JSONObject jsonObject) {
		this.name = jsonObject.optString("name");
		this.servletClass = jsonObject.optString("class");
		// optJSONObject gives null when params is absent, hence the null checks below.
		this.params = jsonObject.optJSONObject("params");
	}

	public String getInitParameter(String name) {
		if (params != null) {
			// optString gives an empty string for a missing key.
			return params.optString(name);
		}
		return null;
	}

	public String[] getInitParameterNames() {
		String[] value = new String[0];
		if (params != null) {
			JSONArray names = params.names();
			if (names != null) {
				int l = names.length();
				value = new String[l];
				for (int i = 0; i < l; i++) {
					value[i] = names.optString(i);
				}
				return value;
			}
		}
		return value;
	}

	public String getServletClass() {
		return servletClass;
	}

	public String getName() {
		return name;
	}
}
