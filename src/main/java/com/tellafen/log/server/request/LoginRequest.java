/*
 * Collects login inputs into URL-encoded form fields. These are a certificate, a random value with
 * its signature, a device ID, a package version, and an optional username, password and divid. The
 * first five fields are always sent, while the credential group is added only when a username is
 * given.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest implements UrlEncodedForm {

    private String cert;
    private String random;
    private String randomsign;
    private String username;
    private String password;
    private String divid;
    private String deviceid;
    private String packageVersion;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getRandomsign() {
        return randomsign;
    }

    public void setRandomsign(String randomsign) {
        this.randomsign = randomsign;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDivid() {
        return divid;
    }

    public void setDivid(String divid) {
        this.divid = divid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    @Override
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
        // A fresh list is built per call, so values that were never set still go out, as pairs
        // with null values.
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("cert", cert));
        param.add(new BasicNameValuePair("random", random));
        param.add(new BasicNameValuePair("randomsign", randomsign));
        param.add(new BasicNameValuePair("deviceid", deviceid));
        param.add(new BasicNameValuePair("packageversion", packageVersion));
        // A null or empty username leaves out username, password and divid together. A
        // certificate-only form therefore has five fields and a username form has eight. password
        // and divid are not checked themselves and may be null even when a username is set.
        if (username != null && (!"".equals(username))) {
            param.add(new BasicNameValuePair("username", username));
            param.add(new BasicNameValuePair("password", password));
            param.add(new BasicNameValuePair("divid", divid));
        }
        return param;
    }
}
