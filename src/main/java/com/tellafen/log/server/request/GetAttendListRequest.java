/*
 * Collects the query for one page of attendance records and turns it into URL-encoded pairs. Only
 * getuserid is optional; the date, paging numbers and bad-only flag are always included.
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
 * Dates are "yyyy-MM-dd" and pages count from 1.
 */
public class GetAttendListRequest implements UrlEncodedForm {

    private String userID;
    /**
     * Separate from userID. While it is null, no getuserid pair is written at all.
     */
    private String getUserID;
    private String date;
    private int pageNum;
    private int pageSize;
    private boolean badOnly;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setGetUserID(String getUserID) {
        this.getUserID = getUserID;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setBadOnly(boolean badOnly) {
        this.badOnly = badOnly;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("userid", userID));
        // Only null skips the pair; an empty string is still sent. GetMessageRequest, by contrast,
        // also skips empty values.
        if (getUserID != null) {
            param.add(new BasicNameValuePair("getuserid", getUserID));
        }
        param.add(new BasicNameValuePair("date", date));
        // Unset ints go as "0", which is below the first page. badOnly is sent as the text "true"
        // or "false".
        param.add(new BasicNameValuePair("pagenum", String.valueOf(pageNum)));
        param.add(new BasicNameValuePair("pagesize", String.valueOf(pageSize)));
        param.add(new BasicNameValuePair("badonly", String.valueOf(badOnly)));
        return param;
    }
}
