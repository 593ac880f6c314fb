/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes each of the 16 digest bytes as two hex
 * digits. A null string throws.
 */
package com.selvono.im.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * 字符串的MD5（32位小写十六进制）
	 */
	public static String encode(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				// %02x keeps the leading zero, e.g. byte 0x0a becomes "0a", so the result is
				// always 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
