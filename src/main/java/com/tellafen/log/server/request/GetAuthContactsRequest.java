/*
 * Builds a two-pair URL-encoded form from a user id and a category type. Both pairs are always
 * sent, in that order.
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
 * Type 1 attendance, 2 logs, 3 positions and tracks.
 */
public class GetAuthContactsRequest implements UrlEncodedForm {

    private String userID;
    private int type;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("userid", userID));
        // type has no range check. An unset type goes as "0", outside the three listed categories,
        // and any other int is sent unchanged.
        param.add(new BasicNameValuePair("type", String.valueOf(type)));
        return param;
    }
}
