package com.velvadex.android.dal;

import com.velvadex.android.api.MMFAPI;
import com.velvadex.android.common.MmfLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class ServerRequest<DATA>
{

	public static final AtomicInteger requestCounter = new AtomicInteger();
	
	private int httpStatus = 0;
	private DATA httpResponse = null;
	
	/**
	 * Performs an HTTP Get request and parses the response using the derived ServerRequest
	 * class parseResponse() implementation.
	 * 
	 * @param url the URL to request
	 * @return the response code for the request or a default error code
	 */
	public int doGetRequest( String url )
	{
		InputStream is = null;
		
		int curRequestTag = requestCounter.getAndIncrement();
		
		try
		{			
			httpResponse = null;
			
        	MmfLogger.info( "ServerRequest GET(" + curRequestTag + "): " + url);

        	URL urlRequest = new URL(url);
            HttpURLConnection httpConnection  = (HttpURLConnection) urlRequest.openConnection();
            httpConnection.setConnectTimeout(MMFAPI.CONNECTION_TIMEOUT);
            httpStatus = httpConnection.getResponseCode();

            // Check the response
        	MmfLogger.info("ServerRequest GET_STATUS(" + curRequestTag + "): " + httpStatus);
            
            if( httpStatus == HttpURLConnection.HTTP_OK )
            {
            	is = httpConnection.getInputStream();

            	if( MmfLogger.isLoggable(MmfLogger.Severity.DEBUG) )
            	{
            		is = MMFAPI.logStream("ServerRequest GET_RESPONSE(" + curRequestTag + "): ", is);
            	}

            	try
            	{
            		httpResponse = parseResponse( is );
            	}
            	catch( Exception e )
            	{
            		MmfLogger.error( "Server Format Error from " + url, e );
                    httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
            	}
            }
		}
		catch( InvalidParameterException e )
		{
			httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
			MmfLogger.error( "ServerRequest GET_EX(" + curRequestTag + ") failed. updated httpStatus=" + httpStatus, e);
		}
		catch( UnsupportedEncodingException e )
		{
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            MmfLogger.error( "ServerRequest GET_EX(" + curRequestTag + ") failed. updated httpStatus=" + httpStatus, e);
		}
		catch( MalformedURLException e ) 
		{
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            MmfLogger.error( "ServerRequest GET_EX(" + curRequestTag + ") failed. updated httpStatus=" + httpStatus, e);
        } 
		catch( IOException e ) 
		{
            httpStatus = HttpURLConnection.HTTP_NOT_FOUND;
            MmfLogger.error( "ServerRequest GET_EX(" + curRequestTag + ") failed. updated httpStatus=" + httpStatus, e);
		}
		finally
		{
			try
			{
				if( is != null )
				{
					is.close();
				}
			}
			catch (Exception squish)
			{
			}
		}

		return httpStatus;
	}
	
	/**
	 * Performs an HTTP Post request and parses the response using the derived ServerRequest
	 * class parseResponse() implementation.
	 * 
	 * @param url the post to URL
	 * @param postEntity the values to post in the body
	 * @return the response code for the request or any form of default
	 * error state prior to sending the actual request.
	 */
	public int doPostRequest( String url, HttpEntity postEntity )
	{
		InputStream is = null;
		
		int curRequestTag = requestCounter.getAndIncrement();
		
        try
        {
			httpResponse = null;
			
        	MmfLogger.info( "ServerRequest POST(" + curRequestTag + "): " + url);
        	
    		HttpParams httpParameters = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParameters, MMFAPI.CONNECTION_TIMEOUT);
    		HttpConnectionParams.setSoTimeout(httpParameters, MMFAPI.CONNECTION_TIMEOUT);
    		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    		httpClient.setParams(httpParameters);
    		
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.setEntity(postEntity);
            
            HttpResponse response = httpClient.execute(httppost);
            httpStatus = response.getStatusLine().getStatusCode();
            
            MmfLogger.info( "ServerRequest POST_STATUS(" + curRequestTag + "): " + httpStatus );

            // Only attempt to read the u/l post data if the request was successful
            if (httpStatus == HttpURLConnection.HTTP_OK)
            {
                is = response.getEntity().getContent();
                
                if( MmfLogger.isLoggable(MmfLogger.Severity.DEBUG) )
            	{
            		is = MMFAPI.logStream("ServerRequest POST_RESPONSE(" + curRequestTag + "): ", is);
            	}
            	
        		httpResponse = parseResponse( is );
            }
            httpClient.getConnectionManager().shutdown();
        }
        catch( ClientProtocolException e )
        {
        	MmfLogger.error("Client protocol exception on server request", e);
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        catch( IOException e ) 
        {
        	MmfLogger.error("IOException on server request", e);
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        finally
        {
            if( is != null )
            {
                try { is.close(); } catch( IOException e ) {}
            }
        }

        return httpStatus;
	}
	
	/**
	 * Performs an HTTP Post request and parses the response using the derived ServerRequest
	 * class parseResponse() implementation.
	 * 
	 * @param url the post to URL
	 * @param postEntity the values to post in the body, given as a JSON object
	 * @return the response code for the request or any form of default
	 * error state prior to sending the actual request.
	 */
	public int doPostRequestJson( String url, HttpEntity postEntity )
	{
		InputStream is = null;
		
		int curRequestTag = requestCounter.getAndIncrement();
		
        try
        {
			httpResponse = null;
			
        	MmfLogger.info( "ServerRequest POST(" + curRequestTag + "): " + url);
        	
    		HttpParams httpParameters = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParameters, MMFAPI.CONNECTION_TIMEOUT);
    		HttpConnectionParams.setSoTimeout(httpParameters, MMFAPI.CONNECTION_TIMEOUT);
    		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    		httpClient.setParams(httpParameters);
    		
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("Content-Type", "application/json");
            httppost.setEntity(postEntity);
            
            HttpResponse response = httpClient.execute(httppost);
            httpStatus = response.getStatusLine().getStatusCode();
            
            MmfLogger.info( "ServerRequest POST_STATUS(" + curRequestTag + "): " + httpStatus );

            // Only attempt to read the u/l post data if the request was successful
            if (httpStatus == HttpURLConnection.HTTP_OK)
            {
                is = response.getEntity().getContent();
                
                if( MmfLogger.isLoggable(MmfLogger.Severity.DEBUG) )
            	{
            		is = MMFAPI.logStream("ServerRequest POST_RESPONSE(" + curRequestTag + "): ", is);
            	}
            	
        		httpResponse = parseResponse( is );
            }
            httpClient.getConnectionManager().shutdown();
        }
        catch( UnsupportedEncodingException e )
        {
        	MmfLogger.error("Unsupported encoding on server request", e);
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        catch( ClientProtocolException e )
        {
        	MmfLogger.error("Client protocol exception on server request", e);
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        catch( IOException e ) 
        {
        	MmfLogger.error("IOException on server request", e);
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        finally
        {
            if( is != null )
            {
                try { is.close(); } catch( IOException e ) {}
            }
        }

        return httpStatus;
	}
	
	/**
	 * 
	 * Create an object from the response
	 *
	 * @param is Input stream containing the response to parse
	 */
	public abstract DATA parseResponse(InputStream is);
	
	/**
	 * 
	 * Return the parsed response object.
	 *
	 * @return the parsed response if exists, else null
	 */
	public DATA getHttpResponse()
	{
		return httpResponse;
	}
	
	public int getHttpStatus()
	{
		return httpStatus;
	}
	
	public boolean hasHttpResponse()
	{
		return ( httpResponse != null );
	}
	
	/**
	 * Performs an HTTP Delete request. The response body is not parsed.
	 * 
	 * @param url the Delete to URL
	 * @return the response code for the request or any form of default
	 * error state prior to sending the actual request.
	 */
	public int doDeleteRequest( String url)
	{
		httpResponse = null;
		
		int curRequestTag = requestCounter.getAndIncrement();
		
        try
        {			
        	MmfLogger.info( "ServerRequest DELETE(" + curRequestTag + "): " + url);
        	
    		HttpParams httpParameters = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParameters, MMFAPI.CONNECTION_TIMEOUT);
    		HttpConnectionParams.setSoTimeout(httpParameters, MMFAPI.CONNECTION_TIMEOUT);
    		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    		httpClient.setParams(httpParameters);
    		
            HttpDelete httpDel = new HttpDelete(url);
            httpDel.setHeader("Content-Type", "application/json");
            
            HttpResponse response = httpClient.execute(httpDel);
            httpStatus = response.getStatusLine().getStatusCode();
            
            MmfLogger.info( "ServerRequest DELETE_STATUS(" + curRequestTag + "): " + httpStatus );
            httpClient.getConnectionManager().shutdown();
        }
        catch( UnsupportedEncodingException e )
        {
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            MmfLogger.error(e.getMessage());
        }
        catch( ClientProtocolException e )
        {
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            MmfLogger.error(e.getMessage());
        }
        catch( IOException e ) 
        {
            httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            MmfLogger.error(e.getMessage());
        }

        return httpStatus;
	}
}
