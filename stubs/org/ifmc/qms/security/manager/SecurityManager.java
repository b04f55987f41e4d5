/*
 * Stand-in for the outside framework's SecurityManager: one-way encryption of passwords
 * (SHA-256, as lower-case hex).
 */
package org.ifmc.qms.security.manager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityManager {

	private static final SecurityManager INSTANCE = new SecurityManager();

	public static SecurityManager newInstance() {
		return INSTANCE;
	}

	public String encrypt(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
