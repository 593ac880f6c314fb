/*
 * Builds a disk-cache key as the lowercase hex MD5 of the string's default-charset bytes, always
 * 32 characters, and falls back to the decimal hashCode, which may carry a minus sign, if MD5 is
 * unavailable.
 */
package com.selvono.network.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 缓存用工具
 */
public class Util {

	/**
	 * 地址的MD5值（小写十六进制），作缓存键
	 */
	public static String hashKeyForDisk(String key) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(key.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
