/*
 * Holds one photo's id, URL and location, and keeps a list of such records as a single user-data
 * string under the "photoInfo" key. A record is its three fields joined by "<<<", and records are
 * joined by ">>>". Adding a photo appends to the stored string, reading splits the string back
 * into objects, and a reset stores an empty string.
 */
package com.velvadex.android.api.data;

import android.location.Location;

import com.velvadex.android.common.Utils;
import com.velvadex.android.storage.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class PhotoInfo {

	public String uuid;
	public String url;
	public Location location;
	
	public PhotoInfo(String uuid, String url, Location l) {
		this.uuid = uuid;
		this.url = url;
		this.location = l;
	}

	private static final String PHOTOINFO_KEY = "photoInfo";
	private static final String PHOTOINFO_DELIMITER = "<<<";
	private static final String PHOTOINFO_LIST_DELIMITER = ">>>";
	
	public static void addPhotoToPhotoInfo(PhotoInfo pi) {
		String photoInfoStr = UserInfo.getUserInfoDataString(PHOTOINFO_KEY);
		
		// The first record is stored without a leading ">>>", so splitting never produces an empty
		// first entry.
		if (Utils.isEmpty(photoInfoStr))
			photoInfoStr = photoInfoToStr(pi);
		else
			photoInfoStr += (PHOTOINFO_LIST_DELIMITER + photoInfoToStr(pi));
		
		UserInfo.setUserInfoDataString(PHOTOINFO_KEY, photoInfoStr);
	}
	
	public static List<PhotoInfo> getPhotoInfo() {
		return getPhotoInfosFromPhotoInfoStr(getPhotoInfoStr());
	}
	
	public static void resetPhotoInfo() {
		UserInfo.setUserInfoDataString(PHOTOINFO_KEY, "");
	}
	
	private static String photoInfoToStr(PhotoInfo pi) {
		return pi.uuid + PHOTOINFO_DELIMITER + pi.url + PHOTOINFO_DELIMITER + Utils.locationToString(pi.location);
	}
	
	private static PhotoInfo strToPhotoInfo(String piStr) {
		// split takes a regular expression, but "<<<" has no special characters, so it matches
		// literally; index 2 must hold the location text.
		String[] fields = piStr.split(PHOTOINFO_DELIMITER);
		
		return new PhotoInfo(fields[0], fields[1], Utils.locationFromString(fields[2]));
	}
	
	
	private static ArrayList<PhotoInfo> getPhotoInfosFromPhotoInfoStr(String photoInfosStr) {
		ArrayList<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();

		// An empty stored string gives an empty list rather than one record parsed from nothing.
		if (!Utils.isEmpty(photoInfosStr)) {
			String[] strPhotoInfos = photoInfosStr.split(PHOTOINFO_LIST_DELIMITER);
			for (String strPhotoInfo : strPhotoInfos) {
				photoInfos.add(strToPhotoInfo(strPhotoInfo));
			}
		}
		
		return photoInfos;
	}
	
	private static String getPhotoInfoStr() {
		return UserInfo.getUserInfoDataString(PHOTOINFO_KEY);
	}
}
