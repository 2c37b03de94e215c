package com.velvadex.android.dal.api3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Output from result {}
 * 
 * @param <T> Data type of the output object {}
 */
public class Result31<T> {
	@SerializedName("output") public T output;
	@SerializedName("errors") public List<String> errors;
	/**
	 * Null when the JSON has no "status". fromJson sets -1 when parsing fails.
	 */
	@SerializedName("status") public Integer status;
}
