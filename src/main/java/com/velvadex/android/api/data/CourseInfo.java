/*
 * Reads a course's id and name once, from the id and name children of a reply node, into final
 * fields.
 */
package com.velvadex.android.api.data;

import com.velvadex.android.api.OutputNode;
import com.velvadex.android.common.Utils;

/**
 * A course as the course replies describe it.
 */
public class CourseInfo {
	private final int id;
	private final String name;

	public CourseInfo(OutputNode outputNode) {
		// A missing id child comes back as an empty node, so strToInt is given null.
		id = Utils.strToInt(outputNode.find("id").getValue());
		name = outputNode.find("name").getValue();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
