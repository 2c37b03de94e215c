package com.velvadex.android.socialutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velvadex.android.R;
import com.velvadex.android.common.MmfLogger;
import com.velvadex.android.common.Utils;
import com.velvadex.android.socialutils.SocialProviderFactory.Provider;
import com.velvadex.android.storage.UserInfo;

/**
 * Plain stand-in for the Facebook and Twitter SDKs, which are not available: signing in asks the
 * user to confirm in a dialog and is then granted, publish permission is granted when asked for,
 * and posts are written to the log instead of being sent. The state is kept in UserInfo.
 */
public class SocialConnect
{
	private static final String REGISTERED = "_Registered";
	private static final String PUBLISH = "_Publish";

	private static SocialConnect instance = new SocialConnect();

	public static SocialConnect getInstance()
	{
		return instance;
	}

	/** Lower-case provider name; also the prefix of its settings keys. */
	public String getProviderString(Provider provider)
	{
		return provider.name().toLowerCase();
	}

	public boolean isRegistered(Provider provider)
	{
		return UserInfo.getUserInfoDataBoolean(getProviderString(provider) + REGISTERED);
	}

	public boolean isAuthedForPublish(Provider provider)
	{
		return UserInfo.getUserInfoDataBoolean(getProviderString(provider) + PUBLISH);
	}

	/**
	 * Signs in after the user confirms. Twitter's sign-in includes publishing; Facebook needs
	 * authorizeForPublish as well.
	 */
	public void login(final Provider provider, Activity activity, final SocialResponseListener.ResponseListener listener)
	{
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				SocialResponse response;
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					UserInfo.setUserInfoDataBoolean(getProviderString(provider) + REGISTERED, true);
					if (provider == Provider.TWITTER)
					{
						authorizeForPublish(provider);
					}
					response = new SocialResponse(SocialResponse.socialResponseErrorCodes.NO_ERROR);
					response.put("socialname", getProviderString(provider));
				}
				else
				{
					response = new SocialResponse(SocialResponse.socialResponseErrorCodes.CANCELED);
				}
				listener.response(response);
			}
		};
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.socialSignIn, Utils.getSocialTitle(provider)))
				.setPositiveButton(R.string.ok, onClick)
				.setNegativeButton(R.string.cancel, onClick)
				.create().show();
	}

	public void authorizeForPublish(Provider provider)
	{
		UserInfo.setUserInfoDataBoolean(getProviderString(provider) + PUBLISH, true);
	}

	void post(Provider provider, String message)
	{
		MmfLogger.info("Post to " + getProviderString(provider) + ": " + message);
	}
}
