/*
 * Parses dotted version strings into up to three integer fields, or a dev marker for the text
 * "dev" in any case, and orders versions field by field. Missing parts stay 0, so "2" and "2.0.0"
 * compare equal.
 */
package com.velvadex.android.version;

/**
 * Generic Version (m.n.r) with support for comparisson to other Versions.
 * 
 */
public class Version implements Comparable<Version> {

	private int major = 0;
	private int minor = 0;
	private int revision = 0;
	private boolean dev = false;
	
	
	public Version(String string) {
		if (string.equalsIgnoreCase("dev")) {
			this.dev = true;
		} else {
			String[] parts = string.split("\\.");
			if (parts.length == 0) {
				throw new IllegalArgumentException("invalid version string. " + string);
			}
			// Parts past the third are ignored, and a non-numeric part throws
			// NumberFormatException.
			if (parts.length >= 1) this.major = Integer.parseInt(parts[0]);
			if (parts.length >= 2) this.minor = Integer.parseInt(parts[1]);
			if (parts.length >= 3) this.revision = Integer.parseInt(parts[2]);
		}
	}
	
	public boolean isDev() {
		return dev;
	}
	
	@Override
	public String toString() {
		String s;
		
		if (this.dev) {
			s = "DEV";
		} else {
			StringBuilder b = new StringBuilder();
			b.append(major).append(".").append(minor);
			// A zero revision is left out, so "1.4.0" prints as "1.4".
			if (revision != 0) {
				b.append(".").append(revision);
			}
			s = b.toString();
		}
		
		return s;
	}


	@Override
	public int compareTo(Version v) {
		int result;
		
		// Dev sorts above every numbered version; otherwise fields compare numerically, so 1.2.3
		// against 1.10 returns -1 because minor 2 < 10.
		if (this.dev != v.dev) {
			result = this.dev ? 1 : -1;
		} else if (this.major != v.major) {
			result = this.major > v.major ? 1 : -1;
		} else if (this.minor != v.minor) {
			result = this.minor > v.minor ? 1 : -1;
		} else if (this.revision != v.revision) {
			result = this.revision > v.revision ? 1 : -1;
		} else {
			result = 0;
		}

		return result;
	}

}
