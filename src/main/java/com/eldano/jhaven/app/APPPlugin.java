package com.eldano.jhaven.app;

/**
 * The admin program as the rest of the code names it.
 */
public class APPPlugin {

	public static final String PLUGIN_ID = "com.eldano.jhaven.admin";

	private static final String APP_NAME = "JHAVEN";

	/**
	 * The application name under which the project definition lists its time periods and measures.
	 */
	public static String appName() {
		return APP_NAME;
	}
}
