/*
 * Small byte helpers: encode returns Base64 without line breaks, and input2byte reads a stream to
 * its end in 4 KB chunks.
 */
package com.selvono.im.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64Str {

	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	/**
	 * 读出流的全部内容
	 */
	public static byte[] input2byte(InputStream in) throws IOException {
		// The stream is left open; the caller closes it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
