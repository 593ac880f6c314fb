/*
 * Converts between plain text and Base64 ciphertext with AES. Each call builds a fresh Cipher, so
 * no cipher object is shared between calls. Because the key and IV never change, the same text
 * always encrypts to the same Base64. Input that is invalid Base64 or badly padded makes decrypt
 * throw.
 */
package com.selvono.msgsync.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 报文加解密（后台安全版本为 "AEM" 时使用）：AES/CBC/PKCS5Padding，固定密钥与向量，
 * 文本按 UTF-8，密文为不换行的标准 Base64。
 */
public class AESOperator {

	private static final String KEY = "SelvonoXsimpleK1";
	private static final String IV = "SelvonoXsimpleV1";

	public static String encrypt(String text) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Both strings encode to 16 UTF-8 bytes, which makes this AES-128 with a full-length IV.
		cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		return cipher;
	}
}
