/*
 * Wraps a failed network request, keeping the cause and turning known Apache HTTP and socket
 * exception types into localized user text from resources. The constructor picks the message.
 * getMessage falls back to a fixed Chinese default when none is set.
 */
package com.selvono.network.utils;

import android.content.Context;

import com.selvono.utils.LogUtil;
import com.selvono.xsimple.hc.R;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * 网络异常类
 */
public class NetException extends Exception {
	
	private String message;  //提示的Message
	
	private static final long serialVersionUID = -186398609309963910L;
	private Exception e;  //请求发生的Exception
	
	public NetException(Context context,Exception e,String message) {
		super(message);
		this.e = e;
		this.message = message;
		// The checks are separate ifs, so the last matching one wins. For an
		// HttpHostConnectException, the final check replaces the service-error text with the
		// network-error text. Unmatched types keep the caller's message, and a matching cause
		// needs a non-null context.
		if (e!=null) {
			LogUtil.i("typeRequest", "NetException-------"+e);
			if(e instanceof ClientProtocolException){
				this.message = context.getResources().getString(R.string.progress_set_net_txt);
			}
			if(e instanceof SocketTimeoutException){
				this.message = context.getResources().getString(R.string.progress_timeout_txt);
			}
			if(e instanceof ConnectTimeoutException){
				this.message = context.getResources().getString(R.string.progress_net_error_txt);
			}
			if(e instanceof HttpHostConnectException ){
				this.message = context.getResources().getString(R.string.progress_service_error_txt);
			}
			if(e instanceof SocketException){
				this.message = context.getResources().getString(R.string.progress_net_error_txt);
			}
			if(e instanceof HttpHostConnectException){
				this.message = context.getResources().getString(R.string.progress_net_error_txt);
			}
		}
	}
	
	public Exception getE() {
		return e;
	}
	public void setE(Exception e) {
		this.e = e;
	}
	@Override
	public String getMessage() {
		// The default is stored into the field, so later calls and subclasses reading message see
		// it too.
		if (this.message==null) {
			this.message = "网络返回出错!";
		}
		return this.message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
