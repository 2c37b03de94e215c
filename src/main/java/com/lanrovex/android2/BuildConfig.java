package com.lanrovex.android2;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
