package com.velvadex.android.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed API reply: a name, an optional value and child nodes in document order.
 * Array items and the root have the name "".
 */
public class OutputNode {
	private final String name;
	private String value;
	private final List<OutputNode> children = new ArrayList<OutputNode>();

	public OutputNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the value, null when the node has none
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addChild(OutputNode child) {
		children.add(child);
	}

	public void addChildren(List<OutputNode> nodes) {
		children.addAll(nodes);
	}

	public List<OutputNode> getChildren() {
		return children;
	}

	public int getChildrenCount() {
		return children.size();
	}

	/**
	 * @return the first direct child with the given name, or an empty node of that name, so that
	 *         lookups can be chained
	 */
	public OutputNode find(String name) {
		for (OutputNode child : children) {
			if (name.equals(child.name)) {
				return child;
			}
		}
		return new OutputNode(name);
	}
}
