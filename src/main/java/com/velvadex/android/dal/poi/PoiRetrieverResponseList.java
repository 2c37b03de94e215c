package com.velvadex.android.dal.poi;

import java.util.List;

/**
 * Reply of regions/geonames: a list of points of interest.
 */
public class PoiRetrieverResponseList extends PoiRetrieverResponse<List<PointOfInterest>> {

	public List<PointOfInterest> getPoiList() {
		return getData();
	}
}
