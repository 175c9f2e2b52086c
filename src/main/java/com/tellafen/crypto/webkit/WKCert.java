/*
 * Pairs one Cert with the WKCertManager it was constructed with.
 */
package com.tellafen.crypto.webkit;

import com.tellafen.crypto.Cert;

/**
 * 供WebView使用的证书对象
 */
public class WKCert {
	private WKCertManager manager;
	private Cert cert;

	public WKCert(WKCertManager manager, Cert cert) {
		this.manager = manager;
		this.cert = cert;
	}
}
