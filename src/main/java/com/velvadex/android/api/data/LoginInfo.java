package com.velvadex.android.api.data;

/**
 * The result of a login, stored with UserInfo.setLoginInfo.
 */
public class LoginInfo {
	public boolean isLoggedIn;
	public String username;
	public String password;
	public String userId;
	public String userKey;
	public String errorDescription;
	public String age;
	public String sex;
	/** "english" or "metric" */
	public String measurementUnits;
}
