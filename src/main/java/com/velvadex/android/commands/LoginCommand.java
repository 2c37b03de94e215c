/*
 * Copies the lower-case arguments of a login link into a LoginInfo marked as logged in and stores
 * it in UserInfo. It then shows the Dashboard and finishes the calling activity.
 */
package com.velvadex.android.commands;

import java.util.Map;

import android.app.Activity;

import com.velvadex.android.activity.Dashboard;
import com.velvadex.android.api.data.LoginInfo;
import com.velvadex.android.storage.UserInfo;

/**
 * The sign-in page's "login" link: stores the account it names and returns to the Dashboard.
 */
public class LoginCommand implements MmfCommand
{
	private Map<String, Object> props;
	
	public LoginCommand(Map<String, Object> props)
	{
		this.props = props;
	}
	
	@Override
	public boolean execute(Activity activity)
	{
		LoginInfo loginInfo = new LoginInfo();
		loginInfo.isLoggedIn = true;
		// Each cast expects a String or null; a missing key gives null, and a value of another
		// type throws ClassCastException.
		loginInfo.username = (String)props.get("username");
		loginInfo.password = (String)props.get("password");
		loginInfo.userId = (String)props.get("userid");
		loginInfo.userKey = (String)props.get("userkey");
		loginInfo.errorDescription = (String)props.get("errordescription");
		loginInfo.age = (String)props.get("age");
		loginInfo.sex = (String)props.get("sex");
		loginInfo.measurementUnits = (String)props.get("measurementunits");
		UserInfo.setLoginInfo(loginInfo);
		
		// The Dashboard is shown before this activity finishes; returning true reports the link as
		// handled.
		Dashboard.show(activity);
		activity.finish();
		return true;
	}
}
