package com.eldano.jhaven.admin.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the admin screens, read from com/eldano/jhaven/admin/ui/messages.properties.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("com.eldano.jhaven.admin.ui.messages", java.util.Locale.ROOT, Messages.class.getClassLoader());

	private Messages() {
	}

	/**
	 * Returns the text of the key, or "!key!" when the key is missing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
