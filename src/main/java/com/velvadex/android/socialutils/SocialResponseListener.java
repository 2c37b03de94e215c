package com.velvadex.android.socialutils;

import java.util.List;

/**
 * Callbacks of a social sign-in or post. Part of the plain stand-in for the Facebook and Twitter
 * SDKs (see SocialConnect).
 */
public interface SocialResponseListener
{
	public interface ResponseListener
	{
		public void postCanceled();

		public void postStarted();

		public void response(List<SocialResponse> resp);

		public void response(SocialResponse resp);
	}
}
