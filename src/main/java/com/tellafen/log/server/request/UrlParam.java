package com.tellafen.log.server.request;

import java.io.UnsupportedEncodingException;

/**
 * For requests whose values are sent as a URL parameter string.
 */
public interface UrlParam {
    public String getParam() throws UnsupportedEncodingException;
}
