/*
 * Builds a point-of-interest search from a location, a distance and a list of codes, then sends it
 * as a GET request and returns the parsed list. retrieveData turns the fields into query
 * parameters and stores the HTTP status. PoiServerRequest parses the body through
 * PoiRetrieverResponse.fromJson. Callers must set the location and codes before retrieval runs.
 */
package com.velvadex.android.dal.poi;

import android.location.Location;
import android.util.Pair;

import com.velvadex.android.api.MMFParameters;
import com.velvadex.android.common.MMFApplication;
import com.velvadex.android.dal.Retriever;
import com.velvadex.android.dal.ServerRequest;

import java.io.InputStream;
import java.util.List;

/**
 * Retriever class used to get point of interest results. 
 */
public class PoiRetriever extends Retriever<Integer, List<PointOfInterest>, PoiManager.PoiCallback> {

	private Location currentLocation;
	private int distance;
	private List<String> codes;
	
	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public List<String> getCodes() {
		return codes;
	}

	public void setCodes(List<String> codes) {
		this.codes = codes;
	}

	/**
	 * The Integer argument is never read. A null currentLocation or codes throws a
	 * NullPointerException here.
	 */
	@Override
	protected List<PointOfInterest> retrieveData(Integer params) {
		
		MMFParameters mmfParameters = new MMFParameters();
		mmfParameters.addParameter(new Pair<String, Object>("lat", currentLocation.getLatitude()));
		mmfParameters.addParameter(new Pair<String, Object>("lon", currentLocation.getLongitude()));
		mmfParameters.addParameter(new Pair<String, Object>("distance", distance));
		mmfParameters.addParameter(new Pair<String, Object>("fclass", "M"));		
		
		// Each code adds its own fcode pair, so two codes repeat the fcode parameter twice, and an
		// empty list adds none.
		for (String code : codes) {
			mmfParameters.addParameter(new Pair<String, Object>("fcode", code));
		}
		
		PoiServerRequest request = new PoiServerRequest();

		String url = (MMFApplication.poiEndpoint != null ? MMFApplication.poiEndpoint : "http://www.fitness-app.example") + "/regions/geonames.json" + mmfParameters.toQueryString();
		request.doGetRequest(url);
		setStatus(request.getHttpStatus());
		
		PoiRetrieverResponseList response = request.getHttpResponse();
		return response.getPoiList();
	}
	
	/**
	 * Server request that will parse the response into a list of POIs.
	 */
	public static class PoiServerRequest extends ServerRequest<PoiRetrieverResponseList> {

		@Override
		public PoiRetrieverResponseList parseResponse(InputStream response) {
			// On malformed JSON, fromJson returns a fresh instance carrying the parse message as
			// its single error instead of throwing.
			return PoiRetrieverResponse.fromJson(response, PoiRetrieverResponseList.class);
		}
		
	}
}
