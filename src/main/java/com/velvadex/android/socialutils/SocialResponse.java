package com.velvadex.android.socialutils;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of a social sign-in: an error code and the account's values. Part of the plain
 * stand-in for the Facebook and Twitter SDKs (see SocialConnect).
 */
public class SocialResponse
{
	public enum socialResponseErrorCodes { NO_ERROR, CANCELED }

	private socialResponseErrorCodes errorCode;
	private Map<String, String> values = new HashMap<String, String>();

	public SocialResponse(socialResponseErrorCodes errorCode)
	{
		this.errorCode = errorCode;
	}

	public socialResponseErrorCodes getErrorCode()
	{
		return errorCode;
	}

	public String get(String key)
	{
		return values.get(key);
	}

	void put(String key, String value)
	{
		values.put(key, value);
	}
}
