/*
 * Stand-in for the outside framework's PropertiesUtil: the program's settings.
 * Values come from /jhaven.properties on the class path; a system property of the same name wins;
 * setProperty keeps a value for the rest of the run (e.g. "selectedBranch"); ${name} in a value
 * stands for the system property of that name (e.g. ${user.home}).
 */
package org.ifmc.qms.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesUtil {

	private static Properties properties;

	private static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = PropertiesUtil.class.getResourceAsStream("/jhaven.properties")) {
				if (in != null) {
					properties.load(in);
				}
			} catch (IOException e) {
				LogUtils.log("Cannot read jhaven.properties", "org.ifmc.qms.util", e);
			}
		}
		return properties;
	}

	public static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = getProperties().getProperty(key, defaultValue);
		}
		if (value == null) {
			return null;
		}
		Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(value.trim());
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
		}
		return m.appendTail(sb).toString();
	}

	public static synchronized void setProperty(String key, String value) {
		System.clearProperty(key);
		getProperties().setProperty(key, value);
	}
}
