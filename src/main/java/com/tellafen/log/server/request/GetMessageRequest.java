/*
 * Holds the paging query for messages, logs or meetings and serves two readers. getForm turns it
 * into URL-encoded pairs for the server, and the getters let a local query read the same values.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;
import com.tellafen.log.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pages messages, logs or meetings. The server counts pages from 1, MessageDB from 0. type is
 * used only by the local query; getuserid and date are sent only when set.
 */
public class GetMessageRequest implements UrlEncodedForm {

    private String userid;
    private String getuserid;
    private String date;
    private int pagenum;
    private int pagesize;
    private int type;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getGetuserid() {
        return getuserid;
    }

    public void setGetuserid(String getuserid) {
        this.getuserid = getuserid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getPagenum() {
        return pagenum;
    }

    public void setPagenum(int pagenum) {
        this.pagenum = pagenum;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("userid", userid));
        // The check treats an empty string like null, so setting either filter to "" removes the
        // pair instead of sending a blank value. GetAttendListRequest and GetPostionRequest skip
        // only on null.
        if (!StringUtil.isNullOrEmpty(getuserid)) {
            param.add(new BasicNameValuePair("getuserid", getuserid));
        }
        if (!StringUtil.isNullOrEmpty(date)) {
            param.add(new BasicNameValuePair("date", date));
        }
        // The page number is sent exactly as stored, with no shift between the server's count from
        // 1 and the local count from 0. The stored value therefore has to match whichever count
        // the reader of this request uses.
        param.add(new BasicNameValuePair("pagenum", String.valueOf(pagenum)));
        param.add(new BasicNameValuePair("pagesize", String.valueOf(pagesize)));
        return param;
    }
}
