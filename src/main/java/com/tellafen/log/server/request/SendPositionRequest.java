/*
 * Builds the URL-encoded form reporting one position of a user. Every field is always emitted, in
 * declaration order, with no optional pairs.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendPositionRequest implements UrlEncodedForm {

    private String userID;
    private String longitude;
    private String latitude;
    private String address;
    /**
     * Sent as its decimal text, so an unset value goes as "0". No value is checked or mapped.
     */
    private int forceSend;

    public void setUserID(String userID) {
        this.userID = userID;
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

    public void setForceSend(int forceSend) {
        this.forceSend = forceSend;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("userid", userID));
        // The coordinates and address stay the strings the caller set, with no parsing or range
        // check. They go out as null values when unset.
        param.add(new BasicNameValuePair("longitude", longitude));
        param.add(new BasicNameValuePair("latitude", latitude));
        param.add(new BasicNameValuePair("address", address));
        param.add(new BasicNameValuePair("forcesend", String.valueOf(forceSend)));
        return param;
    }
}
