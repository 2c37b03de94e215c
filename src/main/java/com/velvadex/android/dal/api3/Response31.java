package com.velvadex.android.dal.api3;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.dal.GsonFactory;

import java.io.BufferedInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold the JSON response from the MMF v3.1 API
 * @param <T> Data type for the response
 */
public class Response31<T>  {

	/**
	 * Initialized so the getters do not throw on an instance made through newInstance() before any
	 * parsing.
	 */
	@SerializedName("result") private Result31<T> result = new Result31<T>(); 
	
	/**
	 * @return Result specific data
	 */
	public T getData() {
		return result.output;
	}
	
	/**
	 * @return Result errors
	 */
	public List<String> getErrors() {
		return result.errors;
	}
	
	/**
	 * @param error Error to set it into the result errors list
	 */
	private void setError(String error) {
		// Replaces any existing error list with a one-entry list.
		result.errors = new ArrayList<String>(1);
		result.errors.add(error);
	}
	
	/**
	 * @return The result status
	 */
	public Integer getResultStatus() {
		return result.status;
	}
	
	/**
	 * @param status Set the result status
	 */
	private void setResultStatus(Integer status) {
		result.status = status;
	}
	
	/**
	 * Function to write this response object to a file using JSON.
	 * 
	 * @param filename The path and filename of the target file.
	 * @return true if the file was successfully made, false if not.
	 */
	public boolean writeFile(String filename) 
	{		
	    // Returns false only on an IOException from opening or writing; an IOException from close
	    // is ignored and does not change the result.
	    boolean success = false;
	    
	    FileWriter outFile = null;
	    try 
	    {
	    	Gson gson = new Gson();
	    	// FileWriter replaces any existing file at this path and writes with the platform
	    	// default charset.
	    	outFile = new FileWriter(filename);
	    	gson.toJson(this, outFile);

	    	success = true;
	    }
	    catch (IOException e) 
	    {
	    	MmfLogger.warn("Could not save file " + filename, e);
	    }
	    finally 
	    {
	    	if (outFile != null) 
	    	{
	    		try 
	    		{
	    			outFile.close();
	    		} 
	    		catch (IOException e) 
	    		{
	    			// ignore
	    		}
	    	}
	    }
    	
	    return success;
	}
	
	/**
	 * Parses a response. On malformed JSON it retries for status and errors only. Returns null if
	 * the fallback instance cannot be created.
	 */
	public static <T extends Response31<?>> T fromJson(InputStream data, Class<T> classOfResult)
	{
		T response = null;
		
		BufferedInputStream bufferedData = null;
		try 
		{
			// An existing BufferedInputStream is used as is, so the mark below is set on the
			// caller's stream.
			if (data instanceof BufferedInputStream)
			{
				bufferedData = (BufferedInputStream) data;
			}
			else
			{
				bufferedData = new BufferedInputStream(data);				
			}
			// The mark allows the fallback to replay the stream from the start. If the first parse
			// reads past 1MB, reset() throws an IOException, which the fallback handles.
			bufferedData.mark(1024 * 1024); // 1MB should be reasonable buffer
			Reader reader = new InputStreamReader(bufferedData);
			Gson gson = GsonFactory.getInstance();
			response = gson.fromJson(reader, classOfResult);
		}
		catch (JsonSyntaxException e)
		{
			// The fallback needs an accessible no-arg constructor on classOfResult. Otherwise
			// response stays null and null is returned.
			try 
			{
				// We have errors or API changes probably. Try to parse that
				response = classOfResult.newInstance();
				// Re-read the buffered data, keeping only the status and errors
				bufferedData.reset();
				Reader reader = new InputStreamReader(bufferedData);
				Gson gson = GsonFactory.getInstance();
				// Parses against a fixed List<Void> output type so that only status and errors are
				// kept. The typed output is then cleared.
				Response31_Errors errorsArray = gson.fromJson(reader, Response31_Errors.class);
				((Response31<?>) response).result.output = null;
				((Response31<?>) response).result.status = errorsArray.result.status;
				((Response31<?>) response).result.errors = errorsArray.result.errors;
			} 
			catch (InstantiationException pe) 
			{
				MmfLogger.error("Parsing Error Failed", pe);
				// response is null when newInstance failed, so there is nothing to mark.
				if (response != null) {
					((Response31<?>) response).setResultStatus(-1);
					((Response31<?>) response).setError(pe.getMessage());
				}
			} 
			catch (IllegalAccessException pe) 
			{
				MmfLogger.error("Parsing Error Failed", pe);
				if (response != null) {
					((Response31<?>) response).setResultStatus(-1);
					((Response31<?>) response).setError(pe.getMessage());
				}
			} 
			catch (IOException | JsonSyntaxException pe) 
			{
				MmfLogger.error("Parsing Error Failed", pe);
				if (response != null) {
					((Response31<?>) response).setResultStatus(-1);
					((Response31<?>) response).setError(pe.getMessage());
				}
			} 
			// Unless a step above already set -1, any recovered status and errors are replaced by
			// -1 and the original parse message.
			if (response != null && response.getResultStatus().intValue() != -1)
			{
				((Response31<?>) response).setResultStatus(-1);
				((Response31<?>) response).setError("Object Parsing Error: " + e.getMessage());
			}
		}

		return response;
	}	
	
	private static class Response31_Errors {
		@SerializedName("result") public Result31_Errors result;
		
		private static class Result31_Errors extends Result31<List<Void>> {
		}
	}
}
