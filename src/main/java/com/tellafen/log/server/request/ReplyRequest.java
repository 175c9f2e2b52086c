/*
 * Builds the URL-encoded form for posting a reply, carrying the user id, the message id, an
 * optional replyto and the text, in that order.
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
 * replyid is the message id; replyto, the user answered, is sent only when set.
 */
public class ReplyRequest implements UrlEncodedForm {

    private String userid;
    private String replyid;
    private String replyto;
    private String content;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setReplyid(String replyid) {
        this.replyid = replyid;
    }

    public void setReplyto(String replyto) {
        this.replyto = replyto;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        // userid, replyid and content are sent every time, null values included. Only replyto can
        // be omitted, and only when it is null, so an empty string still produces a replyto pair.
        param.add(new BasicNameValuePair("userid", userid));
        param.add(new BasicNameValuePair("replyid", replyid));
        if (replyto != null) {
            param.add(new BasicNameValuePair("replyto", replyto));
        }
        param.add(new BasicNameValuePair("content", content));
        return param;
    }
}
