/*
 * Gathers the fields of a registration and turns them into URL-encoded pairs in a fixed order. Six
 * pairs are always present, and scertcn is appended last only when it is not null.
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
 * Registers a company with its administrator. scertcn is sent only when set.
 */
public class RegUntilRequest implements UrlEncodedForm {

    private String code;
    private String divname;
    private String mobilephone;
    private String password;
    private String realname;
    private String username;
    private String scertcn;

    public void setCode(String code) {
        this.code = code;
    }

    public void setDivname(String divname) {
        this.divname = divname;
    }

    public void setMobilephone(String mobilephone) {
        this.mobilephone = mobilephone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setScertcn(String scertcn) {
        this.scertcn = scertcn;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        // The six always-sent pairs are not checked. Any of them left unset goes out as a null
        // value rather than being dropped.
        param.add(new BasicNameValuePair("code", code));
        param.add(new BasicNameValuePair("divname", divname));
        param.add(new BasicNameValuePair("mobilephone", mobilephone));
        param.add(new BasicNameValuePair("password", password));
        param.add(new BasicNameValuePair("realname", realname));
        param.add(new BasicNameValuePair("username", username));
        // Only null counts as unset here, so an empty scertcn still produces a pair. To leave the
        // pair out, the setter must be left uncalled or given null.
        if (scertcn != null) {
            param.add(new BasicNameValuePair("scertcn", scertcn));
        }
        return param;
    }
}
