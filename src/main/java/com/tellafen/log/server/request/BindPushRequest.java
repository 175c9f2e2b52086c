/*
 * Holds a cert CN, a user ID and a channel ID and exposes them as URL-encoded form fields named
 * certcn, userid and channelid, in that order.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindPushRequest implements UrlEncodedForm {

    private String certCN;
    private String userID;
    private String channelID;

    public String getCertCN() {
        return certCN;
    }

    public void setCertCN(String certCN) {
        this.certCN = certCN;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        // A fresh list is built on each call, so setter changes made after one call appear in the
        // next form. Unset fields are not dropped; they go out as pairs with null values.
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("certcn", this.certCN));
        param.add(new BasicNameValuePair("userid", this.userID));
        param.add(new BasicNameValuePair("channelid", this.channelID));
        return param;
    }

}
