/*
 * Pairs the generic response callback with the two data shapes these retrievers deliver: points
 * and point types.
 */
package com.velvadex.android.dal.poi;

import com.velvadex.android.dal.ResponseCallback;

import java.util.List;

/**
 * Callbacks of the points-of-interest retrievers.
 */
public class PoiManager {

	public interface PoiCallback extends ResponseCallback<List<PointOfInterest>> {}

	public interface PoiTypeCallback extends ResponseCallback<List<PoiType>> {}
}
