/*
 * Builds the URL-encoded form for an attendance punch. The setters fill the form's fields, and
 * getForm emits all five as name/value pairs in a fixed order with no optional pairs.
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
 * Type 1 checks in, 2 checks out.
 */
public class AttendRequest implements UrlEncodedForm {

    private String userid;
    private int type;
    private String longitude;
    private String latitude;
    private String address;

    public void setUserId(String userid) {
        this.userid = userid;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("userid", userid));
        // Unset strings still go out as pairs with null values. The int type is sent as its
        // decimal text, so an unset type goes as "0", which is neither check-in nor check-out.
        param.add(new BasicNameValuePair("type", String.valueOf(type)));
        param.add(new BasicNameValuePair("longitude", longitude));
        param.add(new BasicNameValuePair("latitude", latitude));
        param.add(new BasicNameValuePair("address", address));
        return param;
    }
}
