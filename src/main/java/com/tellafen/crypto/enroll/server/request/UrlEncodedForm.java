/*
 * Contract for requests sent as a urlencoded body, supplied as a list of HttpClient NameValuePair
 * entries.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;

/**
 * 以application/x-www-form-urlencoded表单发送的请求
 */
public interface UrlEncodedForm {
	public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException;
}
