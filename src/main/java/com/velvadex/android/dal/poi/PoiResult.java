package com.velvadex.android.dal.poi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class to hold the JSON response result from the MMF POI API.
 * @param <T> Data type for the result items
 */
public class PoiResult<T> {
	
    /**
     * Null when the JSON has no "items"; errors stays null unless present or set.
     */
    @SerializedName("items") public T items;
    @SerializedName("errors") public List<String> errors;
}
