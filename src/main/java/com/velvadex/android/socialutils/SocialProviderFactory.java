package com.velvadex.android.socialutils;

/**
 * The social networks the app can sign in to and post on. Part of the plain stand-in for the
 * Facebook and Twitter SDKs (see SocialConnect).
 */
public class SocialProviderFactory
{
	public enum Provider { FACEBOOK, TWITTER }
}
