package com.velvadex.android.api.data;

/**
 * A place found for a location; any part may be null.
 */
public class AddressInfo {
	public String country;
	public String city;
	public String state;
	public String zipcode;
}
