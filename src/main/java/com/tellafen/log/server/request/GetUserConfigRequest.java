/*
 * Builds the URL-encoded form that asks for one stored setting of a user, named by key. Both pairs
 * are sent every time, even when null.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetUserConfigRequest implements UrlEncodedForm {

    private String userID;
    private String key;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("userid", userID));
        // The key is not validated here, so an unknown or null key reaches the form unchanged.
        param.add(new BasicNameValuePair("key", key));
        return param;
    }
}
