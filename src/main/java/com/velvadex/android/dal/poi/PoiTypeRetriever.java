package com.velvadex.android.dal.poi;

import android.util.Pair;

import com.velvadex.android.api.MMFParameters;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.ServerRequest;

import java.io.InputStream;
import java.util.List;

/**
 * Retriever class used to get point of interest type results. The POI type 
 * will target a list of either application codes or POI fcodes.
 */
public class PoiTypeRetriever extends Retriever<Void, List<PoiType>, PoiManager.PoiTypeCallback> {
	
	private String appName;
	private List<String> fCodes;
	
	/**
	 * Leaves appName and fCodes null. One of them must be set before retrieval.
	 */
	public PoiTypeRetriever() {
		
	}
	
	/**
	 * @param appName Application name to target (app_code). Applications will be used to hit POIType service.
	 */
	public PoiTypeRetriever(String appName) {
		this.appName = appName;
	}
	
	/**
	 * @param fCodes List of fCodes to retrieve. fCodes will be used to hit POIType service.
	 */
	public PoiTypeRetriever(List<String> fCodes) {
		this.fCodes = fCodes;
	}

	@Override
	protected List<PoiType> retrieveData(Void params) {
		
		MMFParameters mmfParameters = new MMFParameters();
	
		// A non-empty appName takes precedence and fCodes is ignored. Otherwise fCodes must be
		// non-null, or the loop throws a NullPointerException.
		if(appName != null && !appName.equals("")) {
			mmfParameters.addParameter(new Pair<String, Object>("app_code", appName));
		} else {
			// Each code adds a separate repeated "fcode" parameter. An empty list sends no filter.
			for (String fCode : fCodes) {
				mmfParameters.addParameter(new Pair<String, Object>("fcode", fCode));
			}
		}
		
		PoiTypeRequest request = new PoiTypeRequest();

		String url = (MMFApplication.poiEndpoint != null ? MMFApplication.poiEndpoint : "http://www.fitness-app.example") + "/regions/geonames/type.json" + mmfParameters.toQueryString();
		request.doGetRequest(url);
		// The status is recorded whatever doGetRequest returned, and parsing continues either way.
		setStatus(request.getHttpStatus());
		
		PoiTypeRetrieverResponse response = request.getHttpResponse();
		return response.getPoiTypes();
	}

	/**
	 * @return application name associated with this POIType retriever
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName name of the application to use in the POIType retriever
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return List of fCodes associated with this POIType retriever
	 */
	public List<String> getfCodes() {
		return fCodes;
	}

	/**
	 * @param fCodes List of fCodes to set for this POIType retriever
	 */
	public void setfCodes(List<String> fCodes) {
		this.fCodes = fCodes;
	}

	/**
	 * Server request that will parse the response into a list of POI types.
	 */
	public static class PoiTypeRequest extends ServerRequest<PoiTypeRetrieverResponse> {

		@Override
		public PoiTypeRetrieverResponse parseResponse(InputStream response) {
			return PoiTypeRetrieverResponse.fromJson(response, PoiTypeRetrieverResponse.class);
		}
		
	}
	
}
