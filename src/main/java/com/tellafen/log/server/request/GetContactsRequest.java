/*
 * Builds a URL parameter string from a user ID, signing certificate, signature data and
 * last-updated value. It implements this package's UrlParam rather than a form body.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.BasicUrlParam;

import java.io.UnsupportedEncodingException;

public class GetContactsRequest implements UrlParam {
    private String userID;
    private String signCert;
    private String signData;
    private String lastUpdated;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String getParam() throws UnsupportedEncodingException {
        // Parameters are added in the fixed order userid, signcert, signdata, lastupdated.
        // Producing the final string is left to BasicUrlParam.getParam, and its
        // UnsupportedEncodingException propagates to the caller.
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("userid", this.userID);
        param.addParam("signcert", this.signCert);
        param.addParam("signdata", this.signData);
        param.addParam("lastupdated", this.lastUpdated);
        return param.getParam();
    }

}
