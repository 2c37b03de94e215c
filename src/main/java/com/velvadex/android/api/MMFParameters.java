/*
 * Collects query pairs in the order they were added and turns them into one query string; unlike a
 * map, a key can be added twice, so (id,1) then (id,2) keeps both.
 */
package com.velvadex.android.api;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Query parameters where a key may repeat.
 */
public class MMFParameters {
	private final List<Pair<String, Object>> parameters = new ArrayList<Pair<String, Object>>();

	public void addParameter(Pair<String, Object> parameter) {
		parameters.add(parameter);
	}

	/**
	 * @return "?k1=v1&k2=v2" with URL-encoded values, "" when there are no parameters
	 */
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		for (Pair<String, Object> p : parameters) {
			// An empty builder marks the first pair, which gets METHOD_DELIMETER; each later pair
			// gets PARAMETER_DELIMETER. Keys are appended as given, and only values are encoded.
			sb.append(sb.length() == 0 ? MMFAPI.METHOD_DELIMETER : MMFAPI.PARAMETER_DELIMETER).append(p.first).append(MMFAPI.VALUE_DELIMETER);
			// A null value leaves the key with an empty value, as "k=".
			if (p.second != null) {
				try {
					sb.append(URLEncoder.encode(String.valueOf(p.second), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return sb.toString();
	}
}
