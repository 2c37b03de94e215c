package com.velvadex.android.dal.poi;

import java.util.List;

/**
 * Reply of regions/geonames/type: a list of point-of-interest types.
 */
public class PoiTypeRetrieverResponse extends PoiRetrieverResponse<List<PoiType>> {

	public List<PoiType> getPoiTypes() {
		return getData();
	}
}
