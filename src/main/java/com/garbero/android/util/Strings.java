package com.garbero.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * String helpers.
 */
public final class Strings {

	private Strings() {
	}

	/** "login" gives "Login". */
	public static String capitalize(String s) {
		if (isEmptyString(s)) {
			return s;
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}

	public static String join(String[] parts, String separator) {
		return join(Arrays.asList(parts), separator);
	}

	/** Joins the non-empty parts with the separator between them. */
	public static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (isEmptyString(part)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}

	/** The MD5 digest of the UTF-8 bytes, as 32 lower-case hex digits; null gives null. */
	public static String md5Hex(String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 32 random hex digits. */
	public static String randomString() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** "green_button" gives "GreenButton". */
	public static String underscoresToCamelCase(String s) {
		StringBuilder sb = new StringBuilder();
		for (String part : s.split("_")) {
			sb.append(capitalize(part));
		}
		return sb.toString();
	}

	/** Resolves the escapes of a resource string: \n, \t, \', \" and \\. */
	public static String unescapeString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
