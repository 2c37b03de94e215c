/*
 * Builds request URLs for the remote API, runs HTTP GET and POST calls, and turns their JSON or
 * XML responses into MethodResult objects. The URL builders pick a base address from the version
 * string and the endpoint overrides held by MMFApplication, then append domain, resource id and
 * method; composeParams adds app info, consumer key, the stored user name and password, and the
 * caller's parameters. executeJson and executePostWithHttpEntity each open a fresh client with
 * 30-second timeouts and parse the body only on status 200. When a parsed result has failed with
 * an "Invalid User" error, they clear the user's authenticated flag. JSON bodies become a tree of
 * OutputNode objects whose output, status and errors branches feed MethodResult, and every call
 * takes a number from the counter in ServerRequest so that its log lines can be matched.
 */
package com.velvadex.android.api;

import android.os.Build;

import com.velvadex.android.R;
import com.velvadex.android.common.Branding;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.MmfLogger.Severity;
import com.velvadex.android.common.Utils;
import com.velvadex.android.config.AppConfig;
import com.velvadex.android.dal.ServerRequest;
import com.velvadex.android.storage.UserInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base class.
 */
public abstract class MMFAPI 
{
	protected static final String API_URL = "https://www.velvadex.com/";
	protected static final String API_URL_3 = "https://www.velvadex.com/api_mmf/3.1/";
	protected static final String API_URL_4 = "https://www.velvadex.com/api_mmf/4/";
	protected static final String API_URL_4P = "https://api.velvadex.com/4p/";
	protected static final String API_URL_TRACKER = "https://liveapi3.velvadex.com/3.1/";
	
	public static final String VERSION_4P = "4p";
	public static final String VERSION_4 = "4";
	public static final String VERSION_3 = "3.1";
	public static final String VERSION_MOBILE = "mobile";
	public static final String VERSION_NONE = "none";
	
	public static final String METHOD_DELIMETER = "?";
	public static final String PARAMETER_DELIMETER = "&";
	public static final String VALUE_DELIMETER = "=";
	public static final String COMMA_DELIMETER = ",";
	
	private static final String ISO8859 = "iso-8859-1";
	
	private static final String APP_INFO_PARAMETER = "app_info";
	/**
	 * Computed once when the class loads: device model, OS release, brand name and app version
	 * joined by hyphens. For example, model "X1", release "9", brand "B" and version "2.0" give
	 * "X1-9-B-2.0", which appendEncoded later URL-encodes.
	 */
	private static final String APP_INFO_VALUE = Build.MODEL+"-"+Build.VERSION.RELEASE+"-"+AppConfig.getBrandName()+"-"+AppConfig.getVersionName();
	
	private static final String CONSUMER_KEY_PARAMETER = "consumer_key";
	public static final String CONSUMER_KEY = Branding.txtConsumerKey;

	/**
	 * Milliseconds, so 30 seconds; used as both the connect timeout and the read timeout by the
	 * HttpClient calls and by executeWithoutParse.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;	
	
	// status and error tags
	public static final String OUTPUT_TAG = "output";
	public static final String STATUS_TAG = "status";
	public static final String ERROR_TAG = "error";
	public static final String RESULT_TAG = "result";
	public static final String ERRORS_TAG = "errors";
	
	/**
	 * Compose the URL from the given parts (without parameters).
	 * 
	 * @param version (3.1)
	 * @param domain (user)
	 * @param resourceId (1234)
	 * @param method (info)
	 * @return https://www.velvadex.com/api_mmf/3.1/user/1234/info
	 */
	public static String composeUrlByVersion(String version, String domain, Integer resourceId, String method) {
			
		// build the URL
		StringBuffer url = new StringBuffer();
		
		// The mobile check ignores case and takes priority over apiEndpoint. A set mowebEndpoint
		// replaces the mobile base, and a "/" is added after it.
		if (version.equalsIgnoreCase(MMFAPI.VERSION_MOBILE)) {
			if (MMFApplication.mowebEndpoint != null) {
				url.append(MMFApplication.mowebEndpoint).append("/");
			} else {
				url.append(MMFAPI.API_URL+"mobile").append("/");
			}
		} else if (!Utils.isEmpty(MMFApplication.apiEndpoint)) {
			// A non-empty apiEndpoint replaces every versioned base and the tracker base. It is
			// appended as is, so it must end with "/" for the domain to join correctly.
			url.append(MMFApplication.apiEndpoint);
		} else {
			// Only the exact domain "tracker/" (any case, trailing slash included) selects the
			// tracker base, whatever the version.
			if (domain != null && domain.equalsIgnoreCase("tracker/")) {
				url.append(API_URL_TRACKER);
			} else {
				if (version.equals(MMFAPI.VERSION_4)) {
					url.append(API_URL_4);
				} else if (version.equals(MMFAPI.VERSION_4P)) {
					url.append(API_URL_4P);
				} else if (version.equals(MMFAPI.VERSION_3)) {
					url.append(API_URL_3);
				} else {
					// Any other version string, VERSION_NONE included, falls back to the site
					// root.
					url.append(API_URL);
				}
			}
		}

		if (domain != null) {
			url.append(domain);
			// A slash is added only when an id or method follows. Trace: domain "user", id 1234,
			// method "info" gives "user/1234/info"; domain "user" with neither gives just "user".
			if (!domain.endsWith("/") && (method != null || resourceId != null)) {
				url.append("/");
			}
		}
		
		// An id without a method ends the URL with the id and no trailing slash, for example
		// "user/1234".
		if (resourceId != null) {
			url.append(resourceId);
			if (method != null) {
				url.append("/");
			}
		} 
		if (method != null) {
			url.append(method);
		}
		
		return url.toString();
	}
	
	/**
	 * Compose the URL from the given parameters (embed parameters in URL).
	 * 
	 * @param domain (user)
	 * @param method (info)
	 * @param resourceId (1234)
	 * @param parameters (false)
	 * @return https://www.velvadex.com/api_mmf/3.1/user/1234/info?app_info=...&consumer_key=...
	 * @throws InvalidParameterException
	 * @throws UnsupportedEncodingException
	 */
	private static String composeUrlByVersionWithParams(String version, String username, String password, String domain, Integer resourceId, String method, Map<String, String> parameters) 
		throws InvalidParameterException, UnsupportedEncodingException 
	{	
		// build the URL
		StringBuffer url = new StringBuffer();
		url.append(composeUrlByVersion(version, domain, resourceId, method));
		// The "?" is always added. composeParams always writes at least app_info and consumer_key,
		// so the query string is never empty.
		url.append(METHOD_DELIMETER);
    
		// A null map only logs a warning. composeParams accepts null and then sends just the fixed
		// fields and the stored credentials.
		if (parameters == null) {
    		MmfLogger.warn("MMFAPI.composeUrl with null parameters. call compose without the params arg.");
    	}
    	
    	url.append(composeParams(parameters));
    
	    return url.toString(); 
	}
	
	public static String composeParams(Map<String, String> parameters) throws UnsupportedEncodingException {
		StringBuffer params = new StringBuffer();
		appendEncoded(params, MMFAPI.APP_INFO_PARAMETER, MMFAPI.APP_INFO_VALUE);
		
    	params.append(PARAMETER_DELIMETER);
    	appendEncoded(params, MMFAPI.CONSUMER_KEY_PARAMETER, MMFAPI.CONSUMER_KEY);

    	// Stored credentials are added only when the caller has not supplied "u" or "p", so each
    	// key appears once. For example, {"u":"a"} yields app_info, consumer_key, p from UserInfo,
    	// then u=a from the loop below.
    	if (parameters == null || !parameters.containsKey("u")) {
    		params.append(PARAMETER_DELIMETER);
    		appendEncoded(params, "u", UserInfo.getUserName());
    	}
    	if (parameters == null || !parameters.containsKey("p")) {
	    	params.append(PARAMETER_DELIMETER);
	    	appendEncoded(params, "p", UserInfo.getPassword());
    	}
    	
    	// append the args
    	if (parameters != null) {
	        // Caller parameters follow the map's own iteration order, after the fixed fields.
	        for (Map.Entry<String, String> entry : parameters.entrySet()) {
	        	params.append(PARAMETER_DELIMETER);
	            
	        	appendEncoded(params, entry.getKey(), entry.getValue());
	        }
    	}
    	return params.toString();
	}
	
	/**
     * Compose the URL from the given parts (without parameters).
     * 
     * @param domain (user)
     * @param method (info)
     * @return https://www.velvadex.com/api_mmf/3.1/user/info
     * @throws InvalidParameterException
     * @throws UnsupportedEncodingException 
     */
    public static String composeUrl(String domain, String method) 
    	throws InvalidParameterException, UnsupportedEncodingException 
    {
    	// No parameters are composed here, so the URL carries neither a query string nor
    	// credentials.
    	return composeUrlByVersion(VERSION_3, domain, null, method);
    }
	
    /**
	 * Compose the URL from the given parameters (embed parameters in URL).
	 * 
	 * @param domain (user)
	 * @param method (info)
	 * @param parameters (false)
	 * @return https://www.velvadex.com/api_mmf/3.1/user/info?app_info=...&consumer_key=...
	 * @throws InvalidParameterException 
	 * @throws UnsupportedEncodingException 
	 */
	public static String composeUrl(String domain, String method, Map<String, String> parameters) 
		throws InvalidParameterException, UnsupportedEncodingException 
	{
	    return composeUrlByVersionWithParams(VERSION_3, UserInfo.getUserName(), UserInfo.getPassword(), domain, null, method, parameters); 
	}

	@Deprecated
	public static String composeUrl4(String domain, String method, Map<String, String> parameters) 
			throws InvalidParameterException, UnsupportedEncodingException 
	{
	    return composeUrlByVersionWithParams(VERSION_4, UserInfo.getUserName(), UserInfo.getPassword(), domain, null, method, parameters);
	}

	public static String composeUrlMobile(String domain, Map<String, String> parameters) 
			throws InvalidParameterException, UnsupportedEncodingException 
	{
		// With no method and no id, the URL ends at the domain, followed by the query string.
		return composeUrlByVersionWithParams(VERSION_MOBILE, UserInfo.getUserName(), UserInfo.getPassword(), domain, null, null, parameters);
	}	
	
	
	public static String composeUrlMobile(String domain, String method, Map<String, String> parameters) 
			throws InvalidParameterException, UnsupportedEncodingException 
	{
		return composeUrlByVersionWithParams(VERSION_MOBILE, UserInfo.getUserName(), UserInfo.getPassword(), domain, null, method, parameters);
	}

	public static String composeUrlMobile(String domain, String method, int resourceId, Map<String, String> parameters) 
			throws InvalidParameterException, UnsupportedEncodingException 
	{
		// The int is boxed into a non-null Integer, so the id segment is always written, including
		// for 0.
		return composeUrlByVersionWithParams(VERSION_MOBILE, UserInfo.getUserName(), UserInfo.getPassword(), domain, resourceId, method, parameters);
	}

	public static String composeUrlNoVersion(String domain, String method, Map<String, String> parameters) 
			throws InvalidParameterException, UnsupportedEncodingException 
	{
	    // VERSION_NONE matches no versioned base in composeUrlByVersion, so the site root is used
	    // unless apiEndpoint is set.
	    return composeUrlByVersionWithParams(VERSION_NONE, UserInfo.getUserName(), UserInfo.getPassword(), domain, null, method, parameters);
	}
	
    private static void appendEncoded(StringBuffer buffer, String key, String value) 
    	throws UnsupportedEncodingException
    {
    	// Only the value is encoded; the key is written raw. A null value produces "key=" with an
    	// empty value.
    	buffer.append(key).append(VALUE_DELIMETER);
    	if (value != null) {
    		buffer.append(URLEncoder.encode(value, ISO8859));
    	}
    }

    // hides the value of the password parameter before a text is logged
    private static String hidePassword(String text) {
    	if (text == null) {
    		return null;
    	}
    	// Captures "?p=" or "&p=" and replaces everything up to the next "&" with three asterisks.
    	// For example, "x?u=a&p=secret&y=1" becomes "x?u=a&p=***&y=1".
    	return text.replaceAll("([?&]p=)[^&]*", "$1***");
    }
	
	/**
	 * Excute the json via HttpClient call.
	 * 
	 * @param urlString
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws JSONException 
	 */
    protected static MethodResult executeJson(String urlString)
    	throws MalformedURLException, IOException, ParserConfigurationException, SAXException, JSONException 
    {    	
		// A null result tag means the whole top-level JSON object is turned into the node tree.
		return executeJson(urlString, null);
    }
    
    
    protected static MethodResult executeJsonResultTag(String urlString)
    	throws MalformedURLException, IOException, ParserConfigurationException, SAXException, JSONException 
    {    	
		// Parses only the object stored under "result" in the top-level JSON.
		return executeJson(urlString, RESULT_TAG);
    }
	    
    /**
	 * Excute the json via HttpClient call.
	 * 
	 * @param urlString
	 * @param resultTag
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws JSONException 
	 */
    private static MethodResult executeJson(String urlString, String resultTag)
    	throws MalformedURLException, IOException, ParserConfigurationException, SAXException, JSONException 
    {    	
		int httpStatusCode = -1;
		HttpResponse response = null;
		MethodResult resultObj = null;
		InputStream is = null;
		DefaultHttpClient client = null;
		// getAndIncrement gives each call its own number from a counter shared with ServerRequest.
		// The number is used only to tag log lines.
		int curRequestTag = ServerRequest.requestCounter.getAndIncrement();
		
		MmfLogger.info("MmfApi GET("+curRequestTag+"): "+hidePassword(urlString));
		 
  	    try {
  	    	// A new client is built for each call; the finally block shuts down its connection
  	    	// manager to release the connection.
  	    	HttpParams httpParameters = new BasicHttpParams();
  	  	    HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
  	  	    HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
  	  	    client = new DefaultHttpClient(httpParameters);
  	  	    client.setParams(httpParameters);
  	  	    HttpGet httpGet = new HttpGet(urlString);
			
		    response = client.execute(httpGet);
			
		    // if not "ok", return an error result
		    httpStatusCode = response.getStatusLine().getStatusCode();
		    // Every status other than 200, including other 2xx codes, becomes an error result. Its
		    // message is the generic internet error text with the status code appended, and the
		    // code is kept.
		    if (httpStatusCode == HttpStatus.SC_OK) {
			    		
		    	is = response.getEntity().getContent();
		    	
			    resultObj = parseJson(curRequestTag, is, resultTag);
			    
			    is.close();
			    
			    // Only failed results are checked for an authentication error.
			    if (resultObj.hasFailed()) {
			    	checkAuthenticationFailure(resultObj);
			    }
		    } else {
				MmfLogger.error("MmfApi GET("+curRequestTag+") failed. httpStatusCode="+httpStatusCode);
	    		resultObj = new MethodResult(MMFApplication.res.getString(R.string.genericInternetError)+httpStatusCode, httpStatusCode);
		    }

  	    } finally {
  	    		// The finally block also closes the stream when parsing throws, so the response
  	    		// body is released on every path.
  	    		if (is!=null ) {
  	    			is.close();
  	    		}
  	    		if (client != null) {
  	    			client.getConnectionManager().shutdown();
  	    		}
  		}

		return resultObj;
    }
    
    /**
     * Execute a POST via HttpClient call.
     * 
     * @param domain
     * @param method
     * @param parameters
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws JSONException 
     */
    protected static MethodResult executePost(String domain, String method, Map<String, String> parameters)
    	throws MalformedURLException, IOException, ParserConfigurationException, SAXException, JSONException 
    {    	
		// The URL here is a plain concatenation of base, domain and method, so the domain must
		// carry its own trailing slash. Only the apiEndpoint override or the 3.1 base is used; the
		// version and mobile rules of composeUrlByVersion do not apply.
		String baseUrl = !Utils.isEmpty(MMFApplication.apiEndpoint) ? MMFApplication.apiEndpoint : API_URL_3;
    	// Credentials and caller parameters travel in the form-encoded body, not in the URL.
    	String postData = composeParams(parameters);
    	return executePostWithHttpEntity(baseUrl+domain+method, new StringEntity(
    			postData));
    }
    
    
    protected static MethodResult executePostWithHttpEntity(String url, HttpEntity httpEntity)
        	throws MalformedURLException, IOException, ParserConfigurationException, SAXException, JSONException 
    {    	
    	InputStream is = null;
    	MethodResult resultObj = null;
    	DefaultHttpClient client = null;
      
    	try {
    		int curRequestTag = ServerRequest.requestCounter.getAndIncrement();
    		
    		MmfLogger.info("MmfApi POST("+curRequestTag+"): "+url);
    		if (MmfLogger.isLoggable(Severity.DEBUG)) {
    			// The body is logged only at debug level, through logStream, which masks a "p="
    			// value preceded by "?" or "&".
    			logStream("MmfApi POST_BODY("+curRequestTag+"): ", httpEntity.getContent());
    		}
  	    
    		HttpParams httpParameters = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
    		HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
    		client = new DefaultHttpClient(httpParameters);
    		client.setParams(httpParameters);
    		HttpPost httpPost = new HttpPost(url);
    		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
    		httpPost.setEntity(httpEntity);  

    		HttpResponse response;
    		response = client.execute(httpPost);
  	    
    		// if not "ok", return an error result
    		int httpStatusCode = response.getStatusLine().getStatusCode();
    		if (httpStatusCode == HttpStatus.SC_OK) {
    			// The response Content-Type chooses the parser: types starting with
    			// application/json are parsed below the "result" tag, and anything else is parsed
    			// as XML.
    			String responseType = response.getFirstHeader("Content-Type").getValue();
        			
    			is = response.getEntity().getContent();
        		 
        		if (responseType.startsWith("application/json")) {
        			resultObj = parseJson(curRequestTag, is, RESULT_TAG);
        		} else {
        			resultObj = parseXml(curRequestTag, is);
        		}
    			
    			is.close();
    			
    			if (resultObj.hasFailed()) {
    				checkAuthenticationFailure(resultObj);
    			}
    		} else {
    			MmfLogger.error("MmfApi POST("+curRequestTag+") failed. httpStatusCode="+httpStatusCode);
    			
    			resultObj = new MethodResult(MMFApplication.res.getString(R.string.genericInternetError)+httpStatusCode, httpStatusCode);
    		}
    	} finally {
	    	if (is!=null) {
	    		is.close();
	    	}
	    	if (client != null) {
	    		client.getConnectionManager().shutdown();
	    	}
    	}

    	return resultObj;
    }

    /**
     * Data is not parsed as known xml. For better or worse, this returns the raw bytes.
     * 
     * @param url
     * @return
     * @throws MalformedURLException
     * @throws IOException
     */
    public static InputStream executeWithoutParse(String url) 
    	throws MalformedURLException, IOException
    {
    	// Returns the open response stream without parsing, so the caller must read and close it.
    	int curRequestTag = ServerRequest.requestCounter.getAndIncrement();
		
	   	MmfLogger.info("MmfApi HTTP("+curRequestTag+"): "+hidePassword(url));
    	
    	URL connectionURL = new URL(url);
		URLConnection urlConnection = connectionURL.openConnection();
		
		urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
		
		InputStream is = urlConnection.getInputStream();

		// At debug level the whole response is read into memory, logged, and replaced by an
		// in-memory copy with the same bytes.
		if (MmfLogger.isLoggable(Severity.DEBUG)) {
			is = logStream("MmfApi HTTP_RESPONSE("+curRequestTag+"): ", is);
		}	
		
		return is;
    }
    
    /**
     * Runs only for a logged-in session. Any error text containing "Invalid User" sets the
     * authenticated flag to false; further matches set it again with the same effect.
     */
    private static void checkAuthenticationFailure(MethodResult resultObj) 
    {
    	// this automation requires there to be a known session
        if (UserInfo.getIsLoggedIn()) { 
			Iterator<String> i = resultObj.getErrors().iterator();
			while (i.hasNext()) {
				if (i.next().contains("Invalid User")) {
					UserInfo.setIsAuthenticated(false);
				}
			}
        }
    }
    
    /**
     * readLine drops the line breaks, so lines are joined with no separator. The reader decodes
     * with the platform's default charset.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
	    StringBuilder total = new StringBuilder();
	    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
	    String line;
	    while ((line = rd.readLine()) != null) { 
	       total.append(line); 
	    }
	    return total.toString();
    }
    
    
    /**
	 * Parse the incoming response stream and serialize into method result.
	 * 
	 * @param is
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected static MethodResult parseXml(int requestTag, InputStream is)
		throws ParserConfigurationException, SAXException, IOException
	{			
		// get a "default" handler to parse and compose result
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		
		// do not resolve external entities
		try {
			// Turning off these two features stops the reader from loading external general and
			// parameter entities. If the parser rejects either feature, a warning is logged and
			// parsing continues.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			MmfLogger.warn("MMFAPI.parseXml could not disable external entities.");
		}
		
		// MethodResult serves as both content handler and error handler, so it collects the output
		// while the reader parses.
		MethodResult result = new MethodResult(reader);
		
		reader.setContentHandler(result);
		reader.setErrorHandler(result);
		InputStream stream = is;
		if (MmfLogger.isLoggable(Severity.DEBUG)) {
			stream = logStream("MmfApi HTTP_RESPONSE_XML("+requestTag+"): ", is);
		}	
		InputSource inputSource = new InputSource(stream);
		// Declares the byte stream as UTF-8 for the parser.
		inputSource.setEncoding("UTF-8");
		reader.parse(inputSource); 
		
		return result;
	}
	
	
	/**
	 * Parse the incoming response stream and serialize into method result.
	 * 
	 * @param is
	 * @return
	 * @throws JSONException 
     * @throws IOException 
	 */
	protected static MethodResult parseJson(int requestTag, InputStream is, String resultTag)
		throws JSONException, IOException
	{			
		// parse the response body as JSON
		JSONObject obj = (JSONObject)new JSONTokener(inputStreamToString(is)).nextValue();
		// The body has already been read in full and cast to JSONObject, so a top-level array or
		// scalar throws ClassCastException before this point. toString(2) pretty-prints with
		// two-space indentation.
		if (MmfLogger.isLoggable(Severity.DEBUG)) {
			MmfLogger.debug("MmfApi HTTP_RESPONSE_JSON("+requestTag+"): "+obj.toString(2));
		}
		
		MethodResult result = null;
		
		// some routines return the good stuff in a top-level 'result' object; drill into
		// that if present...
		if (obj != null && resultTag != null) {
			// opt returns null for a missing tag, which leads to the "No result tag" result below
			// with status 200. A tag holding a non-object value makes the cast throw.
			obj = (JSONObject)obj.opt(resultTag);
		}
		
		if (obj == null) {
			// no result object in the response
			result = new MethodResult("No result tag in response.", HttpStatus.SC_OK);

		} else {
			// The root node has an empty name. The output, status and errors branches are then
			// looked up in the tree by name and passed to MethodResult.
			OutputNode root = parseJsonObject(obj, "", 0);
			OutputNode output = root.find(OUTPUT_TAG);
			OutputNode status = root.find(STATUS_TAG);
			OutputNode errors = root.find(ERRORS_TAG);
			
			result = new MethodResult(output, status, errors, HttpStatus.SC_OK, true);
		}
		
		return result;
	}
	
	/**
	 * Keys with JSON null are skipped. Nested objects recurse and are named by their key; arrays
	 * become a node named by the key that holds the element nodes; other values become leaf nodes
	 * with a string value, and empty strings are dropped. For example,
	 * {"a":1,"b":"","c":{"d":true}} gives leaf a="1" and node c with leaf d="true", while b is
	 * omitted.
	 */
	protected static OutputNode parseJsonObject(JSONObject obj, String name, int level)
		throws JSONException
	{
		OutputNode result = new OutputNode(name);
		
		Iterator<String> keys = obj.keys();
    	while (keys.hasNext()) {
    		
    		String key = keys.next();
    		
    		if (obj.isNull(key)) {
    			continue;
    		}			
    		
    		Object value = obj.opt(key);
    		if (value instanceof JSONObject) {
    			OutputNode child = parseJsonObject((JSONObject)value, key, level+1);
    			result.addChild(child);
    		} else if (value instanceof JSONArray) {
    			OutputNode child = new OutputNode(key);
    			child.addChildren(parseJsonArray((JSONArray)value, level+1));
    			result.addChild(child);
    		} else {
    			// optString turns numbers and booleans into their text form, so every leaf value
    			// is a string.
    			String s = obj.optString(key);
    			
    			if (!Utils.isEmpty(s)) {
    				OutputNode child = new OutputNode(key);
    				child.setValue(s);
    				result.addChild(child);
    			}
    		}
    			
    	}
    	
		
		return result;
	}
	
	/**
	 * Elements become unnamed nodes. Nulls and empty strings are dropped, so list positions can
	 * differ from the array indexes. For example, [1,null,"",{"x":2}] yields two nodes: the leaf
	 * "1" and a node holding x="2".
	 */
	protected static List<OutputNode> parseJsonArray(JSONArray ar, int level)
		throws JSONException
	{		
		List<OutputNode> result = new ArrayList<OutputNode>();
		
		for (int i=0; i<ar.length(); i++) {
			if (ar.isNull(i)) {
				continue;
			}
				
			Object o = ar.opt(i);
			if (o instanceof JSONObject) {
				result.add(parseJsonObject((JSONObject)o, "", level+1));
			} else if (o instanceof JSONArray) {
				// A nested array becomes an unnamed node whose children are that array's elements.
				OutputNode child = new OutputNode("");
				child.addChildren(parseJsonArray((JSONArray)o, level+1));
				result.add(child);
			} else {
				String s = ar.optString(i);
				if (!Utils.isEmpty(s)) {
					OutputNode child = new OutputNode("");
					child.setValue(s);
					result.add(child);
				}
			}
		}
		return result;
	}
	
	/**
	 * Drains the stream fully into memory, closes the original, logs the bytes, and returns a
	 * fresh in-memory stream with the same content so the caller can still read it. A read error
	 * on the source is logged and rethrown; a failure while building the log text is only logged.
	 */
	public static InputStream logStream(String title, InputStream is) throws IOException {
		ByteArrayOutputStream _copy = new ByteArrayOutputStream();
	    try {
	    	byte[] data = new byte[1024];
	    	int chunk;
	    	while (-1 != (chunk = is.read(data))) {
				_copy.write(data, 0, chunk);
			}
			is.close();
		} catch (IOException e) {
	    	MmfLogger.error("",e);
	    	throw e;
	    }
		InputStream retStream = new ByteArrayInputStream(_copy.toByteArray());
		// A second copy gives the log its own read position, so reading it for the log leaves
		// retStream at its start.
		InputStream myStream = new ByteArrayInputStream(_copy.toByteArray());
		int bufferSize = 1024;
		byte[] data = new byte[bufferSize];
	    StringBuffer b = new StringBuffer();
		try {
			while (true) {
			    int leng = myStream.read(data);
			    if (leng == -1){
			    	break;
			    }
			    // Each chunk is decoded on its own with the platform's default charset. Only the
			    // log text is affected, and hidePassword masks it before it is written.
			    b.append(new String(data, 0, leng));
			}
			myStream.close();
		    MmfLogger.debug(title+" "+hidePassword(b.toString()));
		} catch (Exception e) {
			MmfLogger.error("Failed to read input stream (API RESPONSE)", e);
		}
		return retStream;
	}
}
