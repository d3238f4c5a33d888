/*
 * Returns strings from the LocalStrings bundle via one shared instance. An unknown key throws
 * MissingResourceException.
 */
package com.fensalor.util;

import java.util.ResourceBundle;

public class StringManager {

	private static StringManager manager = new StringManager();

	private ResourceBundle bundle = ResourceBundle.getBundle("com.fensalor.util.LocalStrings");

	public static StringManager getManager() {
		return manager;
	}

	public String get(String key) {
		return bundle.getString(key);
	}
}
