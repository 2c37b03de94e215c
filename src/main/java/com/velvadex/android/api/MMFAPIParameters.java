package com.velvadex.android.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of an API call in the order they were put; MMFAPI.composeParams adds the common ones.
 */
public class MMFAPIParameters {
	private static final String FORMAT_PARAMETER = "format";

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public MMFAPIParameters() {
	}

	/**
	 * @param format reply format asked of the API ("json" or "xml")
	 */
	public MMFAPIParameters(String format) {
		put(FORMAT_PARAMETER, format);
	}

	public MMFAPIParameters put(String key, Object value) {
		parameters.put(key, value == null ? null : String.valueOf(value));
		return this;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
