/*
 * Stand-in for the outside framework's EncryptionUtil. en() encodes a value stored in the audit
 * table (e.g. a deleted user's id) as Base64 of its UTF-8 bytes. This is an encoding, not an
 * encryption: anyone can decode it.
 */
package org.ifmc.qms.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncryptionUtil {

	public static String en(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
