/*
 * Declares the app's custom permission name as a string constant.
 */
package com.tellafen.log;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.tellafen.log.permission.JPUSH_MESSAGE";
	}
}
