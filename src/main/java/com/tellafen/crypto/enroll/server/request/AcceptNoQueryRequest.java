/*
 * Supplies a one-field form, identityCard, for an URL-encoded request; getForm builds a new list
 * on each call.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 按身份证号查询受理号请求
 */
public class AcceptNoQueryRequest implements UrlEncodedForm {
	private String identityCard;

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("identityCard", identityCard));
		return form;
	}
}
