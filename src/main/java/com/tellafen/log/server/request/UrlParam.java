/*
 * Extends the enroll package's UrlParam and redeclares getParam, which returns parameter text.
 */
package com.tellafen.log.server.request;

import java.io.UnsupportedEncodingException;

public interface UrlParam extends com.tellafen.crypto.enroll.server.request.UrlParam {
    public String getParam() throws UnsupportedEncodingException;
}
