/*
 * Packs a names string, a mobilephones string and a user ID into three URL-encoded form fields, in
 * that order.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InviteUserRequest implements UrlEncodedForm {

    private String names;
    private String mobilephones;
    private String userid;

    public String getNames() {
        return names;
    }

    public void setNames(String names) {
        this.names = names;
    }

    public String getMobilephones() {
        return mobilephones;
    }

    public void setMobilephones(String mobilephones) {
        this.mobilephones = mobilephones;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        // names and mobilephones are each one String and go out as one field apiece. No splitting
        // is done here, and nothing checks how many entries each holds or that the two line up.
        param.add(new BasicNameValuePair("names", this.names));
        param.add(new BasicNameValuePair("mobilephones", this.mobilephones));
        param.add(new BasicNameValuePair("userid", this.userid));
        return param;
    }

}
