/*
 * An HTTP DELETE request that can carry a body, unlike HttpClient's own HttpDelete; the URL is
 * parsed with URI.create.
 */
package com.selvono.msgsync;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * 可带请求体的 DELETE 请求
 */
public class MyHttpDelete extends HttpEntityEnclosingRequestBase {

	public MyHttpDelete(String url) {
		setURI(URI.create(url));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
