/*
 * Builds the query string for each request class here from name/value pairs kept in insertion
 * order.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 拼接URL参数串："?n1=v1&n2=v2"，名称和值按UTF-8编码，值为null的参数不发送
 */
public class BasicUrlParam implements UrlParam {
	private List<String[]> params = new ArrayList<String[]>();

	public void addParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (p[1] == null) {
				continue;
			}
			// Tests whether the builder is empty, not the loop index, so a skipped null first pair
			// still leaves "?" for the next one; (a,1),(b,null),(c d,x) give "?a=1&c+d=x", and no
			// pairs give "".
			sb.append(sb.length() == 0 ? "?" : "&");
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append("=").append(URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}
}
