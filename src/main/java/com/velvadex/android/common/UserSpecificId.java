package com.velvadex.android.common;

import com.velvadex.android.storage.UserInfo;

import java.util.Random;

/**
 * A positive id kept in UserInfo per user (the key joins the name and the user id), so it
 * survives a restart of the process. 0 means none.
 */
public class UserSpecificId {

	private static final Random random = new Random();

	private String name;

	public UserSpecificId(String name) {
		this.name = name;
	}

	public long get() {
		return UserInfo.getUserInfoDataLong(getKey());
	}

	/**
	 * Stores a new random id and returns it. It stays in int range, since the route upload
	 * (MMFAPIRoutes.CreateRoute) takes the local workout id as an int.
	 */
	public long randomizeAndGet() {
		long id = random.nextInt(Integer.MAX_VALUE);
		UserInfo.setUserInfoDataLong(getKey(), id);
		return id;
	}

	private String getKey() {
		return name + "_" + UserInfo.getUserId();
	}
}
