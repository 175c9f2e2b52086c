/*
 * Contract implemented by the query-string request classes and by BasicUrlParam itself.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 以URL参数串发送的请求，getParam返回以"?"开头的参数串
 */
public interface UrlParam {
	public String getParam() throws UnsupportedEncodingException;
}
