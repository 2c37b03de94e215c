package com.velvadex.android.dal.poi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.GsonFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic wrapper class to hold the JSON response from the MMF POI API. The generic
 * type should be set to the data type containing the actual result data.
 * 
 * @param <T> data type for the POI data
 */
public class PoiRetrieverResponse<T> {
	
	/**
	 * Initialized so getData and getErrors work on an instance made through newInstance() in the
	 * fallback.
	 */
	private PoiResult<T> poiResponse = new PoiResult<T>(); 

	/**
	 * @return result specific data
	 */
	public T getData() {
		return poiResponse.items;
	}
	
	/**
	 * @return result errors
	 */
	public List<String> getErrors() {
		return poiResponse.errors;
	}
	
	/**
	 * @param error set an error into the result errors list
	 */
	protected void setError(String error) {
		// Replaces any existing errors with a single entry.
		poiResponse.errors = new ArrayList<String>(1);
		poiResponse.errors.add(error);
	}
	
	/**
	 * Utility function to parse an input stream into a POI retriever response. The passed
	 * result class' generic type should match that of this class.
	 * 
	 * @param data input stream containing the results
	 * @param resultClass the parsed response object
	 * @return parsed response object with result data
	 */
	public static <T extends PoiRetrieverResponse<?>> T fromJson(InputStream data, Class<T> resultClass)
	{
		T response = null;
		try {
			BufferedInputStream bufferedData = null;
			if (data instanceof BufferedInputStream) {
				bufferedData = (BufferedInputStream) data;
			} else {
				bufferedData = new BufferedInputStream(data);
			}
			// The mark is set, but this method never resets to it.
			bufferedData.mark(1024*1024); // 1MB should be reasonable buffer
			Reader reader = new InputStreamReader(bufferedData);
			Gson gson = GsonFactory.getInstance();
			response = gson.fromJson(reader, resultClass);
		}
		catch (JsonSyntaxException e) {
			// Only JsonSyntaxException is handled; other exceptions propagate. The result has null
			// data and one error. If the class cannot be instantiated, null is returned.
			MmfLogger.error("JSON parse failed", e);
			// Return an empty response carrying the parse error
			try {
				response = resultClass.newInstance();
				response.setError(e.getMessage());
			} catch (InstantiationException ie) {
				MmfLogger.error("JSON parse failed", ie);
			} catch (IllegalAccessException ie) {
				MmfLogger.error("JSON parse failed", ie);
			}
		}
		
		return response;
	}
}
