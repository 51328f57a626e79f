/*
 * Constant identifiers for the product version, display string and build.
 */
package com.altero.pugpig.util;

public class Version {
	public static final String productVersion = "2.7.2";
	public static final String displayVersion = "Pugpig 2.7.2 (f0ee814)";
	public static final String build = "f0ee814";
}
