/*
 * Stores one cookie per instance, and a static setter keeps one shared instance; each setCookie
 * call replaces the previous cookie.
 */
package com.tellafen.crypto.enroll.server;

import org.apache.http.cookie.Cookie;

/**
 * 保存最近一次请求得到的cookie
 */
public class HttpCookies {
	private static HttpCookies context;
	private Cookie cookie;

	public void setCookie(Cookie cookie) {
		this.cookie = cookie;
	}

	public static void setContext(HttpCookies cookies) {
		context = cookies;
	}
}
