/*
 * Hashes a random UUID joined with the nanosecond clock reading through MD5 and returns the digest
 * as lowercase hex.
 */
package com.prirotia.recruiter.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class SecureUtils {

	/**
	 * The hex MD5 of a fresh unique value: 32 characters, different on every call.
	 */
	public static String md5() {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(UUID.randomUUID().toString() + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking turns each byte into an int from 0 to 255, so %02x always prints exactly
				// two zero-padded hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
