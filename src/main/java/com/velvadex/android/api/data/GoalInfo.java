package com.velvadex.android.api.data;

/**
 * A goal of a user's profile (see ProfileInfo).
 */
public class GoalInfo {
}
