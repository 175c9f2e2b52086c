/*
 * Builds the URL-encoded form holding a user name, a password and divId. All three pairs are
 * always sent, in that order.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The caller sends the user name already URL-encoded.
 */
public class GetUserRequest implements UrlEncodedForm {

    private String userName;
    private String password;
    private String divId;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDivId(String divId) {
        this.divId = divId;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        // Values are stored and emitted untouched, with no encoding, trimming or null check. A
        // password that was never set goes out as a null value.
        param.add(new BasicNameValuePair("username", userName));
        param.add(new BasicNameValuePair("password", password));
        param.add(new BasicNameValuePair("divid", divId));
        return param;
    }
}
