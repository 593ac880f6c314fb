/*
 * Tests the transport rules the jobs rely on. RequestTask decides from the reply's shape whether
 * to call responseResult or responseException, with some request types always treated as success.
 * Http.request returns error objects that carry an errorCode and msg instead of throwing.
 */
package com.selvono.network;

import static org.junit.Assert.*;

import com.selvono.StandInTest;
import com.selvono.msgsync.Http;
import com.selvono.network.manager.RequestTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The transport rules every job rests on: RequestTask's success rule and Http.request's failure shapes. */
public class TransportTest extends StandInTest {
	/** Hands a reply to RequestTask as its request would, and tells which listener method got what. */
	private static String outcome(String typeRequest, Object reply) {
		// The array lets the anonymous listener record which method ran: "ok" or the error text.
		final String[] got = new String[1];
		new RequestTask(RuntimeEnvironment.getApplication(), new RequestTask.RequestListener() {
			public void responseResult(JSONObject resp) {
				got[0] = "ok";
			}

			public void responseException(String errorInfo) {
				got[0] = errorInfo;
			}
		}, false, "", typeRequest) {
			// Calls the task's onPostExecute directly with a fabricated reply, so no request is
			// ever sent.
			String feed(Object r) {
				onPostExecute(r);
				return got[0];
			}
		}.feed(reply);
		return got[0];
	}

	@Test
	public void successRule() throws Exception {
		// Each of these fields and values counts as success.
		for (String ok : new String[] { "{resultCode:'200'}", "{resCode:200}", "{status:'Success'}", "{status:true}", "{stat:'0'}" }) {
			assertEquals(ok, "ok", outcome("", new JSONObject(ok)));
		}
		// For request types "ZZJG" and "KND", a failing code is still passed to responseResult.
		assertEquals("ok", outcome("ZZJG", new JSONObject("{resultCode:'500'}")));
		assertEquals("ok", outcome("KND", new JSONObject("{status:false}")));
		assertEquals("坏了", outcome("", new JSONObject("{resultCode:'500',msg:'坏了'}")));
		// With no msg, the error text is the reply's own JSON.
		assertEquals("{\"status\":false}", outcome("", new JSONObject("{status:false}")));
		assertEquals("服务器返回数据错误", outcome("", null));
		// A null reply or one that is not JSON both give the fixed server-data error.
		assertEquals("服务器返回数据错误", outcome("", "<html>"));
	}

	@Test
	public void httpFailureShapes() throws Exception {
		// A null host and a non-http scheme both fail with errorCode 1001.
		assertEquals("{\"errorCode\":1001,\"msg\":\"null host\"}", Http.request(null, Http.HTTP_TYPE.get, null, null, null).toString());
		assertEquals("{\"errorCode\":1001,\"msg\":\"err host\"}", Http.request("ftp://x", Http.HTTP_TYPE.get, null, null, null).toString());
		String base = "https://127.0.0.1:" + server().httpsPort() + "/mxm";
		// An unknown path gives -404 with the network-error message.
		assertEquals("{\"errorCode\":-404,\"msg\":\"网络异常请检查网络！\"}", Http.request(base + "/nowhere", Http.HTTP_TYPE.post, null, null, null).toString());
		JSONObject page = Http.request(base + "/web/home/index.html", Http.HTTP_TYPE.get, null, null, null);
		// An HTML page is not JSON, so it comes back as 1001 with the body as msg.
		assertTrue(page.getInt("errorCode") == 1001 && page.getString("msg").startsWith("<!DOCTYPE html>"));
	}
}
