/*
 * Turns each child of the reply's attempts node into an Attempt, which keeps the date as text and
 * parses the duration as a long; with no attempts node the list is empty.
 */
package com.velvadex.android.api.data;

import com.velvadex.android.api.OutputNode;
import com.velvadex.android.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's attempts on a course, in the order the reply lists them.
 */
public class CourseUserHistory {

	public static class Attempt {
		public final String date;
		public final long duration;

		/**
		 * Package-private, so attempts are built only inside this package.
		 */
		Attempt(OutputNode outputNode) {
			date = outputNode.find("date").getValue();
			duration = Utils.strToLong(outputNode.find("duration").getValue());
		}
	}

	private final List<Attempt> attempts = new ArrayList<Attempt>();

	public CourseUserHistory(OutputNode output) {
		for (OutputNode attempt : output.find("attempts").getChildren()) {
			attempts.add(new Attempt(attempt));
		}
	}

	public List<Attempt> getAttempts() {
		return attempts;
	}
}
