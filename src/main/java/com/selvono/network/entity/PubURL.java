/*
 * Describes one HTTP request (URL, method, headers, raw body and parameters) for code that sends
 * it through Http. Only the full constructor with type get turns the parameters into a query
 * string on the URL. Other request types keep their parameters in the map. The no-argument
 * constructor leaves type null, and toString prints "get" for any type other than post.
 */
package com.selvono.network.entity;

import com.selvono.msgsync.Http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PubURL{
	public Map<String, String> header;
	public String url;
	public Map<String, String> param;
	public String body ;
	public Http.HTTP_TYPE type ;

	public PubURL(){
		header = new HashMap<String,String>();
		param = new HashMap<String,String>();
	}

	public PubURL(String url){
		this.url = url;
		type = Http.HTTP_TYPE.get;
	}
	
	public PubURL(String url ,Map<String, String> param){
		this.url = url;
		type = Http.HTTP_TYPE.post;
		this.param = param;
	}
	
	public PubURL(String url,Http.HTTP_TYPE type,
			Map<String, String> header, String body, Map<String, String> param) {
		super();
		this.url = url;
		this.type = type;
		this.header = header;
		this.body = body;
		this.param = param;
		// Example: url "a?x=1" with param {k:"v w"} builds temp "&k=v+w&", drops the trailing "&",
		// and gives "a?x=1&k=v+w". Keys are not encoded, and the order follows the map's
		// iteration. An empty map leaves temp as "?", which the substring cuts to "", so the URL
		// is unchanged.
		if (Http.HTTP_TYPE.get == type && param != null){
			// 拼接参数
			String temp = "?";
			if (url.contains("?")){
				   temp = "&";
			}
			for (String key : param.keySet()) {
				temp = temp + key +"=" + encodeParam(param.get(key)) + "&";
			}
			this.url = this.url + temp.substring(0, temp.length() - 1);
		}
	}

	/**
	 * Values are UTF-8 form-encoded, so a space becomes "+". If the charset is rejected, the raw
	 * value is used.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	public String toString(){
		return (type == Http.HTTP_TYPE.post ? "post" : "get") + ">>>url:"+url+",header:"+header+",body:"+body+",param:"+param;
	}
	
}
