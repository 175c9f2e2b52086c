/*
 * Parses a dotted version string into two ints; e.g. " 2.5.1 " gives major 2 and minor 5, "3"
 * gives minor 0, and non-numeric parts make parseInt throw NumberFormatException.
 */
package com.tellafen.crypto;

/**
 * 版本号
 */
public class Version {
	private int major;
	private int minor;

	/**
	 * @param version
	 *            例如：1.0
	 */
	public Version(String version) {
		String[] v = version.trim().split("\\.");
		major = Integer.parseInt(v[0]);
		minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
	}

	public int getMajorVersion() {
		return major;
	}

	public int getMinorVersion() {
		return minor;
	}
}
