/*
 * Keeps a server security version and two host addresses in one shared instance. These decide, per
 * URL, whether request and response text passes through AESOperator. Crypto is applied only when
 * the URL contains one of the hosts and the version equals "AEM"; otherwise text passes through
 * unchanged, or as "" for forms. The values are read at call time, so they must be set before
 * requests run. Http uses decryptXsimple to log bodies and to decode POST responses.
 */
package com.selvono.msgsync;

import com.selvono.msgsync.util.AESOperator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class EncryptCenter {

	public static final String EM_LIST = "['AEM']";

	private static EncryptCenter instance = null;

	private String currentServerVersion = "";
	private String appHost = "";
	private String mchlHost = "";

	private EncryptCenter() {
	}

	/**
	 * 获取加密对象实例
	 * 
	 * @return 返回加密对象实例
	 */
	public static EncryptCenter getInstance() {
		// Created on the first call and reused afterwards, so settings made through one reference
		// are seen by all callers.
		if (instance == null) {
			instance = new EncryptCenter();
		}
		return instance;
	}

	/**
	 * 设置后台安全版本号
	 * 
	 * @param version
	 *            版本号
	 */
	public void setCurrentServerVersionn(String version) {
		this.currentServerVersion = version;
	}

	/**
	 * 获取后台安全版本号
	 * 
	 * @return 版本号
	 */
	public String getCurrentServerVersion() {
		return currentServerVersion;
	}

	/**
	 * 设置应用服务地址
	 * 
	 * @param appHost
	 *            地址
	 */
	public void setAppHost(String appHost) {
		this.appHost = appHost;
	}

	/**
	 * 获取应用服务地址
	 * 
	 * @return 地址
	 */
	public String getAppHost() {
		return appHost;
	}

	/**
	 * 设置MCHL地址
	 * 
	 * @param mchlHost
	 *            地址
	 */
	public void setMchlHost(String mchlHost) {
		this.mchlHost = mchlHost;
	}

	/**
	 * 获取MCHL地址
	 * 
	 * @return 地址
	 */
	public String getMchlHost() {
		return mchlHost;
	}

	/**
	 * 是否有应用服务地址
	 * 
	 * @param url
	 *            地址
	 * @return true 包函地址
	 */
	public boolean isMxmOrMchl(String url) {
		// A null url never matches. A match is a plain substring test anywhere in the url, not a
		// host comparison.
		return url != null && (url.contains(appHost) || url.contains(mchlHost));
	}

	/**
	 * 应用服务地址加密
	 * 
	 * @param url
	 *            地址
	 * @param param
	 *            参数
	 * @return 加密后字符串
	 */
	public String encryptForm(String url, Map<String, String> param) {
		// Unlike encryptJson, this returns "" rather than the plain form when no encryption
		// applies, so an empty result means "not encrypted".
		String newValue = "";
		if (isMxmOrMchl(url)) {
			if ("AEM".equals(currentServerVersion)) {
				newValue = EncryptFormBody(param);
			}
		}
		return newValue;
	}

	/**
	 * 应用服务地址加密
	 * 
	 * @param url
	 *            地址
	 * @param data
	 *            参数
	 * @return 加密后字符串
	 */
	public String encryptJson(String url, String data) {
		// Returns data unchanged when the URL or version does not qualify. When encryption applies
		// and AESOperator throws, the result is null.
		String newValue = data;
		if (isMxmOrMchl(url)) {
			if ("AEM".equals(currentServerVersion)) {
				newValue = encrypt(data);
			} else {
				newValue = data;
			}
		}
		return newValue;
	}

	/**
	 * 应用服务地址解密
	 * 
	 * @param url
	 *            地址
	 * @param result
	 *            参数
	 * @return 解密后字符串
	 */
	public String decryptXsimple(String url, String result) {
		// Same selection rule as encryptJson. The result is null when decryption applies and
		// AESOperator throws.
		String newValue = result;
		if (isMxmOrMchl(url)) {
			if ("AEM".equals(currentServerVersion)) {
				newValue = decrypt(result);
			} else {
				newValue = result;
			}
		}
		return newValue;
	}

	/**
	 * 表单加密
	 * 
	 * @param param
	 *            加密前字符串
	 * @return 加密后字符串
	 */
	public static String EncryptFormBody(Map<String, String> param) {
		// Builds a UTF-8 URL-encoded form in the map's iteration order, reads it back as text,
		// then encrypts it. For example, {a=1, b="x y"} becomes "a=1&b=x+y" before encryption. If
		// encoding fails, "" is returned. If only AESOperator.encrypt throws, the unencrypted form
		// string is returned.
		String newValue = "";
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			Set<Entry<String, String>> entrys = param.entrySet();
			for (Iterator<Entry<String, String>> it = entrys.iterator(); it
					.hasNext();) {
				Entry<String, String> entry = it.next();
				postParams.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
					postParams, "UTF-8");
			InputStream is = urlEncodedFormEntity.getContent();
			newValue = inputStream2String(is);
			newValue = AESOperator.encrypt(newValue);
		} catch (Exception e) {
			return newValue;
		}
		return newValue;
	}

	/**
	 * 解密
	 * 
	 * @param plainStr
	 *            待解密字符串
	 * @return 解密后字符串
	 */
	public static String decrypt(String plainStr) {
		// Any exception from AESOperator is swallowed, and null is returned.
		String sKey = null;
		try {
			sKey = AESOperator.decrypt(plainStr);
		} catch (Exception e) {
		}
		return sKey;
	}

	/**
	 * 加密
	 * 
	 * @param encryptStr
	 *            待加密字符串
	 * @return 加密后字符串
	 */
	public static String encrypt(String encryptStr) {
		// Any exception from AESOperator is swallowed, and null is returned.
		String sKey = null;
		try {
			sKey = AESOperator.encrypt(encryptStr);
		} catch (Exception e) {
		}
		return sKey;
	}

	/**
	 * 流转换成字符串
	 * 
	 * @param is
	 *            流
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		// Copies one byte at a time until -1. toString() decodes with the platform default
		// charset. The stream is left open.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i; (i = is.read()) != -1;) {
			bos.write(i);
		}
		return bos.toString();
	}

}
