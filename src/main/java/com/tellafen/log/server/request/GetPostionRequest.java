/*
 * Builds the URL-encoded query for the positions of one or more users on a date. It sends the
 * requesting user's id, the optional target ids and the date.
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
 * getuserid holds one user id or several joined by commas.
 */
public class GetPostionRequest implements UrlEncodedForm {

    private String userID;
    private String getUserID;
    private String date;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setGetUserID(String getUserID) {
        this.getUserID = getUserID;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("userid", userID));
        // A null target list drops the getuserid pair, but an empty string is still sent. The date
        // is always added, as a null value when it was never set.
        if (getUserID != null) {
            param.add(new BasicNameValuePair("getuserid", getUserID));
        }
        param.add(new BasicNameValuePair("date", date));
        return param;
    }
}
