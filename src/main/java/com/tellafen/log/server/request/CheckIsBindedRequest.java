/*
 * Wraps a single certcn value as a one-field URL-encoded form.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckIsBindedRequest implements UrlEncodedForm {
	private String certcn;

	public String getCertcn() {
		return certcn;
	}

	public void setCertcn(String certcn) {
		this.certcn = certcn;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// There is no null check, so an unset certcn is sent as a pair with a null value.
		param.add(new BasicNameValuePair("certcn", certcn));
		return param;
	}

}
