package com.velvadex.android.dal.poi;

import com.google.gson.annotations.SerializedName;

/**
 * A kind of point of interest (its fcode and name), an item of the regions/geonames/type reply.
 */
public class PoiType {

	@SerializedName("fcode") private String fcode;
	@SerializedName("name") private String name;

	public String getFcode() {
		return fcode;
	}

	public String getName() {
		return name;
	}
}
