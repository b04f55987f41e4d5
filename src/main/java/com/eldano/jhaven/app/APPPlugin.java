package com.eldano.jhaven.app;

/**
 * The admin program's names: the plug-in id (log source) and the application name.
 */
public class APPPlugin {

	public static final String PLUGIN_ID = "com.eldano.jhaven.admin";

	private static final String APP_NAME = "JHAVEN";

	/**
	 * The name of the application, passed to the project's time-period and measure look-ups.
	 */
	public static String appName() {
		return APP_NAME;
	}
}
