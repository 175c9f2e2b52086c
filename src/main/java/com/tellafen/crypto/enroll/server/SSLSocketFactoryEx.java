/*
 * Subclass of the Apache HttpClient SSLSocketFactory that only forwards a trust store to the
 * parent constructor, so server certificates are checked against that store's entries.
 */
package com.tellafen.crypto.enroll.server;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 以指定证书库作为信任证书的HTTPS套接字工厂
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

	public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// Key store and key manager setup errors from the parent constructor propagate unchanged.
		super(truststore);
	}
}
