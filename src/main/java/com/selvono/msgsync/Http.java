/*
 * Sends GET, POST, PUT or DELETE requests through one pooled Apache HttpClient and returns the
 * reply as a JSONObject. Failures are reported as JSON holding errorCode and msg rather than as
 * exceptions. A request is retried only when an exception is thrown, with a growing pause between
 * attempts; a bad URL or a non-200 status returns at once. EncryptCenter is consulted on each
 * call: the logged body goes through decryptXsimple, and POST responses are decrypted before
 * parsing. An optional HttpContext set through setHttpContext is shared by every request.
 */
package com.selvono.msgsync;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.selvono.network.manager.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Http {
	private static final String TAG = "HttpMsg";

	/**
	 * Socket buffer size in bytes, used when reading response content.
	 */
	private static final int BUFFER_SIZE = 10240;// 字节
	/*
	 * 连接超时时间
	 */
	private static int CONNECTION_TIME_OUT = 5000;
	/*
	 * 读取超时时间
	 */
	private static int SO_TIME_OUT = 30000;
	/*
	 * 每个host最多连接数
	 */
	private static int DEFAULT_HOST_CONNECTIONS = 300;

	/**
	 * Cap on pooled connections across all routes, while the per-host cap above limits a single
	 * route.
	 */
	private static int DEFAULT_MAX_CONNECTIONS = 600;

	/**
	 * Null unless setHttpContext is called. It is passed to every execute call, so cookies or
	 * attributes it holds are shared by all requests.
	 */
	private static HttpContext mHttpContext;

	private static HttpClient mHttpClient;

	/**
	 * The client is built once and cached. If construction throws, the exception is swallowed and
	 * null is returned, so the next call tries again. userAgent is read here at call time, after
	 * class initialization has already set it.
	 */
	@SuppressWarnings("deprecation")
	public synchronized static HttpClient getHttpClient() {
		if (null == mHttpClient) {
			synchronized (RequestTask.class) {
				if (null == mHttpClient) {
					try {
						HttpParams params = new BasicHttpParams();
						// 设置连接管理器的超时
						ConnManagerParams.setTimeout(params, 1000);
						// 设置连接超时
						HttpConnectionParams.setConnectionTimeout(params,
								CONNECTION_TIME_OUT);
						// 设置socket超时
						HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT);
						// 设置每个host的最大连接数
						ConnManagerParams.setMaxConnectionsPerRoute(params,
								new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
						// 设置最大连接数
						ConnManagerParams.setMaxTotalConnections(params,
								DEFAULT_MAX_CONNECTIONS);
						// 启用100-continue握手并关闭陈旧连接检查
						HttpProtocolParams.setUseExpectContinue(params, true);
						// With stale checking off, pooled connections are reused without probing.
						// A connection closed by the server surfaces as an IOException, which
						// request() catches and retries.
						HttpConnectionParams
								.setStaleCheckingEnabled(params, false);
						// 设置http的版本
						HttpProtocolParams.setVersion(params,
								HttpVersion.HTTP_1_1);
						// 设置http的字符集
						HttpProtocolParams.setContentCharset(params,
								HTTP.UTF_8);
						// 设置http是否禁止重定向
						HttpClientParams.setRedirecting(params, false);
						// 设置user_agent
						HttpProtocolParams.setUserAgent(params, userAgent);
						// 设置是否使用tcp的nodelay机制
						HttpConnectionParams.setTcpNoDelay(params, true);
						// 读取http内容时候的buffer大小
						HttpConnectionParams.setSocketBufferSize(params,
								BUFFER_SIZE);
						// 注册http和https
						SchemeRegistry schemeRegistry = new SchemeRegistry();
						schemeRegistry
								.register(new Scheme("http", PlainSocketFactory
										.getSocketFactory(), 80));
						// Uses the platform default SSL socket factory for https on port 443.
						SSLSocketFactory localSocketFactory = SSLSocketFactory
								.getSocketFactory();
						schemeRegistry.register(new Scheme("https",
								localSocketFactory, 443));
						// 使用线程安全的连接管理器
						ClientConnectionManager manager = new ThreadSafeClientConnManager(
								params, schemeRegistry);
						// The thread-safe manager lets concurrent request() calls share this
						// single client. Because redirects are disabled, any 3xx reply reaches
						// request() as a non-200 status.
						mHttpClient = new DefaultHttpClient(manager, params);

					} catch (Exception e) {
					}
				}
			}
		}
		return mHttpClient;
	}

	public static void setHttpContext(HttpContext httpContext) {
		mHttpContext = httpContext;
	}

	public static HttpContext getHttpContext() {
		return mHttpContext;
	}

	/**
	 * Every failure result has this shape: errorCode is an int and msg is text.
	 */
	public static JSONObject buildFailJson(int errorCode, String err) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("errorCode", errorCode);
			jsonObject.put("msg", err);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static JSONObject buildFailJson(String err) {
		// 1001 is the code for failures that have no HTTP status, such as a bad URL, exhausted
		// retries or an unparsable body.
		return buildFailJson(1001, err);
	}

	/**
	 * Built once when the class loads, from the device's Android release and model.
	 */
	private static final String userAgent = "Mozilla/5.0 (Linux; U; Android "
			+ Build.VERSION.RELEASE + "; zh-cn; " + Build.MODEL
			+ ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	@SuppressLint("NewApi")
	public static JSONObject request(String url, HTTP_TYPE httpType,
			Map<String, String> header, String body, Map<String, String> param) {
		// Defaults to 3 attempts.
		return request(url, httpType, header, body, param, 3);
	}

	/**
	 * 方法描述：请求服务器
	 * 
	 * @param url
	 *            地址
	 * @param httpType
	 *            请求方式
	 * @param header
	 *            请求头
	 * @param body
	 *            请求体
	 * @param param
	 *            表单参数
	 * @param tryTimes
	 *            重试次数，-1为不限次数
	 * @see JSONObject
	 */
	public static JSONObject request(String url, HTTP_TYPE httpType,
			Map<String, String> header, String body, Map<String, String> param,
			int tryTimes) {
		// A null or empty url returns "null host" without any attempt or sleep.
		if (null != url && !"".equals(url)) {
			if (tryTimes == -1) {
				// -1 means effectively unlimited. Any other value of 0 or less skips the loop and
				// returns the "exception" result.
				tryTimes = Integer.MAX_VALUE;
			}
			// Pause before each attempt in milliseconds. It grows by 100 after each exception, so
			// three attempts sleep 10, 110 and 210 ms.
			long sleepTime = 10;

			for (int i = 0; i < tryTimes; i++) {
				try {
					// The sleep runs even before the first attempt.
					Thread.sleep(sleepTime);
					// A url with another scheme returns "err host" at once; it is not retried.
					if (url.startsWith("http://") || url.startsWith("https://")) {
						if (header == null) {
							header = new HashMap<String, String>();
						}
						// Only this log line shows the body passed through decryptXsimple. The
						// body itself is sent exactly as given.
						Log.d(TAG,
								httpType + ">>>"
										+ "url:" + url + ",header:"
										+ header
										+ ",body:"
										+ EncryptCenter.getInstance()
												.decryptXsimple(url, body)
										+ ",param:" + param);
						HttpResponse response;

						if (httpType == HTTP_TYPE.get) {
							HttpGet httpGet = new HttpGet(url);
							for (Entry<String, String> entry : header
									.entrySet()) {
								httpGet.addHeader(entry.getKey(),
										entry.getValue());
							}
							response = getHttpClient().execute(httpGet,
									getHttpContext());
						} else {
							// POST is the default for post and for any type other than put or
							// delete.
							HttpRequestBase httpRequest = new HttpPost(url);
							if (httpType == HTTP_TYPE.put) {
								httpRequest = new HttpPut(url);
							} else if (httpType == HTTP_TYPE.delete) {
								httpRequest = new MyHttpDelete(url);
							}
							for (Entry<String, String> entry : header
									.entrySet()) {
								httpRequest.addHeader(entry.getKey(),
										entry.getValue());
							}
							// A non-empty body takes precedence over param. When both are absent,
							// the request is sent with no entity.
							if (null != body && !"".equals(body)) {
								StringEntity entity = new StringEntity(body,
										HTTP.UTF_8);
								((HttpEntityEnclosingRequestBase) httpRequest)
										.setEntity(entity);
							} else if (null != param) {
								List<NameValuePair> postParams = new ArrayList<NameValuePair>();
								Set<Entry<String, String>> entrys = param
										.entrySet();
								for (Iterator<Entry<String, String>> it = entrys
										.iterator(); it.hasNext();) {
									Entry<String, String> entry = it.next();
									postParams.add(new BasicNameValuePair(entry
											.getKey(), entry.getValue()));
								}
								((HttpEntityEnclosingRequestBase) httpRequest)
										.setEntity(new UrlEncodedFormEntity(
												postParams, HTTP.UTF_8));
							}
							response = getHttpClient().execute(httpRequest,
									getHttpContext());
						}
						int sCode = response.getStatusLine().getStatusCode();
						Log.d(TAG, "<<<" + sCode);
						// Only 200 counts as success; 201, 204 and redirects go to the failure
						// branch.
						if (sCode == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(
									response.getEntity(), HTTP.UTF_8);
							// Only POST responses are decrypted; GET, PUT and DELETE results are
							// parsed as received.
							if (httpType == HTTP_TYPE.post) {
								result = EncryptCenter.getInstance()
										.decryptXsimple(url, result);
							}
							Log.d(TAG, "<<<" + "url:" + url + ",result:"
									+ result);
							// A 200 reply that is not a JSON object becomes a 1001 failure whose
							// msg is the raw text.
							try {
								return new JSONObject(result);
							} catch (Exception e) {
								e.printStackTrace();
								return buildFailJson(result);
							}
						} else {
							// The entity is drained so the pooled connection is released for
							// reuse.
							if (response.getEntity() != null) {
								try {
									response.getEntity().consumeContent();
								} catch (Exception ignored) {
								}
							}
							// The status is negated, so 404 gives errorCode -404, keeping it apart
							// from the positive 1001 code.
							return buildFailJson(-sCode, "网络异常请检查网络！");
						}
					} else {
						return buildFailJson("err host");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Backoff after an exception: +100 ms per failure, capped at 3000 ms, which is
					// first reached on the 31st attempt (10 + 30 × 100 = 3010, capped).
					sleepTime = sleepTime + 100;
					if (sleepTime > 3000) {
						sleepTime = 3000;
					}
				}
			}
			// Reached only when every attempt threw, or when tryTimes allowed no attempt.
			Log.e(TAG, "err");
			return buildFailJson("exception");
		} else {
			return buildFailJson("null host");
		}
	}

	/**
	 * Selects the request method; get is the only type sent without a body.
	 */
	public static enum HTTP_TYPE {
		get, post, put, delete
	}

}
